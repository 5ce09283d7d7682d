/*
 * Decides whether a Media can be recorded as a single event or as a series, and logs each input to
 * the decision. Both paths need an entitled channel and a programme that is either running now or
 * whose start is still within the channel's rolling buffer. Event recording also needs a media
 * flag and either a future end or allowed past playback. Series recording needs a series
 * collection id and network recording allowed on the channel.
 */
package com.misadex.vision.traxis.rules;

import android.util.Log;

import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.utils.TraxisClock;

import com.google.common.base.Strings;

import org.joda.time.DateTime;

public final class RecordRules {

    private static final String TAG = "RecordRules";

    public static boolean allowEventRecording(Media media) {
        if (media == null || media.channel == null || media.startsAt == null) {
            return false;
        }
        Log.i(TAG, String.format("allowEventRecording (isEntitled=%s, hasFlag=%s, isNow=%s, allowsRecordingAt=%s)",
            media.channel.isEntitled, media.hasFlag(16777216), media.isNow(), allowRecordingsAt(media.channel, media.startsAt)));
        return media.channel.isEntitled && media.hasFlag(16777216) && (media.isNow() || allowRecordingsAt(media.channel, media.startsAt)) && (TraxisClock.getInstance().isAfterNow(media.endsAt) || LinearRules.allowPastPlayback(media, media.channel));
    }

    public static boolean allowSeriesRecording(Media media) {
        if (media == null || media.channel == null || media.startsAt == null) {
            return false;
        }
        Log.i(TAG, String.format("allowSeriesRecording: (isSeries=%s, isEntitled=%s, channel is network recording allowed=%s, isNow=%s, allowsRecordingAt=%s)",
            !Strings.isNullOrEmpty(media.seriesCollectionId), media.channel.isEntitled, media.channel.isNetworkRecordingAllowed, media.isNow(), allowRecordingsAt(media.channel, media.startsAt)));
        return !Strings.isNullOrEmpty(media.seriesCollectionId) && media.channel.isEntitled && media.channel.isNetworkRecordingAllowed && (media.isNow() || allowRecordingsAt(media.channel, media.startsAt));
    }

    /**
     * Each sub-check runs once for the log line and again for the result, so its own log line
     * appears twice per call.
     */
    public static boolean allowRecording(Media media) {
        Log.i(TAG, String.format("allowRecording: (allowEventRecording=%s, allowSeriesRecording=%s)",
            allowEventRecording(media), allowSeriesRecording(media)));
        return allowEventRecording(media) || allowSeriesRecording(media);
    }

    /**
     * True for a future start, or for a past start no older than the rolling buffer duration in
     * milliseconds; for example, a 3,600,000 ms buffer and a start 30 minutes ago give true.
     */
    private static boolean allowRecordingsAt(Channel channel, DateTime time) {
        Log.i(TAG, String.format("allowRecordingsAt: (isAfterNow=%s, rollingBufferDuration=%d, time+rollingbuffer is after now: %s)",
            TraxisClock.getInstance().isAfterNow(time), channel.rollingBufferDuration, TraxisClock.getInstance().isAfterNow(time.plus(channel.rollingBufferDuration))));
        return TraxisClock.getInstance().isAfterNow(time) || TraxisClock.getInstance().isAfterNow(time.plus(channel.rollingBufferDuration));
    }
}
