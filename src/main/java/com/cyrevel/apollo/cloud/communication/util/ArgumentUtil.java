package com.cyrevel.apollo.cloud.communication.util;

public class ArgumentUtil {

    /**
     * @throws IllegalArgumentException when the object is null; the message names the argument
     */
    public static void checkNotNull(Object object, String name) {
        if (object == null) {
            throw new IllegalArgumentException(name + " can not be null");
        }
    }
}
