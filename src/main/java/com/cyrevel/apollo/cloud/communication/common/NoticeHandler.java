package com.cyrevel.apollo.cloud.communication.common;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.cyrevel.apollo.cloud.communication.protocol.Headers;
import com.cyrevel.apollo.cloud.communication.protocol.Response;
import com.cyrevel.apollo.cloud.communication.util.ArgumentUtil;
import com.cyrevel.apollo.utils.LogUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Turns a notice's JSON body into Tin and passes it to onSuccess. The notice type is the key that
 * servers and clients register the handler under.
 */
public abstract class NoticeHandler<Tin, Tout> {
    private static final String TAG = NoticeHandler.class.getSimpleName();

    private final String mNoticeType;
    private final Class<Tin> mClazz;

    public NoticeHandler(String noticeType) {
        ArgumentUtil.checkNotNull(noticeType, "noticeType");
        mNoticeType = noticeType;
        // Resolved only when a subclass binds Tin directly, as BusinessHandler does; otherwise
        // the body is parsed as Object.class.
        mClazz = (Class<Tin>) getGenericType();
    }

    public String getNoticeType() {
        return mNoticeType;
    }

    private Class getGenericType() {
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return Object.class;
        }
        Type param = ((ParameterizedType) type).getActualTypeArguments()[0];
        return param instanceof Class ? (Class) param : Object.class;
    }

    /**
     * Null or empty body skips parsing, and onSuccess receives null. A body that can't be parsed
     * into Tin is answered with an error result that carries errorTips.
     */
    public Response<Tout> handle(Headers headers, String body, String errorTips) {
        Tin in = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                in = JSON.parseObject(body, mClazz);
            } catch (Exception e) {
                LogUtils.w(TAG, errorTips, e);
                return Response.errorResult(errorTips);
            }
        }
        return onSuccess(in);
    }

    protected abstract Response<Tout> onSuccess(Tin notice);
}
