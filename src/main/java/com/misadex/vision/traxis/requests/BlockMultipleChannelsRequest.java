/*
 * Blocks or unblocks a batch of channels in one request. The id array and a single add-or-delete
 * action string fill the update_multiple_blocked_channels template. It mirrors the single-channel
 * request but offers a listener for the Void result.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class BlockMultipleChannelsRequest extends VoidTraxisRequest {
    /**
     * Same action strings as the single-channel request. One action value in the context covers
     * the whole id array.
     */
    private static final String ACTION_BLOCK_CHANNEL = "AddToPersonalBlockedChannelList";
    private static final String ACTION_ALLOW_CHANNEL = "DeleteFromPersonalBlockedChannelList";

    @NonNull
    private final String[] mChannelIds;

    private final boolean mIsBlocked;

    public BlockMultipleChannelsRequest(@NonNull String[] channelIds, boolean blocked,
                                        @NonNull AuthContext<Profile> context,
                                        Response.Listener<Void> listener) {
        // Shorter form for callers that only want the success callback; the error listener is
        // null.
        this(channelIds, blocked, context, listener, null);
    }

    public BlockMultipleChannelsRequest(@NonNull String[] channelIds,
                                        boolean isBlocked,
                                        @NonNull AuthContext<Profile> context,
                                        Response.Listener<Void> listener,
                                        Response.ErrorListener errorListener) {
        super(R.raw.update_multiple_blocked_channels, context, listener, errorListener);
        // Stored by reference, so later changes to the array reach any later getTemplateContext
        // call.
        mChannelIds = channelIds;
        mIsBlocked = isBlocked;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("channel_ids", mChannelIds);
        context.put("action", mIsBlocked ? ACTION_BLOCK_CHANNEL : ACTION_ALLOW_CHANNEL);
        return context;
    }

}
