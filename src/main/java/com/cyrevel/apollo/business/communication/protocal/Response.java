/*
 * Builds a NOTIFICATION Message whose body is the fastjson text of the given data; its handler
 * stays null.
 */
package com.cyrevel.apollo.business.communication.protocal;

import com.alibaba.fastjson.JSON;

public class Response<T> extends Message {

    private static final String TAG = Response.class.getSimpleName();

    public Response(T data) {
        super();
        setType(MessageType.NOTIFICATION);
        setBody(JSON.toJSONString(data));
    }
}
