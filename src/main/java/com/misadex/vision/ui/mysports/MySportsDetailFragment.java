/*
 * Shows the detail screen for one sports event, with two layouts chosen once in onCreate: phones
 * get an action-bar menu and a watch/record button that opens the player activity, other devices
 * get an embedded side menu fragment and a picture-in-picture player. createInstance stores the
 * playback mode in the arguments, and onCreateView reads it back and hands it to the side menu.
 * updateEvent fills every text field and decides between live player and poster. It then calls
 * updateRecording, which reuses the stored recording group and the watch/record flags that
 * updateEvent computed. updateEvent only works once the view exists, so callers must wait until
 * after onCreateView.
 */
package com.misadex.vision.ui.mysports;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.DeviceRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.QLVNetworkImageView;
import com.misadex.vision.ui.common.QLVTextFloatLabel;
import com.misadex.vision.ui.common.TimeUtils;
import com.misadex.vision.ui.player.LivePlayerActivity;
import com.misadex.vision.ui.player.PipWrapper;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.ui.style.TypefaceSpan;
import com.misadex.vision.ui.style.Typefaces;

import java.util.List;

public class MySportsDetailFragment extends Fragment {
    /**
     * Used both as the log tag and as the tag passed to the PiP wrapper and to Traxis.add for the
     * device check request.
     */
    private static String TAG = "MySportsDetailFragment";

    /**
     * Looked up again from the layout on every updateEvent call and stays null when the layout has
     * no pip_player view.
     */
    private TelviNexPlayer mPlayer;
    /**
     * Created only on non-phone devices, so every use of it sits behind a mPhone check or a null
     * check.
     */
    private PipWrapper mPlayerWrapper;

    /**
     * Stays null on phones, where no side menu fragment is added.
     */
    private MySportsDetailMenuFragment mDetailMenu;
    private MySportsEvent mEvent;
    /**
     * Last non-null group passed to updateRecording, kept so that updateEvent can reapply it after
     * refreshing the flags below.
     */
    private Recording.Group mRecordingGroup;
    private int mPlaybackMode;
    /**
     * The two possible flags are set only on phones, and only for events with a channel;
     * updateRecording reads them to choose the button's label and click action.
     */
    private boolean mPhone, mWatchPossible, mRecordingPossible;

