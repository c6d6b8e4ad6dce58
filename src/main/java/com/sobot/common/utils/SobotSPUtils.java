/*
 * One shared accessor for a private preferences file. It reaches that file through the Application
 * that SobotUtils finds, so no Context has to be passed in. Reads fall back to the given default,
 * and put picks the stored type from the value's runtime class.
 */
package com.sobot.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in the app's SharedPreferences.
 */
public class SobotSPUtils {
    private static final String SP_NAME = "sobot_common_sp";
    private static final SobotSPUtils INSTANCE = new SobotSPUtils();

    public static SobotSPUtils getInstance() {
        return INSTANCE;
    }

    /**
     * The file is looked up again on every call, and the Application lookup throws if no
     * Application is running.
     */
    private SharedPreferences sp() {
        return SobotUtils.getApp().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    /**
     * Stores a String, Boolean or Integer under key.
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Any other value is stored as text: null becomes "null", and a String "false" stays a
            // String, not a Boolean.
            editor.putString(key, String.valueOf(value));
        }
        // apply commits to memory at once and writes to disk in the background.
        editor.apply();
    }
}
