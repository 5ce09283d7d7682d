/*
 * Creates a time-based recording on a channel from a Recording the caller has filled in.
 * getTemplateContext chooses a repeating form when weekdays are present and a one-off form
 * otherwise. Both forms send duration and channel id. parseJSONResponse maps the Recording the
 * server returns.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.CronUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTimeBasedRecordingRequest extends TraxisRequest<Recording> {

  private Recording recording;

  public CreateTimeBasedRecordingRequest(Recording recording, AuthContext<Profile> authContext, Response.Listener<Recording> listener, Response.ErrorListener errorListener) {
    super(R.raw.create_time_based_recording, authContext, listener, errorListener);
    this.recording = recording;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    final Map<String, Object> ctx = super.getTemplateContext();

    // weekdays must be non-null; an empty array selects the one-off branch with only
    // startDateTime. For repeats, the cron string is built from the time of day of startTime taken
    // in UTC, plus the weekdays, and an end date is sent instead of a start date.
    if(recording.weekdays.length > 0) {
      ctx.put("interval", CronUtils.cronStringFor(recording.startTime.toDateTime(DateTimeZone.UTC).toLocalTime(), recording.weekdays));
      ctx.put("endDateTime", RequestUtils.formatUTCDate(recording.endTime));
      // The log recomputes the same cron string rather than reading it back from the map.
      Log.d("TraxisRequest", "interval is: " + CronUtils.cronStringFor(recording.startTime.toDateTime(DateTimeZone.UTC).toLocalTime(), recording.weekdays));
    } else {
      ctx.put("startDateTime", RequestUtils.formatUTCDate(recording.startTime));
    }

    // The map holds a Joda Duration object, not a string; recording.duration is read as seconds,
    // e.g. 5400 gives a 90-minute Duration.
    ctx.put("duration", Duration.standardSeconds(recording.duration));
    ctx.put("channelId", recording.channel.id);

    return ctx;
  }

  @Override
  protected Response<Recording> parseJSONResponse(NetworkResponse networkResponse, JSONObject response) {
    try {
      return Response.success(
              RecordingsMapper.fromJSON(response.getJSONObject("Recording")),
              HttpHeaderParser.parseCacheHeaders(networkResponse)
      );
    } catch (JSONException e) {
      return Response.error(new VolleyError(e));
    }
  }
}
