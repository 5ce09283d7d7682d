/*
 * Holds the server's bootstrap data (a logging permission, a BootstrapConfiguration and an Update)
 * and converts it to and from JSON. fromJSONObject falls back to defaults at each level: a null
 * object gives getDefault(), and missing nested objects reach the nested parsers as null. toJson
 * writes the same three keys that fromJSONObject reads. equals and hashCode cover all three parts.
 */
package com.norvavo.android.protocol.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap {
    private BootstrapConfiguration configuration;
    public Permission permission;
    private final Update update;
    public Update getUpdate() {
        return update;
    }

    public static Bootstrap fromJSONObject(JSONObject json) {
        // No bootstrap data: fall back to defaults
        if (json == null) {
            return Bootstrap.getDefault();
        }

        // optString returns "" for a missing key, so Permission.fromString decides the value when
        // no permissions entry is present.
        Permission permission = Permission.fromString(json.optString("permissions"));
        // optJSONObject gives null for a missing or non-object value, and BootstrapConfiguration
        // then returns its defaults.
        BootstrapConfiguration configuration = BootstrapConfiguration.fromJSONObject(json.optJSONObject("configuration"));
        Update update = Update.fromJson(json.optJSONObject("update"));
        return new Bootstrap(permission, configuration, update);
    }
    /**
     * Expects all three fields to be non-null; a null field would throw NullPointerException,
     * which the JSONException catch does not handle.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("permissions", permission.toString());
            json.put("configuration", configuration.toJson());
            json.put("update", update.toJson());
        } catch (JSONException ignored) {
            // Return whatever was written so far
        }
        return json;
    }

    public Bootstrap(Permission permission, BootstrapConfiguration configuration, Update update) {
        this.permission = permission;
        this.configuration = configuration;
        this.update = update;
    }

    public BootstrapConfiguration getConfiguration() {
        return configuration;
    }

    public static Bootstrap getDefault() {
        return new Bootstrap(Permission.DONT_LOG, BootstrapConfiguration.getDefault(), Update.getDefault());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Bootstrap)) return false;

        Bootstrap bootstrap = (Bootstrap) o;

        if (!configuration.equals(bootstrap.configuration)) return false;
        if (permission != bootstrap.permission) return false;
        if (!update.equals(bootstrap.update)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal bootstraps hash equally.
        int result = update.hashCode();
        result = 31 * result + permission.hashCode();
        result = 31 * result + configuration.hashCode();
        return result;
    }
}
