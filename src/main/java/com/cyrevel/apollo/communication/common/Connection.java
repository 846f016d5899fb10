package com.cyrevel.apollo.communication.common;

import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;

/**
 * Used to define a connection.
 */

public interface Connection<T extends DataParser> {

	/**
	 * Connection type for { {@link #TYPE_SOCKET}, {@link #TYPE_BT},
	 * {@link #TYPE_WIFI}, {@link #TYPE_USB} }.
	 */
	int TYPE_UNDEFINED = 0;
	/**
	 * Values stored in ConnectionInfo.type.
	 */
	int TYPE_SOCKET = 1;
	int TYPE_BT = 2;
	int TYPE_WIFI = 3;
	int TYPE_USB = 4;

	/**
	 * Send message result code for { {@link #CODE_SEND_SUCCEED},
	 * {@link #CODE_SEND_FAIL} }.
	 */
	int CODE_SEND_SUCCEED = 0;
	int CODE_SEND_FAIL = -1;

	/**
	 * Disconnect action code for { {@link #DISCONNECT_CLOSE},
	 * {@link #DISCONNECT_UNKNOWN}, {@link #DISCONNECT_TARGET_UNREACHABLE},
	 * {@link #DISCONNECT_HEART_BEAT_TIME_OUT}, {@link #DISCONNECT_CONNECTION_EXIST},
	 * {@link #DISCONNECT_REMOTE_LOST} }.
	 */
	int DISCONNECT_CLOSE = 1000;
	/**
	 * Disconnect codes start at 1000 and run errors at 2000, so the two ranges never overlap.
	 */
	int DISCONNECT_UNKNOWN = 1001;
	int DISCONNECT_TARGET_UNREACHABLE = 1002;
	int DISCONNECT_HEART_BEAT_TIME_OUT = 1003;
	int DISCONNECT_CONNECTION_EXIST = 1004;
	int DISCONNECT_REMOTE_LOST = 1005;

	/**
	 * Run error code for { {@link #RUN_ERROR_READ}, {@link #RUN_ERROR_WRITE} }.
	 */
	int RUN_ERROR_READ = 2000;
	int RUN_ERROR_WRITE = 2001;

	void open();
	void close();
	int send(T message);
	boolean registerCallback(ConnectionCallback<T> callback);
	/**
	 * In BaseConnection this delivers on the caller's thread, while registerCallback posts to the
	 * main thread.
	 */
	boolean registerDirectCallback(ConnectionCallback<T> callback);
	void unregisterCallback(ConnectionCallback<T> callback);
	boolean isAlive();
	ConnectionInfo getInfo();
}
