/*
 * Reads and writes the SDK's string values in one private SharedPreferences file, opened from the
 * given Context on each call. A missing key reads as null, and save and remove use apply, which
 * returns before the write reaches disk.
 */
package com.LanleTor.sg;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences: string values under a key.
 */
public class SPUtil {

    private static final String SP_NAME = "terminal_risk_sp";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getKeyValue(Context context, String key) {
        return getSp(context).getString(key, null);
    }

    public static void save(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getSp(context).edit().remove(key).apply();
    }
}
