/*
 * Deletes a whole channel list given its id, with the Boolean result handled by TrueTraxisRequest.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class DeleteChannelListRequest extends TrueTraxisRequest {

  private final String mChannelListId;

  public DeleteChannelListRequest(String channelListId,
                                  AuthContext<Profile> authContext,
                                  Response.Listener<Boolean> listener,
                                  Response.ErrorListener errorListener) {
    super(R.raw.delete_channel_list, authContext, listener, errorListener);
    mChannelListId = channelListId;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    // Only channelListId is added, with no check that it is non-null or non-empty.
    final Map<String, Object> ctx = super.getTemplateContext();
    ctx.put("channelListId", mChannelListId);
    return ctx;
  }
}
