/*
 * fastjson writes and reads the whole Message through its getters and setters. toRawString makes
 * the text sent over the websocket, and parse rebuilds a Message from it, rejecting text that is
 * not JSON or names no type. A Builder fills one Message in place, and headerWapper wraps the live
 * header map for typed reads.
 */
package com.cyrevel.apollo.cloud.communication.protocol;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * A message of the cloud protocol, sent as JSON text: its type, its headers (name to value) and a
 * body, which is JSON text itself.
 */
public class Message {
    private static final String TAG = Message.class.getSimpleName();

    private MessageType mMessageType;
    /**
     * Starts empty so the builder can add headers straight away; Headers also copes with a null
     * map.
     */
    private Map<String, String> mHeaders = new HashMap<String, String>();
    private String mBody;

    public MessageType getMessageType() {
        return mMessageType;
    }

    public void setMessageType(MessageType messageType) {
        this.mMessageType = messageType;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void setHeaders(Map<String, String> headers) {
        this.mHeaders = headers;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    /**
     * An identity comparison, which suits enum constants; a message without a type matches none.
     */
    public boolean is(MessageType type) {
        return mMessageType == type;
    }

    public Headers headerWapper() {
        return new Headers(mHeaders);
    }

    public static String toRawString(Message message) {
        return JSON.toJSONString(message);
    }

    /**
     * @throws InvalidMessageException when the text is not JSON or names no message type
     */
    public static Message parse(String text) {
        Message message;
        try {
            // Any fastjson failure, of whatever kind, becomes InvalidMessageException.
            message = JSON.parseObject(text, Message.class);
        } catch (Exception e) {
            throw new InvalidMessageException();
        }
        // A null result and JSON that names no type, such as {"body":"x"}, both count as invalid.
        if (message == null || message.mMessageType == null) {
            throw new InvalidMessageException();
        }
        return message;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {

        private Message mMessage = new Message();

        public Builder boardNumber(String boardNumber) {
            return header(Headers.BOARD_NUMBER, boardNumber);
        }

        public Builder messageType(MessageType type) {
            mMessage.setMessageType(type);
            return this;
        }

        public Builder header(String name, String value) {
            mMessage.mHeaders.put(name, value);
            return this;
        }

        public Builder json(Object object) {
            // The body is stored as JSON text, so a string gets quoted: json("a") stores "a" with
            // its quote marks.
            mMessage.setBody(JSON.toJSONString(object));
            return this;
        }

        /**
         * Returns the builder's own instance rather than a copy, so later builder calls still
         * change it.
         */
        public Message build() {
            return mMessage;
        }
    }
}
