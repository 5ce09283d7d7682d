/*
 * Sends a play request for a media item either to the recording player or to the main activity's
 * TV view. watch takes the recording path when type is 1 or when LinearRules does not allow live
 * playback of the media. Otherwise watchLiveOrReplay opens the channel live if the media is on
 * now, or at the media's start time if not. It shows an alert instead when the channel is not
 * entitled. For recordings, a playback type and a start offset are derived from the group, then
 * watchRecording launches PvrPlayerActivity.
 */
package com.misadex.vision.ui.epg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;

import com.misadex.vision.R;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.player.PvrPlayerActivity;

import java.util.List;

public final class WatchFactory {

    public static void watch(Context context, Media media, Recording.Group pvrGroup, int type, boolean isFullscreen) {
        // play the recording when requested by type or when live playback isn't allowed
        if (type == 1 || !LinearRules.allowPlayback(media)) {
            // The recording path needs a group with a content id; without one, watch does nothing.
            if (pvrGroup != null && pvrGroup.getContentId() != null) {
                final Recording recording = pvrGroup.getRecording();
                int playbackType = recording != null ? 1 : 0;
                long startTime = 0;
                if (pvrGroup.event != null) {
                    // recorded event
                    final List<Media> events = pvrGroup.event.events;
                    final int size = events != null ? events.size() : 0;
                    // The event list is only searched when the recording covers more than one
                    // event; with a single event the type and a zero offset stay as they are.
                    if (size > 1) {
                        for (int i = 0; i < size; i++) {
                            final Media event = events.get(i);
                            if (event.equals(media)) {
                                // found the selected event!
                                playbackType = 2;
                                // The offset is taken from the recording start. For example, an
                                // event at 20:15 inside a recording starting at 20:00 gives 900000
                                // ms. An event that starts before the recording is clamped to 0.
                                startTime = Math.max(0,
                                        event.startsAt.getMillis() - pvrGroup.event.startTime.getMillis());
                                break;
                            }
                        }
                    }
                }
                // play the recorded or recording media
                watchRecording(context, pvrGroup, startTime, playbackType);
            }
        } else {
            // use the current media event from the epg or channel group
            watchLiveOrReplay(context, media, isFullscreen);
        }
    }

    // private interface

    private static void watchLiveOrReplay(Context context, Media media, boolean isFullscreen) {
        if (media != null) {
            // Playback is only launched for entitled channels; otherwise the user sees a
            // dismissable pay-TV notice.
            if (media.channel.isEntitled) {
                Intent launchIntent;
                if (media.isNow()) {
                    // An event on now opens live without a start time; any other event passes its
                    // start time so the TV view opens at that point.
                    launchIntent = MainActivity.createIntentForTv(media.channel, isFullscreen);
                } else {
                    launchIntent = MainActivity
                            .createIntentForTv(media.channel, media.startsAt, isFullscreen);
                }
                context.startActivity(launchIntent);
            } else {
                new AlertDialog.Builder(context).setTitle(
                        context.getResources().getString(R.string.notice_pay_tv_subscription_missing_title))
                        .setMessage(context.getResources().getString(R.string.notice_pay_tv_subscription_missing))
                        .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }

    public static void watchRecording(Context context, Recording.Group pvrGroup, long startTime, int playbackType) {
        if (pvrGroup != null) {
            final Recording recording = pvrGroup.getRecording();
            // Nothing is launched when the group has no recording.
            if (recording != null) {
                final Intent launchIntent = PvrPlayerActivity
                        .createIntent(recording, startTime, playbackType);
                context.startActivity(launchIntent);
            }
        }
    }
}
