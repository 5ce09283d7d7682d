/*
 * Removes several channels from the recording opt-in channel list in one request and reports
 * completion through a Void listener.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class DeleteMultipleChannelsFromRecordingOptInChannelListRequest extends VoidTraxisRequest {

  private final String[] mChannelIds;

  public DeleteMultipleChannelsFromRecordingOptInChannelListRequest(
      String[] channelIds,
      AuthContext<Profile> authContext,
      Response.Listener<Void> listener,
      Response.ErrorListener errorListener
  ) {
    super(R.raw.delete_multiple_channels_from_recording_optin_channel_list, authContext, listener, errorListener);
    // The array reference is kept, not copied, so changes to the caller's array before the context
    // is built change what is sent.
    mChannelIds = channelIds;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    final Map<String, Object> ctx = super.getTemplateContext();
    // The whole array goes in under the snake-case key channel_ids; an empty array is passed as it
    // is.
    ctx.put("channel_ids", mChannelIds);
    return ctx;
  }
}
