/*
 * Removes one channel from one channel list by filling the delete template with both ids. The
 * Boolean result is handled by TrueTraxisRequest.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class DeleteChannelFromChannelListRequest extends TrueTraxisRequest {

  private final String mChannelListId;
  private final String mChannelId;

  public DeleteChannelFromChannelListRequest(
          String channelListId,
          String channelId,
          AuthContext<Profile> authContext,
          Response.Listener<Boolean> listener,
          Response.ErrorListener errorListener
  ) {
    super(R.raw.delete_channel_from_channel_list, authContext, listener, errorListener);
    mChannelListId = channelListId;
    mChannelId = channelId;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    // Both ids are added unchecked, so a null id goes into the map as null. The constructor takes
    // the list id first and the channel id second.
    final Map<String, Object> ctx = super.getTemplateContext();
    ctx.put("channelId", mChannelId);
    ctx.put("channelListId", mChannelListId);
    return ctx;
  }
}
