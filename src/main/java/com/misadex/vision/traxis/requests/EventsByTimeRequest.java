/*
 * Loads events in a time window for a channel list and groups them into hourly slices. The
 * template context holds a start rounded down to a quarter hour and an end six hours later, both
 * in UTC without millis, plus an optional filter joined with "||". Parsing walks the reply's
 * "Events" in order and drops events whose channel is not in the list. Each remaining event gets
 * its matching Channel object and goes either into one shared group for events running now or into
 * an hour slice.
 */
package com.misadex.vision.traxis.requests;

import android.util.Log;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.TimeEventGroup;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.ChannelList;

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
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsByTimeRequest extends TraxisRequest<List<TimeEventGroup>> {

    /**
     * Length of each non-live group, which always starts on a full hour.
     */
    private static final Duration SLICE_SIZE = Duration.standardHours(1);
    /**
     * Time span requested after the rounded start.
     */
    private static final Duration FETCH_AHEAD = Duration.standardHours(6);

    private final List<String> mFilters;
    private final DateTime mStartDateTime;
    private final ChannelList mChannelList;

    public EventsByTimeRequest(ChannelList channelList, DateTime startDateTime, List<String> filters,
            Response.Listener<List<TimeEventGroup>> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_events, listener, errorListener);
        mChannelList = channelList;
        mFilters = filters;
        mStartDateTime = startDateTime;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        Map<String, Object> templateContext = new HashMap<>();
        final DateTime now = TraxisClock.getInstance().getDateTime();
        // The minutes removed come from the start. A start of 20:37 becomes 20:30, and a start of
        // 18:00 stays 18:00.
        final DateTime startDateTime = mStartDateTime.minusMinutes(mStartDateTime.getMinuteOfHour() % 15);
        final DateTime endDateTime = startDateTime.plus(FETCH_AHEAD);
        // For example, a start of 20:37 becomes 20:30 and the end becomes 02:30 the next day; both
        // are converted to UTC before formatting.
        templateContext.put("startDate", startDateTime.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis()));
        templateContext.put("endDate", endDateTime.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis()));
        // With a null or empty filter list, the "filter" key is left out entirely.
        if (mFilters != null && !mFilters.isEmpty()) {
            templateContext.put("filter", Joiner.on("||").join(mFilters));
        }
        Log.d("TraxisRequest", templateContext.toString());
        return templateContext;
    }

    @Override
    protected Response<List<TimeEventGroup>> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        List<TimeEventGroup> timeEventGroupList = new ArrayList<>();

        // channelMap is used only for membership checks; the Channel object itself is found by a
        // linear scan of the list below.
        Map<String, Channel> channelMap = new HashMap<>(mChannelList.size());
        for (Channel channel : mChannelList) {
            channelMap.put(channel.id, channel);
        }

        try {
            JSONArray eventsArray = Extractor.array(jsonObject, "Events");
            int eventsArrayLength = eventsArray.length();

            TimeEventGroup currentGroup = null;
            TimeEventGroup liveEventsGroup = null; //Keep one instance for all live events

            for (int i = 0; i < eventsArrayLength; i++) {
                JSONObject eventObject = eventsArray.getJSONObject(i);
                // A missing ChannelId yields a default from optString instead of an exception, so
                // such an event is handled by the membership check like any other.
                String channelId = eventObject.optString("ChannelId");

                if (channelMap.containsKey(channelId)) {
                    Media media = MediaMapper.fromJSONEvent(eventObject);
                    for (Channel channel : mChannelList) {
                        if (channelId.compareTo(channel.id) == 0) {
                            media.channel = channel;
                            break;
                        }
                    }
                    // All live events share one group, whose hour comes from the first live event
                    // found wherever it appears in the array.
                    if (media.isNow()) {
                        if (liveEventsGroup == null) {
                            liveEventsGroup = createTimeSlice(media, channelId);
                            timeEventGroupList.add(liveEventsGroup);
                        }
                        liveEventsGroup.events.add(media);
                    }
                    else {
                        // A new slice starts whenever an event falls outside the current one. An
                        // event that goes back to an earlier hour therefore opens a second slice
                        // for that hour rather than joining the first.
                        if (currentGroup == null || !currentGroup.contains(media.startsAt)) {
                            currentGroup = createTimeSlice(media, channelId);
                            timeEventGroupList.add(currentGroup);
                        }
                        currentGroup.events.add(media);
                    }
                }
            }
        }
        catch (JSONException e) {
            return Response.error(new VolleyError(e));
        }

        return Response.success(timeEventGroupList, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    private TimeEventGroup createTimeSlice(Media media, String channelId) {
        // Truncates to the full hour: an event starting at 20:45:10 gets a slice from 20:00 to
        // 21:00, tagged with that event's channel id.
        DateTime startsAt = media.startsAt.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        DateTime endsAt = startsAt.plus(SLICE_SIZE);
        return new TimeEventGroup(startsAt, endsAt, channelId);
    }
}
