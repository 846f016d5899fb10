/*
 * Wraps one protocol message made of a type, a handler name and a string body, and converts it to
 * and from JSON with fastjson. A message is made either by the Builder, whose setObject stores any
 * object as its JSON text, or by parse from raw text. toRawString turns a message back into text.
 * Those text forms are the only bridge between the object and the wire format, so any field added
 * here must get a getter and setter for fastjson to carry it.
 */
package com.cyrevel.apollo.business.communication.protocal;

import com.alibaba.fastjson.JSON;
import com.cyrevel.apollo.communication.protocal.exception.InvalidMessageException;

public class Message {
    public static final String TAG = Message.class.getSimpleName();

    private MessageType mType;
    private String mBody;
    private String handler;

    public MessageType getType() {
        return mType;
    }

    public void setType(MessageType type) {
        this.mType = type;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getHandler() {
        return this.handler;
    }


    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    /**
     * fastjson writes the getter properties type, handler and body; the static TAG field is not
     * part of the output.
     */
    public static String toRawString(Message message) {
        return JSON.toJSONString(message);
    }

    /**
     * Any exception thrown while fastjson parses, such as one from malformed JSON, surfaces as
     * InvalidMessageException, so callers need to catch only that type.
     */
    public static Message parse(String data) {
        try {
            return JSON.parseObject(data, Message.class);
        } catch (Exception e) {
            throw new InvalidMessageException();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * A message built without calling setType is a NOTIFICATION.
         */
        private MessageType type = MessageType.NOTIFICATION;
        private String body;
        private String handler;

        public Builder() {

        }

        public Builder setType(MessageType type) {
            this.type = type;
            return this;
        }

        public Builder setHandler(String handler) {
            this.handler = handler;
            return this;
        }

        /**
         * The body becomes the object's JSON text; this and setBody overwrite the same field, so
         * whichever is called last wins.
         */
        public Builder setObject(Object object) {
            this.body = JSON.toJSONString(object);
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        /**
         * Each call creates a new Message from the current builder values, so one Builder can
         * produce several independent messages.
         */
        public Message build() {
            Message message = new Message();
            message.setType(type);
            message.setHandler(handler);
            message.setBody(body);
            return message;
        }
    }
}
