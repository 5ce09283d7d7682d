/*
 * Static helpers that the request classes share for computing query time windows and for
 * formatting times for templates. Both window methods first round the reference time down to a
 * quarter hour, so calls within the same quarter hour produce identical bounds.
 */
package com.misadex.vision.traxis.requests;

import android.util.Pair;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.ISODateTimeFormat;

public final class RequestUtils {

    /**
     * Round the time down to the quarter hour.
     */
    public static DateTime roundToQuarterHours(DateTime time) {
        // Example: from 10:37:42, subtracting 37 % 15 = 7 minutes gives 10:30:42, and setting
        // seconds to 0 gives 10:30:00; the millisecond field is left unchanged.
        return time.minusMinutes(time.getMinuteOfHour() % 15).withSecondOfMinute(0);
    }

    /**
     * Round down time to the nearest quarter hour and query from 7 days before to 14 days after that time.
     */
    public static Pair<DateTime, DateTime> durationForChannel(DateTime time) {
        DateTime referenceTime = roundToQuarterHours(time);
        return new Pair<DateTime, DateTime>(
            referenceTime.minus(CHANNEL_FETCH_BACK),
            referenceTime.plus(CHANNEL_FETCH_AHEAD)
        );
    }
    private final static Duration CHANNEL_FETCH_BACK = Duration.standardDays(7);
    private final static Duration CHANNEL_FETCH_AHEAD = Duration.standardDays(14);

    /**
     * The window runs from the rounded time to six hours later, for example 10:30 to 16:30, and
     * covers nothing before the reference.
     */
    public static Pair<DateTime, DateTime> durationForChannels(DateTime time) {
        DateTime referenceTime = roundToQuarterHours(time);
        return new Pair<DateTime, DateTime>(
            referenceTime,
            referenceTime.plus(CHANNELS_FETCH_AHEAD));
    }
    private final static Duration CHANNELS_FETCH_AHEAD = Duration.standardHours(6);

    /**
     * Converts to UTC and drops milliseconds, the same format RecordingsIndicationRequest builds
     * inline.
     */
    public static String formatUTCDate(DateTime dateTime) {
        return dateTime.toDateTime(DateTimeZone.UTC).toString(ISODateTimeFormat.dateTimeNoMillis());
    }
}
