/*
 * Loads one sports event by id: the id goes into the template as "eventId". The parser unwraps
 * "Event" and maps it with MySportsEventMapper, which takes no filter here. The first entry of the
 * event's "Channels" becomes its channel. JSON errors become a ParseError.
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

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySportsEventRequest extends TraxisRequest<MySportsEvent> {

    private final String mEventId;

    public MySportsEventRequest(String eventId, AuthContext<Profile> authContext, Response.Listener<MySportsEvent> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_my_sports_event, authContext, listener, errorListener);
        mEventId = eventId;
    }

    @Override
    protected Map<String,Object> getTemplateContext(){
        Map<String,Object> params = super.getTemplateContext();
        params.put("eventId", mEventId);
        return params;
    }

    @Override
    protected Response<MySportsEvent> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        try {
            jsonObject = jsonObject.getJSONObject("Event");
            MySportsEvent mySportsEvent = MySportsEventMapper.fromJSONEvent(jsonObject);
            // The channel comes from the event's own "Channels" array, and only its first entry is
            // used.
            mySportsEvent.setChannel(ChannelMapper.fromJSON(Extractor.first(jsonObject, "Channels")));
            return Response.success(mySportsEvent,
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
