/*
 * Adds one channel to a channel list at a given position. It fills the
 * create_channel_in_channel_list template with the list id, channel id and position, and the
 * listener receives a Boolean result.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class AddChannelToChannelListRequest extends TrueTraxisRequest {

    @NonNull
    private final String mChannelListId;

    @NonNull
    private final String mChannelId;

    /**
     * Sent as "personalChannelNumber"; no range check is applied here.
     */
    private final int mPosition;

    public AddChannelToChannelListRequest(@NonNull String channelListId, @NonNull String channelId, int position,
                                          AuthContext<Profile> context,
                                          Response.Listener<Boolean> listener,
                                          Response.ErrorListener errorListener) {
        super(R.raw.create_channel_in_channel_list, context, listener, errorListener);

        mChannelListId = channelListId;
        mChannelId = channelId;
        mPosition = position;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        // These key names must match the placeholders that the template resource reads.
        context.put("channelId", mChannelId);
        context.put("channelListId", mChannelListId);
        context.put("personalChannelNumber", mPosition);
        return context;
    }

}
