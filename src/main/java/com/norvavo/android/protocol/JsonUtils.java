package com.norvavo.android.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Puts values into JSON objects without throwing: a value that cannot be put is left out.
 */
public final class JsonUtils {

    private JsonUtils() {}

    public static void safePut(JSONObject json, String key, String value) {
        put(json, key, value);
    }

    public static void safePut(JSONObject json, String key, int value) {
        put(json, key, value);
    }

    public static void safePut(JSONObject json, String key, long value) {
        put(json, key, value);
    }

    public static void safePut(JSONObject json, String key, JSONObject value) {
        put(json, key, value);
    }

    public static void safePut(JSONObject json, String key, JSONArray value) {
        put(json, key, value);
    }

    public static void safePut(JSONObject json, String key, List<String> value) {
        put(json, key, value == null ? null : new JSONArray(value));
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // left out
        }
    }
}
