/*
 * Sends the create-private-channel-list template for one channel list id. The Boolean result
 * handling comes from TrueTraxisRequest, which this class does not override.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class CreatePrivateChannelListRequest extends TrueTraxisRequest {

  private final String mChannelListId;

  public CreatePrivateChannelListRequest(
          String channelListId,
          AuthContext<Profile> authContext,
          Response.Listener<Boolean> listener,
          Response.ErrorListener errorListener
  ) {
    super(R.raw.create_private_channel_list, authContext, listener, errorListener);
    mChannelListId = channelListId;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    // channelListId is the only key this class adds to the superclass context.
    final Map<String, Object> ctx = super.getTemplateContext();
    ctx.put("channelListId", mChannelListId);
    return ctx;
  }
}
