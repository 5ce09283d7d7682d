/*
 * Fetches the events of one channel within a time window and groups them into one-hour
 * TimeEventGroups. Two constructors take the window from RequestUtils.durationForChannel applied
 * to the current TraxisClock time. The third uses one date as both start and end, and
 * createCurrentEventRequest builds on it to return just the first event found. No auth context is
 * passed to the superclass, and getTemplateContext builds its own map instead of extending the
 * superclass one.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;
import android.util.Pair;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Joiner;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MediaMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets list of events for a channel between a date range
 */
public class ChannelWithEventsRequest extends TraxisRequest<List<TimeEventGroup>> {

    // events are grouped into one-hour slices
    private static final Duration SLICE_SIZE = Duration.standardHours(1);
    private final Channel mChannel;
    private final List<String> mFilters;
    /**
     * Start and end are fixed when the request object is created, not when it is sent.
     */
    private final DateTime mStartDate;
    private final DateTime mEndDate;

    public ChannelWithEventsRequest(Channel channel,
                                    List<String> filters,
                                    Response.Listener<List<TimeEventGroup>> listener,
                                    Response.ErrorListener errorListener) {
        super(R.raw.get_channel_with_events, listener, errorListener);
        Pair<DateTime, DateTime> timeWindow = RequestUtils.durationForChannel(TraxisClock.getInstance().getDateTime());
        mChannel = channel;
        // The filter list is kept by reference, so changes the caller makes to it before the
        // context is built show up in the request.
        mFilters = filters;
        mStartDate = timeWindow.first;
        mEndDate = timeWindow.second;
    }

    public ChannelWithEventsRequest(Channel channel,
                                    Response.Listener<List<TimeEventGroup>> listener,
                                    Response.ErrorListener errorListener) {
        super(R.raw.get_channel_with_events, listener, errorListener);
        Pair<DateTime, DateTime> timeWindow = RequestUtils.durationForChannel(TraxisClock.getInstance().getDateTime());
        mChannel = channel;
        mFilters = new ArrayList<>();
        mStartDate = timeWindow.first;
        mEndDate = timeWindow.second;
    }

    public ChannelWithEventsRequest(Channel channel,
                                    DateTime date,
                                    Response.Listener<List<TimeEventGroup>> listener,
                                    Response.ErrorListener errorListener) {
        super(R.raw.get_channel_with_events, listener, errorListener);
        mChannel = channel;
        mFilters = new ArrayList<>();
        // Start equals end, so the window is a single instant.
        mStartDate = date;
        mEndDate = date;
    }

    /**
     * Adapts the grouped result to a single Media, taking the first event of the first group with
     * its channel set. It passes null to the listener when no group or event comes back. Errors go
     * straight to the given error listener.
     */
    public static ChannelWithEventsRequest createCurrentEventRequest(final Channel channel, DateTime date, final Response.Listener<Media> listener, final Response.ErrorListener errorListener) {
        return new ChannelWithEventsRequest(channel, date,
                new Response.Listener<List<TimeEventGroup>>() {
                    @Override
                    public void onResponse(List<TimeEventGroup> response) {
                        if (response.size() > 0) {
                            TimeEventGroup event = response.get(0);
                            if (event.events.size() > 0) {
                                Media foundMedia = event.events.get(0);
                                foundMedia.channel = channel;
                                listener.onResponse(foundMedia);
                                return;
                            }
                        }
                        listener.onResponse(null);
                    }
                }, errorListener);
    }

    // Override for the render context
    @Override
    protected Map<String, Object> getTemplateContext() {
        // This is a fresh map, so anything the superclass's getTemplateContext would add is not
        // included.
        Map<String, Object> context = new HashMap<>();
        context.put("channelId", mChannel.id);
        context.put("startDate", RequestUtils.formatUTCDate(mStartDate));
        context.put("endDate", RequestUtils.formatUTCDate(mEndDate));
        if (mFilters != null && !mFilters.isEmpty()) {
            // Filters are joined with "||", so ["a","b"] becomes "a||b"; the key is left out when
            // the list is null or empty.
            context.put("filter", Joiner.on("||").join(mFilters));
        }
        Log.d("TraxisRequest", context.toString());
        return context;
    }

    @Override
    protected Response<List<TimeEventGroup>> parseJSONResponse(NetworkResponse response,
                                                               JSONObject json
    ) {
        List<TimeEventGroup> events = new ArrayList<>();
        try {
            JSONArray dataEvents = Extractor.array(json, "Events");
            int eventsLength = dataEvents.length();
            TimeEventGroup group = null;
            for (int i = 0; i < eventsLength; i++) {
                Media foundMedia = MediaMapper.fromJSONEvent(dataEvents.getJSONObject(i));
                // Every event is tied to this request's Channel; a null result from the mapper
                // would throw here.
                foundMedia.channel = mChannel;
                // The first event always opens a group, and a later one opens a new group when the
                // current group does not contain its start. Example: events at 10:15, 10:50 and
                // 11:05 are processed in order. The first opens a group from 10:00 to 11:00, and
                // each later one joins the current group unless contains rejects its start, in
                // which case a group for its own hour is opened.
                if (group == null || !group.contains(foundMedia.startsAt)) {
                    DateTime startDate = foundMedia.startsAt
                            .withMinuteOfHour(0)
                            .withSecondOfMinute(0)
                            .withMillisOfSecond(0);
                    // Each group spans exactly one SLICE_SIZE from the full hour of the event's
                    // start.
                    DateTime endDate = startDate.plus(SLICE_SIZE);
                    group = new TimeEventGroup(startDate, endDate);
                    events.add(group);
                }
                group.events.add(foundMedia);
            }
            return Response.success(events, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // An exception discards the groups built so far.
            return Response.error(new VolleyError(e));
        }
    }
}
