/*
 * Converts JSON text to model objects and back with one shared Gson instance, which is thread-safe
 * for these calls; a parse failure comes back as null instead of being thrown.
 */
package com.sobot.common.gson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON to beans and back.
 */
public class SobotGsonUtil {
    private static final Gson GSON = new Gson();

    /**
     * @return the bean, or null when json does not parse as cls
     */
    public static <T> T gsonToBean(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            // Malformed text and JSON of the wrong shape both end up here, since
            // JsonSyntaxException extends JsonParseException.
            return null;
        }
    }

    public static String gsonString(Object object) {
        return GSON.toJson(object);
    }
}
