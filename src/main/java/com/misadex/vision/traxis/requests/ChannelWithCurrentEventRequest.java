/*
 * Fetches the event now on air for one channel and returns it as a Media linked to the given
 * Channel. The channel id goes into the template context. Parsing takes the first entry of the
 * channel's Pf.Event array. On a non-null result it also copies the IsAdult flag onto the caller's
 * Channel object, so the passed Channel is changed as a side effect.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.MediaMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traxis request to fetch the current event for a given channel.
 */
public class ChannelWithCurrentEventRequest extends TraxisRequest<Media> {
    private final Channel mChannel;

    /**
     * Create new ChannelWithCurrentEventRequest
     * @param authContext the stored authentication context
     * @param channel the channel
     * @param listener listener for successful requests
     * @param errorListener listener for failed requests
     */
    public ChannelWithCurrentEventRequest(AuthContext authContext,
                                          Channel channel,
                                          Response.Listener<Media> listener,
                                          Response.ErrorListener errorListener) {
        super(R.raw.get_current_event, authContext, listener, errorListener);
        mChannel = channel;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("channelId", mChannel.id);
        Log.d("TraxisRequest", context.toString());
        return context;
    }

    @Override
    protected Response<Media> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            JSONObject channel = json.getJSONObject("Channel");
            // Only element 0 of Pf.Event is used; an empty array throws JSONException and the
            // response becomes an error.
            Media ret = MediaMapper.fromJSONEvent(channel.getJSONObject("Pf").getJSONArray("Event").getJSONObject(0));

            if (ret != null) {
                // optBoolean yields false when IsAdult is absent, so a missing flag clears an
                // earlier true value. Both updates are skipped if the mapper returns null, and
                // that null is then delivered as a successful result.
                mChannel.isAdult = channel.optBoolean("IsAdult");
                ret.channel = mChannel;
            }

            return Response.success(ret, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new VolleyError(e));
        }

    }
}
