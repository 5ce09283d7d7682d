/*
 * Fetches every channel list and resolves the channel ids of each against a map of known channels.
 * It can keep only the lists of the current profile. The public constructor requests excludeEmpty
 * and takes a channel map, while both factories include empty lists and pass no map, so their
 * lists carry ids and names but no channels. Only excludeEmpty is sent in the template context;
 * the profile filter is applied on the client while parsing.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Give all channel lists with their channels.
 */
public class ChannelListsRequest extends TraxisRequest<List<ChannelList>> {

    private final HashMap<String, Channel> mChannelMap;
    /**
     * Id of the current profile when lists are limited to it, or null to keep the lists of every
     * profile.
     */
    private final String mForProfile;
    /**
     * Only sent as "excludeEmpty"; parseJSONResponse does not drop empty lists itself.
     */
    private final boolean mExcludeEmpty;

    /**
     *
     * @param channelMap a list of available channels
     * @param forCurrentProfile specify if the requested list should be specific to the current profile or the current customer
     * @param authContext the stored authentication context
     * @param listener listener for successful requests
     * @param errorListener listener for failed requests
     */

    public ChannelListsRequest(HashMap<String, Channel> channelMap, boolean forCurrentProfile, AuthContext<Profile> authContext,
                               Response.Listener<List<ChannelList>> listener, Response.ErrorListener errorListener) {
        // The public constructor always requests excludeEmpty as true.
        this(channelMap, true, forCurrentProfile, authContext, listener, errorListener);
    }

    private ChannelListsRequest(HashMap<String, Channel> channelMap, boolean excludeEmpty, boolean forCurrentProfile,
                                AuthContext<Profile> authContext, Response.Listener<List<ChannelList>> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_channel_lists, authContext, listener, errorListener);
        mExcludeEmpty = excludeEmpty;
        // Reads authContext.userInfo only when forCurrentProfile is true, so authContext and its
        // userInfo must be non-null in that case.
        mForProfile = forCurrentProfile ? authContext.userInfo.id : null;
        mChannelMap = channelMap;
    }

    public static ChannelListsRequest forCurrentProfileIncludeEmpty(AuthContext<Profile> authContext, Response.Listener<List<ChannelList>> listener, Response.ErrorListener errorListener) {
        // Passing a null channel map leaves every resulting list without channels, because the
        // inner loop condition stops on it.
        return new ChannelListsRequest(null, false, true, authContext, listener, errorListener);
    }

    public static ChannelListsRequest forCurrentCustomerIncludeEmpty(AuthContext<Profile> authContext, Response.Listener<List<ChannelList>> listener, Response.ErrorListener errorListener) {
        return new ChannelListsRequest(null, false, false, authContext, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        // The profile choice is not sent to the backend; it is applied in parseJSONResponse
        // instead.
        context.put("excludeEmpty", mExcludeEmpty);
        return context;
    }

    @Override
    protected Response<List<ChannelList>> parseJSONResponse(NetworkResponse response, JSONObject json) {
        List<ChannelList> result = new ArrayList<>();
        try {
            JSONArray channelLists = Extractor.array(json, "ChannelLists");
            for (int l = 0, lLength = channelLists.length(); l < lLength; l++) {
                JSONObject channelListJson = channelLists.getJSONObject(l);
                String profileId = channelListJson.getString("ProfileId");
                // Example: with mForProfile "p1", a list whose ProfileId is "p2" is skipped, while
                // with mForProfile null both are kept. ProfileId is read before this check, so a
                // list without it fails the whole response even when no filter is set.
                if (mForProfile != null && !mForProfile.equals(profileId)) {
                    continue;
                }
                JSONArray array = Extractor.array(channelListJson, "Channels");
                String id = channelListJson.getString("id");
                String name = channelListJson.getString("Name");
                ChannelList channelList = new ChannelList(id, profileId, name, Collections.<Channel>emptyList());
                // The null check in the loop condition is what lets the factory-built requests
                // skip channel resolution; ids not found in the map are skipped.
                for (int i = 0, length = array.length(); mChannelMap != null && i < length; i++) {
                    JSONObject channelJson = array.getJSONObject(i);
                    if (mChannelMap.containsKey(channelJson.getString("id"))) {
                        channelList.add(mChannelMap.get(channelJson.getString("id")));
                    }
                }
                // Lists are added in response order, including any that end up with no channels.
                result.add(channelList);
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // Any JSONException discards the lists parsed so far, and only the error reaches the
            // caller.
            return Response.error(new VolleyError(e));
        }
    }
}
