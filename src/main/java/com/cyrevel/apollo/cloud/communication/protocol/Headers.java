package com.cyrevel.apollo.cloud.communication.protocol;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads a message's headers. Tags travel as one header of comma separated names.
 */
public class Headers {

    public static final String BOARD_NUMBER = "Board-Number";
    public static final String TAGS = "Tags";
    public static final String NOTICE_TYPE = "Notice-Type";

    private final Map<String, String> mHeaders;

    public Headers(Map<String, String> headers) {
        mHeaders = headers;
    }

    /**
     * @throws HeaderNotFoundException when the message has no board number
     */
    public String getBoardNumber() {
        return getRequired(BOARD_NUMBER);
    }

    /**
     * @throws HeaderNotFoundException when the message has no notice type
     */
    public String getNoticeType() {
        return getRequired(NOTICE_TYPE);
    }

    /**
     * @return the tags, or an empty list when the message has none
     */
    public List<String> getTags() {
        String tags = mHeaders == null ? null : mHeaders.get(TAGS);
        if (TextUtils.isEmpty(tags)) {
            return new ArrayList<String>();
        }
        return Arrays.asList(tags.split(","));
    }

    private String getRequired(String name) {
        String value = mHeaders == null ? null : mHeaders.get(name);
        if (value == null) {
            throw new HeaderNotFoundException();
        }
        return value;
    }
}
