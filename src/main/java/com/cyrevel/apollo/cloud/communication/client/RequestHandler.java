/*
 * Receives a request's result as a string when the request succeeds.
 */
package com.cyrevel.apollo.cloud.communication.client;

public interface RequestHandler {

    void onSuccess(String result);

}
