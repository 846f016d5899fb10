/*
 * Passes each call to the android.util.Log method of the same level, with the tag, message and
 * throwable unchanged, and drops Log's return value.
 */
package com.cyrevel.apollo.utils;

import android.util.Log;

/**
 * The library's logging, handed to android.util.Log.
 */
public class LogUtils {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Log.w appends the throwable's stack trace to the message.
     */
    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
