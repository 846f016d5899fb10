/*
 * Contract for a client that connects, sends text, reports disconnection and closes.
 */
package com.cyrevel.apollo.cloud.communication.client;

public interface WebSocketClient {

    boolean send(String text);

    void connect();

    boolean isDisconnected();

    void close();
}
