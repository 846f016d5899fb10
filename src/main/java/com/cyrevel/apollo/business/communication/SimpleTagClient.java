/*
 * Keeps socket connections to remote servers keyed by a tag, opening them either from an explicit
 * host and port or through mDNS discovery, whose success calls back into the host-and-port path
 * using the found service name as the tag. This object is the callback of every connection it
 * opens: on connect it sends a REGISTER message carrying its own tag, incoming NOTIFICATION
 * messages go to the BusinessHandler registered for their handler name, and some kinds of
 * disconnect schedule a reconnect ten seconds later. suspend stops discovery and pending
 * reconnects, sends UNREGISTER on each connection and closes them all.
 */
package com.cyrevel.apollo.business.communication;

import android.os.Handler;
import android.text.TextUtils;

import com.cyrevel.apollo.business.communication.protocal.Message;
import com.cyrevel.apollo.business.communication.protocal.MessageType;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionFactory;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.MessageParser;
import com.cyrevel.apollo.communication.protocal.parser.frame.DefaultFrame;
import com.cyrevel.apollo.servicesdiscover.mdns.client.NsdClientManager;
import com.cyrevel.apollo.servicesdiscover.mdns.client.NsdServiceAddress;
import com.cyrevel.apollo.utils.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

public class SimpleTagClient implements TagClientHost, ConnectionCallback<MessageParser> {
    private static final String TAG = SimpleTagClient.class.getSimpleName();

    private static final int MSG_RECONNECT = 202;
    /**
     * Milliseconds, so a scheduled reconnect runs 10 s after the disconnect.
     */
    private static final int RECONNECT_DELAY = 10 * 1000;

    /**
     * Keyed by BusinessHandler.getType(); registering a second handler with the same type replaces
     * the first.
     */
    private ConcurrentHashMap<String, BusinessHandler<?, ?>> mHandlers = new ConcurrentHashMap<>();
    /**
     * At most one connection per tag, since requestConnection(tag, host, port) refuses to open a
     * second one while an entry exists.
     */
    private ConcurrentHashMap<String, Connection<MessageParser>> mConnections = new ConcurrentHashMap<>();

    private final String mTag;
    private RemoteConnectionListener mListener;
    private NsdClientManager mNsdClientManager;

    /**
     * Built with the no-argument Handler constructor, so reconnects run on the Looper of the
     * thread that constructs this client, and that thread must have one.
     */
    private ReconnectHandler mHandler = new ReconnectHandler();

    public SimpleTagClient(String tag, RemoteConnectionListener l) {
        this(tag, l, null);
    }

    /**
     * manager may be null, but requestConnection(String) calls it, so without one only the
     * host-and-port route works.
     */
    public SimpleTagClient(String tag, RemoteConnectionListener l, NsdClientManager manager) {
        if (TextUtils.isEmpty(tag)) {
            throw new NullPointerException("tag can not be empty");
        }
        if (l == null) {
            throw new NullPointerException("listener can not be null");
        }
        mTag = tag;
        mListener = l;
        mNsdClientManager = manager;
    }

    @Override
    public void registerBusinessHandler(BusinessHandler<?, ?> handler) {
        mHandlers.put(handler.getType(), handler);
    }

    @Override
    public void unregisterBusinessHandler(BusinessHandler<?, ?> handler) {
        mHandlers.remove(handler.getType());
    }

    @Override
    public void unregisterBusinessHandler(String handlerKey) {
        mHandlers.remove(handlerKey);
    }

    private final NsdClientManager.DiscoverServiceListener mDiscoverServiceListener = new NsdClientManager.DiscoverServiceListener() {
        @Override
        public void onSuccess(NsdServiceAddress nsdServiceAddress) {
            String name = nsdServiceAddress.getServiceName();
            String host = nsdServiceAddress.getIp();
            int port = nsdServiceAddress.getPort();
            onServerFound(name, host, port);
        }

        @Override
        public void onFailed(String tag, String errorInfo, int errorCode) {
            LogUtils.w(TAG, "service discovery failed, " + errorInfo);
            // The entry is removed first and put back only if the connection is still alive, so a
            // failed discovery never drops a working connection but does clear and close a dead
            // one.
            Connection<MessageParser> connection = mConnections.remove(tag);
            if (connection != null) {
                if (connection.isAlive()) {
                    LogUtils.w(TAG, "Connection is existing and alive, ignore discover failed!");
                    mConnections.put(tag, connection);
                    return;
                } else {
                    LogUtils.w(TAG, "remove dead connection");
                    deactivateConnection(connection);
                }
            } else {
                LogUtils.w(TAG, "remove tag from map");
            }

            // Reached for both a dead connection and no connection at all, but not when a live one
            // was kept.
            mListener.onDiscoverServiceFailed(tag, errorCode);
        }
    };

    private void onServerFound(String name, String host, int port) {
        requestConnection(name, host, port);
    }

    @Override
    public void requestConnection(String tag) {
        // Any existing connection for the tag is dropped before discovery, so the discovered
        // address always gets a fresh connection through onServerFound.
        Connection<MessageParser> connection = mConnections.remove(tag);
        deactivateConnection(connection);

        mNsdClientManager.discoverService(tag, mDiscoverServiceListener);
    }

    @Override
    public void requestConnection(String tag, String host, int port) {
        // An existing entry, alive or not, blocks a new connection; callers wanting a fresh one
        // remove it first, as requestConnection(String) and handleReconnect do.
        Connection<MessageParser> connection = mConnections.get(tag);
        if (connection == null) {
            connection = ConnectionFactory.newSocket(host, port, tag, MessageParser.class, new DefaultFrame());
            mConnections.put(tag, connection);
            activateConnection(connection);
        } else {
            LogUtils.e(TAG, "requestConnection exist " + tag);
        }
    }

