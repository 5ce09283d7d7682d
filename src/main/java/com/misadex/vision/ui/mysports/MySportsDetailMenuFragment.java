/*
 * Builds the side menu for one sports event, with watch and record buttons whose text, visibility
 * and enabled state follow the channel's flags, the playback mode and the current recording group.
 * A host pushes data in through update or updateRecording, and the fragment keeps it in mEvent and
 * mRecordingGroup. From there updateWatchButton, updateRecordButton and updateEntitlements read
 * those fields to redraw the buttons and the notice. Pressing record runs toggleRecording, which
 * either asks to delete or cancel the existing event recording or opens a dialog to schedule one.
 * After a successful server answer it stores a rebuilt group and reports it to the
 * RecordingListener. update does nothing until onViewCreated has set mView.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.MySportsSubscription;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.dal.provider.DataProviderFactory;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.DeleteRecordingRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.QLVActivityIndicatorLayout;
import com.misadex.vision.ui.epg.WatchFactory;
import com.misadex.vision.ui.player.LivePlayerActivity;
import com.misadex.vision.ui.recordings.SingleRecordingDialogFragment;

public class MySportsDetailMenuFragment extends Fragment {

    /**
     * Used as the request tag when the delete request is queued with Traxis.
     */
    private static String TAG = "MySportsDetailMenuFragment";

    /**
     * Root view, set in onViewCreated; update returns early while it is still null.
     */
    private QLVActivityIndicatorLayout mView;

    private MySportsEvent mEvent;
    /**
     * Last known recording group. A null argument to update or updateRecording never clears it, so
     * it only changes to a non-null group.
     */
    private Recording.Group mRecordingGroup;
    private RecordingListener mRecordingListener;
    private Button mWatchBtn;
    private Button mPushToTVBtn;
    private Button mPullBtn;
    private LinearLayout mWatchBtnContainer;
    private Button mRecordBtn;
    /**
     * True on normal-size devices; on those update does not load a channel logo.
     */
    private boolean mPhone;
    /**
     * 1 makes the watch button play the recording; any other value opens the live player. It is
     * read on each click and each watch-button refresh, so a change shows on the next update.
     */
    private int mPlaybackMode = 0;

    public void setPlaybackMode(int mPlaybackMode) {
        this.mPlaybackMode = mPlaybackMode;
    }

    public void setRecordingListener(RecordingListener listener) {
        mRecordingListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_sports_detail_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPhone = AuthManager.getDevice().isNormal();
        mView = (QLVActivityIndicatorLayout) view;

        mWatchBtn = (Button) view.findViewById(R.id.btn_watch);
        // Only large devices get the fixed menu width and a watch click listener; elsewhere this
        // code installs no listener on the watch button.
        if (AuthManager.getDevice().isLarge()) {
            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params != null) {
                params.width = getResources().getDimensionPixelSize(R.dimen.my_sports_details_menu_fragment_width);
                view.setLayoutParams(params);
            }

            mWatchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback mode 1 plays the event's recording from its start.
                    if (mPlaybackMode == 1) {
                        WatchFactory.watchRecording(getActivity(), mRecordingGroup, 0, 1);
                        return;
                    }
                    // An event that is on now starts at the current Traxis clock time; any other
                    // event starts at its own start time.
                    getActivity().startActivity(LivePlayerActivity.createIntent(mEvent.getChannel(),
                            mEvent.isNow() ? TraxisClock.getInstance().getMillis() : mEvent.getStartAt().getMillis()));
                }
            });
        }
        mPushToTVBtn = (Button) view.findViewById(R.id.btn_push_to_tv);
        mPullBtn = (Button) view.findViewById(R.id.btn_pull);
        mWatchBtnContainer = (LinearLayout) view.findViewById(R.id.watch_btn_container);
        mRecordBtn = (Button) view.findViewById(R.id.btn_record);
        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleRecording returns true only when it opened the new-recording dialog, so
                // the drawer stays open behind the delete or cancel confirmation.
                if (toggleRecording()) {
                    closeDrawer();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts to the UI thread, so callers on any thread may use it; getActivity must not be null at
     * that time. A disabled button is drawn with grey text.
     */
    public void adjustPullIcon(final boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPullBtn != null) {
                    mPullBtn.setEnabled(enable);
                    mPullBtn.setTextColor(enable ? Color.WHITE : Color.GRAY);
                }
            }
        });
    }

    public void showActivityIndicator() {
        mView.showActivityIndicator();
    }

    public void update(MySportsEvent event) {
        this.update(event, null);
    }

    /**
     * Refreshes the watch button, record button, channel logo and entitlement notice, then hides
     * the activity indicator shown by showActivityIndicator.
     */
    public void update(MySportsEvent event, Recording.Group recordingGroup) {
        if (mView == null) return;

        // Same id means a refresh of the same event; e.g. a new object with an unchanged id gives
        // false, so with no group known the record button is left as it was.
        boolean eventChanged = (event == null || mEvent == null || !mEvent.getId().equals(event.getId()));

        mEvent = event;
        // Passing null keeps the group already held, so update(event) after a recording was made
        // still shows that recording.
        if (recordingGroup != null) {
            mRecordingGroup = recordingGroup;
        }
        updateWatchButton(mEvent, mRecordingGroup);
        if (mRecordingGroup != null) {
            updateWatchButton(mEvent, mRecordingGroup);
        }
        updateRecordingButtons(mEvent, mRecordingGroup);
        if(mRecordingGroup != null) {
            updateRecordingButtons(mEvent, mRecordingGroup);
        } else if(eventChanged) {
            hideRecordingButtons();
        }

        // The channel logo is set only when there is an event with a channel.
        if (!mPhone && mEvent != null && mEvent.getChannel() != null) {
            NetworkImageView imageView = ((NetworkImageView) mView.findViewById(R.id.channel_logo));
            imageView.setImageUrl(mEvent.getChannel().posterUrl, Traxis.getDefaultImageLoader());
        }
        // updateEntitlements reads string resources, which needs an attached fragment.
        if(getActivity() != null){
            updateEntitlements(mEvent);
        }
        mView.hideActivityIndicator();
    }


    /**
     * Unlike update, this touches only the watch and record buttons and leaves the logo and
     * entitlement notice alone.
     */
    public void updateRecording(Recording.Group recordingGroup) {
        if (recordingGroup != null) {
            mRecordingGroup = recordingGroup;
            updateWatchButton(mEvent, mRecordingGroup);
            updateRecordButton(mEvent, mRecordingGroup);
        }
    }

    private void hideRecordingButtons() {
        mRecordBtn.setVisibility(View.GONE);
    }

    private void updateEntitlements(MySportsEvent event) {
        // Without an event and channel the notice keeps whatever state it had.
        if (!(event != null && event.getChannel() != null)) return;

        TextView entitlementsInfo = (TextView) mView.findViewById(R.id.entitlements_info);

        if(event.getChannel().isEntitled) {
            // INVISIBLE keeps the notice's layout space, unlike GONE.
            entitlementsInfo.setVisibility(View.INVISIBLE);
        } else {
            entitlementsInfo.setVisibility(View.VISIBLE);
            TextView entitlementsInfo2 = (TextView) mView.findViewById(R.id.entitlements_info);
            entitlementsInfo2.setText(getResources().getString(R.string.notice_pay_tv_subscription_missing));
        }
    }

    /**
     * Watchable requires an entitled channel. In playback mode 1 it also needs a group with a
     * content id and no block (blocked channel on a child profile); otherwise
     * LinearRules.allowPlayback decides.
     */
    private void updateWatchButton(MySportsEvent event, Recording.Group recordingGroup) {
        if (event == null) return;

        if (mWatchBtnContainer != null) {
            boolean watchable = false;
            Channel channel = event.getChannel();

            if (channel != null && channel.isEntitled) {
                if (mPlaybackMode == 1) {
                    AuthContext ctx = AuthManager.getInstance().getProfileContext();
                    boolean isBlocking = channel.isBlocked && ((Profile) ctx.userInfo).isChildProfile;

                    if (recordingGroup != null && recordingGroup.getContentId() != null && !isBlocking) {
                        mWatchBtn.setText(R.string.action_watch_recording);
                        watchable = true;
                    }
                } else if (LinearRules.allowPlayback(event)) {
                    mWatchBtn.setText(R.string.action_watch);
                    watchable = true;
                }
            }

            // A channel not viewable on the device hides the button and its container even when
            // watchable. With no channel, watchable stays false, so the container is gone.
            boolean hideDeviceButtons = (channel != null && !channel.isViewableOnCpe);
            mWatchBtn.setVisibility(!hideDeviceButtons ? View.VISIBLE : View.GONE);
            mWatchBtnContainer.setVisibility((watchable && !hideDeviceButtons) ? View.VISIBLE : View.GONE);
        }


        LinearLayout companion = (LinearLayout) mView.findViewById(R.id.companion_container);
    }

    /**
     * Does nothing unless the root view sits directly inside a DrawerLayout.
     */
    private void closeDrawer() {
        ViewParent parent = mView.getParent();

        if (parent instanceof DrawerLayout) {
            DrawerLayout layout = (DrawerLayout) parent;
            layout.closeDrawers();
        }
    }

    /**
     * Stores the group, then refreshes through updateRecording, which also redraws the watch
     * button.
     */
    private void updateRecordingGroup(Recording.Group recordingGroup) {
        this.mRecordingGroup = recordingGroup;
        updateRecording(recordingGroup);
        updateRecordingButtons(mEvent, mRecordingGroup);
    }

    private void updateRecordingButtons(MySportsEvent event, Recording.Group recordingGroup) {
        updateRecordButton(event, recordingGroup);
    }

    /**
     * Leaves the button untouched when the fragment is detached, the event is null or the profile
     * context has no profile. Otherwise each branch decides enabled and, where shown, the label.
     */
    private void updateRecordButton(MySportsEvent event, Recording.Group recordingGroup) {
        if (!isAdded() || event == null) return;

        AuthContext ctx = AuthManager.getInstance().getProfileContext();
        Profile profile = (Profile) ctx.userInfo;

        if (profile == null) {
            return;
        }

        // Blocking means a child profile viewing a blocked channel.
        boolean isBlocking = profile.isChildProfile & (event.getChannel() != null && event.getChannel().isBlocked);
        // True only for an event recording owned by the current profile.
        boolean groupBelongsToProfile = recordingGroup != null && recordingGroup.hasEventRecording() && recordingGroup.event.profileId.equals(profile.id);
        boolean enabled = true;
        boolean visible = true;

        // A channel that is missing or not entitled hides the button.
        if (!(event.getChannel() != null && event.getChannel().isEntitled)) {
            enabled = false;
        } else if (recordingGroup != null) {
            // A series recording hides it. A blocked channel hides it unless the event recording
            // belongs to this profile.
            if (recordingGroup.hasSeriesRecording() || (isBlocking && !groupBelongsToProfile)) {
                enabled = false;
            } else if (recordingGroup.hasEventRecording()) {
                // Only type 1 event recordings can be acted on: still scheduled gives Cancel,
                // otherwise Delete. Any other type hides the button.
                if (recordingGroup.event.type == 1) {
                    this.mRecordBtn.setText(recordingGroup.isScheduled() ? R.string.action_cancel_recording : R.string.action_delete_recording);
                } else {
                    enabled = false;
                }
            } else {
                // A group without an event recording offers Record only if the channel allows
                // network recording and the event is not an unplayable past one.
                if (!event.getChannel().isEntitled || !event.getChannel().isNetworkRecordingAllowed || LinearRules.isUnplayablePastEvent(event)) {
                    enabled = false;
                } else {
                    this.mRecordBtn.setText(R.string.action_record);
                }
            }
        } else {
            // With no group passed, the label comes from the stored group if there is one; if
            // there is none, the button shows with its previous label.
            if (!event.getChannel().isEntitled || LinearRules.isUnplayablePastEvent(event)) {
                enabled = false;
            } else if (mRecordingGroup != null) {
                int actionTextId = R.string.action_delete_recording;

                if (mRecordingGroup.hasEventRecording()) {
                    actionTextId = recordingGroup.isScheduled() ? R.string.action_cancel_recording : actionTextId;
                } else {
                    actionTextId = R.string.action_record;
                }

                mRecordBtn.setText(actionTextId);
            }
        }
        // Since visible stays true, visibility follows enabled: a disabled button is removed from
        // the layout.
        mRecordBtn.setVisibility(!enabled ? View.GONE : (visible ? View.VISIBLE : View.GONE));
        mRecordBtn.setEnabled(enabled);
    }

    /**
     * selectMiniEpg is true after a deletion and false after a new recording.
     */
    private void onUpdateRecording(boolean selectMiniEpg) {
        if (mRecordingListener != null) {
            mRecordingListener.updateRecording(mEvent, mRecordingGroup, selectMiniEpg);
        }
    }

    /**
     * With no group known nothing happens and false is returned. An existing event recording gets
     * a confirmation dialog whose title and message say delete when completed and cancel
     * otherwise. Any other group opens the new-recording dialog.
     */
    public boolean toggleRecording() {
        final AuthContext authContext = AuthManager.getInstance().getProfileContext();
        final ErrorListener errorListener = new ErrorListener(getActivity());

        if (mRecordingGroup != null) {
            if (mRecordingGroup.hasEventRecording()) {
                new AlertDialogBuilder<>(getActivity())
                        .setTitle(mRecordingGroup.isCompleted() ? R.string.recording_delete_dialog_title : R.string.recording_cancel_dialog_title)
                        .setMessage(getString(mRecordingGroup.isCompleted() ? R.string.recording_delete_dialog : R.string.recording_cancel_dialog, mEvent.getTitle()))
                        .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, int i) {
                                // Without a recording id the dialog just closes and no request is
                                // sent.
                                if(mRecordingGroup.event.id != null) {
                                    Traxis.add(new DeleteRecordingRequest(mRecordingGroup.event.id, authContext, new Response.Listener<Void>() {
                                        @Override
                                        public void onResponse(Void response) {
                                            // The rebuilt group keeps the series but has no event
                                            // recording. The dialog closes only on success; errors
                                            // go to errorListener.
                                            updateRecordingGroup(new Recording.Group(null, mRecordingGroup.series));
                                            onUpdateRecording(true);
                                            dialogInterface.dismiss();
                                        }
                                    }, errorListener), TAG);
                                } else {
                                    dialogInterface.dismiss();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                // Built first but shown only once the subscription lookup finishes, whether it
                // succeeds or fails.
                final SingleRecordingDialogFragment recordingDialogFragment
                        = SingleRecordingDialogFragment.createEventRecording(mEvent.getId(), mEvent.getTitle(), mEvent.getDuration(), authContext,
                        new Response.Listener<Recording>() {
                            @Override
                            public void onResponse(Recording recording) {
                                // The new recording replaces the event part of the group; the
                                // series part is kept.
                                updateRecordingGroup(new Recording.Group(recording, mRecordingGroup.series));
                                onUpdateRecording(false);
                            }
                        }, errorListener);

                DataProviderFactory.createMySportsDataProvider().getSubscription(new Response.Listener<MySportsSubscription>() {
                            @Override
                            public void onResponse(final MySportsSubscription subscription) {
                                // The answer can arrive after the fragment is detached, and
                                // getFragmentManager and getResources need it attached.
                                if (!isAdded()) return;
                                recordingDialogFragment.show(getFragmentManager(), "recording_dialog_fragment");
                                // For a type 1 subscription, an event ending after the
                                // subscription's end time gets an extra note in the dialog.
                                if(subscription.getType() == 1  &&  mEvent.getEndsAt().isAfter(subscription.getEndTime())){
                                    recordingDialogFragment.setNote(getResources().getString(R.string.my_sports_event_out_of_day_pass_period));
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                if (!isAdded()) return;
                                // On a failed lookup the dialog still opens, just without any
                                // note.
                                recordingDialogFragment.show(getFragmentManager(), "recording_dialog_fragment");
                            }
                        }
                );
                return true;
            }
        }

        return false;
    }


    /**
     * Told about the current event and group after a recording is created or deleted.
     */
    public interface RecordingListener {
        void updateRecording(MySportsEvent event, Recording.Group recordingGroup, boolean showMiniEpg);
    }

}
