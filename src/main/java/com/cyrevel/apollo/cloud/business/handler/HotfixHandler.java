/*
 * Handles cloud notices of type "hotfix" by logging them. Once CyrevelClient.subscribe has taken
 * it, it receives the body parsed as a JSONObject, or null when the body is empty, and it builds
 * no Response.
 */
package com.cyrevel.apollo.cloud.business.handler;

import com.alibaba.fastjson.JSONObject;
import com.cyrevel.apollo.cloud.communication.common.NoticeHandler;
import com.cyrevel.apollo.cloud.communication.protocol.Response;
import com.cyrevel.apollo.utils.LogUtils;

/**
 * Takes the cloud's hotfix notices; it logs each one.
 */
public class HotfixHandler extends NoticeHandler<JSONObject, Void> {

    private static final String TAG = HotfixHandler.class.getSimpleName();

    /**
     * The Notice-Type header value that sends a notice to this handler.
     */
    public static final String NOTICE_TYPE = "hotfix";

    public HotfixHandler() {
        super(NOTICE_TYPE);
    }

    @Override
    protected Response<Void> onSuccess(JSONObject notice) {
        LogUtils.i(TAG, "hotfix notice: " + notice);
        return null;
    }
}
