/*
 * Adapts a ClientSocketWrapper to the generic connection interface. open registers this object as
 * the wrapper's callback and starts it. send hands the content's bytes to the wrapper. The
 * wrapper's connect, byte and disconnect events are passed on to every observer key in mObservers.
 * Incoming frames are converted to T through parseObject before delivery, and the connection
 * identity is fixed at construction.
 */
package com.cyrevel.apollo.communication.socket.client;

import com.cyrevel.apollo.communication.common.ConnectionCallback;
import com.cyrevel.apollo.communication.common.ConnectionInfo;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;
import com.cyrevel.apollo.communication.socket.SocketConnection;
import com.cyrevel.apollo.communication.socket.SocketWrapper;
import com.cyrevel.apollo.utils.LogUtils;

public class ClientSocketConnection<T extends DataParser> extends SocketConnection<T> implements
		SocketWrapper.SocketCallback {
	private static final String TAG = ClientSocketConnection.class.getSimpleName();

	private final ClientSocketWrapper mDecorSocket;

	private ConnectionInfo mIdentify;

	public ClientSocketConnection(ClientSocketWrapper socket, String tag, Class<T> clazz) {
		super(clazz);
		mDecorSocket = socket;
		// Built once, and getInfo returns this same object on every call.
		mIdentify = new ConnectionInfo();
		mIdentify.type = TYPE_SOCKET;
		mIdentify.tag = tag;
		mIdentify.host = socket.getHost();
		mIdentify.port = socket.getPort();
	}

	@Override
	public void open() {
		// The callback must be set before start(), since the connect task may report onConnected
		// or onDisconnected as soon as it runs on the shared pool.
		mDecorSocket.setCallback(this);
		mDecorSocket.start();
	}

	@Override
	public void close() {
		// The callback stays, so observers see the disconnect task's onDisconnected.
		mDecorSocket.stop();
	}

	@Override
	public boolean isAlive() {
		return mDecorSocket.isAlive();
	}

	@Override
	public ConnectionInfo getInfo() {
		return mIdentify;
	}

	@Override
	public int send(T content) {
		mDecorSocket.sendMessage(content.getBytes());
		// Success only means the bytes were queued on the wrapper's writer; a later write failure
		// is logged there and never reported back here.
		return CODE_SEND_SUCCEED;
	}

	@Override
	public void onByteAvailable(byte[] data) {
		// notify observers
		T result = parseObject(data);
		// A frame that parseObject cannot turn into T is dropped after logging, so observers get
		// nothing for it.
		if (result == null) {
			LogUtils.e(TAG, "can not parse object");
		} else {
			for (ConnectionCallback<T> observer : mObservers.keySet()) {
				notifyMessage(observer, result);
			}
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
		// code is one of the Connection.DISCONNECT_* values picked by the wrapper, e.g.
		// DISCONNECT_REMOTE_LOST when the reader finds the peer gone while connected.
		for (ConnectionCallback<T> observer : mObservers.keySet()) {
			notifyDisconnected(observer, code);
		}
	}
}
