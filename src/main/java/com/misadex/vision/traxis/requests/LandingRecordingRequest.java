/*
 * Fetches the latest recording through the get_recording_latest template, with no extra template
 * parameters. The first entry of "Recordings" is mapped into a Recording, and the first entry of
 * its "Channels" becomes its channel. When the recording has no name, the first event's name is
 * used. JSON errors become a ParseError.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.ChannelMapper;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.RecordingsMapper;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingRecordingRequest extends TraxisRequest<Recording> {

    public LandingRecordingRequest(AuthContext<Profile> authContext, Response.Listener<Recording> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_recording_latest, authContext, listener, errorListener);
    }

    @Override
    protected Response<Recording> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        try {

            JSONObject recordingObject = Extractor.first(jsonObject, "Recordings");
            Extractor.first(recordingObject, "Events");
            Recording recording = RecordingsMapper.fromJSON(recordingObject);
            // A null mapping result skips the channel and name steps and is passed on to
            // Response.success as null.
            if (recording != null) {
                recording.channel = ChannelMapper.fromJSON(Extractor.first(recordingObject, "Channels"));

                // Takes the first event's name, so a nameless recording needs at least one event
                // in its list.
                if (recording.name == null) {
                    recording.name = recording.events.get(0).name;
                }
            }
            return Response.success(recording,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));


        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

}
