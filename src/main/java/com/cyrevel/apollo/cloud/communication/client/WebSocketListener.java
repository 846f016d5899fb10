/*
 * Events a WebSocket client raises: connect, incoming text, disconnect with cause, and heartbeat.
 */
package com.cyrevel.apollo.cloud.communication.client;

public interface WebSocketListener {

    void onConnect();

    void onMessage(String text);

    void onDisconnect(String reason, Exception ex);

    void onHeartbeat();

}
