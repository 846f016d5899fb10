/*
 * Runs a socket server, advertises it through the given NsdServerManager, and tracks each accepted
 * socket connection by its ConnectionInfo. Clients join groups by sending REGISTER with a tag in
 * the handler field; mTagConnectionMap maps each tag to its connections so sendByTag can reach a
 * group, while UNREGISTER or a disconnect removes a connection again. NOTIFICATION messages are
 * handed to the BusinessHandler registered for their handler name. Listener callbacks report new,
 * lost, registered and unregistered connections, and suspend tears all of this down and stops the
 * server.
 */
package com.cyrevel.apollo.business.communication;

import com.cyrevel.apollo.business.communication.protocal.Message;
import com.cyrevel.apollo.communication.common.Connection;
import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.common.ServerEventListener;
import com.cyrevel.apollo.communication.protocal.parser.data.MessageParser;
import com.cyrevel.apollo.communication.protocal.parser.frame.DefaultFrame;
import com.cyrevel.apollo.communication.socket.server.SocketServer;
import com.cyrevel.apollo.servicesdiscover.mdns.server.NsdServerManager;
import com.cyrevel.apollo.utils.LogUtils;
import com.cyrevel.apollo.utils.NetworkUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleTagServer implements TagServerHost, ConnectionCallback<MessageParser>, ServerEventListener {
    private static final String TAG = SimpleTagServer.class.getSimpleName();

    /**
     * Keyed by BusinessHandler.getType(); a later handler with the same type replaces the earlier
     * one.
     */
    private ConcurrentHashMap<String, BusinessHandler<?, ?>> mHandlers = new ConcurrentHashMap<>();
    /**
     * Holds only socket connections; a connection missing here has its messages ignored by
     * handleMessage.
     */
    private ConcurrentHashMap<ConnectionInfo, Connection<MessageParser>> mConnections = new ConcurrentHashMap<>();
    /**
     * Tag from a client's REGISTER message to the connections registered under it; a connection
     * sits in at most one group because a new REGISTER takes it out of its previous one.
     */
    private ConcurrentHashMap<String, Map<ConnectionInfo, Connection<MessageParser>>> mTagConnectionMap = new ConcurrentHashMap<>();

    private SocketServer<MessageParser> mServer;
    private RemoteConnectionListener mListener;
    private NsdServerManager mNsdServer;
    private int mServerPort;

    public SimpleTagServer(String name, int port, RemoteConnectionListener l, NsdServerManager ns) {
        if (!NetworkUtils.isValidPort(port)) {
            throw new IllegalArgumentException("port out of range " + port);
        }
        if (l == null) {
            throw new NullPointerException("listener can not be null");
        }
        // The listener is set before the server starts, since a client may connect at once.
        mListener = l;
        mServer = new SocketServer<>(port, this, MessageParser.class, new DefaultFrame());
        mServer.start();
        mNsdServer = ns;

        // The value returned by registerService is kept and later passed to unregisterService in
        // suspend.
        mServerPort = mNsdServer.registerService(port, name, new NsdServerManager.RegisterListener() {
            @Override
            public void onSuccess(int port, String name) {
                LogUtils.i(TAG, name + " registered on " + port + "(" + mServerPort + ")");
            }

            @Override
            public void onFailed(int port, String errorInfo, int errorCode) {
                LogUtils.i(TAG, "failed registered on " + port + "(" + mServerPort + ") " + errorInfo);
            }
        });
    }

    @Override
    public void suspend() {
        // Advertising is withdrawn before connections close so no new client is pointed at a
        // server that is shutting down.
        mNsdServer.unregisterAllServices();

        // Clearing the listener first lets onDisconnected callbacks that arrive during the closes
        // below skip notifying it.
        mListener = null;
        mHandlers.clear();
        for (Connection<MessageParser> c : mConnections.values()) {
            c.unregisterCallback(this);
            c.close();
        }
        mConnections.clear();
        mTagConnectionMap.clear();
        mServer.stop();

        mNsdServer.unregisterService(mServerPort);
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

    @Override
    public boolean isAlive(String tag) {
        // Matches by suffix and returns the first match in map order, so a connection whose tag is
        // "room-a" answers isAlive("a") as well as isAlive("room-a"); no match gives false.
        for (ConnectionInfo info : mConnections.keySet()) {
            if (info.tag.endsWith(tag)) {
                return mConnections.get(info).isAlive();
            }
        }
        return false;
    }

    @Override
    public int send(String handler, Object o) {
        int count = 0;
        Message msg = Message.newBuilder()
                .setHandler(handler)
                .setObject(o).build();
        // Counts every connection a send was attempted on, whatever its send returned, unlike the
        // client which counts only successful sends.
        for (Connection<MessageParser> connection : mConnections.values()) {
            connection.send(new MessageParser(msg));
            count++;
        }
        return count;
    }

    @Override
    public int sendByTag(String tag, String handler, Object o) {
        int count = 0;
        // An unknown tag returns 0; otherwise the count is the number of connections in that tag's
        // group.
        Map<ConnectionInfo, Connection<MessageParser>> sessionMap = mTagConnectionMap.get(tag);
        if (sessionMap == null) {
            return count;
        }
        Message msg = Message.newBuilder()
                .setObject(o)
                .setHandler(handler)
                .build();
        for (Connection<MessageParser> connection : sessionMap.values()) {
            connection.send(new MessageParser(msg));
            count++;
        }
        return count;
    }

    @Override
    public void onNewConnection(Connection connection) {
        ConnectionInfo info = connection.getInfo();
        // Only socket connections are tracked. Others still get callbacks and reach the listener,
        // but handleMessage ignores their messages.
        if (info.type == Connection.TYPE_SOCKET) {
            // Tracked before open so that a REGISTER arriving right after the connection opens
            // finds it in mConnections.
            mConnections.put(info, connection);
        }

        connection.registerDirectCallback(this);
        connection.open();
        mListener.onConnectionEstablished(info);
    }

    @Override
    public void onConnected(ConnectionInfo connectionInfo) {

    }

    @Override
    public void onDisconnected(ConnectionInfo connectionInfo, int errorCode) {
        // The connection is removed from both maps and closed; the group is found through
        // connectionInfo.tag, which REGISTER sets to the registered tag.
        Connection<MessageParser> connection = mConnections.remove(connectionInfo);
        Map<ConnectionInfo, Connection<MessageParser>> map = mTagConnectionMap.get(connectionInfo.tag);
        if (connection != null) {
            connection.unregisterCallback(this);
            connection.close();
        }
        if (map != null) {
            map.remove(connectionInfo);
        }
        // After suspend there is no listener to tell.
        RemoteConnectionListener listener = mListener;
        if (listener != null) {
            listener.onConnectionLost(connectionInfo, errorCode);
        }
    }

    @Override
    public void onRawMessage(byte[] bytes) {

    }

    @Override
    public void onMessage(ConnectionInfo connectionInfo, MessageParser message) {
        Message msg = message.get();
        handleMessage(connectionInfo, msg);
    }

    private void handleMessage(ConnectionInfo connectionInfo, Message message) {
        // Messages from a connection that is not tracked, such as a non-socket one or one already
        // disconnected, are dropped without any reply.
        Connection<MessageParser> currentConnection = mConnections.get(connectionInfo);
        if (currentConnection == null) {
            return;
        }
        switch (message.getType()) {
            case REGISTER:
                // register message
                String tag = message.getHandler();
                Map<ConnectionInfo, Connection<MessageParser>> map;
                // The group for a tag is created the first time any connection registers under it
                // and is kept, even once empty.
                if (mTagConnectionMap.containsKey(tag)) {
                    map = mTagConnectionMap.get(tag);
                } else {
                    map = new ConcurrentHashMap<>();
                    mTagConnectionMap.put(tag, map);
                }
                // The registered tag is stored on the info so that onDisconnected, looking up
                // connectionInfo.tag, finds this connection's group. A tag registered before is
                // left, so its group no longer holds this connection.
                Map<ConnectionInfo, Connection<MessageParser>> previous = mTagConnectionMap.get(connectionInfo.tag);
                if (previous != null && previous != map) {
                    previous.remove(connectionInfo);
                }
                connectionInfo.tag = tag;
                map.put(connectionInfo, currentConnection);
                mListener.onTagRegistered(connectionInfo);
                break;
            case UNREGISTER:
                // unregister message
                String key = message.getHandler();
                // A tag with no group leaves the connection where it is and fires no callback;
                // connectionInfo.tag keeps its registered value.
                if (mTagConnectionMap.containsKey(key)) {
                    map = mTagConnectionMap.get(key);
                    map.remove(connectionInfo);
                    mListener.onTagUnregistered(connectionInfo);
                }
                break;
            case NOTIFICATION:
                // notification
                BusinessHandler<?, ?> handler = mHandlers.get(message.getHandler());
                if (handler != null) {
                    handler.handle(message.getBody());
                } else {
                    LogUtils.w(TAG, "receive message, but no handler [" + message.getHandler() + "]");
                }
                break;
        }
    }

    public interface RemoteConnectionListener {
        public void onTagRegistered(ConnectionInfo connectionInfo);

        public void onTagUnregistered(ConnectionInfo connectionInfo);

        public void onConnectionEstablished(ConnectionInfo connectionInfo);

        public void onConnectionLost(ConnectionInfo connectionInfo, int errorCode);
    }
}
