/*
 * Builds a child-recordings query for one recording id by filling a raw request template, and maps
 * the reply to a single Recording. Callers set filters on the nested Builder, then call build().
 * Each chained Builder method overwrites one field. The constructor copies those fields, and
 * getTemplateContext turns them into filter and sort strings for the template. parseJSONResponse
 * reads the Recording object from the reply and returns it with the reply's cache headers.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.RecordingsMapper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildRecordingsRequest extends TraxisRequest<Recording> {

  // State filters; ALL also means "no time filter".
  private static final int ALL = 0;
  private static final int PLANNED = 1;
  private static final int RECORDED = 2;

  // Time filters.
  private static final int LAST_MONTH = 10;
  /**
   * The time values 10 to 12 differ from every state value; only ALL (0) is used by both
   * stateFilter and timeFilter.
   */
  private static final int LAST_YEAR = 11;
  private static final int OLDER_THAN_ONE_YEAR = 12;

  // Watched filter.
  private static final int WATCHED_ONLY = 14;

  /**
   * Each setter returns this so calls chain, and the last call for a field wins, e.g.
   * recorded().planned() leaves PLANNED. State, time and watched choices are separate fields, so
   * one of each can be combined.
   */
  public static class Builder {

    final AuthContext<Profile> authContext;
    final String recordingId;
    int stateFilter;
    int timeFilter;
    int watchedFilter;

    Response.Listener<Recording> listener;
    Response.ErrorListener errorListener;

    /**
     * With no setters called, build() asks for recordings in state Complete or Failed, with no
     * time limit and no watched filter, sorted by ~StartTime.
     */
    public Builder(final String recordingId, final AuthContext<Profile> authContext) {
      this.authContext = authContext;
      this.recordingId = recordingId;
      stateFilter = RECORDED;
      timeFilter = ALL;
      // 0 is the "no watched filter" value tested in getTemplateContext; only watchedOnly()
      // changes it, and no setter sets it back to 0.
      watchedFilter = 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Recording state filter.
    ///////////////////////////////////////////////////////////////////////////

    public Builder planned() {
      stateFilter = PLANNED;
      return this;
    }

    public Builder recorded() {
      stateFilter = RECORDED;
      return this;
    }

    public Builder all() {
      stateFilter = ALL;
      return this;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Recording time filter.
    ///////////////////////////////////////////////////////////////////////////

    public Builder lastMonth() {
      timeFilter = LAST_MONTH;
      return this;
    }

    public Builder lastYear() {
      timeFilter = LAST_YEAR;
      return this;
    }

    public Builder olderThanOneYear() {
      timeFilter = OLDER_THAN_ONE_YEAR;
      return this;
    }

    public Builder watchedOnly(){
      watchedFilter = WATCHED_ONLY;
      return this;
    }

    public Builder listener(final Response.Listener<Recording> listener) {
      this.listener = listener;
      return this;
    }

    public Builder errorListener(final Response.ErrorListener errorListener) {
      this.errorListener = errorListener;
      return this;
    }

    /**
     * Listeners are taken as they stand, so if listener() or errorListener() was never called,
     * null is handed to the superclass.
     */
    public ChildRecordingsRequest build() {
      return new ChildRecordingsRequest(this);
    }
  }

  private String recordingId;
  private int stateFilter;
  private int timeFilter;
  private int watchedFilter;

  /**
   * The builder's values are copied here, so changing the Builder after build() does not affect
   * this request.
   */
  public ChildRecordingsRequest(Builder builder) {
    super(R.raw.get_child_recordings, builder.authContext, builder.listener, builder.errorListener);
    recordingId = builder.recordingId;
    stateFilter = builder.stateFilter;
    timeFilter = builder.timeFilter;
    watchedFilter = builder.watchedFilter;
  }

  @Override
  protected Map<String, Object> getTemplateContext() {
    // Keys are added to the superclass context. A filter that is unset adds no key, so with state
    // ALL the map has sortBy but no stateFilter entry.
    final Map<String, Object> context = super.getTemplateContext();
    context.put("recordingId", recordingId);

    // Every state sets sortBy; PLANNED uses StartTime without the ~ prefix, while ALL and RECORDED
    // use ~StartTime.
    switch (stateFilter) {
      case ALL:
        context.put("sortBy", "~StartTime");
        break;
      case PLANNED:
        context.put("stateFilter", "(State!=Complete&&State!=Failed)");
        context.put("sortBy", "StartTime");
        break;
      case RECORDED:
        context.put("stateFilter", "(State==Complete||State==Failed)");
        context.put("sortBy", "~StartTime");
        break;
      // Reached only when stateFilter holds a value other than the three constants, which the
      // builder setters never produce; the exception then leaves getTemplateContext.
      default:
        throw new IllegalArgumentException("Unknown Recording State: " + String.valueOf(stateFilter));
    }

    // Each time choice sets two keys with the same bound, one on StartTime and one on
    // AvailabilityStart. For example, lastYear() gives StartTime>now(-P1Y) and
    // AvailabilityStart>now(-P1Y), with P1Y an ISO 8601 one-year period.
    if (timeFilter != ALL) {
      switch (timeFilter) {
        case LAST_MONTH:
          context.put("timeFilter", "StartTime>now(-P1M)");
          context.put("eventTimeFilter", "AvailabilityStart>now(-P1M)");
          break;
        case LAST_YEAR:
          context.put("timeFilter", "StartTime>now(-P1Y)");
          context.put("eventTimeFilter", "AvailabilityStart>now(-P1Y)");
          break;
        case OLDER_THAN_ONE_YEAR:
          context.put("timeFilter", "StartTime<now(-P1Y)");
          context.put("eventTimeFilter", "AvailabilityStart<now(-P1Y)");
          break;
        default:
          throw new IllegalArgumentException("Unknown recording time filter: " + String.valueOf(timeFilter));
      }
    }

    // As with ALL for the other filters, 0 adds no key; WATCHED_ONLY adds watchedOnly as the
    // string "true", not as a boolean.
    if(watchedFilter != 0) {
      switch (watchedFilter){
        case WATCHED_ONLY:
          context.put("watchedOnly", "true");
          break;
        default:
          throw new IllegalArgumentException("Unknown recording watched filter: "+String.valueOf(watchedFilter));
      }
    }

    return context;
  }

  @Override
  protected Response<Recording> parseJSONResponse(NetworkResponse response, JSONObject json) {
    try {
      // A reply without a Recording object, or a JSONException from the mapper, becomes a
      // ParseError instead of a success.
      return Response.success(
          RecordingsMapper.fromJSON(json.getJSONObject("Recording")),
          HttpHeaderParser.parseCacheHeaders(response)
      );
    } catch (JSONException e) {
      return Response.error(new ParseError(e));
    }
  }
}
