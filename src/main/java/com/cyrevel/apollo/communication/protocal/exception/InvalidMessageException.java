package com.cyrevel.apollo.communication.protocal.exception;

/**
 * Signals a message format error.
 */

public class InvalidMessageException extends RuntimeException {

	/**
	 * A fixed serial version keeps serialized instances of this class compatible.
	 */
	private static final long serialVersionUID = -641757588526388920L;
}
