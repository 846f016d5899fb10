package com.cyrevel.apollo.cloud.communication.client;

import android.content.Context;
import android.os.Handler;

import com.cyrevel.apollo.cloud.communication.common.NoticeHandler;
import com.cyrevel.apollo.cloud.communication.protocol.Headers;
import com.cyrevel.apollo.cloud.communication.protocol.Message;
import com.cyrevel.apollo.cloud.communication.protocol.MessageType;
import com.cyrevel.apollo.cloud.communication.util.ArgumentUtil;
import com.cyrevel.apollo.utils.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects the device to the cloud over a websocket as soon as it is created. Connection changes
 * and notices reach the callbacks and handlers on the main thread, so callbacks added right after
 * the constructor hear the first connect.
 */
public class CyrevelClient implements WebSocketListener {

    private static final String TAG = CyrevelClient.class.getSimpleName();

    private final Config mConfig;
    private final Handler mMainHandler;
    private final WebSocketClient mWebSocketClient;
    private final List<ConnectionCallback> mConnectionCallbacks = new CopyOnWriteArrayList<ConnectionCallback>();
    // Handlers by notice type.
    private final Map<String, NoticeHandler<?, ?>> mNoticeHandlers = new ConcurrentHashMap<String, NoticeHandler<?, ?>>();

    public CyrevelClient(Context context, Config config) {
        mConfig = config;
        mMainHandler = new Handler(context.getMainLooper());
        mWebSocketClient = new AsyncWebSocketClient(config.getWebsocketUrl(), this);
        mWebSocketClient.connect();
    }

    public void addConnectionCallback(ConnectionCallback callback) {
        mConnectionCallbacks.add(callback);
    }

    public void removeAllConnectionCallback() {
        mConnectionCallbacks.clear();
    }

    /**
     * Incoming notices of the handler's notice type go to it; a later handler of the same type
     * takes its place.
     */
    public void subscribe(NoticeHandler<?, ?> handler) {
        ArgumentUtil.checkNotNull(handler, "handler");
        mNoticeHandlers.put(handler.getNoticeType(), handler);
    }

    public void registerClient() {
        sendMessage(Message.create()
                .boardNumber(mConfig.getBoardNumber())
                .messageType(MessageType.REGISTER)
                .build());
    }

    /**
     * @return false when the websocket is not connected
     */
    public boolean sendMessage(Message message) {
        return mWebSocketClient.send(Message.toRawString(message));
    }

    public void close() {
        mWebSocketClient.close();
    }

    @Override
    public void onConnect() {
        LogUtils.i(TAG, "connected to " + mConfig.getWebsocketUrl());
        notifyStateChange(true);
    }

    @Override
    public void onDisconnect(String reason, Exception ex) {
        LogUtils.w(TAG, "disconnected: " + reason, ex);
        notifyStateChange(false);
    }

    @Override
    public void onHeartbeat() {
        LogUtils.v(TAG, "heartbeat");
    }

    /**
     * A NOTIFICATION goes to the handler of its notice type; other messages, and notices that no
     * handler takes, are dropped.
     */
    @Override
    public void onMessage(String text) {
        final Message message;
        final Headers headers;
        final String noticeType;
        try {
            message = Message.parse(text);
            if (!message.is(MessageType.NOTIFICATION)) {
                return;
            }
            headers = message.headerWapper();
            noticeType = headers.getNoticeType();
        } catch (Exception e) {
            LogUtils.w(TAG, "not a notice: " + text, e);
            return;
        }
        final NoticeHandler<?, ?> handler = mNoticeHandlers.get(noticeType);
        if (handler == null) {
            LogUtils.w(TAG, "no handler takes " + noticeType);
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handle(headers, message.getBody(), "can not parse the notice " + noticeType);
            }
        });
    }

    private void notifyStateChange(final boolean connected) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionCallback callback : mConnectionCallbacks) {
                    callback.onStateChange(connected, mConfig);
                }
            }
        });
    }
}
