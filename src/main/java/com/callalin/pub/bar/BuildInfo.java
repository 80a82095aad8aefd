/*
 * Reads the package name and its PackageManager version once, at construction, and serialises them
 * as package_name, version_name and version_code. If the package cannot be found, versionName
 * stays null and versionCode stays 0; the failure is only logged, and the object is still built.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The build block of a report: the app's package name and version from PackageManager.
 */
class BuildInfo {
    private final String packageName;
    private String versionName;
    private int versionCode;

    BuildInfo(Context context) {
        packageName = context.getPackageName();
        try {
            // Flags 0 asks PackageManager for the basic package fields only, which is all that is
            // read below.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PatchLogger.error("Fail to read package info : " + e.getMessage());
        }
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("package_name", packageName);
            json.put("version_name", versionName);
            json.put("version_code", versionCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
