/*
 * Turns a JSON message body into the subclass's input type with fastjson and passes it to the
 * subclass through two hooks: onSuccess for a parsed or empty body, and onError for any failure.
 * The input class comes from the subclass's own generic declaration, and the handler is keyed by
 * the message type string that SimpleTagClient and SimpleTagServer use to route NOTIFICATION
 * messages to it.
 */
package com.cyrevel.apollo.business.communication;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.cyrevel.apollo.business.communication.protocal.Response;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BusinessHandler<Tin, Tout> {
    private static final String TAG = BusinessHandler.class.getSimpleName();

    private String messageType;
    private Class<Tin> clazz;
    private Type type;

    public BusinessHandler(String type) {
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("message type can not be null");
        }
        this.messageType = type;
        // Tin is read from the concrete subclass's direct superclass, so a subclass declared as
        // extending BusinessHandler<Foo, Bar> gets Foo.class; a raw subclass, or one whose first
        // argument is a type variable, gets Object.class.
        clazz = (Class<Tin>) getGenericType(0);
    }

    public String getType() {
        return messageType;
    }

    private Class getGenericType(int index) {
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return Object.class;
        }
        Type[] params = ((ParameterizedType) type).getActualTypeArguments();
        // Only index 0 is requested; an index outside the declared type arguments throws instead
        // of returning a default.
        if (index >= params.length || index < 0) {
            throw new RuntimeException("Index out of bounds");
        }
        if (!(params[index] instanceof Class)) {
            return Object.class;
        }
        return (Class) params[index];
    }

    /**
     * A null or empty body skips parsing and onSuccess receives null. Any exception, from parsing
     * or from onSuccess itself, is passed to onError with whatever was parsed so far, and handle
     * then returns null.
     */
    public Response<Tout> handle(String data) {
        Tin in = null;
        try {
            if (!TextUtils.isEmpty(data)) {
                if (clazz != null) {
                    in = parseByClass(data);
                } else if (type != null) {
                    in = parseByType(data);
                }
            }
            return onSuccess(in);
        } catch (Exception e) {
            onError(in, e);
        }
        return null;
    }

    protected abstract Response<Tout> onSuccess(Tin message);

    protected abstract void onError(Tin message, Throwable e);

    private Tin parseByType(String body) {
        return JSON.parseObject(body, type);
    }

    private Tin parseByClass(String body) {
        return JSON.parseObject(body, clazz);
    }
}
