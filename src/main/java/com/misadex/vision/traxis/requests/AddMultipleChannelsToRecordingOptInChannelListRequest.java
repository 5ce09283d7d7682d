/*
 * Adds several channels at once to the recording opt-in channel list. The channel id array goes
 * into the template context as "channel_ids" for the
 * add_multiple_channels_to_recording_optin_channel_list template, and the result is Void.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.NonNull;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class AddMultipleChannelsToRecordingOptInChannelListRequest extends VoidTraxisRequest {

    @NonNull
    private final String[] mChannelIds;

    public AddMultipleChannelsToRecordingOptInChannelListRequest(@NonNull String[] channelIds,
                                                                 AuthContext<Profile> context,
                                                                 Response.Listener<Void> listener,
                                                                 Response.ErrorListener errorListener) {
        super(R.raw.add_multiple_channels_to_recording_optin_channel_list, context, listener, errorListener);
        // The array is stored by reference. Changes made to it after construction show up in any
        // later getTemplateContext call.
        mChannelIds = channelIds;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> context = super.getTemplateContext();
        context.put("channel_ids", mChannelIds);
        return context;
    }

}
