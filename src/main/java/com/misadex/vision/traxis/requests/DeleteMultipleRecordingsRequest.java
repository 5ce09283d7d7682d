package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class DeleteMultipleRecordingsRequest extends VoidTraxisRequest {

  private static final String TAG = "DeleteMultipleRecReq";
  private final String[] recordingIDs;

  /**
   * Initialize a new {@code DeleteMultipleRecordingsRequest}.
   *
   * @param ids           the ids of the recordings to delete
   * @param authContext   the auth context
   * @param listener      the response listener
   * @param errorListener the response error listener
   */
  public DeleteMultipleRecordingsRequest(String[] ids, AuthContext<Profile> authContext, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
    super(R.raw.delete_multiple_recordings, authContext, listener, errorListener);
    // The array is kept by reference. Changing it after construction changes which ids are sent.
    recordingIDs = ids;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    Map<String, Object> context = super.getTemplateContext();
    context.put("recording_ids", recordingIDs);
    // Logs the whole context, including the base class entries. The id array shows only as its
    // Java type and hash, not as the ids.
    Log.d(TAG, context.toString());
    return context;
  }
}
