/*
 * Wraps android.util.Log so each message of the update engine goes out under the one TAG. The
 * private constructor prevents instances, and each method passes the message unchanged at its own
 * level.
 */
package com.telnolin.android.internal.utils;

/**
 * Logging of the database update engine, under one tag.
 */
public final class Log {

    public static final String TAG = "DatabaseUpdates";

    private Log() {
    }

    public static void i(final String message) {
        android.util.Log.i(TAG, message);
    }

    public static void w(final String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(final String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(final String message, final Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
