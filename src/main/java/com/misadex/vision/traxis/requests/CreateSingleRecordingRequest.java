/*
 * Creates either a single event recording or a series recording from one event id, with guard
 * times before and after. The private constructor is reached only through forEvent and forSeries.
 * These differ in the raw template they pass and in whether a seed channel id is given.
 * getTemplateContext turns the minute counts into duration strings, and parseJSONResponse maps the
 * returned Recording object.
 */
package com.misadex.vision.traxis.requests;

import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSingleRecordingRequest extends TraxisRequest<Recording> {

  private static final String JSON_KEY_ID = "id";
  private static final String JSON_KEY_RECORDING = "Recording";

  private final String mResourceId;
  private final int mPreRecordingTime;
  private final int mPostRecordingTime;
  @Nullable private final String mSeedChannelId;

  /**
   * eventId is stored as mResourceId and sent under the resourceId key for both templates.
   */
  private CreateSingleRecordingRequest(
      @RawRes int templateId,
      String eventId,
      int preTime,
      int postTime,
      @Nullable String seedChannelId,
      AuthContext<Profile> authContext,
      Response.Listener<Recording> listener,
      Response.ErrorListener errorListener
  ) {
    super(templateId, authContext, listener, errorListener);
    mResourceId = eventId;
    mPreRecordingTime = preTime;
    mPostRecordingTime = postTime;
    mSeedChannelId = seedChannelId;
  }

  public static CreateSingleRecordingRequest forEvent(
      String eventId,
      int preTime,
      int postTime,
      AuthContext<Profile> authContext,
      Response.Listener<Recording> listener,
      Response.ErrorListener errorListener
  ) {
    // A null seed channel is passed, so seedChannelId never appears in the event template's
    // context.
    return new CreateSingleRecordingRequest(R.raw.create_event_recording,
        eventId, preTime, postTime, null, authContext, listener, errorListener);
  }

  public static CreateSingleRecordingRequest forSeries(
      String eventId,
      int preTime,
      int postTime,
      String seedChannel,
      AuthContext<Profile> authContext,
      Response.Listener<Recording> listener,
      Response.ErrorListener errorListener
  ) {
    // The seed channel is passed on as given; if it is null or empty, getTemplateContext drops it
    // just as for events.
    return new CreateSingleRecordingRequest(R.raw.create_series_recording,
        eventId, preTime, postTime, seedChannel, authContext, listener, errorListener);
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    final Map<String, Object> context = super.getTemplateContext();
    context.put("resourceId", mResourceId);
    // Minute counts become ISO 8601 durations, e.g. preTime 5 gives "PT5M" and postTime 0 gives
    // "PT0M".
    context.put("guardTimeStart", String.format("PT%dM", mPreRecordingTime));
    context.put("guardTimeEnd", String.format("PT%dM", mPostRecordingTime));
    // Strings.isNullOrEmpty treats null and "" alike, so the key is either a non-empty id or
    // absent.
    if (!Strings.isNullOrEmpty(mSeedChannelId)) {
      context.put("seedChannelId", mSeedChannelId);
    }
    return context;
  }

  @Override
  protected Response<Recording> parseJSONResponse(NetworkResponse networkResponse, JSONObject response) {
    try {
      // A reply without a Recording object makes getJSONObject throw, which ends as a VolleyError.
      return Response.success(
          RecordingsMapper.fromJSON(response.getJSONObject(JSON_KEY_RECORDING)),
          HttpHeaderParser.parseCacheHeaders(networkResponse)
      );
    } catch (JSONException e) {
      return Response.error(new VolleyError(e));
    }
  }
}
