package com.cyrevel.apollo.communication.common;

import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;

/**
 * Connection callback used to receive observe the event of a connection and
 * notify it.
 */

public interface ConnectionCallback<T extends DataParser> {

	/**
	 * The connection has been connected.
	 */
	void onConnected(ConnectionInfo info);

	/**
	 * The connection has been detected to be disconnect.
	 * 
	 * @param code
	 *            Disconnect code.
	 */
	void onDisconnected(ConnectionInfo info, int code);

	/**
	 * Raw message received of the connection.
	 */
	void onRawMessage(byte[] data);

	/**
	 * The message received has been parsed.
	 */
	void onMessage(ConnectionInfo info, T message);
}
