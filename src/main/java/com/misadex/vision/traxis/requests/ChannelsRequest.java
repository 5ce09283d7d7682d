/*
 * Fetches the channel line-up and returns it as a map from channel id to Channel, kept in the
 * order ChannelMapper yields. There are four ways to build the request, and each sets three flags
 * that go straight into the template context. Excluding the caller's own channel is true in all
 * four. The other two flags are excluding blocked channels and limiting to channels viewable on
 * the CPE. The public constructor derives the blocked flag from whether the profile is a child
 * profile.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.ChannelMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets list of all channels retrieved from the traxis backend.
 */
public class ChannelsRequest extends TraxisRequest<LinkedHashMap<String, Channel>> {

    private final boolean mOnlyViewableOnCpe;
    private final boolean mExcludeMyChannel;
    private final boolean mExcludeBlocked;

    /**
     * Create new ChannelsRequest
     * @param authContext the stored authentication context
     * @param listener listener for successful requests
     * @param errorListener listener for failed requests
     */
    public ChannelsRequest(AuthContext<Profile> authContext,
                           Response.Listener<LinkedHashMap<String, Channel>> listener, Response.ErrorListener errorListener) {
        // By default excludeBlocked follows userInfo.isChildProfile, so a child profile gets
        // blocked channels removed and other profiles do not, and onlyViewableOnCpe is false.
        // authContext.userInfo must be non-null here.
        this(authContext, true, authContext.userInfo.isChildProfile, false, listener, errorListener);
    }

    /**
     * Every path into this constructor passes true for excludeMyChannel.
     */
    private ChannelsRequest(AuthContext<Profile> authContext, boolean excludeMyChannel, boolean excludeBlockedChannels, boolean onlyViewableOnCpe,
                            Response.Listener<LinkedHashMap<String, Channel>> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_channels, authContext, listener, errorListener);
        mExcludeMyChannel = excludeMyChannel;
        mExcludeBlocked = excludeBlockedChannels;
        mOnlyViewableOnCpe = onlyViewableOnCpe;
    }

    /**
     * The only entry point that sets onlyViewableOnCpe to true; the blocked choice is left to the
     * caller.
     */
    public static ChannelsRequest onlyViewableOnCpe(AuthContext<Profile> authContext, boolean excludeBlocked,
                                                    Response.Listener<LinkedHashMap<String, Channel>> listener,
                                                    Response.ErrorListener errorListener) {
        return new ChannelsRequest(authContext, true, excludeBlocked, true, listener, errorListener);
    }

    /**
     * Unlike the public constructor, this keeps blocked channels even for a child profile.
     */
    public static ChannelsRequest allAvailableChannels(AuthContext<Profile> authContext,
                                                       Response.Listener<LinkedHashMap<String, Channel>> listener,
                                                       Response.ErrorListener errorListener) {
        return new ChannelsRequest(authContext, true, false, false, listener, errorListener);
    }

    /**
     * Excludes blocked channels whatever the profile type.
     */
    public static ChannelsRequest withoutBlockedChannels(AuthContext<Profile> authContext,
                                                         Response.Listener<LinkedHashMap<String, Channel>> listener,
                                                         Response.ErrorListener errorListener) {
        return new ChannelsRequest(authContext, true, true, false, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("excludeMyChannel", mExcludeMyChannel);
        context.put("excludeBlocked", mExcludeBlocked);
        context.put("onlyViewableOnCpe", mOnlyViewableOnCpe);
        return context;
    }

    @Override
    protected Response<LinkedHashMap<String, Channel>> parseJSONResponse(NetworkResponse response,
                                                                         JSONObject json) {
        // LinkedHashMap keeps insertion order, so iteration follows the order ChannelMapper
        // returns.
        LinkedHashMap<String, Channel> channels = new LinkedHashMap<>();
        try {
            for (Channel channel : ChannelMapper.allChannelFromJSON(json)) {
                // A repeated id overwrites the earlier Channel but keeps the position where it was
                // first inserted.
                channels.put(channel.id, channel);
            }

            return Response.success(channels, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new VolleyError(e));
        }
    }
}
