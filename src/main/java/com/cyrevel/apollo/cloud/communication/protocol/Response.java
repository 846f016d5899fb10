/*
 * An ACK message that also carries a status code, an error message and a result. Every instance
 * starts successful, and only errorResult changes the code and sets the message, so success() is
 * false only for errorResult's responses. NoticeHandler.handle returns such an error when a body
 * will not parse.
 */
package com.cyrevel.apollo.cloud.communication.protocol;

/**
 * The answer to a message: an ACK that carries a status code, an error message and a result.
 */
public class Response<T> extends Message implements Status {

    private static final String TAG = Response.class.getSimpleName();

    /**
     * Success by default; only errorResult replaces it with RETURN_ERROR.
     */
    private int mCode = RETURN_SUCCESS;
    private String mMessage;
    private T mResult;

    public Response(T data) {
        super();
        // Every Response is typed ACK from construction on.
        setMessageType(MessageType.ACK);
        mResult = data;
    }

    public static <T> Response<T> successResult() {
        return new Response<T>(null);
    }

    public static <T> Response<T> errorResult(String message) {
        Response<T> response = new Response<T>(null);
        response.mCode = RETURN_ERROR;
        response.mMessage = message;
        return response;
    }

    public T getResult() {
        return mResult;
    }

    public void setResult(T result) {
        this.mResult = result;
    }

    @Override
    public int getCode() {
        return mCode;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public boolean success() {
        return mCode == RETURN_SUCCESS;
    }
}
