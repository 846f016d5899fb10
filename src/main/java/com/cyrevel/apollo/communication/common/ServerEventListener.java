/*
 * Receives each new Connection, typed raw with no parser parameter.
 */
package com.cyrevel.apollo.communication.common;

public interface ServerEventListener {
	void onNewConnection(Connection connection);
}
