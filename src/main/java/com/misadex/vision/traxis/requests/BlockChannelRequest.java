/*
 * Adds one channel to, or removes it from, the profile's personal blocked-channel list. A boolean
 * selects the action string, which is sent with the channel id through the update_blocked_channel
 * template.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.misadex.vision.R;

import java.util.Map;

public class BlockChannelRequest extends VoidTraxisRequest {
    private static final String ACTION_BLOCK_CHANNEL = "AddToPersonalBlockedChannelList";
    private static final String ACTION_ALLOW_CHANNEL = "DeleteFromPersonalBlockedChannelList";

    @NonNull
    private final String mChannelId;

    private final boolean mIsBlocked;

    public BlockChannelRequest(@NonNull String channelId, boolean isBlocked, @NonNull AuthContext<Profile> context) {
        // Both listeners are null, so the caller is never told of success or failure.
        super(R.raw.update_blocked_channel, context, null, null);
        mChannelId = channelId;
        mIsBlocked = isBlocked;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("channelId", mChannelId);
        // true selects the add action (block); false selects the delete action (unblock).
        context.put("action", mIsBlocked ? ACTION_BLOCK_CHANNEL : ACTION_ALLOW_CHANNEL);
        return context;
    }
}
