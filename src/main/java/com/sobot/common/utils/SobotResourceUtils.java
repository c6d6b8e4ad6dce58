/*
 * Resolves resource ids from names at run time. getIdentifier returns 0 when no such resource
 * exists, so callers must check for 0.
 */
package com.sobot.common.utils;

import android.content.Context;

/**
 * Looks up resources by name in the app's package.
 */
public class SobotResourceUtils {

    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return getIdByName(context, "drawable", name);
    }
}
