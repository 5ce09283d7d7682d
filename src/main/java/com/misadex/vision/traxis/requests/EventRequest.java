/*
 * Fetches a single event by id and turns the reply into a Media with its channel filled in. The id
 * enters the get_event template context. Parsing reads the "Event" object, maps it with
 * MediaMapper, and attaches the channel that Extractor.first takes from the event's "Channels"
 * member.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.ChannelMapper;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MediaMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRequest extends TraxisRequest<Media> {

    private final String mEventId;

    public EventRequest(String eventId, AuthContext<Profile> authContext, Response.Listener<Media> listener,
            Response.ErrorListener errorListener) {
        super(R.raw.get_event, authContext, listener, errorListener);
        mEventId = eventId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("eventId", mEventId);
        return context;
    }

    @Override
    protected Response<Media> parseJSONResponse(NetworkResponse response, JSONObject jsonObject) {
        try {
            JSONObject jsonEvent = jsonObject.getJSONObject("Event");
            Media media = MediaMapper.fromJSONEvent(jsonEvent);
            JSONObject channel = Extractor.first(jsonEvent, "Channels");
            media.channel = ChannelMapper.fromJSON(channel);
            return Response.success(media, HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (JSONException e) {
            // A JSONException from the event lookup, either mapper or the channel extraction all
            // end in the same ParseError, so no partly filled Media is delivered.
            return Response.error(new ParseError(e));
        }
    }

}
