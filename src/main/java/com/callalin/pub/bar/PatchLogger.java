/*
 * Sends patcher messages to the Android log under one shared tag, at info or error level.
 */
package com.callalin.pub.bar;

import android.util.Log;

class PatchLogger {
    static final String TAG = "NXPatcher";

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void error(String message) {
        Log.e(TAG, message);
    }
}
