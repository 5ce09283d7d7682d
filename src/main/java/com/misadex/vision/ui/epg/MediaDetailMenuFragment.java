/*
 * Builds and drives the action menu for one program in the program guide or detail screen: watch,
 * more details, record, series record, delete series, private toggle, wishlist, a preview image
 * and an entitlement notice. A host first lets the view be created, then calls update with a Media
 * and an optional Recording.Group; both are kept in mMedia and mRecordingGroup and every button's
 * text and visibility is derived from them. Button clicks open confirmation or recording dialogs
 * and queue requests through Traxis under TAG. Success callbacks rebuild the recording group,
 * refresh the buttons through updateRecordingGroup and report to the RecordingListener. onStop
 * cancels the requests queued under TAG.
 */
package com.misadex.vision.ui.epg;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.MySportsChannel;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.dal.provider.MySportsDataProvider;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.CancelRecordingRequest;
import com.misadex.vision.traxis.requests.ChildRecordingsRequest;
import com.misadex.vision.traxis.requests.DeleteMultipleRecordingsRequest;
import com.misadex.vision.traxis.requests.DeleteRecordingRequest;
import com.misadex.vision.traxis.requests.EventReminderRequest;
import com.misadex.vision.traxis.requests.PrivateRecordingRequest;
import com.misadex.vision.traxis.requests.RecordingsBySeries;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.traxis.rules.RecordRules;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.MediaLabelsView;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.mysports.MySportsDetailActivity;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.recordings.RecordingsListFragment;
import com.misadex.vision.ui.recordings.SingleRecordingDialogFragment;
import com.misadex.vision.util.MediaUtil;

import java.util.List;

import org.joda.time.DateTime;

public class MediaDetailMenuFragment extends Fragment {
    /**
     * Serves both as the log tag and as the request tag that onStop passes to Traxis.cancelAll, so
     * requests queued under it are the ones cancelled there.
     */
    private static String TAG = "MediaDetailMenuFragment";

    private Button mWatchBtn;
    private LinearLayout mWatchBtnContainer;
    private Button mPullBtn;
    private Button mPushToTVBtn;
    private Button mRecordBtn;
    private Button mSeriesRecordingBtn;
    private Button mDeleteSeriesRecordingBtn;
    private Button mTogglePrivateBtn;
    private NetworkImageView mPreview;
    private View mPreviewContainer;
    private LinearLayout mCompanionContainer;
    private TextView mEntitlementsInfo;

    /**
     * Current program shown by the menu; every click handler and network callback reads it at the
     * time it runs, not at the time it was set up.
     */
    private Media mMedia;
    /**
     * Recording state of mMedia: an event recording, a series recording, both or neither.
     * Callbacks replace it with new groups rather than editing it, and the recording click
     * handlers read it without a null check, so they expect update or updateRecording to have
     * stored a group.
     */
    private Recording.Group mRecordingGroup;

    private Button mWishlistBtn;

    private QLVActivityIndicatorLayout mView;

    /**
     * Read once in onViewCreated to decide whether the more-details button is wired, and on every
     * changePreview call to choose between the poster and the channel logo.
     */
    private boolean isMediaDetailView = false;
    /**
     * Set only in onViewCreated; update uses it to ignore calls that arrive before the views exist
     * in the large-screen detail case.
     */
    private boolean isCreated = false;
    /**
     * Value 1 plays the recording instead of the linear program. The more-details click overwrites
     * it, so the value chosen there also applies to later watch clicks and watch-button refreshes.
     */
    private int mPlaybackMode = 0;

    private RecordingListener mRecordingListener;

    public MediaDetailMenuFragment() {
    }

    /**
     * One-way switch with no reset; to affect the more-details wiring it has to be called before
     * onViewCreated runs.
     */
    public void setIsMediaDetailView() {
        this.isMediaDetailView = true;
    }

    public void setPlaybackMode(int playbackMode) {
        mPlaybackMode = playbackMode;
    }

