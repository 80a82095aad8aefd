/*
 * Keeps every saved report as one string element of a single JSON array under one preferences key.
 * Each write uses commit, so it has finished when the method returns. Both public methods lock the
 * class, so a save cannot fall between a load's read and its removal and be lost. If the stored
 * text does not parse, read logs that and starts a fresh array, which drops the old contents.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps reports whose first delivery failed in the app's preferences until the next init loads
 * them. Loading forgets them, so each is sent once more and only once.
 */
class ReportStorage {
    private static final String PREFS_NAME = "com.callalin.pub.bar.REPORTS";
    private static final String REPORTS_KEY = "reports";

    static synchronized void saveReport(Context context, JSONObject report) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray reports = read(prefs);
        reports.put(report.toString());
        prefs.edit().putString(REPORTS_KEY, reports.toString()).commit();
    }

    static synchronized List<String> loadReports(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray reports = read(prefs);
        // The key is removed before the list is built and returned, so the stored reports are
        // already gone by the time the caller resends them.
        prefs.edit().remove(REPORTS_KEY).commit();

        List<String> result = new ArrayList<>();
        for (int i = 0; i < reports.length(); i++) {
            result.add(reports.optString(i));
        }
        return result;
    }

    private static JSONArray read(SharedPreferences prefs) {
        try {
            return new JSONArray(prefs.getString(REPORTS_KEY, "[]"));
        } catch (JSONException e) {
            PatchLogger.error("Dropping unreadable stored reports : " + e.getMessage());
            return new JSONArray();
        }
    }
}
