/*
 * Turns content pulled from an in-home box into an action on this device. onPullResponse picks a
 * resolver by content type, and each resolver asks Traxis for the item's data. It then opens a
 * detail screen, starts a player or shows an error dialog. The synchronized entry point and the
 * blocked field keep a second pull from starting while one is still being resolved. Every Traxis
 * success and error callback clears that field and calls InHome.allowPull so the next pull can
 * proceed. Resolver dialog paths also call refreshIcon, a hook for subclasses.
 */
package com.misadex.vision.inhome;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.StringRes;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelWithCurrentEventRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.ChildRecordingsRequest;
import com.misadex.vision.traxis.requests.EventRequest;
import com.misadex.vision.traxis.requests.TitleRequest;
import com.misadex.vision.traxis.requests.TraxisError;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.player.LivePlayerActivity;
import com.misadex.vision.ui.player.PvrPlayerActivity;
import com.misadex.vision.ui.player.VodPlayerActivity;

public class DefaultOnPullListener implements InHome.OnPullResponseListener,
        Response.ErrorListener {

    private static final String TAG = DefaultOnPullListener.class.getName();

    /**
     * Set while a pull is being resolved; onPullResponse ignores further pulls until a Traxis
     * callback or the error listener clears it.
     */
    private boolean blocked;

    @Override
    public synchronized void onPullResponse(final InHomePulledContent content,
                                            final InhomeContent inhomeContent,
                                            final Context context) {
        if (!blocked) {
            blocked = true;
            // True when there is no local content to compare or the pulled item differs from it,
            // which leads to a detail screen; when the item matches, a player is started instead.
            // Pulls arriving through InHome.checkStb carry no local content and so always take the
            // detail path.
            final boolean detail = (inhomeContent == null
                                    || !inhomeContent.hasCommonContentId(content.sourceId));

            switch (content.type) {
            case "Channel":
                resolveLiveTv(detail, content, context);
                break;
            case "Recording":
                resolveRecording(detail, content, context);
                break;
            case "Title":
                resolveTitle(detail, content, context);
                break;
            case "TSTV":
                resolveTSTV(detail, content, context);
                break;
            // An empty type gets the error dialog without any request, so the flag is cleared
            // here; InHome's pull lock is released only by the dialog's OK button.
            case "":
                blocked = false;
                showDialog(context, R.string.error_pull_no_content_playing);
                break;
            // The flag is cleared before throwing so later pulls are not locked out; when called
            // from InHome.pull the exception is caught there, and allowPull releases InHome's
            // lock.
            default:
                blocked = false;
                throw new IllegalArgumentException(
                        "Invalid type of content: " + content.type);
            }
        }
    }

    private void resolveLiveTv(final boolean detail, final InHomePulledContent content,
                               final Context context) {
        final Channel channel = new Channel(content.sourceId);

        // Two chained requests: first the channel with its current event, then the channels
        // viewable on the box, so the event's channel can be matched against that list before
        // deciding what to open. Both report failures to onErrorResponse.
        Traxis.add(new ChannelWithCurrentEventRequest(
                AuthManager.getInstance().getProfileContext(), channel,
                media -> Traxis.add(ChannelsRequest.onlyViewableOnCpe(
                        AuthManager.getInstance().getProfileContext(), false,
                        channels -> {
                            if (context != null) {
                                // Builds the channel list from the returned map's values; with a
                                // null context nothing further runs.
                                final ChannelList list = ChannelList.createMasterList(context, channels.values());
                                startContentOrDialogForLiveTv(list, detail, media, context);
                            }
                        }, DefaultOnPullListener.this)), DefaultOnPullListener.this));
    }

    private void startContentOrDialogForLiveTv(final ChannelList channels, final boolean detail,
                                               final Media media, final Context context) {
        // Both locks are released before the checks, so neither a dialog nor a started screen
        // leaves later pulls blocked.
        InHome.getInstance().allowPull();
        blocked = false;

        // Local flag, separate from the field just cleared; it starts true but only counts when
        // the channel is found, so a channel missing from the list is never reported as blocked.
        boolean blocked = true;
        boolean found = false;
        for (final Channel channel : channels) {
            if (channel.id.equals(media.channel.id)) {
                blocked = channel.isBlocked;
                // The intent below is then built from the list's entry for that channel.
                media.channel = channel;
                found = true;
                break;
            }
        }

        int messageId = 0;

        // Checks run in priority order: adult content, then a channel missing from the list when a
        // player was requested, then a blocked channel. Example: channel not in the list with
        // detail true leaves messageId at 0, so the detail screen still opens.
        if (media.isAdult()) {
            messageId = R.string.error_pull_adult_content;
        } else if (!found && !detail) {
            messageId = R.string.error_pull_content_not_available;
        } else if (found && blocked) {
            messageId = R.string.error_pull_blocked_channel;
        }

        if (messageId != 0) {
            showDialog(context, messageId);
            refreshIcon();
        } else {
            // No message means the media may be shown: detail opens the event page, otherwise live
            // playback of the matched channel starts.
            context.startActivity(detail
                    ? MediaDetailActivity.createIntent(media)
                    : LivePlayerActivity.createIntent(media.channel, true));
        }
    }

    private void resolveRecording(final boolean detail, final InHomePulledContent content,
                                  final Context context) {
        final ChildRecordingsRequest.Builder builder = new ChildRecordingsRequest.Builder(content.sourceId,
                AuthManager.getInstance().getProfileContext());

        // all() and the listener only configure the builder; the request is built from it and
        // queued at the end of this method.
        builder.all().listener(recording -> {
            InHome.getInstance().allowPull();
            DefaultOnPullListener.this.blocked = false;

            // The adult check looks only at the first event, plus the recording's channel when
            // present; an empty event list skips the event part.
            if (recording.events.size() > 0 && recording.events.get(0).isAdult
                    || recording.channel != null && recording.channel.isAdult) {
                showDialog(context, R.string.error_pull_adult_content);
                refreshIcon();
            } else {
                final AuthContext profile = AuthManager.getInstance().getProfileContext();
                // A private recording is permitted only for the profile that owns it; other
                // profiles get the private-recording dialog.
                final boolean notPermitted = recording.isPrivate && !recording.profileId.equals(profile.id);

                if (notPermitted) {
                    showDialog(context, R.string.error_pull_private_recording);
                    refreshIcon();
                } else if (detail) {
                    context.startActivity(MediaDetailActivity.createIntent(recording.eventId, 1));
                } else {
                    // Playback starts with the play rate and position reported by the box.
                    context.startActivity(PvrPlayerActivity.createIntent(
                            recording, content.playRate, content.position));
                }
            }
        }).errorListener((error) -> {
            boolean handled = false;

            if (error instanceof TraxisError) {
                TraxisError tre = (TraxisError) error;

                // Only error type 4 is mapped to the private-recording dialog, with both locks
                // released; every other failure falls through to onErrorResponse, which releases
                // them and only logs.
                if (tre.errorType == 4) {
                    handled = true;
                    InHome.getInstance().allowPull();
                    DefaultOnPullListener.this.blocked = false;
                    showDialog(context, R.string.error_pull_private_recording);
                    refreshIcon();
                }
            }

            if (!handled) onErrorResponse(error);
        });

        Traxis.add(new ChildRecordingsRequest(builder));
    }

    private void resolveTitle(final boolean detail, final InHomePulledContent content,
                              final Context context) {
        Traxis.add(new TitleRequest(content.sourceId, AuthManager.getInstance().getProfileContext(),
                media -> {
                    InHome.getInstance().allowPull();
                    blocked = false;

                    // Detail opens the movie page by the pulled source id, while playback uses the
                    // content id of the returned title with the box's play rate and position.
                    if (media.isAdult) {
                        showDialog(context, R.string.error_pull_adult_content);
                        refreshIcon();
                    } else if (detail) {
                        context.startActivity(
                                MovieDetailActivity.createIntent(content.sourceId));
                    } else {
                        context.startActivity(VodPlayerActivity.createIntent(media,
                                media.content.id, content.playRate,
                                content.position));
                    }
                }, this));
    }

    private void resolveTSTV(final boolean detail, final InHomePulledContent content,
                             final Context context) {
        Traxis.add(new EventRequest(content.sourceId, AuthManager.getInstance().getProfileContext(),
                media -> {
                    InHome.getInstance().allowPull();
                    blocked = false;

                    if (!media.isAdult()) {
                        Intent intent = null;

                        if (detail) {
                            intent = MediaDetailActivity.createIntent(media);
                        } else {
                            Channel channel = media.channel;

                            // When past playback is allowed on the channel, play from the event
                            // start plus the pulled position; otherwise fall back to live
                            // playback; if neither is allowed the intent stays null and the
                            // blocked-channel dialog is shown.
                            if (LinearRules.allowPastPlayback(channel)) {
                                intent = MainActivity.createIntentForTv(channel,
                                        media.startsAt.plus(content.position), false);
                            }
                            else if (LinearRules.allowPlayback(channel)) {
                                intent = MainActivity.createIntentForTv(channel, false);
                            }
                        }

                        if (intent != null) {
                            context.startActivity(intent);
                        }
                        else {
                            showDialog(context, R.string.error_pull_blocked_channel);
                            refreshIcon();
                        }
                    } else {
                        showDialog(context, R.string.error_pull_adult_content);
                        refreshIcon();
                    }
                }, DefaultOnPullListener.this), TAG);
    }

    /**
     * Modal error dialog that back or an outside touch cannot dismiss; its OK button calls
     * allowPull again before closing.
     */
    private void showDialog(Context context,
                            @StringRes int message) {
        new AlertDialogBuilder<>(context)
                .setTitle(R.string.error_pull_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                    InHome.getInstance().allowPull();
                    dialog.dismiss();
                })
                .show();
    }


    /**
     * Shared error path for the requests in this class: releases InHome's pull lock and this
     * listener's flag, then logs the message, or "error" when there is none. No dialog is shown.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        InHome.getInstance().allowPull();
        blocked = false;
        String localizedMessage = error.getLocalizedMessage() != null
                ? error.getLocalizedMessage()
                : "error";

        Log.e(TAG, localizedMessage);
    }

    /**
     * Called after each error dialog raised in a resolver; the default does nothing, and
     * subclasses may override it to update their UI.
     */
    protected void refreshIcon() {
        // OVERRIDE THIS TO IMPLEMENT DIFFERENT BEHAVIOURE
    }
}
