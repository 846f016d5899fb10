/*
 * Checks whether a number lies in the port range 0 to 65535, with both ends allowed.
 */
package com.cyrevel.apollo.utils;

public class NetworkUtils {
    private final static String TAG = NetworkUtils.class.getSimpleName();

    public static boolean isValidPort(int port) {
        if (port < 0 || port > 65535) {
            return false;
        }
        return true;
    }

}
