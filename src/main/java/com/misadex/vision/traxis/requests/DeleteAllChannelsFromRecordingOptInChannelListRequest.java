/*
 * Sends the delete-all-channels template for the recording opt-in channel list and reports success
 * as a null Void.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;

public class DeleteAllChannelsFromRecordingOptInChannelListRequest extends TraxisRequest<Void> {

  public DeleteAllChannelsFromRecordingOptInChannelListRequest(
      AuthContext<Profile> authContext,
      Response.Listener<Void> listener,
      Response.ErrorListener errorListener) {
    super(R.raw.delete_all_channels_from_recording_optin_channel_list, authContext, listener, errorListener);
  }

  @Override
  protected Response<Void> parseNetworkResponse(NetworkResponse response) {
    // Overriding parseNetworkResponse skips JSON parsing, so any body is accepted. The response
    // goes to dumpResponse, then success is returned with the response's cache headers.
    dumpResponse(response, null);
    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
  }
}
