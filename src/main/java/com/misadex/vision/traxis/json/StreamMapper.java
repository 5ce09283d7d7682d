/*
 * Builds a Stream model from a playback session's JSON. fromJSONSession picks the playlist entry
 * and a type code, and fromJSONAsset parses that entry's "Value" URI. extractStartTimeFromPath
 * reads a start time from the URI path, but only when the path carries the rolling-buffer prefix.
 * Too few fields in a prefixed path are reported as JSONException.
 */
package com.misadex.vision.traxis.json;

import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.brironex.tv.data.traxis.model.Stream;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public final class StreamMapper {

    public static Stream fromJSONSession(@NonNull JSONObject json, final String cpeId, final DateTime validUntil) throws JSONException {
        JSONObject playlist = json.getJSONObject("Playlist");
        final String id = json.getString("id");
        // Checked in the order Asset, RollingBuffer, Channel. The first two give type 1 and the
        // fallback gives type 0; a playlist with none of them throws JSONException from
        // getJSONObject.
        if (playlist.has("Asset")) {
            // Only the first element of the Asset array is used.
            JSONObject assetInfo = playlist.getJSONArray("Asset").getJSONObject(0);
            return fromJSONAsset(id, assetInfo, cpeId, validUntil, 1);
        } else if (playlist.has("RollingBuffer")) {  // Rolling buffer channel
            final JSONObject assetInfo = playlist.getJSONObject("RollingBuffer");
            return fromJSONAsset(id, assetInfo, cpeId, validUntil, 1);
        } else {    // Live channel
            final JSONObject assetInfo = playlist.getJSONObject("Channel");
            return fromJSONAsset(id, assetInfo, cpeId, validUntil, 0);
        }
    }

    public static Stream fromJSONAsset(@NonNull final String id, @NonNull JSONObject assetInfo, final String cpeId, final DateTime validUntil, final int type) throws JSONException {
        final Uri streamUri = Uri.parse(assetInfo.getString("Value"));
        // startTime is null for any path without the rolling-buffer prefix.
        final DateTime startTime = extractStartTimeFromPath(streamUri.getPath());

        return new Stream(type, id, cpeId, streamUri, startTime, validUntil);
    }

    @Nullable
    private static DateTime extractStartTimeFromPath(final String path) throws JSONException {
        final String prefix = "/_RB_";
        if (!path.startsWith(prefix)) {
            // Not a rolling-buffer stream
            return null;
        }

        final String nonPrefixed = path.substring(prefix.length());
        // Flags 0 is Base64.DEFAULT. Input that is not valid Base64 makes decode throw
        // IllegalArgumentException, not JSONException.
        final String decoded = new String(Base64.decode(nonPrefixed, 0));

        // The decoded path holds '#'-separated fields; the second one is the start time
        final List<String> fields = Lists.newArrayList(
                Splitter.on('#').trimResults().omitEmptyStrings().limit(3).split(decoded));

        // limit(3) caps the list at three items, and the third holds everything after the second
        // separator. So this fails only when fewer than three non-empty fields exist; for example
        // "a##b" yields [a, b] and throws.
        if (fields.size() != 3) {
            throw new JSONException("Lost in time error (invalid rolling buffer response)");
        }

        // Expects the basic ISO form yyyyMMdd'T'HHmmssZ without millis. A field in any other shape
        // makes DateTime.parse throw IllegalArgumentException.
        final DateTimeFormatter format = ISODateTimeFormat.basicDateTimeNoMillis();
        return DateTime.parse(fields.get(1), format);
    }
}
