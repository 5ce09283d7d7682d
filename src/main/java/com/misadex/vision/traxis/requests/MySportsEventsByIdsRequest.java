/*
 * Fetches specific events by id through the get_events_by_ids template and maps each returned
 * event. Each event gets its channel from the first entry of that event's own Channels data. Any
 * JSON error turns the response into a ParseError.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.ChannelMapper;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MySportsEventMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySportsEventsByIdsRequest extends TraxisRequest<List<MySportsEvent>> {

    /**
     * Stored by reference and put as-is into the template context under eventIds.
     */
    private final String[] mEventIds;

    public MySportsEventsByIdsRequest(String[] eventIds, AuthContext<Profile> profileContext,
                                      Response.Listener<List<MySportsEvent>> listener,
                                      Response.ErrorListener errorListener) {
        super(R.raw.get_events_by_ids, profileContext, listener, errorListener);
        mEventIds = eventIds;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        final Map<String, Object> context = super.getTemplateContext();
        context.put("eventIds", mEventIds);
        return context;
    }

    @Override
    protected Response<List<MySportsEvent>> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            // The response must hold an Events object wrapping an Event array; if either is
            // missing, getJSONObject/getJSONArray throws and the response becomes a ParseError.
            JSONObject eventsJsonObject = data.getJSONObject("Events");
            JSONArray eventsAsJSON = eventsJsonObject.getJSONArray("Event");
            List<MySportsEvent> events = new ArrayList<>();

            for (int y = 0; y < eventsAsJSON.length(); y++) {
                // No custom filter is passed here, and events the mapper returns as null are
                // skipped.
                MySportsEvent event = MySportsEventMapper.fromJSONEvent(eventsAsJSON.getJSONObject(y));
                if (event != null) {
                    // The channel comes from the first element of this event's Channels, read
                    // through Extractor.first.
                    event.setChannel(ChannelMapper.fromJSON(Extractor.first(eventsAsJSON.getJSONObject(y), "Channels")));
                    events.add(event);
                }
            }

            return Response.success(events, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }

    }
}
