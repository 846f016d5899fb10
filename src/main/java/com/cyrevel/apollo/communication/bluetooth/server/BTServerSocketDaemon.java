/*
 * Wraps one accepted Bluetooth socket as a BTConnection. The constructor builds a BTServerSocket
 * over it, and open() registers this object as that socket's callback and starts its reader. The
 * socket's data and disconnect events are then relayed to every observer in mObservers, while
 * close() queues a disconnect on the socket that reports its result back through this object.
 */
package com.cyrevel.apollo.communication.bluetooth.server;

import android.bluetooth.BluetoothSocket;

import com.cyrevel.apollo.communication.bluetooth.BTConnection;
import com.cyrevel.apollo.communication.bluetooth.BTSocketWrapper;
import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.protocal.parser.data.RawParser;

/**
 * 蓝牙通信连接对象
 */
public class BTServerSocketDaemon<T extends DataParser> extends BTConnection<T> implements BTSocketWrapper.BTSocketCallback {

    private static final String TAG = BTServerSocketDaemon.class.getSimpleName();

    private final BTServerSocket mBTSocketDaemon;
    private ConnectionInfo mIdentify;

    public BTServerSocketDaemon(final BluetoothSocket socket, final Class<T> clazz) {
        super(clazz);
        // Raw mode is chosen only when the parser class is exactly RawParser; a subclass of it
        // does not count.
        mBTSocketDaemon = new BTServerSocket(socket, clazz == RawParser.class);
        mIdentify = new ConnectionInfo();
        mIdentify.type = TYPE_BT;
        // The remote address serves as both tag and address, and unlike the client side no device
        // name is added.
        mIdentify.tag = mIdentify.address = socket.getRemoteDevice().getAddress();
    }

    @Override
    public void open() {
        mBTSocketDaemon.setCallback(this);
        // Reading starts only here, so nothing is read from an accepted connection before open().
        mBTSocketDaemon.startListen();
    }

    @Override
    public boolean isAlive() {
        return mBTSocketDaemon.isAlive();
    }

    @Override
    public ConnectionInfo getInfo() {
        return mIdentify;
    }

    @Override
    public int send(T cmd) {
        // Returns the success code as soon as the bytes are passed to the socket, whatever the
        // outcome of the write.
        mBTSocketDaemon.sendMessage(cmd.getBytes());
        return CODE_SEND_SUCCEED;
    }

    @Override
    public void close() {
        // The queued disconnect takes the callback off itself, after observers see onDisconnected.
        mBTSocketDaemon.abandonListener();
    }

    @Override
    public void onByteAvailable(byte[] data) {
        // As on the client side, the parse runs once per read, and a null result sends the raw
        // bytes to each observer.
        T obj = parseObject(data);
        for (ConnectionCallback observer : mObservers.keySet()) {
            if (obj == null) {
                notifyRawMessage(observer, data);
                continue;
            }

            notifyMessage(observer, obj);
        }
    }

    @Override
    public void onConnected() {
        for (ConnectionCallback observer : mObservers.keySet()) {
            notifyConnected(observer);
        }
    }

    @Override
    public void onDisconnected(int code) {
        for (ConnectionCallback observer : mObservers.keySet()) {
            notifyDisconnected(observer, code);
        }
    }
}
