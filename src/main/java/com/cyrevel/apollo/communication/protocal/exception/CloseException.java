package com.cyrevel.apollo.communication.protocal.exception;

/**
 * Signals that the connection has been closed.
 */

public class CloseException extends RuntimeException {
	/**
	 * Unchecked, so it can leave FrameParser.read, which only declares IOException.
	 */
	public CloseException(String message) {
		super(message);
	}
}