    /**
     * May stay null; onUpdateRecording then skips the notification.
     */
    public void setRecordingListener(RecordingListener recordingListener) {
        mRecordingListener = recordingListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout root has to be a QLVActivityIndicatorLayout, because onViewCreated casts the
        // inflated view to that type.
        return inflater.inflate(R.layout.epg_media_detail_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so that update and showActivityIndicator can toggle the spinner, and so that
        // changePreview and getPipPlayer can find child views later.
        mView = (QLVActivityIndicatorLayout) view;
        isCreated = true;

        mWatchBtn = (Button) view.findViewById(R.id.btn_watch);
        // Only large devices get the width override, the more-details button and a watch click
        // listener here; on other devices the watch button gets no listener in this class.
        if (AuthManager.getDevice().isLarge()) {
            // Set width
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Layout params are null when the view was inflated without a parent container, and
            // then the width is left alone.
            if (layoutParams != null) {
                layoutParams.width = getResources().getDimensionPixelSize(R.dimen.media_detail_menu_fragment_width);
                view.setLayoutParams(layoutParams);
            }

            if (!isMediaDetailView) {
                Button moreDetailsBtn = (Button) view.findViewById(R.id.btn_more_detail);
                moreDetailsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mMedia != null) {
                            String eventId = null;
                            // A recording id is passed to the detail screen only when the group
                            // holds an event recording of type 3 or 1. Any other type, or no event
                            // recording, sends a null id.
                            if ((mRecordingGroup != null) && (mRecordingGroup.hasEventRecording())) {
                                if ((mRecordingGroup.event.type == 3)
                                        || (mRecordingGroup.event.type == 1)) {
                                    eventId = mRecordingGroup.event.id;
                                }
                            }
                            // Example: a group whose event is type 1 with id "e7" gives eventId
                            // "e7" and mode 1, so the detail screen opens on the recording. With
                            // no group, the id is null and the mode is 0.
                            mPlaybackMode = (eventId != null ? 1 : 0);

                            Intent intent;
                            // Sports matches open the sports detail screen built from the media
                            // alone; the recording id and playback mode chosen above are not
                            // passed on in that case.
                            if (mMedia.isSportsMatch) {
                                MySportsEvent event = MySportsEvent.createFromMedia(mMedia);
                                intent = MySportsDetailActivity.createIntent(getActivity(), event);
                            } else {
                                intent = MediaDetailActivity.createIntent(mMedia, mPlaybackMode, eventId);
                            }
                            startActivity(intent);

                        }
                    }
                });
                moreDetailsBtn.setVisibility(View.VISIBLE);
            }
            // WatchFactory gets the current media, group and playback mode as they are at click
            // time.
            mWatchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WatchFactory.watch(getActivity(), mMedia, mRecordingGroup, mPlaybackMode, false);
                }
            });

        }

        mEntitlementsInfo = (TextView) view.findViewById(R.id.entitlements_info);
        mPushToTVBtn = (Button) view.findViewById(R.id.btn_push_to_tv);
        mPullBtn = (Button) view.findViewById(R.id.btn_pull);
        mCompanionContainer = (LinearLayout) view.findViewById(R.id.companion_container);

        mWatchBtnContainer = (LinearLayout) view.findViewById(R.id.watch_btn_container);
        mRecordBtn = (Button) view.findViewById(R.id.btn_record);
        mSeriesRecordingBtn = (Button) view.findViewById(R.id.btn_series_recording);
        mDeleteSeriesRecordingBtn = (Button) view.findViewById(R.id.btn_delete_series_recording);
        mTogglePrivateBtn = (Button) view.findViewById(R.id.btn_toggle_private);

        mPreviewContainer = view.findViewById(R.id.preview_container);
        mPreview = (NetworkImageView) view.findViewById(R.id.preview);

        mWishlistBtn = (Button) view.findViewById(R.id.btn_wishlist);

        // toggleRecording returns true only when it opens the create dialog, so the drawer closes
        // then and stays open behind a delete or cancel confirmation.
        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleRecording()) {
                    closeDrawer();
                }
            }
        });

        // Same rule as the record button: the drawer closes only when toggleSeriesRecording goes
        // down its create path.
        mSeriesRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleSeriesRecording()) {
                    closeDrawer();
                }
            }
        });

        // toggleDeleteSeriesRecording returns true whenever a series exists, so the drawer closes
        // while the confirmation is still open.
        mDeleteSeriesRecordingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toggleDeleteSeriesRecording()) {
                    closeDrawer();
                }
            }
        });

        // The checked state is flipped at once, before the request answers. On success,
        // updatePrivateRecordingButton sets it again from the recording's isPrivate value.
        mTogglePrivateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePrivate();
                mTogglePrivateBtn.setChecked(!mTogglePrivateBtn.isChecked());
            }
        });

        // The generic TV fallback applies until update swaps in a media-specific fallback image.
        if (mPreview != null) {
            mPreview.setDefaultImageResId(R.drawable.fallback_image_tv);
            mPreview.setErrorImageResId(R.drawable.fallback_image_tv);
        }

        mWishlistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleReminder();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts the change to the UI thread, so a background thread can call it; it still needs an
     * attached Activity because getActivity() is dereferenced.
     */
    public void adjustPullIcon(final boolean enabled) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mPullBtn) {
                    mPullBtn.setEnabled(enabled);
                    mPullBtn.setTextColor(enabled ? Color.WHITE : Color.GRAY);
                }
            }
        });
    }

    /**
     * Paired with update, which hides the indicator again once the menu has been refreshed.
     */
    public void showActivityIndicator() {
        mView.showActivityIndicator();
    }

    /**
     * Same as update with no recording group: the watch container is hidden, and the recording
     * buttons are hidden only when the media has changed.
     */
    public void update(Media media) {
        update(media, null);
    }

    public void update(Media media, Recording.Group recordingGroup) {


        // In the large-screen detail case, a call before onViewCreated is dropped entirely and the
        // media is not even stored. In other configurations an early call would reach views that
        // are still null.
        if (!isCreated && isMediaDetailView && AuthManager.getDevice().isLarge()) {
            return;
        }

        // True when either side is null or the ids differ. Example: an old id "A" and a new id "A"
        // give false, while "A" and "B" give true. The stored media's id must be non-null for
        // equals.
        boolean mediaChanged = ((mMedia == null || media == null) || !mMedia.id.equals(media.id));

        // Stored before any refresh so that the helpers and the click handlers see the new values.
        mMedia = media;
        mRecordingGroup = recordingGroup;

        changePreview(media);
        updateWatchListButton(mMedia, recordingGroup);

        // The fallback depends on the media, so it is recomputed for each update and replaces the
        // one set in onViewCreated.
        if (mPreview != null) {
            mPreview.setDefaultImageResId(MediaUtil.getFallbackImageId(media, getActivity()));
            mPreview.setErrorImageResId(MediaUtil.getFallbackImageId(media, getActivity()));
        }

        // Without a group there is nothing to play as a recording, and the whole watch container
        // is hidden.
        if (recordingGroup != null) {
            updateWatchButton(mMedia, recordingGroup);
        } else {
            if (mWatchBtnContainer != null) {
                mWatchBtnContainer.setVisibility(View.GONE);
            }
        }
        // When the same media is shown again without a group, the recording buttons keep their
        // previous state instead of being hidden.
        if (recordingGroup != null) {
            updateRecordingButtons(media, recordingGroup);
        } else if (mediaChanged) {
            hideRecordingButtons();
        }

        // updateEntitlements reads string resources, which need an attached Activity.
        if (getActivity() != null) {
            updateEntitlements(mMedia);
        }

        mView.hideActivityIndicator();
    }

    /**
     * Unlike update, this does not check isCreated and does not accept a null group:
     * updateRecordingButtons calls methods on it directly.
     */
    public void updateRecording(Recording.Group recordingGroup) {
        mRecordingGroup = recordingGroup;

        updateWatchButton(mMedia, recordingGroup);
        updateWatchListButton(mMedia, recordingGroup);
        updateRecordingButtons(mMedia, recordingGroup);
    }

    /**
     * Hides only the four recording controls; the watch, wishlist and preview views keep their
     * state.
     */
    private void hideRecordingButtons() {
        mRecordBtn.setVisibility(View.GONE);
        mSeriesRecordingBtn.setVisibility(View.GONE);
        mDeleteSeriesRecordingBtn.setVisibility(View.GONE);
        mTogglePrivateBtn.setVisibility(View.GONE);
    }

    /**
     * Returns early when detached because the wishlist button's text is set from string resources.
     */
    private void updateWatchListButton(Media media, Recording.Group recordingGroup) {
        if (getActivity() == null) {
            return;
        }

        boolean show = false;
        // Only media of type 2 shows the wishlist button; for any other type it is hidden.
        if (media.type == 2) {
            show = true;

            // 524288 is the wish list (reminder) flag
            if (media.hasFlag(524288)) {
                mWishlistBtn.setText(R.string.action_remove_from_wishlist);
            } else {
                mWishlistBtn.setText(R.string.action_add_to_wishlist);
            }
        }
        mWishlistBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows at most one notice, picked in priority order: channel not entitled, then an ended
     * program without past playback, then a future program without the right to record it.
     * Example: an entitled channel and a program that ended without past-playback rights gives the
     * time-shift notice. The empty default clears any earlier notice.
     */
    private void updateEntitlements(Media media) {
        if ((media == null) || (media.channel == null)) {
            return;
        }

        boolean isChannelEntitled = media.channel.isEntitled;
        boolean hasPastPlaybackEntitlement = LinearRules.allowPastPlayback(media, media.channel);
        boolean hasRecordingEntitlement = RecordRules.allowEventRecording(media);

        String notEntitledInfo = "";
        if (!isChannelEntitled) {
            notEntitledInfo = getResources().getString(R.string.notice_pay_tv_subscription_missing);
        } else if (!hasPastPlaybackEntitlement && TraxisClock.getInstance().isBeforeNow(media.endsAt)) {
            notEntitledInfo = getResources().getString(R.string.notice_epg_tstv);
        } else if (!hasRecordingEntitlement && TraxisClock.getInstance().isAfterNow(media.endsAt)) {
            notEntitledInfo = getResources().getString(R.string.notice_epg_recordings);
        }
        mEntitlementsInfo.setText(notEntitledInfo);
    }

    /**
     * Does nothing in layouts that have no watch container.
     */
    private void updateWatchButton(Media media, Recording.Group recordingGroup) {
        if (mWatchBtnContainer == null) return;

        boolean watchable;

        // Playback mode 1 means the recording is played
        if (mPlaybackMode == 1) {
            // In recording mode, a program on a blocked channel is not watchable for a child
            // profile, even when the recording has a content id.
            AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
            boolean hidesBlockedPrograms = media.channel.isBlocked && authContext.userInfo.isChildProfile;
            if (recordingGroup != null && recordingGroup.getContentId() != null && !hidesBlockedPrograms) {
                watchable = true;
                mWatchBtn.setText(R.string.action_watch_recording);
            } else {
                watchable = false;
            }
        } else {
            // The label is set only when the program is watchable; otherwise the old text remains,
            // but the container is hidden below.
            watchable = LinearRules.allowPlayback(media);
            if (watchable) {
                mWatchBtn.setText(MediaDetailUtils.getWatchButtonLabel(media));
            }
        }

        // A media with no channel counts as viewable, so only a channel that is explicitly not
        // viewable hides the button.
        boolean channelIsViewableOnCPE = media.channel == null || media.channel.isViewableOnCpe;

        // The button itself depends only on the channel, while its container also needs watchable,
        // so the container can hide a visible button.
        mWatchBtn.setVisibility(channelIsViewableOnCPE
                ? View.VISIBLE : View.GONE);
        mWatchBtnContainer.setVisibility((watchable && channelIsViewableOnCPE)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The child views are looked up on every call because some layouts lack them; a missing
     * preview or channel logo stops the method before anything changes.
     */
    private void changePreview(Media media) {
        TextView labels = (TextView) mView.findViewById(R.id.media_labels);
        MediaLabelsView icons = (MediaLabelsView) mView.findViewById(R.id.media_icons);
        NetworkImageView channelLogo = (NetworkImageView) mView.findViewById(R.id.channel_logo);
        TextView channelLogoLabel = (TextView) mView.findViewById(R.id.channel_logo_fallback);

        if (mPreview == null || channelLogo == null) return;

        // The list and guide views show the poster plus time labels or icons, while the detail
        // view shows only the channel logo or name and hides the preview.
        if (!isMediaDetailView) {
            if (!Strings.isNullOrEmpty(media.posterUrl)) {
                mPreview.setImageUrl(media.posterUrl, Traxis.getDefaultImageLoader());
                showPreview();
            } else {
                // A null URL clears any earlier image, so the default image set in update is shown
                // instead of the previous program's poster.
                mPreview.setImageUrl(null, Traxis.getDefaultImageLoader());
            }
            showPreviewContainer();

            if (labels != null && icons != null) {
                // Inside the recordings list the icon strip replaces the text label; everywhere
                // else the text label is shown and the icons are hidden.
                if (getParentFragment() instanceof RecordingsListFragment) {
                    labels.setVisibility(View.GONE);
                    icons.setMedia(media);
                    icons.setVisibility(View.VISIBLE);
                } else {
                    String labelsContent = "";
                    // Only programs that have already ended get a label; for others the label is
                    // cleared to an empty string.
                    if (TraxisClock.getInstance().isBeforeNow(media.endsAt)) {
                        // liveDate is the current time minus the channel's rolling buffer.
                        // Example: at 20:00 with a 2-hour buffer it is 18:00. A program from 18:30
                        // to 19:30 starts after 18:00 and before 18:00 the next day, so its label
                        // shows the time between 18:00 and 18:30. A program starting at 17:00 gets
                        // an empty label.
                        DateTime liveDate = TraxisClock.getInstance().getDateTime()
                                .minus(LinearRules.getRealRollingBufferDuration(media.channel));
                        boolean isViewable = liveDate.isBefore(media.startsAt) &&
                                liveDate.plusHours(24).isAfter(media.startsAt);

                        if (isViewable) {
                            labelsContent = TimeUtils.formatTimeBetween(liveDate, media.startsAt, getActivity());
                        }
                    }
                    icons.setVisibility(View.GONE);
                    labels.setText(labelsContent);
                    labels.setVisibility(View.VISIBLE);
                }
            }

            // The channel logo belongs only to the detail view, so it is hidden here.
            channelLogo.setVisibility(View.GONE);
        } else {
            // Without a logo URL, the channel name is shown in the fallback text view instead.
            if (media.channel.posterUrl != null) {
                channelLogo.setImageUrl(media.channel.posterUrl, Traxis.getDefaultImageLoader());
                channelLogo.setVisibility(View.VISIBLE);
            } else {
                channelLogoLabel.setText(media.channel.name);
                channelLogoLabel.setVisibility(View.VISIBLE);
            }
            hidePreviewContainer();
        }
    }

    public void hidePreviewContainer() {
        if (mPreviewContainer != null) {
            mPreviewContainer.setVisibility(View.GONE);
        }
    }

    public void showPreviewContainer() {
        if (mPreviewContainer != null) {
            mPreviewContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hidePreview() {
        if (mPreview != null) {
            mPreview.setVisibility(View.GONE);
        }
    }

    /**
     * Medium devices never show the preview image, even when a poster exists.
     */
    public void showPreview() {
        if (mPreview != null && !AuthManager.getDevice().isMedium()) {
            mPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes the drawer only when the fragment's root view sits directly inside a DrawerLayout;
     * otherwise nothing happens. getView() must be non-null.
     */
    private void closeDrawer() {
        ViewParent parent = getView().getParent();
        if (parent instanceof DrawerLayout) {
            ((DrawerLayout) parent).closeDrawers();
        }
    }

    /**
     * cancelRecording is true after a recording was deleted or cancelled, and false after one was
     * created or its private flag was toggled.
     */
    public interface RecordingListener {
        public void updateRecording(Media media, Recording.Group recordingGroup, boolean cancelRecording);
    }

    /**
     * Refreshes only the recording buttons, not the watch or wishlist buttons. It also forwards
     * the new group when the host is a MediaDetailTabletActivity, so that the tablet detail screen
     * stays in step.
     */
    private void updateRecordingGroup(Recording.Group recordingGroup) {
        mRecordingGroup = recordingGroup;

        updateRecordingButtons(mMedia, recordingGroup);
        Activity activity = getActivity();
        if (activity instanceof MediaDetailTabletActivity) {
            ((MediaDetailTabletActivity) activity).updateRecordingGroup(recordingGroup);
        }
    }

    /**
     * The series refresh may start network lookups that change mRecordingGroup later, after this
     * method has returned.
     */
    private void updateRecordingButtons(Media media, Recording.Group recordingGroup) {
        updateRecordButton(media, recordingGroup);
        updateSeriesRecordingButton(media, recordingGroup);
        updatePrivateRecordingButton(recordingGroup);
    }

    /**
     * Requests can answer after the fragment has been detached, so this returns without touching
     * views in that case.
     */
    private void updateRecordButton(Media media, Recording.Group recordingGroup) {
        // The following can happen if a request is executed against a MDF that is de-attached
        if (!isAdded()) {
            return;
        }
        boolean visible;

        AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        // For a child profile on a blocked channel, the button is hidden unless the current
        // profile owns the existing event recording.
        boolean hidesBlockedPrograms = media.channel.isBlocked && authContext.userInfo.isChildProfile;

        // Ownership is matched by comparing the event's profileId with the current profile context
        // id; a null profileId never counts as owned.
        boolean ownsRecording = recordingGroup.hasEventRecording() && recordingGroup.event.profileId != null
                && recordingGroup.event.profileId.equals(authContext.id);
        if (!hidesBlockedPrograms || ownsRecording) {
            if (recordingGroup.hasEventRecording()) {
                // An existing event recording offers deletion only when its type is 1; for other
                // types the button is hidden.
                if (recordingGroup.event.type == 1) {
                    visible = true;
                    mRecordBtn.setText(MediaDetailUtils.getDeleteRecordingButtonLabel(media));
                } else {
                    visible = false;
                }
            } else if (RecordRules.allowEventRecording(media)) {
                visible = true;
                mRecordBtn.setText(MediaDetailUtils.getRecordButtonLabel(media));
            } else {
                visible = false;
            }
        } else {
            visible = false;
        }

        // Enabled always follows visible, so a hidden button cannot be triggered.
        mRecordBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        mRecordBtn.setEnabled(visible);
    }

    /**
     * Returns without changes when the fragment is detached, since the callbacks below may run
     * after that.
     */
    private void updateSeriesRecordingButton(Media media, Recording.Group recordingGroup) {
        // The following can happen if a request is executed against a MDF that is de-attached
        if (!isAdded()) {
            return;
        }

        // An existing series in a scheduled group shows cancel straight away, with no network
        // lookup.
        if (recordingGroup.hasSeriesRecording() && recordingGroup.isScheduled()) {
            // A scheduled series shows the cancel label at once, without a lookup. The delete
            // button here reads the mRecordingGroup field, not the parameter.
            mSeriesRecordingBtn.setText(R.string.action_cancel_series_recording);
            updateDeleteSeriesRecordingButton(mRecordingGroup);
            mSeriesRecordingBtn.setVisibility(View.VISIBLE);
            mSeriesRecordingBtn.setEnabled(true);
        } else if (RecordRules.allowSeriesRecording(media)) {
            // To know if a series recording is ongoing, we check if any of the child recordings
            // are scheduled
            final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
            final ErrorListener errorListener = new ErrorListener(getActivity());
            // The button stays hidden until the lookup below decides its label. If neither branch
            // applies, the button is left as it was.
            mSeriesRecordingBtn.setVisibility(View.GONE);

            // The series lookup needs the media's series collection id and its channel id.
            RecordingsBySeries recordingsBySeries = new RecordingsBySeries(media.seriesCollectionId, media.channel.id, authContext,
                    new Response.Listener<Recording.Group>() {
                        @Override
                        public void onResponse(Recording.Group group) {
                            // No series recording for this program: the create label is shown, and
                            // the delete button is checked against a group without a series, which
                            // hides it.
                            if (group == null || group.series == null) {
                                mSeriesRecordingBtn.setText(R.string.action_series_recording);
                                mSeriesRecordingBtn.setVisibility(View.VISIBLE);
                                updateDeleteSeriesRecordingButton(new Recording.Group(mRecordingGroup != null ? mRecordingGroup.event : null, null));
                            } else {
                                // all() is set on the builder before the child recordings are
                                // requested, then the result is scanned for a scheduled child.
                                ChildRecordingsRequest.Builder childRequestBuilder =
                                        new ChildRecordingsRequest.Builder(group.series.id, authContext)
                                                .all()
                                                .listener(new Response.Listener<Recording>() {
                                                    @Override
                                                    public void onResponse(Recording recording) {
                                                        // When children exist but none is in state 4, the
                                                        // button stays hidden.
                                                        if (recording.childRecordings.size() > 0) {
                                                            for (Recording childRecording : recording.childRecordings) {
                                                                // State 4 marks a scheduled recording
                                                                if (childRecording.state == 4) {
                                                                    // The scheduled state found on a child is copied
                                                                    // onto the series recording, so the group stored
                                                                    // below carries it.
                                                                    recording.state = 4;
                                                                    mSeriesRecordingBtn.setText(R.string.action_cancel_series_recording);
                                                                    mSeriesRecordingBtn.setVisibility(View.VISIBLE);
                                                                    mSeriesRecordingBtn.setEnabled(true);
                                                                    break;
                                                                }
                                                            }
                                                            // The event part of the current group is kept and
                                                            // the fetched series is attached. This replaces
                                                            // mRecordingGroup without calling
                                                            // updateRecordingGroup.
                                                            mRecordingGroup = new Recording.Group(mRecordingGroup != null ? mRecordingGroup.event : null,
                                                                    recording);
                                                        } else {
                                                            // No children: the series is dropped from the group,
                                                            // and the create label is offered.
                                                            mRecordingGroup = new Recording.Group(mRecordingGroup != null ? mRecordingGroup.event : null,
                                                                    null);
                                                            mSeriesRecordingBtn.setText(R.string.action_series_recording);
                                                            mSeriesRecordingBtn.setVisibility(View.VISIBLE);
                                                            mSeriesRecordingBtn.setEnabled(true);
                                                        }
                                                        // Runs for both outcomes, so the delete button
                                                        // matches the group that was just stored.
                                                        updateDeleteSeriesRecordingButton(mRecordingGroup);
                                                    }
                                                });
                                // This child request is queued without a tag, unlike the series
                                // request above.
                                Traxis.add(new ChildRecordingsRequest(childRequestBuilder));
                            }
                        }
                    },
                    errorListener);
            Traxis.add(recordingsBySeries, TAG);
        }
    }

    /**
     * Returns without changes when the fragment is detached.
     */
    private void updateDeleteSeriesRecordingButton(Recording.Group recordingGroup) {
        // The following can happen if a request is executed against a MDF that is de-attached
        if (!isAdded()) {
            return;
        }
        // The button needs both a series recording and completed child recordings; a group without
        // a series always hides it.
        boolean hasDeletableChildRecordings = recordingGroup.hasSeriesRecording()
                && recordingGroup.series.hasCompletedChildRecordings;

        mDeleteSeriesRecordingBtn.setVisibility(hasDeletableChildRecordings
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * A series takes precedence over an event. This is the same order that togglePrivate uses, so
     * the button and the request act on the same recording.
     */
    private void updatePrivateRecordingButton(Recording.Group recordingGroup) {
        boolean visible = false;

        Recording recording = null;
        if (recordingGroup.hasSeriesRecording()) {
            recording = recordingGroup.series;
            mTogglePrivateBtn.setText(R.string.action_private_series_recording);
        } else if (recordingGroup.hasEventRecording()) {
            recording = recordingGroup.event;
            // The label depends on the event type: type 3 gets its own label, and any other event
            // type gets the standard one.
            if (recordingGroup.event.type == 3) {
                mTogglePrivateBtn.setText(R.string.action_private_timebased_recording);
            } else {
                mTogglePrivateBtn.setText(R.string.action_private_recording);
            }
        }

        if (recording != null) {
            String profileId = AuthManager.getInstance().getProfileContext().id;
            // Only the profile that owns the recording sees the toggle. Its checked state mirrors
            // the recording's isPrivate flag.
            if (recording.belongsTo(profileId)) {
                visible = true;
                mTogglePrivateBtn.setChecked(recording.isPrivate);
            }
        }
        // With neither a series nor an event recording, recording stays null and the toggle is
        // hidden and disabled.
        mTogglePrivateBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        mTogglePrivateBtn.setEnabled(visible);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the requests queued under TAG when the fragment stops.
        Traxis.cancelAll(TAG);
    }

    /**
     * Returns the PIP player if we are on tablet and in the EPG section.
     * Otherwise an error is logged and null is returned.
     */
    @Nullable
    public TelviNexPlayer getPipPlayer() {
        // only available on tablet and in epg view
        if (!AuthManager.getDevice().isLarge() || isMediaDetailView || AuthManager.getDevice().isMedium()) {
            // Returns null on small or medium devices and in the detail view; callers must handle
            // that.
            Log.e(TAG, "pip only available on tablet and in epg view, method should not have been called");
            return null;
        }
        TelviNexPlayer pipPlayer = (TelviNexPlayer) mView.findViewById(R.id.epg_pip_player);
        // Making the player visible is a side effect of fetching it, so a call alone is enough to
        // reveal it.
        pipPlayer.setVisibility(View.VISIBLE);
        return pipPlayer;
    }

    // <editor-fold desc="recording toggling">

    private void onUpdateRecording(boolean deleted) {
        // Sends the current fields, so it must run after the group has been replaced; every caller
        // here updates the group first.
        if (mRecordingListener != null) {
            mRecordingListener.updateRecording(mMedia, mRecordingGroup, deleted);
        }
    }

    /**
     * Fetches the MySports channels first. Only when the program's channel is among them is the
     * subscription also fetched before the dialog is shown.
     */
    private void showDialog(final SingleRecordingDialogFragment recordingDialogFragment) {
        MySportsDataProvider provider = DataProviderFactory.createMySportsDataProvider();
        provider.getMySportsChannels(new Response.Listener<List<MySportsChannel>>() {
            @Override
            public void onResponse(List<MySportsChannel> response) {
                boolean hasMySportsEntitlement = false;
                // The loop stops at the first channel whose id matches the program's channel.
                for (MySportsChannel channel : response) {
                    if (channel.id.equals(mMedia.channel.id)) {
                        hasMySportsEntitlement = true;
                        break;
                    }
                }

                if (hasMySportsEntitlement) {
                    provider.getSubscription(new Response.Listener<MySportsSubscription>() {
                        @Override
                        public void onResponse(MySportsSubscription response) {
                            // The dialog is shown first and the note is added afterwards. Example:
                            // a type 1 subscription ending at 22:00 and a program ending at 23:00
                            // gets the out-of-period note.
                            recordingDialogFragment.show(getFragmentManager(), "recording_dialog_fragment");
                            if ((response.getType() == 1) && mMedia.endsAt.isAfter(response.getEndTime())) {
                                recordingDialogFragment.setNote(getResources().getString(R.string.my_sports_event_out_of_day_pass_period));
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed subscription lookup still shows the dialog, just without
                            // the note.
                            recordingDialogFragment.show(getFragmentManager(), "recording_dialog_fragment");
                        }
                    });
                } else {
                    // Without a FragmentManager, for example after the fragment was detached while
                    // the request ran, no dialog is shown.
                    if (getFragmentManager() != null) {
                        recordingDialogFragment.show(getFragmentManager(), "recording_dialog_fragment");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If the channel lookup fails, the dialog is still shown while a FragmentManager is
                // available.
                if (getFragmentManager() != null) {
                    recordingDialogFragment.show(getFragmentManager(), "recording_dialog_fragment");
                }
            }
        });

    }

    /**
     * Needs a non-null mRecordingGroup. An existing event recording leads to a confirmation;
     * otherwise the create dialog opens.
     */
    public boolean toggleRecording() {
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        final ErrorListener errorListener = new ErrorListener(getActivity());
        // Toggle recording

        if (mRecordingGroup.hasEventRecording()) {
            // Delete recording
            new AlertDialogBuilder<>(getActivity())
                    .setTitle(mRecordingGroup.isCompleted()
                            ? R.string.recording_delete_dialog_title
                            : R.string.recording_cancel_dialog_title)
                    .setMessage(getString(mRecordingGroup.isCompleted()
                            ? R.string.recording_delete_dialog
                            : R.string.recording_cancel_dialog,
                            mMedia.name))
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        // The title and message say delete for a completed recording and cancel
                        // otherwise, and the program name is inserted into the message.
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            DeleteRecordingRequest toggleRecordingRequest =
                                    new DeleteRecordingRequest(
                                            mRecordingGroup.event.id,
                                            authContext,
                                            new Response.Listener<Void>() {
                                                @Override
                                                public void onResponse(Void response) {
                                                    // The event is removed and the series is kept.
                                                    // mRecordingGroup is read when the response arrives,
                                                    // not when the button was clicked.
                                                    updateRecordingGroup(new Recording.Group(null, mRecordingGroup.series));
                                                    onUpdateRecording(true);
                                                    dialog.dismiss();
                                                }
                                            },
                                            errorListener);
                            Traxis.add(toggleRecordingRequest, MediaDetailMenuFragment.TAG);
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // Returning false keeps the drawer open behind the confirmation dialog.
            return false;
        } else {
            // Create recording
            SingleRecordingDialogFragment recordingDialogFragment =
                    SingleRecordingDialogFragment.createEventRecording(
                            mMedia.id,
                            mMedia.name,
                            mMedia.duration,
                            authContext,
                            new Response.Listener<Recording>() {
                                @Override
                                public void onResponse(Recording recording) {
                                    // The new event recording is combined with whatever series
                                    // recording the group holds when the response arrives.
                                    updateRecordingGroup(new Recording.Group(recording, mRecordingGroup.series));
                                    onUpdateRecording(false);
                                }
                            },
                            errorListener);
            showDialog(recordingDialogFragment);
            // Returning true lets the click handler close the drawer, even though showDialog only
            // shows the dialog after its MySports lookups answer.
            return true;
        }
    }

    /**
     * Convenience method to call the recordings API when toggling a series recording.
     */
    private boolean toggleSeriesRecording() {
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        final ErrorListener errorListener = new ErrorListener(getActivity());

        // Uses the same scheduled-series test as updateSeriesRecordingButton, so the button's
        // cancel label and this cancel path agree.
        if (mRecordingGroup.hasSeriesRecording() && mRecordingGroup.isScheduled()) {
            new AlertDialogBuilder<>(getActivity())
                    .setTitle(R.string.recording_cancel_all_series_dialog_title)
                    .setMessage(getString(R.string.recording_cancel_all_series_dialog, mMedia.name))
                    .setPositiveButton(R.string.action_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    // The confirmation is dismissed right away; the cancel request
                                    // then finishes on its own.
                                    cancelSeriesRecording();
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.action_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
            // Returning false keeps the drawer open while the confirmation is shown.
            return false;
        } else {

            // Create recording
            SingleRecordingDialogFragment recordingDialogFragment =
                    SingleRecordingDialogFragment.createSeriesRecording(
                            mMedia.seriesCollectionId,
                            mMedia.name,
                            mMedia.duration,
                            mMedia.getSeedChannelId(),
                            authContext,
                            new Response.Listener<Recording>() {

                                @Override
                                public void onResponse(Recording recording) {
                                    // The new series is marked with state 4 so the stored group
                                    // treats it as scheduled, matching what the child scan sets.
                                    recording.state = 4;

                                    // The existing event recording is kept next to the new series.
                                    updateRecordingGroup(new Recording.Group(mRecordingGroup.event, recording));
                                    onUpdateRecording(false);
                                }
                            },
                            errorListener);

            showDialog(recordingDialogFragment);
            return true;
        }
    }

    private boolean toggleDeleteSeriesRecording() {
        // Without a series there is nothing to delete: no dialog opens and the drawer stays open.
        if (!mRecordingGroup.hasSeriesRecording()) {
            return false;
        }
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        new AlertDialogBuilder<>(getActivity())
                .setTitle(R.string.recording_delete_all_series_dialog_title)
                .setMessage(getString(R.string.recording_delete_all_series_dialog, mMedia.name))
                .setPositiveButton(R.string.action_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // Child recordings are fetched first because they are deleted
                                // before the series itself.
                                ChildRecordingsRequest.Builder childRequestBuilder =
                                        new ChildRecordingsRequest.Builder(mRecordingGroup.series.id, authContext)
                                                .listener(new Response.Listener<Recording>() {
                                                    @Override
                                                    public void onResponse(Recording recording) {
                                                        if (!recording.childRecordings.isEmpty()) {

                                                            // The array is sized to the child list and filled in
                                                            // iteration order; for example, three children give
                                                            // ids at indexes 0, 1 and 2.
                                                            String[] childRecordingIds = new String[recording.childRecordings.size()];

                                                            int i = 0;
                                                            for (final Recording childRecording : recording.childRecordings) {
                                                                childRecordingIds[i++] = childRecording.id;
                                                            }

                                                            // deleteMainSeriesRecording runs only after the
                                                            // batch delete succeeds; if the batch fails, the
                                                            // series itself stays.
                                                            Traxis.add(new DeleteMultipleRecordingsRequest(childRecordingIds, authContext,
                                                            new Response.Listener<Void>() {
                                                                @Override
                                                                public void onResponse(Void response) {
                                                                    deleteMainSeriesRecording();
                                                                }
                                                            }, new ErrorListener(getActivity())), MediaDetailMenuFragment.TAG);

                                                        } else {
                                                            // In case the child recordings call above returns with no children recordings, try
                                                            // to delete the main recording
                                                            deleteMainSeriesRecording();
                                                        }
                                                    }
                                                }).errorListener(new ErrorListener(getActivity()));

                                // The request uses the series id held when OK is pressed, and the
                                // dialog is dismissed without waiting for the result.
                                Traxis.add(childRequestBuilder.build(), MediaDetailMenuFragment.TAG);

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.action_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
        // Always true at this point, so the drawer closes while the confirmation is still open.
        return true;
    }

    private void cancelSeriesRecording() {
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        final ErrorListener errorListener = new ErrorListener(getActivity());
        // Cancelled by the series id, without the child lookup that deletion uses.
        CancelRecordingRequest cancelSeriesRecordingRequest =
                new CancelRecordingRequest(
                        mRecordingGroup.series.id,
                        authContext,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                // On success the whole group is emptied, so an event recording
                                // held next to the series is dropped from the menu's state too.
                                updateRecordingGroup(new Recording.Group());
                                onUpdateRecording(true);
                            }
                        },
                        errorListener);
        Traxis.add(cancelSeriesRecordingRequest, MediaDetailMenuFragment.TAG);
    }

    private void deleteMainSeriesRecording() {
        final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
        final ErrorListener errorListener = new ErrorListener(getActivity());

        // Reached either after the children were deleted or directly when there were none; it
        // needs mRecordingGroup.series to still be set.
        DeleteRecordingRequest deleteMainSeriesRecording = new DeleteRecordingRequest(
                mRecordingGroup.series.id,
                authContext,
                new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        // Like a cancel, a successful delete clears both the event and the series
                        // from the group.
                        updateRecordingGroup(new Recording.Group());
                        onUpdateRecording(true);
                    }
                }, errorListener);
        Traxis.add(deleteMainSeriesRecording, MediaDetailMenuFragment.TAG);
    }


    /**
     * Convenience method to call the recordings API when toggling a recording's only/private status.
     */
    private void togglePrivate() {
        // With no group, or a group holding neither recording, no request is sent, although the
        // click handler has already flipped the checkbox.
        if (mRecordingGroup != null) {
            AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();
            Recording recording = mRecordingGroup.series;
            if (recording == null) {
                recording = mRecordingGroup.event;
            }

            if (recording != null) {
                Traxis.add(PrivateRecordingRequest.toggle(
                        recording,
                        authContext,
                        new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object response) {
                                // The button is rebuilt from the group's recording object once the
                                // toggle request reports success.
                                updatePrivateRecordingButton(mRecordingGroup);
                                onUpdateRecording(false);
                            }
                        }), MediaDetailMenuFragment.TAG);
            }
        }
    }
    // </editor-fold>

    private void toggleReminder() {
        Log.d(TAG, "toggleReminder()");

        // Reminders can be set or removed only for programs that have not ended yet, or on
        // channels that allow past playback.
        if (TraxisClock.getInstance().isAfterNow(mMedia.endsAt)
                || LinearRules.allowPastPlayback(mMedia.channel)) {
            final AuthContext<Profile> authContext = AuthManager.getInstance().getProfileContext();

            // 524288 is the wish list (reminder) flag
            boolean hasReminder = mMedia.hasFlag(524288);

            Response.Listener<Boolean> successListener = new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean result) {
                    // The flag is set to whatever boolean the server returns, not simply flipped
                    // locally.
                    mMedia.setFlag(524288, result);

                    // Passing the same media makes mediaChanged false, so the wishlist label
                    // refreshes while the recording buttons keep their state.
                    update(mMedia, mRecordingGroup);
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure, the menu is still refreshed with the unchanged flag, which also
                    // hides the activity indicator.
                    update(mMedia, mRecordingGroup);
                    Log.d(TAG, "ERROR: Could not create/delete reminder!");
                    Log.d(TAG, error.toString());
                }
            };

            // Without the flag a reminder is created, and with it the reminder is deleted.
            EventReminderRequest toggleReminderRequest = !hasReminder ?
                    EventReminderRequest.createReminder(mMedia.id, authContext, successListener, errorListener) :
                    EventReminderRequest.deleteReminder(mMedia.id, authContext, successListener, errorListener);
            Log.d(TAG, "toggleReminder(): Send Request");
            Traxis.add(toggleReminderRequest, MediaDetailMenuFragment.TAG);

        }
    }
}
