/*
 * Sends the delete-all-recordings template and reports completion as a null Void. No template
 * values are added beyond the superclass context.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;

public class DeleteAllRecordingsRequest extends TraxisRequest<Void> {

  public DeleteAllRecordingsRequest(
      AuthContext<Profile> authContext,
      Response.Listener<Void> listener,
      Response.ErrorListener errorListener) {
    super(R.raw.delete_all_recordings, authContext, listener, errorListener);
  }

  @Override
  protected Response<Void> parseNetworkResponse(NetworkResponse response) {
    // The body is never parsed, so every response that reaches this method counts as success.
    dumpResponse(response, null);
    return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
  }
}
