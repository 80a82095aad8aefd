package com.callalin.platform.store;

import android.content.Context;

/**
 * The store's entry class. The host app calls init once; Utility reads the context it keeps.
 */
public class NexonStore {
    private static Context applicationContext;

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
