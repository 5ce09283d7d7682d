/*
 * Sends the add_all_channels_to_recording_optin_channel_list template for the profile in the given
 * context. It adds no template values of its own, so the body depends only on the base context,
 * and callers get a Void result.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

public class AddAllChannelsToRecordingOptInChannelListRequest extends VoidTraxisRequest {

    public AddAllChannelsToRecordingOptInChannelListRequest(
            AuthContext<Profile> context, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        super(R.raw.add_all_channels_to_recording_optin_channel_list, context, listener, errorListener);
    }

}