    /**
     * The playback mode goes into the fragment arguments, so it survives fragment re-creation and
     * is read back in onCreateView.
     */
    public static MySportsDetailFragment createInstance(final int playbackMode) {
        final MySportsDetailFragment fragment = new MySportsDetailFragment();

        final Bundle arguments = new Bundle();
        arguments.putInt("ch.yuu.tv.PLAYBACK", playbackMode);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The phone/non-phone decision is made once here and drives every branch below; isNormal
        // returning true selects the phone path.
        mPhone = AuthManager.getDevice().isNormal();

        if (mPhone == false) {
            mPlayerWrapper = new PipWrapper((QLVActivity) getActivity(), TAG);

            // If the embedded player reports an error, the screen falls back to the poster preview
            // instead of a broken player area.
            mPlayerWrapper.setErrorListener(new TelviNexPlayer.OnErrorListener() {
                @Override
                public void onError(TelviNexPlayer mp, int what, int extra) {
                    showPreview();
                }
            });
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Phones use the options menu, while other devices add a MySportsDetailMenuFragment into
        // menu_detail_container.
        if (mPhone) {
            setHasOptionsMenu(true);
        } else {
            mDetailMenu = new MySportsDetailMenuFragment();

            getFragmentManager().beginTransaction()
                    .add(R.id.menu_detail_container, mDetailMenu)
                    .commit();
        }

        // Without the argument, mPlaybackMode stays 0 and the side menu is never given a mode.
        if (getArguments() != null && getArguments().containsKey("ch.yuu.tv.PLAYBACK")) {
            mPlaybackMode = getArguments().getInt("ch.yuu.tv.PLAYBACK");

            // mDetailMenu exists only off phones, so this guard avoids a null dereference.
            if (mPhone == false) {
                mDetailMenu.setPlaybackMode(mPlaybackMode);
            }
        }

        return inflater.inflate(R.layout.my_sports_detail_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Only phones inflate the menu, and the activity is handed a reference to it.
        if (mPhone) {
            inflater.inflate(R.menu.default_actions, menu);

            ((QLVActivity) getActivity()).setMenu(menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (mPhone) {
            // On phones the action_menu item is switched on every time the menu is prepared.
            Enabler.toggleView(menu.findItem(R.id.action_menu), true);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The wrapper is null on phones, so it is cancelled only when it was created.
        if (mPlayerWrapper != null) {
            mPlayerWrapper.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns null on phones.
     */
    public MySportsDetailMenuFragment getDetailMenu() {
        return mDetailMenu;
    }

    /**
     * Does nothing when the event is null or the view is not created yet; mEvent then keeps its
     * previous value. Otherwise it fills the title, time, languages, synopsis and info line,
     * chooses player or poster, sets the button state, and finally refreshes the recording state.
     */
    public void updateEvent(final MySportsEvent event) {
        final View view = getView();

        if (event == null || view == null) {
            return;
        }

        mEvent = event;

        if (!mPhone) {
            // Adjust the width so it doesn't overlap
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            final Point size = new Point();
            display.getSize(size);
            int width = size.x;

            final RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.metadata_container);
            final LinearLayout.LayoutParams relativeParams = (LinearLayout.LayoutParams) relativeLayout.getLayoutParams();

            final FrameLayout menuLayout = (FrameLayout) view.findViewById(R.id.menu_detail_container);
            final LinearLayout.LayoutParams menuParams = (LinearLayout.LayoutParams) menuLayout.getLayoutParams();

            // The metadata area takes the remaining screen width: with a 1920 px display and a 480
            // px menu, it becomes 1440 px wide.
            relativeParams.width = width - menuParams.width;

            relativeLayout.setLayoutParams(relativeParams);
        }

        ((TextView) getActivity().findViewById(R.id.title))
                .setText(((mEvent.isLive()) ? getString(R.string.my_sports_live_event_label) + " " : "") + mEvent.getTitle());

        final TextView timeInformation = (TextView) getActivity().findViewById(R.id.time_information);

        // Shows weekday, day.month and start time, then only the end time; if either bound is
        // missing, the text is left unchanged.
        if (mEvent.getStartAt() != null && mEvent.getEndsAt() != null) {
            timeInformation.setText(mEvent.getStartAt().toString("EEEE, dd.MM, HH:mm")
                    + " - " + mEvent.getEndsAt().toString("HH:mm"));
        }

        mPlayer = (TelviNexPlayer) getView().findViewById(R.id.pip_player);

        // The live player is tried only off phones, when the layout has a player and the event is
        // running now; every other case shows the poster.
        if (mPhone || mPlayer == null || !mEvent.isNow()) {
            showPreview();
        } else {
            // Playback from a previous event is hidden and stopped before the asynchronous check,
            // so it does not keep running while the check is pending.
            mPlayerWrapper.onHide();
            mPlayer.stop();

            // Playback is also gated by a device check: a successful response shows the PiP player
            // and an error shows the poster.
            if (LinearRules.allowPlayback(mEvent.getChannel())) {
                final AuthContext<Profile> context = AuthManager.getInstance().getProfileContext();
                final DeviceRequest.CheckRequest checkRequest = new DeviceRequest.CheckRequest(
                        context,
                        new Response.Listener<Void>() {
                            @Override
                            public void onResponse(Void response) {
                                // The response can arrive after the fragment is detached, and then
                                // getView would be null, so nothing is touched.
                                if (isAdded()) {
                                    showPip();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.w(TAG, "device not registered - disable PiP player");

                                if (isAdded()) {
                                    showPreview();
                                }
                            }
                        }
                );
                Traxis.add(checkRequest, TAG);
            } else if (isAdded()) {
                showPreview();
            }
        }

        final TextView languagesTextView = (TextView) getView().findViewById(R.id.languages);
        List<String> languages = mEvent.getLanguages();

        // The bold span is set before the list is appended, so only the label and its trailing
        // space are bold, followed by for example "de, en".
        if (languages != null && languages.size() > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(getString(R.string.event_languages)).append(" ");
            builder.setSpan(new TypefaceSpan(Typefaces.getTypeface(getActivity(), R.string.font_bold)),
                    0, builder.length(), 0);
            builder.append(Joiner.on(", ").join(languages));

            languagesTextView.setText(builder);
            languagesTextView.setVisibility(View.VISIBLE);
        } else {
            languagesTextView.setVisibility(View.GONE);
        }

        // A null synopsis leaves whatever description the label already had.
        if (mEvent.getSynopsis() != null) {
            final QLVTextFloatLabel textFloatLabel = (QLVTextFloatLabel) view.findViewById(R.id.description);
            textFloatLabel.setText(mEvent.getSynopsis());
        }

        // Without a channel the channel logo, the button and the replay countdown are left
        // untouched.
        if (mEvent.getChannel() != null) {
            if (mPhone) {
                final Button watchButton = (Button) view.findViewById(R.id.watch_btn);
                final TextView entitlementsInfoTextView = (TextView) view.findViewById(R.id.entitlements_info);
                final NetworkImageView networkImageView = (NetworkImageView) view.findViewById(R.id.channel_logo);
                networkImageView.setImageUrl(mEvent.getChannel().posterUrl, Traxis.getDefaultImageLoader());

                // Three cases: playable means watch is possible; entitled, recordable and not an
                // unplayable past event means the button offers only recording; anything else
                // hides the button.
                if (LinearRules.allowPlayback(mEvent)) {
                    mWatchPossible = true;
                    // Recording is offered alongside watching only if the channel allows network
                    // recording and the event is not an unplayable past one.
                    mRecordingPossible = mEvent.getChannel().isNetworkRecordingAllowed && !LinearRules.isUnplayablePastEvent(mEvent);

                    watchButton.setVisibility(View.VISIBLE);

                    watchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A running event starts playing at the current clock time; any other
                            // event starts at its own start time.
                            final Intent intent = LivePlayerActivity.createIntent(mEvent.getChannel(),
                                    mEvent.isNow() ? TraxisClock.getInstance().getMillis()
                                            : mEvent.getStartAt().getMillis());

                            getActivity().startActivity(intent);
                        }
                    });

                    entitlementsInfoTextView.setVisibility(View.GONE);
                } else if (mEvent.getChannel().isEntitled && mEvent.getChannel().isNetworkRecordingAllowed &&
                        !LinearRules.isUnplayablePastEvent(mEvent)) {
                    // Entitled and recordable but not playable - the button only offers recording
                    mWatchPossible = false;
                    mRecordingPossible = true;

                    watchButton.setVisibility(View.VISIBLE);
                    entitlementsInfoTextView.setVisibility(View.GONE);
                } else {
                    mWatchPossible = false;
                    mRecordingPossible = false;

                    watchButton.setVisibility(View.GONE);

                    // An entitled but non-recordable channel leaves the entitlement info at its
                    // previous visibility.
                    if (!mEvent.getChannel().isEntitled) {
                        entitlementsInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
            }

            final TextView replayCountdownTextView = (TextView) view.findViewById(R.id.replay_countdown);

            // For an event that has already ended, the replay expiry is its start plus the
            // channel's rolling buffer, so an event starting at 20:00 with a 7-day buffer expires
            // 7 days after that 20:00.
            if (TraxisClock.getInstance().isBeforeNow(mEvent.getEndsAt())) {
                replayCountdownTextView.setText(TimeUtils.expiresInWords(
                        mEvent.getStartAt().plus(mEvent.getChannel().rollingBufferDuration), getActivity(), true));
                replayCountdownTextView.setVisibility(View.VISIBLE);
            } else {
                replayCountdownTextView.setVisibility(View.GONE);
            }
        }

        final SpannableStringBuilder builder = new SpannableStringBuilder();

        // skipNulls together with emptyToNull drops missing parts without leaving stray commas.
        // The duration is divided by 60 with integer truncation, so 5430 becomes 90 in the
        // event_duration string.
        builder.append(Joiner.on(", ")
                .skipNulls()
                .join(Strings.emptyToNull(mEvent.getCategory()),
                        Strings.emptyToNull(mEvent.getCountry()),
                        mEvent.getYear() > 0 ? Integer.toString(mEvent.getYear()) : null,
                        mEvent.getDuration() > 0 ? getString(R.string.event_duration, mEvent.getDuration() / 60) : null));

        final TextView informationTextView = (TextView) view.findViewById(R.id.information);
        informationTextView.setText(builder);

        if (!mPhone) {
            getDetailMenu().update(mEvent);
        }

        // Passing the stored group, which may be null, reapplies the recording label and button
        // using the flags just computed.
        updateRecording(mRecordingGroup);

        // Needed so the changed metadata width and visibilities take effect.
        getView().requestLayout();
    }

    /**
     * A null argument keeps the previous group, so a stored group can never be cleared here.
     * Without a view, the group is only stored.
     */
    public void updateRecording(final Recording.Group recordingGroup) {
        if (recordingGroup != null) {
            mRecordingGroup = recordingGroup;
        }

        if (getView() != null) {
            final Button watchButton = (Button) getView().findViewById(R.id.watch_btn);
            final View recordingContainer = getView().findViewById(R.id.recording_container);
            // INVISIBLE rather than GONE keeps the container's space reserved when no completed or
            // scheduled recording exists.
            recordingContainer.setVisibility((mRecordingGroup != null && (mRecordingGroup.isCompleted() || mRecordingGroup.isScheduled())) ? View.VISIBLE : View.INVISIBLE);

            if (mEvent != null) {
                final TextView recordingLabel = (TextView) getView().findViewById(R.id.recording_label);

                if (mRecordingGroup != null && (mRecordingGroup.isCompleted() || mRecordingGroup.isScheduled())) {
                    // An event whose start is still in the future reads as planned; any other
                    // reads as recorded.
                    recordingLabel.setText((mEvent.getStartAt().isAfterNow()) ? R.string.recordings_state_planned : R.string.event_label_recorded);
                }

                if (mPhone) {
                    // The record path needs a known group: an entitled, recordable but unplayable
                    // event with no group yet ends up with the button hidden. The label follows
                    // the state: completed gives delete, scheduled gives cancel, anything else
                    // gives record.
                    if (!mWatchPossible && mRecordingGroup != null && mRecordingPossible) {
                        if (mRecordingGroup.isCompleted()) {
                            watchButton.setText(R.string.action_delete_recording);
                        } else if (mRecordingGroup.isScheduled()) {
                            watchButton.setText(R.string.action_cancel_recording);
                        } else {
                            watchButton.setText(R.string.action_record);
                        }

                        watchButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only MySportsDetailActivity provides the menu that performs the
                                // toggle; in any other host activity the click does nothing.
                                if (getActivity() instanceof MySportsDetailActivity) {
                                    final MySportsDetailMenuFragment menu =
                                            ((MySportsDetailActivity) getActivity()).getDetailMenu();

                                    if (menu != null) {
                                        menu.toggleRecording();
                                    }
                                }
                            }
                        });

                        watchButton.setVisibility(View.VISIBLE);
                    } else if (mWatchPossible) {
                        watchButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final Intent intent = LivePlayerActivity.createIntent(mEvent.getChannel(),
                                        mEvent.isNow() ? TraxisClock.getInstance().getMillis()
                                                : mEvent.getStartAt().getMillis());

                                getActivity().startActivity(intent);
                            }
                        });

                        watchButton.setVisibility(View.VISIBLE);
                    } else {
                        watchButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Reached only off phones after a successful device check. It hides the poster and team logos,
     * then hands the player view and the event's channel to the wrapper.
     */
    private void showPip() {
        getView().findViewById(R.id.poster_image).setVisibility(View.GONE);
        getView().findViewById(R.id.team1_logo).setVisibility(View.GONE);
        getView().findViewById(R.id.team2_logo).setVisibility(View.GONE);
        mPlayer.setVisibility(View.VISIBLE);
        mPlayerWrapper.setTelviNexPlayer(mPlayer);
        mPlayerWrapper.setChannel(mEvent.getChannel());
    }

    /**
     * Used on phones, for events not running now, on a failed check and on player errors. The team
     * logos are hidden in both branches below.
     */
    private void showPreview() {
        if (mPlayer != null) {
            mPlayer.setVisibility(View.GONE);
        }

        final View posterContainer = getView().findViewById(R.id.poster_container);
        final QLVNetworkImageView posterImage = (QLVNetworkImageView) getView().findViewById(R.id.poster_image);
        final NetworkImageView team1Logo = (NetworkImageView) getView().findViewById(R.id.team1_logo);
        final NetworkImageView team2Logo = (NetworkImageView) getView().findViewById(R.id.team2_logo);

        // After the URL is set, the poster's visibility follows loading: shown once the image
        // loads, hidden while it has not loaded yet.
        posterImage.setOnLoadListener(new QLVNetworkImageView.OnLoadListener() {
            @Override
            public void onLoad(QLVNetworkImageView view) {
                posterImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNotLoadedYet(QLVNetworkImageView view) {
                posterImage.setVisibility(View.GONE);
            }
        });

        // With no poster URL, the whole poster container is hidden instead of showing an empty
        // frame.
        if (!Strings.isNullOrEmpty(mEvent.getPosterUrl())) {
            posterImage.setImageUrl(mEvent.getPosterUrl(), Traxis.getDefaultImageLoader());
            posterContainer.setVisibility(View.VISIBLE);

            posterImage.setVisibility(View.VISIBLE);
            team1Logo.setVisibility(View.GONE);
            team2Logo.setVisibility(View.GONE);
        } else {
            posterContainer.setVisibility(View.GONE);
            posterImage.setVisibility(View.GONE);
            team1Logo.setVisibility(View.GONE);
            team2Logo.setVisibility(View.GONE);
        }
    }
}
