/*
 * Unchecked exception type that adds no state beyond a serialization ID.
 */
package com.cyrevel.apollo.cloud.communication.protocol;

public class HeaderNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -6417575885268808920L;
}
