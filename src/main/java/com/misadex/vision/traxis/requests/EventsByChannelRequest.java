/*
 * Loads upcoming events for each channel of a given channel list, grouped per channel. The request
 * builds its own template context from a time frame derived from the start time, plus a
 * per-channel event count one above the requested number. Parsing first creates one empty group
 * per channel in list order. It then fills those groups from the reply's "Channels" array, keeping
 * only events that end after the start time, up to the requested count.
 */
package com.misadex.vision.traxis.requests;

import android.util.Pair;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.ChannelEventGroup;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.traxis.json.Extractor;
import com.misadex.vision.traxis.json.MediaMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsByChannelRequest extends TraxisRequest<List<ChannelEventGroup>> {

    private final int mNumberOfItemsPerChannel;
    private final DateTime mStartDateTime;
    private final ChannelList mChannelList;

    public EventsByChannelRequest(ChannelList channelList, DateTime startDateTime, int numberOfItemsPerChannel, Response.Listener<List<ChannelEventGroup>> listener, Response.ErrorListener errorListener) {
        super(R.raw.get_channels_with_events, listener, errorListener);
        mChannelList = channelList;
        mNumberOfItemsPerChannel = numberOfItemsPerChannel;
        mStartDateTime = startDateTime;
    }

    @Override
    protected Map<String, Object> getTemplateContext() {
        // Starts from an empty map instead of the superclass context, so only the three keys below
        // are sent.
        Map<String, Object> templateContext = new HashMap<>();

        Pair<DateTime, DateTime> timeFrame = RequestUtils.durationForChannels(mStartDateTime);
        templateContext.put("startDate", RequestUtils.formatUTCDate(timeFrame.first));
        templateContext.put("endDate", RequestUtils.formatUTCDate(timeFrame.second));
        templateContext.put("numberOfItemsPerChannel", mNumberOfItemsPerChannel + 1); //Fetch 1 extra event per channel

        return templateContext;
    }

    @Override
    protected Response<List<ChannelEventGroup>> parseJSONResponse(NetworkResponse networkResponse, JSONObject jsonObject) {
        // Groups are created in advance so the result has one entry per listed channel in list
        // order, even for channels the reply leaves out; channelMap gives each channel id its
        // index.
        List<ChannelEventGroup> groups = new ArrayList<>(mChannelList.size());
        Map<String, Integer> channelMap = new HashMap<>(mChannelList.size());

        for (int i = 0, size = mChannelList.size(); i < size; i++) {
            Channel channel = mChannelList.get(i);
            channelMap.put(channel.id, i);
            groups.add(new ChannelEventGroup(channel, new ArrayList<Media>(mNumberOfItemsPerChannel)));
        }

        try {
            JSONArray channelArray = Extractor.array(jsonObject, "Channels");
            for (int i = 0, size = channelArray.length(); i < size; i++) {
                JSONObject channelObject = channelArray.getJSONObject(i);
                Integer index = channelMap.get(channelObject.getString("id"));
                // Channels in the reply that are not in the list are skipped.
                if (index != null) {
                    ChannelEventGroup group = groups.get(index);
                    JSONArray eventArray = Extractor.array(channelObject, "Events");
                    // The loop stops once the group is full. For example, with
                    // mNumberOfItemsPerChannel 3 and four returned events whose first has already
                    // ended, events two to four fill the group.
                    for (int j = 0, eventSize = eventArray.length(); j < eventSize && group.events.size() < mNumberOfItemsPerChannel; j++) {
                        JSONObject eventObject = eventArray.getJSONObject(j);
                        Media media = MediaMapper.fromJSONEvent(eventObject);
                        // An event with no end time is dropped, the same as one that ends at or
                        // before the start.
                        if (media.endsAt != null && media.endsAt.isAfter(mStartDateTime)) {
                            media.channel = group.channel;
                            group.events.add(media);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            return Response.error(new VolleyError(e));
        }

        return Response.success(groups, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }
}
