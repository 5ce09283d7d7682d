/*
 * fromJson and getDefault both give non-null version and url, because missing keys and a null
 * object read as empty strings. equals and hashCode rely on that, since they call methods on both
 * fields without checks. toJson writes the two fields under the same keys that fromJson reads.
 */
package com.norvavo.android.protocol.model;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * A newer build of the application that the server offers: its version name and where to get it.
 * The default offers none.
 */
public class Update {

    /**
     * Package-private and set only in the constructor.
     */
    final String version;
    final String url;

    /**
     * Package-private, so code outside this package gets instances from getDefault or fromJson.
     */
    Update(String version, String url) {
        this.version = version;
        this.url = url;
    }

    public static Update getDefault() {
        return new Update("", "");
    }

    public static Update fromJson(JSONObject json) {
        if (json == null) {
            return getDefault();
        }
        return new Update(json.optString("version", ""), json.optString("url", ""));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "version", version);
        JsonUtils.safePut(json, "url", url);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Update)) return false;
        Update other = (Update) o;
        return version.equals(other.version) && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        // Computes 31 times the version's hash plus the url's hash, so updates that are equal by
        // equals hash alike.
        return 31 * version.hashCode() + url.hashCode();
    }
}
