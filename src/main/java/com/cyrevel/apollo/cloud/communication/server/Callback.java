/*
 * Receives the tag list of a client that has just registered.
 */
package com.cyrevel.apollo.cloud.communication.server;

import java.util.List;

public interface Callback {
    void onClientRegistered(List<String> tags);
}
