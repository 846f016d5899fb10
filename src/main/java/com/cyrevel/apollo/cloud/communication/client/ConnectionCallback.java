/*
 * Receives a connected-or-disconnected state change together with a Config.
 */
package com.cyrevel.apollo.cloud.communication.client;

public interface ConnectionCallback {

    void onStateChange(boolean connected, Config config);
}
