/*
 * Thin static wrappers over android.util.Log; d and the one-argument e use the fixed tag, while
 * the two-argument e takes the caller's tag.
 */
package com.galdatro.utils;

import android.util.Log;

/**
 * Writes the library's log lines through android.util.Log under one tag.
 */
public class LogHelper {
    private static final String TAG = "galdatro";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Callers pass exception messages, which may be null; Log refuses a null message.
     */
    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(msg));
    }
}
