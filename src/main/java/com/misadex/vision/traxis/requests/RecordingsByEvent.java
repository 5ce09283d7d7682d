/*
 * Requests the recordings tied to one event and returns them as a Recording.Group. The constructor
 * splits the given id into an event id and an optional instance part, getTemplateContext sends
 * both to the get_recordings_for_event template, and parseJSONResponse maps the Recordings array
 * into a master recording and an optional parent recording.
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
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingsByEvent extends TraxisRequest<Recording.Group> {

    private final String mEventId;
    private final String mEventImi;

    public RecordingsByEvent(String id, AuthContext<Profile> authContext, Response.Listener<Recording.Group> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_recordings_for_event, authContext, listener, errorListener);
        Preconditions.checkNotNull(id);
        // The id may carry the event instance after a comma
        int pos = id.indexOf(',');
        // "E1,imi:5" gives event "E1" and instance "imi:5"; a comma at index 0 keeps the whole id.
        if (pos > 0) {
            mEventId = id.substring(0, pos);
            mEventImi = id.substring(pos+1);
        } else {
            mEventId = id;
            mEventImi = null;
        }
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("eventId", mEventId);
        // A trailing comma leaves an empty instance, which is omitted like a missing one.
        if (!Strings.isNullOrEmpty(mEventImi))
            context.put("eventImi", mEventImi);
        return context;
    }

    @Override
    protected Response<Recording.Group> parseJSONResponse(NetworkResponse response, JSONObject data) {
        Recording masterRecording = null;
        Recording partRecordings = null;

        try {
            JSONArray recordings = Extractor.array(data, "Recordings");

            // Each pass overwrites the results, so the last array element decides both; an empty
            // array yields a group of two nulls.
            for (int i = 0; i < recordings.length(); i++) {
                JSONObject object = recordings.getJSONObject(i);
                if (object.has("ParentRecordings")) {
                    partRecordings = RecordingsMapper.fromJSON(Extractor.first(object, "ParentRecordings"));
                    // The parent recording takes its state from the enclosing element's State
                    // field, not from its own data.
                    partRecordings.state = RecordingsMapper.recordingStateFromString(object.optString("State"));
                }
                masterRecording = RecordingsMapper.fromJSON(object);
            }

            return Response.success(new Recording.Group(masterRecording, partRecordings), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
