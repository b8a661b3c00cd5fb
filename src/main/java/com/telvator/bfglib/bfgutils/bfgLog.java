/*
 * Static wrappers that pass each tag and message straight to android.util.Log at the matching
 * level. debug and d both log at debug level, and the three-argument e also logs the throwable's
 * stack trace.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

/**
 * SDK logging, handed on to android.util.Log.
 */
public class bfgLog {
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
