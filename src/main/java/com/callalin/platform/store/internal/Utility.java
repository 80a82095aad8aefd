/*
 * Static helpers for the store code: null and empty checks, a list builder that drops nulls,
 * Base64 string conversion, forgiving JSON parsing, error-code translation, and two values kept in
 * a private SharedPreferences file. The preference-backed methods all go through getPreference.
 * That method needs the application context supplied through the store class, and without it those
 * methods return null or do nothing. The device UUID is created once and then reused from
 * preferences.
 */
package com.callalin.platform.store.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.callalin.core.requestpostman.constants.NXToyErrorCode;
import com.callalin.core.toylog.ToyLog;
import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Utility {
    static final String TAG = "com.callalin.platform.store.internal.Utility";

    private static final String APP_SETTINGS_PREFS_STORE =
            "com.callalin.platform.store.internal.preferences.APP_SETTINGS";
    private static final String UUID_KEY =
            "com.callalin.platform.store.internal.uuid";
    private static final String ONESTORE_LICENSE_KEY =
            "com.callalin.platform.store.internal.ONESTORE_LICENSE";

    public static <T> boolean isNullOrEmpty(Collection<T> c) {
        return c == null || c.size() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    @SuppressWarnings({"ZeroLengthArrayAllocation", "TypeParameterExtendsFinalClass"})
    public static <T> List<T> asListNoNulls(T... array) {
        // The result is a new mutable ArrayList in argument order, so (a, null, b) gives [a, b].
        // Passing a null array itself, rather than null elements, throws NullPointerException at
        // the loop.
        List<T> result = new ArrayList<>();
        for (T t : array) {
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Returns null when no application context is available yet, so every caller must check before
     * touching preferences.
     */
    private static SharedPreferences getPreference() {
        final Context applicationContext = NexonStore.getApplicationContext();
        if (applicationContext == null) {
            return null;
        }

        return applicationContext.getSharedPreferences(APP_SETTINGS_PREFS_STORE, Context.MODE_PRIVATE);
    }

    public static String getUUID() {
        SharedPreferences sharedPrefs = getPreference();
        if (sharedPrefs == null) {
            return null;
        }

        // Unsynchronized fast path: once a UUID is stored, callers never take the lock.
        String uuid = sharedPrefs.getString(UUID_KEY, null);
        if (uuid != null) {
            return uuid;
        }

        // Double-checked creation. Threads that both missed the first read are serialized here,
        // and the re-read stops a second thread from replacing the UUID the first one stored.
        // commit() writes synchronously, so the value is persisted before the lock is released.
        synchronized (Utility.class) {
            // 다시 확인
            uuid = sharedPrefs.getString(UUID_KEY, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                sharedPrefs.edit().putString(UUID_KEY, uuid).commit();
            }
        }
        return uuid;
    }

    public static String getOneStoreLicenseKey() {
        SharedPreferences sharedPrefs = getPreference();
        if (sharedPrefs == null) {
            return null;
        }

        // Returns null until a key has been set.
        return sharedPrefs.getString(ONESTORE_LICENSE_KEY, null);
    }

    public static void setOneStoreLicenseKey(String licenseKey) {
        SharedPreferences sharedPrefs = getPreference();
        if (sharedPrefs == null) {
            return;
        }

        // On Android, putString with a null value removes the key, so passing null clears the
        // stored license key.
        sharedPrefs.edit().putString(ONESTORE_LICENSE_KEY, licenseKey).commit();
    }
    public static String base64DecodeStr(String encodeStr) {
        if(encodeStr == null) return null;

        // Invalid Base64 makes decode throw IllegalArgumentException to the caller; only the
        // charset conversion below sits inside the try.
        byte[] data = Base64.decode(encodeStr.getBytes(), Base64.DEFAULT);
        try {
            return new String(data, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String base64EncodeStr(String plainStr) {
        if(plainStr == null) return null;

        // NO_WRAP yields one line without line breaks, so "ab" encodes to "YWI=".
        return Base64.encodeToString(plainStr.getBytes(), Base64.NO_WRAP);
    }


    /**
     * Any parse failure, including a null or malformed body, is caught and logged at debug level,
     * and the method returns null.
     */
    public static JSONObject toJSONObject(String body) {
        JSONObject jbody = null;
        try {
            jbody = new JSONObject(body);
        } catch (Exception e) {
            ToyLog.d(e.toString());
        }

        return jbody;
    }

    /**
     * Codes outside both groups pass through unchanged. For example, the network-timeout code
     * becomes NetworkError's value and a parse code becomes InternalParseError's value.
     */
    public static int wrappingToyErrorToStoreErrorCode(int error_code) {
        // toy code to NexonStore Billing error code map
        if (error_code == NXToyErrorCode.NETWORK_UNAVAILABLE.getCode() ||
                error_code == NXToyErrorCode.NETWORK_TIMEOUT.getCode() ||
                error_code == NXToyErrorCode.NETWORK_CONNECTION_LOST.getCode()) {
            error_code = Constants.ErrorCode.NetworkError.getValue();

        } else if (error_code == NXToyErrorCode.PARSE_ERR1.getCode() ||
                error_code == NXToyErrorCode.PARSE_ERR2.getCode() ||
                error_code == NXToyErrorCode.PARSE_ERR3.getCode()) {
            error_code = Constants.ErrorCode.InternalParseError.getValue();
        }

        return error_code;
    }
}
