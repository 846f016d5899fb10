/*
 * Adapts a BTClientSocket to the BTConnection interface. open() registers this object as the
 * socket's callback and then starts the asynchronous connect. The socket's connect, data and
 * disconnect events are then relayed to every observer held in mObservers, and outgoing commands
 * are serialized with getBytes() and handed to the socket.
 */
package com.cyrevel.apollo.communication.bluetooth.client;

import com.cyrevel.apollo.communication.bluetooth.BTConnection;
import com.cyrevel.apollo.communication.bluetooth.BTSocketWrapper;
import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;

/**
 * 蓝牙通信连接管理
 */
public class BTClientDaemon<T extends DataParser> extends BTConnection<T> implements BTSocketWrapper.BTSocketCallback {

    private static final String TAG = BTClientDaemon.class.getSimpleName();

    private BTClientSocket mSocketDaemon;
    private ConnectionInfo mIdentify;

    public BTClientDaemon(BTClientSocket socket, Class<T> clazz) {
        super(clazz);

        mSocketDaemon = socket;
        mIdentify = new ConnectionInfo();
        mIdentify.type = TYPE_BT;
        // The tag is the device name followed by its address in square brackets, and the address
        // is also stored on its own.
        mIdentify.tag = socket.getTarget().getName() + "[" + socket.getTarget().getAddress() + "]";
        mIdentify.address = socket.getTarget().getAddress();
    }

    @Override
    public void open() {
        // The callback must be set before start(), because the connect task reports onConnected
        // through it from another thread as soon as the link is up.
        mSocketDaemon.setCallback(this);
        mSocketDaemon.start();
    }

    @Override
    public void close() {
        // The callback stays, so observers see the disconnect task's onDisconnected.
        mSocketDaemon.stop();
    }

    @Override
    public boolean isAlive() {
        return mSocketDaemon.isAlive();
    }

    @Override
    public ConnectionInfo getInfo() {
        return mIdentify;
    }

    @Override
    public int send(T cmd) {
        // The success code is returned once the bytes are handed to the socket, whatever the
        // outcome of the write.
        mSocketDaemon.sendMessage(cmd.getBytes());
        return CODE_SEND_SUCCEED;
    }

    @Override
    public void onByteAvailable(byte[] data) {
        // Parsing happens once per read, and the same object goes to every observer; when the
        // parser yields null, each observer gets the raw bytes instead.
        T obj = parseObject(data);
        for (ConnectionCallback<T> observer : mObservers.keySet()) {
            if (obj == null) {
                notifyRawMessage(observer, data);
                continue;
            }

            notifyMessage(observer, obj);
        }
    }

    @Override
    public void onConnected() {
        for (ConnectionCallback<T> observer : mObservers.keySet()) {
            notifyConnected(observer);
        }
    }

    @Override
    public void onDisconnected(int code) {
        for (ConnectionCallback<T> observer : mObservers.keySet()) {
            notifyDisconnected(observer, code);
        }
    }
}
