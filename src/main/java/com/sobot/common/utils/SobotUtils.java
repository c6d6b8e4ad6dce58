/*
 * Gets the Application by calling ActivityThread.currentApplication through reflection, and turns
 * any reflection failure into an IllegalStateException.
 */
package com.sobot.common.utils;

import android.app.Application;

/**
 * Finds the running Application, which nothing hands to the SDK.
 */
public class SobotUtils {

    public static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running Application", e);
        }
    }
}
