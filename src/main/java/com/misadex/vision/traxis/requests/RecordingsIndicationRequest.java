/*
 * Asks the server which events have recordings within a three-week window around a reference time,
 * for one channel or with a null channel id. The constructor turns the reference time into start
 * and end bounds with RequestUtils.durationForChannel. getTemplateContext renders both bounds as
 * UTC ISO strings, and parseJSONResponse collects the EventId of every returned recording into a
 * set. Both factories use the profile context of the AuthManager singleton.
 */
package com.misadex.vision.traxis.requests;

import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.json.Extractor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetch the availability of recordings for a set of channels.
 *
 */
public class RecordingsIndicationRequest extends TraxisRequest<Set<String>> {

    private final DateTime mStartTime, mEndTime;
    private final String mChannelId;

    private RecordingsIndicationRequest(DateTime referenceTime, String channelId,
                                        Response.Listener<Set<String>> listener,
                                        Response.ErrorListener errorListener) {
        super(R.raw.get_recordings_indication, AuthManager.getInstance().getProfileContext(),
                listener, errorListener);

        // Example: a reference of 10:37 is rounded to 10:30, so the start is 10:30 seven days
        // earlier and the end is 10:30 fourteen days later.
        Pair<DateTime, DateTime> p = RequestUtils.durationForChannel(referenceTime);
        mStartTime = p.first;
        mEndTime = p.second;
        mChannelId = channelId;
    }

    /**
     * Query the availabilities of a single channel.
     */
    public static RecordingsIndicationRequest recordingsIndicationsForChannel(DateTime now,
            String channelId,
            Response.Listener<Set<String>> listener,
            Response.ErrorListener errorListener) {
        return new RecordingsIndicationRequest(now, channelId, listener, errorListener);
    }

    /**
     * Query the availabilities of multiple channels.
     */
    public static RecordingsIndicationRequest recordingsIndicationForChannels(DateTime now,
            Response.Listener<Set<String>> listener) {
        // The multi-channel variant passes a null channel id and no error listener, so only the
        // success listener is set on this request.
        return new RecordingsIndicationRequest(now, null, listener, null);
    }

    @Override protected Map<String, Object> getTemplateContext() {
        Map<String, Object> map = super.getTemplateContext();
        // Times are converted to UTC and formatted without milliseconds: 10:30 at offset +01:00 is
        // sent as 09:30:00Z.
        map.put("startDate", mStartTime.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis()));
        map.put("endDate", mEndTime.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis()));
        map.put("channelId", mChannelId);
        return map;
    }

    @Override protected Response<Set<String>> parseJSONResponse(NetworkResponse response, JSONObject json) {
        try {
            // A set, so an event id returned by several recordings appears only once.
            Set<String> result = new HashSet<>();
            JSONArray recordings = Extractor.array(json, "Recordings");
            for (int i = 0; i < recordings.length(); i++) {
                JSONObject channel = recordings.getJSONObject(i);
                result.add(Extractor.getEscapedString(channel, "EventId", "-"));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // JSON errors are wrapped in a plain VolleyError here rather than a ParseError.
            return Response.error(new VolleyError(e));
        }
    }
}
