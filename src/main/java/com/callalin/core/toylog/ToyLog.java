/*
 * Writes debug messages to Android's log under the tag ToyLog.
 */
package com.callalin.core.toylog;

import android.util.Log;

public class ToyLog {
    static final String TAG = "ToyLog";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
