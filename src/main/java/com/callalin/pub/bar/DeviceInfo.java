package com.callalin.pub.bar;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device block of a report. The facts from Build are read once; the free storage under the
 * app's files dir is read again on each refresh.
 */
class DeviceInfo {
    private final String manufacturer = Build.MANUFACTURER;
    private final String model = Build.MODEL;
    private final String osVersion = Build.VERSION.RELEASE;
    private final int apiLevel = Build.VERSION.SDK_INT;
    private long freeStorage;

    DeviceInfo(Context context) {
        refresh(context);
    }

    void refresh(Context context) {
        freeStorage = context.getFilesDir().getUsableSpace();
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("manufacturer", manufacturer);
            json.put("model", model);
            json.put("os_version", osVersion);
            json.put("api_level", apiLevel);
            json.put("free_storage", freeStorage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
