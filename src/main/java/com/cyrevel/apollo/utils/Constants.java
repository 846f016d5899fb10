/*
 * Shared time spans in milliseconds; DEFAULT_SOCKET_TIME_OUT of 180000 ms is three minutes.
 */
package com.cyrevel.apollo.utils;

public class Constants {

    public static final int ONE_SECOND = 1000;          // unit:ms
    public static final int HALF_MINUTE = 30000;        // unit:ms
    public static final int ONE_MINUTE = 60000;         // unit:ms
    public static final int DEFAULT_SOCKET_TIME_OUT = 180000; // unite : ms
}
