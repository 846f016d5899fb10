/*
 * Shared network values: URL paths for the WebSocket, HTTP and ping endpoints, a name for network
 * service discovery, and the port to listen on.
 */
package com.cyrevel.apollo.cloud.communication.common;

public class NetworkConstant {

    public static final String REGEX_WEBSOCKET = "/websocket";

    public static final String REGEX_HTTP = "/web";

    public static final String REGEX_PING = "/ping";

    public static final String NSD_SERVICE_NAME = "CleverModel666";

    public static final int LISTEN_PORT = 16444;

}
