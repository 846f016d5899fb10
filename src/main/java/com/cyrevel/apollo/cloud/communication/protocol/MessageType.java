/*
 * The kinds of cloud message; parse rejects a message without one, and CyrevelClient dispatches
 * only NOTIFICATION.
 */
package com.cyrevel.apollo.cloud.communication.protocol;

public enum MessageType {

    REGISTER,
    UNREGISTER,
    NOTIFICATION,
    ACK,
    PING;
}
