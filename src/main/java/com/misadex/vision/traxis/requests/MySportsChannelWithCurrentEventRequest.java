/*
 * Loads one channel with its current event and returns that event with the channel attached. Only
 * the channel id goes into the template; the custom filter is applied at parse time by the event
 * mapper. The parser walks "Channel", then "Pf", then the first entry of "Event". A missing step
 * along that path yields a ParseError.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.ChannelMapper;
import com.misadex.vision.traxis.json.MySportsEventMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySportsChannelWithCurrentEventRequest extends TraxisRequest<MySportsEvent> {

    private final String mChannelId;
    /**
     * Not sent as a template parameter; it is used only when mapping the event.
     */
    private final String mCustomFilter;

    public MySportsChannelWithCurrentEventRequest(AuthContext authContext, String channelId, String customFilter, Response.Listener<MySportsEvent> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_my_sports_channel_with_current_event, authContext, listener, errorListener);
        mChannelId = channelId;
        mCustomFilter = customFilter;
    }

    @Override
    protected Map<String,Object> getTemplateContext(){
        Map<String,Object> params = super.getTemplateContext();
        params.put("channelId", mChannelId);
        return params;
    }


    @Override
    protected Response<MySportsEvent> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        try {
            jsonObject = jsonObject.getJSONObject("Channel");
            // Only the first entry of Pf.Event is mapped; an empty array throws JSONException and
            // yields a ParseError.
            MySportsEvent event = MySportsEventMapper.fromJSONEvent(jsonObject.getJSONObject("Pf").getJSONArray("Event").getJSONObject(0),mCustomFilter);
            // A null event from the mapper is delivered as a success carrying null, and no channel
            // is mapped.
            if(event != null){
                // The channel is mapped from the same "Channel" object that holds the event.
                event.setChannel(ChannelMapper.fromJSON(jsonObject));
                return Response.success(event,
                        HttpHeaderParser.parseCacheHeaders(networkResponse));
             }else{
                 return Response.success(null,
                         HttpHeaderParser.parseCacheHeaders(networkResponse));
            }
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

}
