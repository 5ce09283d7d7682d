/*
 * Fetches sports channels with their events inside a start/end window and flattens them into one
 * list of events, each tagged with its channel. The constructor stores the window, an optional
 * team, a per-channel cap, a live-only flag and an optional custom filter. getTemplateContext
 * hands these to the get_my_sports_channels_with_events template. parseJSONResponse walks each
 * channel's Events array, maps up to the cap, and attaches the channel to each kept event.
 * Subclasses extend the context by calling super first and then adding their own keys.
 */
package com.misadex.vision.traxis.requests;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.MySportsTeam;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.ChannelMapper;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MySportsEventMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class MySportsEventsBaseRequest extends TraxisRequest<List<MySportsEvent>> {
    private final DateTime mStartDateTime;
    private final DateTime mEndDateTime;
    private final MySportsTeam mTeam;
    /**
     * Cap on events kept per channel when parsing; the template is sent this value plus one.
     */
    private final int mNumberOfItemsPerChannel;
    private final boolean mOnlyLiveEvents;
    /**
     * May be null, since the shorter constructor passes null; it is passed to
     * MySportsEventMapper.fromJSONEvent for each event and is never put in the template context.
     */
    private final String mCustomFilter;

    MySportsEventsBaseRequest(AuthContext<Profile> profileContext,
                              DateTime startDateTime,
                              DateTime endDateTime,
                              MySportsTeam team,
                              int numberOfItemsPerChannel,
                              boolean onlyLiveEvents,
                              String customFilter,
                              Response.Listener<List<MySportsEvent>> listener,
                              Response.ErrorListener errorListener) {
        super(R.raw.get_my_sports_channels_with_events, profileContext, listener, errorListener);
        mNumberOfItemsPerChannel = numberOfItemsPerChannel;
        mStartDateTime = startDateTime;
        mEndDateTime = endDateTime;
        mTeam = team;
        mOnlyLiveEvents = onlyLiveEvents;
        mCustomFilter = customFilter;
    }

    MySportsEventsBaseRequest(AuthContext<Profile> profileContext,
                              DateTime startDateTime,
                              DateTime endDateTime,
                              MySportsTeam team,
                              int numberOfItemsPerChannel,
                              boolean onlyLiveEvents,
                              Response.Listener<List<MySportsEvent>> listener,
                              Response.ErrorListener errorListener) {
        this(profileContext, startDateTime, endDateTime, team, numberOfItemsPerChannel,
                onlyLiveEvents, null, listener, errorListener);
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        final Map<String, Object> context = super.getTemplateContext();
        context.put("startDate", RequestUtils.formatUTCDate(mStartDateTime));
        context.put("endDate", RequestUtils.formatUTCDate(mEndDateTime));
        // The server is asked for one event more than is kept. For example, a cap of 3 sends 4,
        // and the parse loop stops after index 2, so the extra event is never returned.
        context.put("numberOfItemsPerChannel", mNumberOfItemsPerChannel + 1); // one item more than is parsed per channel
        // teamCode is added only for a team with a non-empty code; otherwise the key is absent
        // from the context.
        if (mTeam != null && !Strings.isNullOrEmpty(mTeam.getCode()))
            context.put("teamCode", mTeam.getCode());
        context.put("onlyLiveEvents", mOnlyLiveEvents);
        return context;
    }

    @Override
    protected Response<List<MySportsEvent>> parseJSONResponse(NetworkResponse response, JSONObject data) {
        try {
            List<MySportsEvent> events = new ArrayList<>();

            JSONArray channels = Extractor.array(data, "Channels");
            for (int i = 0, numberOfChannels = channels.length(); i < numberOfChannels; i++) {
                JSONObject channelData = channels.getJSONObject(i);
                JSONArray eventsAsJSON = Extractor.array(channelData, "Events");
                // events of channel
                for (int j = 0, numberOfEvents = eventsAsJSON.length(); j < numberOfEvents && j < mNumberOfItemsPerChannel; j++) {
                    MySportsEvent event = MySportsEventMapper.fromJSONEvent(eventsAsJSON.getJSONObject(j), mCustomFilter);
                    // A null from the mapper drops the event, but j still advances, so a dropped
                    // event uses up one of the channel's slots.
                    if (event != null) {
                        // The channel is mapped again for each kept event, so events of the same
                        // channel get separate Channel objects.
                        event.setChannel(ChannelMapper.fromJSON(channelData));
                        events.add(event);
                    }
                }
            }

            return Response.success(events, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new VolleyError(e));
        }
    }
}
