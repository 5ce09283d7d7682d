/*
 * Fetches a series' recordings through the get_recordings_for_series template and hands the
 * listener a Recording.Group. The constructor requires a series id, while the channel id may be
 * null. Both ids go into the template context, and parseJSONResponse turns the reply into the
 * group. Each array entry is mapped in turn and replaces the previous one, so the group holds only
 * the last recording parsed.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingsBySeries extends TraxisRequest<Recording.Group> {

    private final String mSeriesId;
    private final String mChannelId;

    /**
     * seriesId is checked, so a null series id fails here with NullPointerException; channelId is
     * stored unchecked and may reach the template as null.
     */
    public RecordingsBySeries(String seriesId, String channelId, AuthContext<Profile> authContext, Response.Listener<Recording.Group> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_recordings_for_series, authContext, listener, errorListener);
        Preconditions.checkNotNull(seriesId);
        mSeriesId = seriesId;
        mChannelId = channelId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> map = super.getTemplateContext();
        map.put("seriesId",mSeriesId);
        map.put("channelId",mChannelId);
        return map;
    }

    @Override
    protected Response<Recording.Group> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            JSONArray jsonArray = Extractor.array(json, "Recordings");
            // With an empty Recordings array the loop never runs, and the group is built with a
            // null recording.
            Recording last = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                last = RecordingsMapper.fromJSON(jsonObject);
                // The state field is assigned from the entry's State string after fromJSON runs,
                // so this value is the one the group carries; optString yields an empty string
                // when State is absent.
                last.state = RecordingsMapper.recordingStateFromString(jsonObject.optString("State"));
            }
            return Response.success(new Recording.Group(null, last), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }

    }
}
