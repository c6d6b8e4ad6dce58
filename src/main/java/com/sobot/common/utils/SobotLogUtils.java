/*
 * Thin wrappers over android.util.Log that fix the tag, so all of this SDK's output can be
 * filtered by one tag.
 */
package com.sobot.common.utils;

import android.util.Log;

/**
 * The SDK's log calls, written under one tag.
 */
public class SobotLogUtils {
    private static final String TAG = "sobot_common";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
