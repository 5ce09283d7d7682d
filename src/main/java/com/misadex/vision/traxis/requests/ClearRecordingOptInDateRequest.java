/*
 * Sends the clear-recording-opt-in-date template with a customer id and a CRM id, and reports
 * completion through a Void listener.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;

import com.android.volley.Response;
import com.misadex.vision.R;

import java.util.Map;

public class ClearRecordingOptInDateRequest extends VoidTraxisRequest {

  private final String mCustomerId;
  private final String mCrmId;

  public ClearRecordingOptInDateRequest(
      String customerId,
      String crmId,
      AuthContext<Profile> authContext,
      Response.Listener<Void> listener,
      Response.ErrorListener errorListener
  ) {
    super(R.raw.clear_recording_opt_in_date, authContext, listener, errorListener);
    mCustomerId = customerId;
    mCrmId = crmId;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    // Both ids are added without any null or empty check, on top of whatever the superclass
    // context already holds.
    final Map<String, Object> ctx = super.getTemplateContext();
    ctx.put("customerId", mCustomerId);
    ctx.put("crmId", mCrmId);
    return ctx;
  }
}
