/*
 * Abstract base for socket-backed connections that passes the parser class to BaseConnection and,
 * unless a subclass overrides send, refuses every send.
 */
package com.cyrevel.apollo.communication.socket;

import com.cyrevel.apollo.communication.common.BaseConnection;
import com.cyrevel.apollo.communication.protocal.parser.data.DataParser;

public abstract class SocketConnection<T extends DataParser> extends BaseConnection<T> {
	private static final String TAG = SocketConnection.class.getSimpleName();

	public SocketConnection(Class<T> clazz) {
		super(clazz);
	}

	@Override
	public int send(T content) {
		// Default rejects the message without sending anything.
		return CODE_SEND_FAIL;
	}

}