    private void activateConnection(Connection<MessageParser> connection) {
        // The callback is registered before open so that onConnected and early messages from this
        // connection reach this client.
        connection.registerDirectCallback(this);
        connection.open();
    }

    @Override
    public void abandonConnection(String tag) {
        // The connection is closed but stays in mConnections, so isAlive still looks it up and a
        // later requestConnection(tag, host, port) reports it as existing.
        Connection<MessageParser> connection = mConnections.get(tag);
        deactivateConnection(connection);
    }

    private void deactivateConnection(Connection<MessageParser> connection) {
        if (connection == null) {
            return;
        }
        // Unregistering before close means this client receives no further callbacks from the
        // connection being shut down.
        connection.unregisterCallback(this);
        connection.close();
    }

    @Override
    public boolean isAlive(String tag) {
        Connection<MessageParser> connection = mConnections.get(tag);
        return connection != null && connection.isAlive();
    }

    @Override
    public int send(String handler, Object o) {
        // Counts only connections whose send returned CODE_SEND_SUCCEED; with three connections of
        // which one fails, the result is 2.
        int count = 0;
        Message msg = Message.newBuilder()
                .setHandler(handler)
                .setObject(o)
                .build();
        for (Connection<MessageParser> c : mConnections.values()) {
            int ret = c.send(new MessageParser(msg));
            if (ret == Connection.CODE_SEND_SUCCEED)
                count++;
        }
        return count;
    }

    @Override
    public int sendByTag(String tag, String handler, Object o) {
        Connection<MessageParser> connection = mConnections.get(tag);
        if (connection == null) {
            // -1 marks an unknown tag; otherwise the result is the connection's own send code.
            return -1;
        }
        Message msg = Message.newBuilder()
                .setHandler(handler)
                .setObject(o)
                .build();
        return connection.send(new MessageParser(msg));
    }

    @Override
    public void suspend() {
        if (mNsdClientManager != null) {
            mNsdClientManager.stopDiscoverServices();
        }

        // Drops any pending MSG_RECONNECT so a connection is not reopened after suspend.
        mHandler.removeCallbacksAndMessages(null);

        mHandlers.clear();

        for (Connection<MessageParser> c : mConnections.values()) {
            // Each server is told this client's tag is leaving before its connection is closed,
            // mirroring the REGISTER sent in onConnected.
            Message msg = Message.newBuilder()
                    .setType(MessageType.UNREGISTER)
                    .setHandler(mTag)
                    .build();
            c.send(new MessageParser(msg));
            deactivateConnection(c);
        }
        mConnections.clear();
    }

    @Override
    public void onRawMessage(byte[] bytes) {

    }

    @Override
    public void onMessage(ConnectionInfo connectionInfo, MessageParser message) {
        Message msg = message.get();
        // Only NOTIFICATION messages are dispatched; other message types from the server are
        // ignored here, and the Response returned by handle is not sent back.
        if (msg.getType() == MessageType.NOTIFICATION) {
            BusinessHandler<?, ?> handler = mHandlers.get(msg.getHandler());
            if (handler != null) {
                handler.handle(msg.getBody());
            } else {
                LogUtils.w(TAG, "receive message, but no handler [" + msg.getHandler() + "]");
            }
        }
    }

    @Override
    public void onConnected(ConnectionInfo connectionInfo) {
        // A callback for a tag no longer in mConnections, for example after it was removed, is
        // logged and does not reach the listener.
        Connection<MessageParser> connection = mConnections.get(connectionInfo.tag);
        if (connection == null) {
            LogUtils.w(TAG, "receive not exist connect info " + connectionInfo.tag);
        } else {
            // send register message
            Message msg = Message.newBuilder()
                    .setType(MessageType.REGISTER)
                    .setHandler(mTag)
                    .build();
            connection.send(new MessageParser(msg));
            mListener.onConnectionEstablished(connectionInfo);
        }
    }

    @Override
    public void onDisconnected(ConnectionInfo connectionInfo, int errorCode) {
        // The listener hears of every disconnect; only the three codes below also lead to a
        // reconnect, any other code leaves the connection closed.
        mListener.onConnectionLost(connectionInfo, errorCode);
        // schedule a reconnect for these disconnect reasons
        switch (errorCode) {
            case Connection.DISCONNECT_TARGET_UNREACHABLE:
            case Connection.DISCONNECT_HEART_BEAT_TIME_OUT:
            case Connection.DISCONNECT_REMOTE_LOST:
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RECONNECT, connectionInfo), RECONNECT_DELAY);
                break;
        }
    }

    private void handleReconnect(ConnectionInfo info) {
        // The old connection is removed and closed first so the host-and-port request below is not
        // blocked by the existing entry, then a new socket to the same host and port is opened
        // under the same tag.
        Connection<MessageParser> connection = mConnections.remove(info.tag);
        deactivateConnection(connection);
        requestConnection(info.tag, info.host, info.port);
    }

    public interface RemoteConnectionListener {
        public void onDiscoverServiceFailed(String tag, int errorCode);

        public void onConnectionEstablished(ConnectionInfo connectionInfo);

        public void onConnectionLost(ConnectionInfo connectionInfo, int errorCode);
    }

    private class ReconnectHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_RECONNECT:
                    handleReconnect((ConnectionInfo) msg.obj);
                    break;
            }
        }
    }
}
