/*
 * Fetches a single channel list by id and resolves its channel entries against a map of known
 * channels supplied by the caller. The id goes into the template context as "channelListId".
 * parseJSONResponse reads the id, Name and ProfileId of the "ChannelList" object, then walks its
 * "Channels" array in response order. It adds only the channels whose id is a key of the map, and
 * the Channel objects it adds are the ones taken from the map, not new ones built from JSON.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Give all channels of the supplied channel list.
 */
public class ChannelListRequest extends TraxisRequest<ChannelList> {

    /**
     * Lookup table keyed by channel id; it must be non-null, since parseJSONResponse calls
     * containsKey on it without a check.
     */
    private final HashMap<String, Channel> mChannelMap;
    private final String mChannelListId;

    /**
     * Create new ChannelListRequest
     * @param channelListId the id of the channel list
     * @param channelMap a list of available channels
     * @param authContext the stored authentication context
     * @param listener listener for successful requests
     * @param errorListener listener for failed requests
     */
    public ChannelListRequest(String channelListId, HashMap<String, Channel> channelMap, AuthContext<Profile> authContext,
                              Response.Listener<ChannelList> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_channel_list, authContext, listener, errorListener);
        mChannelMap = channelMap;
        mChannelListId = channelListId;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("channelListId", mChannelListId);
        return context;
    }

    @Override
    protected Response<ChannelList> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            JSONObject container = json.getJSONObject("ChannelList");
            JSONArray array = Extractor.array(container, "Channels");
            String id = container.getString("id");
            String name = container.getString("Name");
            String profileId = container.getString("ProfileId");
            // The list starts with no channels and is filled by the add calls in the loop below.
            ChannelList result = new ChannelList(id, profileId, name, Collections.<Channel>emptyList());
            for (int i = 0, length = array.length(); i < length; i++) {
                JSONObject channelJson = array.getJSONObject(i);
                // Ids absent from the map are skipped silently, so a list of 5 channels with 2
                // unknown ids yields 3 entries.
                if (mChannelMap.containsKey(channelJson.getString("id"))) {
                    result.add(mChannelMap.get(channelJson.getString("id")));
                }
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A missing id, Name or ProfileId ends as a plain VolleyError, not a ParseError.
            return Response.error(new VolleyError(e));
        }
    }
}
