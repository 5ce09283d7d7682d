/*
 * Decides whether linear channel content may be played now, in the future or from the past, and
 * whether a channel offers time-shifted viewing. Sports events are copied into a temporary Media
 * so they can use the Media checks. Every playback check goes through the channel check, which
 * reads the current profile from AuthManager. Past checks compare start times against TraxisClock
 * and a rolling buffer window whose length depends on the customer's recording opt-in date.
 */
package com.misadex.vision.traxis.rules;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.misadex.vision.auth.AuthManager;

import org.joda.time.DateTime;

public final class LinearRules {

    /**
     * Compared in milliseconds with the channel's rolling buffer duration; 7,200,000 ms is two
     * hours, and only longer buffers count as available.
     */
    private static final long TSTV_AVAILABILITY_ROLLING_BUFFER_LENGTH_THRESHOLD = 7200000;

    // Rolling buffer back time used when the customer has not opted in to recordings
    public static final long OPT_OUT_ROLLING_BUFFER_BACK_TIME = 2 * 3600 * 1000 - 3000;

    public static boolean allowPlayback(MySportsEvent mySportsEvent) {
        if (mySportsEvent == null) {
            return false;
        }
        // Only the channel and times are copied, so any check that reads other Media fields sees
        // whatever this constructor leaves.
        Media media = new Media(0, null, null);
        media.channel = mySportsEvent.getChannel();
        media.startsAt = mySportsEvent.getStartAt();
        media.endsAt = mySportsEvent.getEndsAt();
        return allowPlayback(media);
    }

    public static boolean allowPlayback(Media media) {
        return media != null && allowPlayback(media, media.channel);
    }

    /**
     * Entitlement, viewability and a current profile with user info are all required; the blocked
     * flag matters only when that profile is a child profile.
     */
    public static boolean allowPlayback(Channel channel) {
        // Child profiles may not play blocked channels
        return channel != null && channel.isEntitled && channel.isViewableOnCpe && AuthManager.getInstance().getProfileContext() != null && AuthManager.getInstance().getProfileContext().userInfo != null && (!((Profile) AuthManager.getInstance().getProfileContext().userInfo).isChildProfile || !channel.isBlocked);
    }

    public static boolean allowPlayback(Media media, Channel channel) {
        return media != null && allowPlayback(channel) && (media.isNow() || allowPastPlayback(media, channel));
    }

    public static boolean allowFuturePlayback(Media media, Channel channel) {
        return media != null && allowPlayback(channel) && media.startsAt != null && TraxisClock.getInstance().isAfterNow(media.startsAt);
    }

    public static boolean allowPastPlayback(Channel channel) {
        return channel != null && allowPlayback(channel) && channel.rollingBufferId != null && channel.rollingBufferDuration > 0;
    }

    /**
     * The media must already have started. It is playable if it started less than 7,197,000 ms
     * ago, or if it started after the opt-in date and is still inside the real buffer. For
     * example, opt-in three days ago, a seven-day buffer and a start five hours ago give a
     * three-day window, so the result is true.
     */
    public static boolean allowPastPlayback(Media media, Channel channel) {
        DateTime customerRecordingOptInDate = AuthManager.getInstance().getCustomerRecordingOptInDate();
        return media != null && allowPastPlayback(channel) && TraxisClock.getInstance().isBeforeNow(media.startsAt) && (
            TraxisClock.getInstance().isAfterNow(media.startsAt.plus(OPT_OUT_ROLLING_BUFFER_BACK_TIME)) ||
                (media.startsAt.isAfter(customerRecordingOptInDate) &&
                    TraxisClock.getInstance().isAfterNow(media.startsAt.plus(getRealRollingBufferDuration(channel)))));
    }

    public static boolean isUnplayablePastEvent(MySportsEvent mySportsEvent) {
        if (mySportsEvent == null) {
            return false;
        }

        Media media = new Media(0, null, null);
        media.startsAt = mySportsEvent.getStartAt();
        media.channel = mySportsEvent.getChannel();

        // Placeholders are always unplayable; otherwise an event is unplayable only when it has
        // started, is not running now and past playback is refused.
        return media.isPlaceholder() || (!TraxisClock.getInstance().isAfterNow(media.startsAt) && !media.isNow() && !allowPastPlayback(media, media.channel));
    }

    public static boolean isUnplayablePastEvent(Media media, Channel channel) {
        return media == null || media.startsAt == null || media.isPlaceholder() || (!TraxisClock.getInstance().isAfterNow(media.startsAt) && !media.isNow() && !allowPastPlayback(media, channel));
    }

    public static boolean isUnplayablePastEventIsPlaceholder(Media media, Channel channel) {
        return media == null || media.startsAt == null || (!TraxisClock.getInstance().isAfterNow(media.startsAt) && !media.isNow() && !allowPastPlayback(media, channel));
    }

    /**
     * Returns the fixed opt-out window unless the customer opted in at least that long ago and the
     * channel is on the opt-in list. In that case it returns the shorter of the time since opt-in
     * and the channel buffer. For example, opt-in 10,800,000 ms ago with a 24-hour buffer gives
     * 10,800,000, while a missing opt-in date counts as 0 and gives 7,197,000.
     */
    public static long getRealRollingBufferDuration(Channel channel) {

        DateTime recordingOptInDate = AuthManager.getInstance().getCustomerRecordingOptInDate();
        long clientOptInDuration = recordingOptInDate == null ? 0 : TraxisClock.getInstance().getMillis() - recordingOptInDate.getMillis();
        if (clientOptInDuration < OPT_OUT_ROLLING_BUFFER_BACK_TIME) {
            return OPT_OUT_ROLLING_BUFFER_BACK_TIME;
        } else {
            if (channel.isOnRecordingOptInList) {
                return Math.min(clientOptInDuration, channel.rollingBufferDuration);
            } else {
                return OPT_OUT_ROLLING_BUFFER_BACK_TIME;
            }
        }
    }

    public static boolean isTstvAvailable(Channel channel) {
        return channel.rollingBufferDuration > TSTV_AVAILABILITY_ROLLING_BUFFER_LENGTH_THRESHOLD;
    }
}
