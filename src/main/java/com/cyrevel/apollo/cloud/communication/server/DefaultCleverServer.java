/*
 * Accepts WebSocket sessions and HTTP requests, parses each text into a Message and routes it by
 * type through handleMessage to the register, ack, notification, ping or unregister handler.
 * Registration stores the session under its board number and under each tag it declares, and
 * sendNotice and sendNoticeByTag walk these two maps to push notification messages. Incoming
 * notifications and acknowledgements go to handlers looked up by notice type. When a session
 * closes, it is found by value and dropped from both maps. HTTP requests use the same routing with
 * no session, so they store no session in either map.
 */
package com.cyrevel.apollo.cloud.communication.server;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.cyrevel.apollo.cloud.communication.common.NoticeHandler;
import com.cyrevel.apollo.cloud.communication.protocol.Headers;
import com.cyrevel.apollo.cloud.communication.protocol.Message;
import com.cyrevel.apollo.cloud.communication.protocol.MessageType;
import com.cyrevel.apollo.cloud.communication.protocol.Response;
import com.cyrevel.apollo.cloud.communication.util.ArgumentUtil;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultCleverServer implements CleverServer {

    private static final String TAG = DefaultCleverServer.class.getSimpleName();

    //按照noticeType
    private ConcurrentHashMap<String, NoticeHandler> noticeHandlers = new ConcurrentHashMap<String, NoticeHandler>();

    /**
     * Handlers for ACK messages, keyed by notice type; registration uses putIfAbsent, so the first
     * handler for a type is kept and later ones are ignored.
     */
    private ConcurrentHashMap<String, NoticeHandler> ackNoticeHandlers = new ConcurrentHashMap<String, NoticeHandler>();

    //按照boardNumber
    private ConcurrentMap<String, WebSocket> eptSessions = new ConcurrentHashMap<>();

    //按照tag
    private ConcurrentMap<String, Map<String, WebSocket>> tagSessions = new ConcurrentHashMap<>();

    /**
     * Single listener: add replaces any previous one, and remove clears it.
     */
    private Callback mRegisteredCallback;

    /*
     * 会话
     */
    public void onConnected(final WebSocket session, AsyncHttpServerRequest req) {
        // The session is not stored here; it becomes addressable by sendNotice only after it sends
        // a REGISTER message.
        Log.i(TAG, "onConnected");
        // On close, the board number is found by scanning for an entry whose value is this
        // session, because only the map links a board number to a socket.
        session.setClosedCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                String sessionId = null;
                for (Map.Entry<String, WebSocket> entry : eptSessions.entrySet()) {
                    if (session.equals(entry.getValue())) {
                        sessionId = entry.getKey();
                        Log.i(TAG, "sessionId : " + sessionId);
                        break;
                    }
                }
                // A session that never registered has no entry, so nothing is removed.
                if (null != sessionId) {
                    eptSessions.remove(sessionId);
                    for (Map<String, WebSocket> sessionMap : tagSessions.values()) {
                        // The two-argument remove deletes the entry only if it still maps to this
                        // session. Tag maps left empty stay in tagSessions.
                        sessionMap.remove(sessionId, session);
                    }
                }
            }
        });
        // Every text frame is parsed and routed, and a non-null reply is written back on the same
        // session.
        session.setStringCallback(new WebSocket.StringCallback() {
            public void onStringAvailable(String text) {
                Log.v(TAG, "onStringAvailable : " + text);
                try {
                    Message inMessage = Message.parse(text);
                    Response<?> outMessage = handleMessage(inMessage, session);
                    if (null != outMessage) {
                        sendMessage(session, outMessage);
                    }
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void removeAllChannels(String uaid) {

    }

    @Override
    public CleverServerConfig config() {
        return null;
    }

    @Override
    public int sendNotice(String client, String noticeType, Object data) {
        // Returns the number of sessions written to, or -1 as soon as any send throws, after
        // earlier sessions have already received the message. With three registered boards and a
        // null client the result is 3; with client "B1" it is 1 if B1 is registered and 0
        // otherwise.
        int ret = 0;
        Message message = Message.create()
                .messageType(MessageType.NOTIFICATION)
                .header(Headers.NOTICE_TYPE, noticeType)
                .json(data)
                .build();
        try {
            // A null client means every registered client; otherwise only that board's session.
            for (Map.Entry<String, WebSocket> entry : eptSessions.entrySet()) {
                if (client != null && !client.equals(entry.getKey())) {
                    continue;
                }
                sendMessage(entry.getValue(), message);
                ret ++;
            }
            return ret;
        } catch(Exception e) {
            return -1;
        }
    }

    @Override
    public int sendNoticeByTag(String tag, String noticeType, Object data) {
        return sendNoticeByTag(tag, noticeType, data, "");
    }

    @Override
    public int sendNoticeByTag(String tag, String noticeType, Object data, String ackNoticeType) {
        // Unlike sendNotice, a failed send is logged and skipped, so the count covers only the
        // sessions that took the message. For example, two sessions under the tag with one
        // throwing gives 1.
        int result = 0;
        Message message = Message.create()
                .messageType(MessageType.NOTIFICATION)
                .header(Headers.NOTICE_TYPE, noticeType)
                .header("Ack-Notice-Type", ackNoticeType)
                .json(data)
                .build();
        Log.e(TAG, "sendNoticeByTag " + tag);
        // An unknown tag sends nothing and returns 0.
        if (tagSessions.containsKey(tag)) {
            Map<String, WebSocket> sessionSet = tagSessions.get(tag);
            for (WebSocket webSocket : sessionSet.values()) {
                try {
                    sendMessage(webSocket, message);
                    result ++;
                } catch (Exception e1) {
                    Log.d(TAG, e1.getMessage());
                }
            }
        }
        // When nothing was sent, every known tag is logged, so the log shows which tags do exist.
        if (result < 1) {
            for (String s : tagSessions.keySet()) {
                Log.e(TAG, "exist tag : " + s);
            }
        }
        return result;
    }

    /*
     * 处理注册信息
     */
    public Response<?> handleRegister(WebSocket session, Message register) {
        // The board number and tags come from the message headers; session is null when the
        // register arrives over HTTP.
        Headers headers = register.headerWapper();
        String boardNo = headers.getBoardNumber();
        if (null != session) {
            // A later register with the same board number replaces the earlier session.
            eptSessions.put(boardNo, session);
        }
        List<String> tagList = headers.getTags();
        Map<String, WebSocket> sessionMap = null;
        for (String tag : tagList) {
            Log.e(TAG, "register tag : " + tag);
            // The tag's map is created on first use even when session is null, so an HTTP register
            // leaves an empty entry for each tag.
            if (!tagSessions.containsKey(tag)) {
                sessionMap = new ConcurrentHashMap<>();
                tagSessions.put(tag, sessionMap);
            } else {
                sessionMap = tagSessions.get(tag);
            }
            if (null != session) {
                sessionMap.put(boardNo, session);
            }
        }
        // The listener runs after the session is stored, so it can already send by tag to this
        // client.
        if (mRegisteredCallback != null) {
            mRegisteredCallback.onClientRegistered(tagList);
        }
        return Response.successResult();
    }

    /**
     * Replies to a ping with the server's current time; the ping's content is not read.
     */
    public Response<?> handleHeartbeat(Message heartbeat) {
        return new Response<Date>(new Date());
    }

    /**
     * Passes the ack to the handler for its notice type and returns null, so the sender gets no
     * WebSocket reply and a plain success over HTTP. An ack with no matching handler is dropped.
     */
    @SuppressWarnings("unchecked")
    public Response<?> handleAcknowledgement(Message ackownledge) {
        Headers headers = ackownledge.headerWapper();
        String noticeType = headers.getNoticeType();
        NoticeHandler<?, ?> handler = ackNoticeHandlers.get(noticeType);
        if (handler != null) {
            handler.handle(headers, ackownledge.getBody(), "getAcknowledgeDataParseErrorTips()");
        } 
        return null;
    }

    /**
     * Returning null means an UNREGISTER gets no WebSocket reply and a plain success over HTTP.
     */
    public Response<?> handleUnregister(Message unregister) {
        return null;
    }

    /*
     * 回调注册的handler
     */
    @SuppressWarnings("unchecked")
    public Response<?> handleNotification(Message notification) {
        // The handler's return value becomes the reply; a notice type with no handler returns null
        // and so goes unanswered on WebSocket.
        Headers headers = notification.headerWapper();
        String noticeType = headers.getNoticeType();
        NoticeHandler<?, ?> handler = noticeHandlers.get(noticeType);
        if (null == handler) {
            return null;
        }
        return handler.handle(headers, notification.getBody(),
                "getServerDataParseErrorTips()");
    }

    /**
     * Callers catch whatever this throws and count or log it themselves.
     */
    void sendMessage(WebSocket session, Message message) throws IOException {
        session.send(Message.toRawString(message));
    }

    @Override
    public void registerNoticeHandler(NoticeHandler<?, ?> handler) {
        ArgumentUtil.checkNotNull(handler, "handler");
        // First-wins: an existing handler for the same notice type is kept, and the new one is
        // silently ignored.
        noticeHandlers.putIfAbsent(handler.getNoticeType(), handler);
    }

    @Override
    public void registerAckNoticeHandler(NoticeHandler<?, ?> handler) {
        ArgumentUtil.checkNotNull(handler, "handler");
        ackNoticeHandlers.putIfAbsent(handler.getNoticeType(), handler);
    }

    @Override
    public void addClientRegisteredCallback(Callback callback) {
        this.mRegisteredCallback = callback;
    }

    @Override
    public void removeClientRegisteredCallback() {
        this.mRegisteredCallback = null;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) {
        Response<?> response = null;
        try {
            // The body goes through toString and is parsed in the same format as WebSocket frames;
            // any failure becomes an error response carrying the exception message.
            Object reqBody = req.getBody().get();
            Message message = Message.parse(reqBody.toString());
            response = handleMessage(message, null);
        } catch (Exception ex) {
            response = Response.errorResult(ex.getMessage());
        }
        // A message that has no answer of its own (an ACK, an UNREGISTER, a notice nobody
        // handles) is answered with a plain success.
        if (response == null) {
            response = Response.successResult();
        }
        // The result object is moved into the body as JSON text and result is cleared, so the data
        // is sent as text rather than as an object; a ping reply's Date, for example, ends up
        // serialised in the body.
        response.setBody(JSON.toJSONString(response.getResult()));
        response.setResult(null);
        resp.send(Message.toRawString(response));
    }

    //请求统一处理
    public Response<?> handleMessage(Message message, WebSocket session) {
        // Types are checked in order, and a message matching none of them returns null, which
        // WebSocket callers skip and onRequest turns into a success.
        Response<?> outMessage = null;
        if (message.is(MessageType.REGISTER)) {
            outMessage = handleRegister(session, message);
        } else if (message.is(MessageType.ACK)) {
            outMessage = handleAcknowledgement(message);
        } else if (message.is(MessageType.NOTIFICATION)) {
            outMessage = handleNotification(message);
        } else if (message.is(MessageType.PING)) {
            outMessage = handleHeartbeat(message);
        } else if (message.is(MessageType.UNREGISTER)) {
            outMessage = handleUnregister(message);
        }
        return outMessage;
    }
}
