/*
 * Turns JSON soft-link objects into SoftLink models and finds a link id by type inside a parent
 * object's "SoftLinks" array. Both methods are static and keep no state.
 */
package com.misadex.vision.traxis.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.brironex.tv.data.traxis.model.SoftLink;

import com.google.common.base.Preconditions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoftLinkMapper {

    public static SoftLink fromJSON(@NonNull JSONObject json) throws JSONException {
        Preconditions.checkNotNull(json);

        // A missing key yields an empty string from optString rather than an exception.
        return new SoftLink(
                json.optString("id"),
                json.optString("idType"),
                json.optString("qualifier"),
                json.optString("type"));
    }

    @Nullable
    public static String extractId(@NonNull JSONObject json, @NonNull String type) throws JSONException {
        final JSONArray softLinks = Extractor.array(json, "SoftLinks");
        // Scans in array order and returns the first link whose type matches. A matching link
        // without an "id" throws JSONException, and no match returns null.
        for (int i = 0, count = softLinks.length(); i < count; i++) {
            JSONObject link = softLinks.getJSONObject(i);
            if (type.equals(link.optString("type"))) {
                return link.getString("id");
            }
        }
        return null;
    }
}
