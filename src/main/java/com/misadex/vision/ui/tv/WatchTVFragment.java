/*
 * Runs the TV watching screen: a player sits above a two-page pager, with an EPG/channel page at
 * position 0 and a channel-list page at position 1. The player switches between a minimized and a
 * fullscreen layout. On normal devices the switch follows device rotation and the forced activity
 * orientation; on large devices it uses a two-phase background fade plus a left-margin change,
 * driven by the action-bar tabs or a leftward fling. Every channel start goes through
 * playChannelInteractively or playChannel, which check entitlement, register the device once and
 * hand the stream to one shared TimeShiftPlaybackListener. Pause, stop and the phone-call hooks
 * save a time or resume offset that onResume and resumePlaybackIfWasPlaying later use to restart
 * at the same point.
 */
package com.misadex.vision.ui.tv;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ch.brironex.tv.data.authentication.model.AuthContext;
import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.Stream;
import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.ChannelList;

import com.android.volley.Response;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.ChannelListsRequest;
import com.misadex.vision.traxis.requests.ChannelsRequest;
import com.misadex.vision.traxis.requests.PlaylistRequest;
import com.misadex.vision.ui.MainActivity;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.QLVCompanionActivity;
import com.misadex.vision.ui.QLVFragment;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.AndroidResourceUtil;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.common.LockableViewPager;
import com.misadex.vision.ui.epg.ChannelListsFragment;
import com.misadex.vision.ui.epg.ChannelListsUtils;
import com.misadex.vision.ui.epg.MediaDetailActivity;
import com.misadex.vision.ui.menu.MainMenuFragment;
import com.misadex.vision.ui.movies.MovieDetailActivity;
import com.misadex.vision.ui.player.DeviceRegistrator;
import com.misadex.vision.ui.player.PlayerWrapper;
import com.misadex.vision.ui.player.TimeShiftPlaybackListener;
import com.misadex.vision.ui.player.TelviNexPlayer;
import com.misadex.vision.ui.settings.ProfilePreferences;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.util.Stopwatch;

import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;

public class WatchTVFragment extends QLVFragment
        implements MainMenuFragment.OnMainMenuListener, PlayerWrapper.OnChannelControlListener {
    /**
     * Serves as the log tag and also as the request tag for every Traxis request queued here.
     * onPause cancels both this tag and the ".timeshift" variant given to the
     * TimeShiftPlaybackListener.
     */
    private static final String TAG = WatchTVPagerAdapter.class.getSimpleName();

    /**
     * The preference is stored as a string. onViewCreated parses it into the no-interaction
     * timeout, in minutes, that it hands to PlayerWrapper.
     */
    private static final String PREF_MY_CHANNEL_NO_INTERACTION_MINUTES =
        "pref_key_watch_tv_my_channel_no_interaction_minutes";
    /**
     * Used when the preference is missing or not numeric. Integer.parseInt(null) throws
     * NumberFormatException, so an unset preference lands in the catch block and keeps this value.
     */
    private static final int NO_INTERACTION_DEFAULT_MINUTES = 180;

    /**
     * Total length of one large-device transition. The AnimatorSet gives each of its two
     * sequential fades half of it, so 400 ms for the fade in and 400 ms for the fade out.
     */
    private static final int SLIDE_DURATION = 800;
    /**
     * Both fling thresholds are in dp and are scaled by display density in onCreateView. At
     * density 2.0 a fling needs more than 800 px/s and more than 100 px of horizontal travel.
     */
    private static final int MIN_FLING_VELOCITY = 400;
    private static final int MIN_DISTANCE_FOR_FLING = 50;
    /**
     * Epoch sentinel for "play live". The EPG listener passes it for events that are running now,
     * and playChannelInteractively treats it as a jump to live that needs the end-timeshift
     * dialog. setupTstvSessionLogging ignores it because its millis are 0.
     */
    private static final DateTime DATE_TIME_ZERO_VALUE = new DateTime(0);
    /**
     * Half-width of the portrait band in degrees. isPortrait accepts 315..359 and 0..45; every
     * other reported angle counts as landscape.
     */
    private static final int ORIENTATION_CHANGE_ANGLE = 45;

    /**
     * When a normal device leaves fullscreen, the pager only auto-scrolls to the EPG page if
     * fullscreen was entered more than this many ms earlier. A rotation that bounces back within
     * half a second leaves the page alone.
     */
    private static final int FULLSCREEN_MODE_ACTUALLY_REACHED_THRESHOLD_MS = 500;

    /**
     * Set on the TimeShiftPlaybackListener in prepareTstvListener. Its callback is where a pending
     * channel change, recorded by playChannelInteractively, is finally played.
     */
    public interface OnStreamStartListener {
        void onStreamStart();
    }

    private LockableViewPager mViewPager;

    private WatchTVPagerAdapter mPagerAdapter;

    private RadioGroup mTabs;

    private View mActionBarView;

    private RelativeLayout mPlayerContainer;

    /**
     * Backs the channel-list page and is filled by onChannelListsLoaded. setSelectedChannelList
     * relies on its item order to find the index to mark as checked.
     */
    private ArrayAdapter<ChannelList> mChannelListsAdapter;

    /**
     * Created in onViewCreated before any listener that uses it. Nearly every other method
     * dereferences it without a null check, so those methods must not run before the view exists.
     */
    private PlayerWrapper mPlayerWrapper;
    /**
     * Player sizes in pixels. onCreatedNormal sets all four on normal devices; on large devices
     * onCreatedLarge sets them only below KitKat, which is the only case where the large layout
     * code reads them.
     */
    private int mPlayerMaximizedWidth;
    private int mPlayerMaximizedHeight;
    private int mPlayerMinimizedWidth;
    private int mPlayerMinimizedHeight;

    /**
     * Pending playback request: playChannelInteractively writes the channel, start time and
     * listener, and the stream-start callback in prepareTstvListener reads them to call
     * playChannel and report success or cancellation.
     */
    private Channel mPendingChannel;
    private DateTime mStartAt;
    private ChangeListener mChangeListener;

    private ProfilePreferences mProfilePreferences;
    /**
     * List used by onChannelLoadNext and onChannelLoadPrevious for stepping through channels; also
     * re-applied in onResume.
     */
    private ChannelList mSelectedChannelList;

    /**
     * True while the player is fullscreen, maintained by setFullscreen. forceFullscreen and
     * forceMinimized deliberately set the opposite value first so the state guard in toFullScreen
     * or toMinimized lets the transition run.
     */
    private boolean mFullscreen;
    /**
     * Set by setChannelDate. It makes the next onResume start playback, and stops setupActionbar
     * from checking a tab on large devices; setupActionbar clears it.
     */
    private boolean mFromDetailPlaying;

    /**
     * Last known orientation class. The orientation listener only acts on a change of this value,
     * so small wobbles inside one band trigger nothing.
     */
    private boolean mOrientationPortrait;
    private OrientationEventListener mOrientationListener;

    /**
     * True from minimizeStart until minimizeEnd. While set, hiding the controls does not re-hide
     * the system UI, and a tab check navigates instead of minimizing again.
     */
    private boolean mIsMinimizing;
    /**
     * Kept so only one playback error dialog is shown at a time and so onStop can dismiss it.
     */
    private AlertDialog mErrorDialog;

    /**
     * Once registration has succeeded, registerAndPlay and registerAndHandleStream skip the
     * registrator and continue immediately.
     */
    private boolean mDeviceRegistered;
    private DeviceRegistrator mRegistrator;
    /**
     * Fling thresholds in pixels, derived from the dp constants in onCreateView.
     */
    private int mMinimumFlingVelocity;
    private int mFlingDistance;
    /**
     * Action bar and status bar heights, summed as the left drawer's top padding while a large
     * device is fullscreen.
     */
    private int mActionBarHeight;
    private int mStatusBarHeight;

    // saved from onPause
    private Channel mCurrentChannel;
    /**
     * Timeshift playback position in ms, or -1 for live or no saved time. It is filled from
     * arguments, saved state or onPause, and onResume uses it once and then resets it.
     */
    private long mTime = -1;

    /**
     * True while a large-device transition animation runs; the tab listener ignores check changes
     * during that time.
     */
    private boolean mAnimationInProgress = false;

    // StartOffset vor Phone Call
    private long mPlayerResumeOffset = Long.MAX_VALUE;
    /**
     * mPlayerResumeOffset equal to Long.MAX_VALUE means nothing is saved. The type, 1 or 2,
     * selects the restart path in resumePlaybackIfWasPlaying. The saved flag keeps a later save
     * from overwriting the first one until playback restarts.
     */
    private long mPlayerResumeOffsetType = 1;
    private boolean mPlayerResumeOffsetSaved = false;
    /**
     * Set by phoneCallStarted when the player was playing; resumePlaybackIfWasPlaying consumes it
     * once and restarts the player.
     */
    private boolean mWasPlaying;

    /**
     * One listener per fragment, created on first play by prepareTstvListener and afterwards only
     * pointed at the new channel.
     */
    private TimeShiftPlaybackListener mListener;

    /**
     * Theme window background resource, captured in onViewCreated so restoreBackgroundImage can
     * undo setBackgroundColorToBlack.
     */
    private int mBackgroundResourceId;
    /**
     * Overlay view on large devices only; its alpha is animated during the minimize and maximize
     * transitions.
     */
    private View mBackground;
    private Media mMedia; // prerequisite: MetaListener
    /**
     * Wall-clock ms at which a landscape rotation triggered fullscreen, compared in
     * updateViewNormal against the threshold.
     */
    private long mLastFullscreenEntryTime;

    /**
     * Attached to the listener only when playChannel runs with recommendation true. When the media
     * ends it stops the player and leaves fullscreen with animation.
     */
    private TimeShiftPlaybackListener.OnMediaEndListener mMyChannelMediaEndedListener =
        new TimeShiftPlaybackListener.OnMediaEndListener() {
            @Override public void onMediaEnded() {
                if (mPlayerWrapper != null) {
                    mPlayerWrapper.stop();
                }

                // Abspielen der Aufnahme wurde beendet. Falls das Programm vollbildfüllend
                // sein sollte, wird der die Darstellung des Players verkleinert.
                if (mPagerAdapter != null && mFullscreen) {
                    toMinimized(true);
                }
            }
        };

    public WatchTVFragment() {
    }

    public static WatchTVFragment createInstance() {
        return new WatchTVFragment();
    }

    /**
     * Profile preferences are created only when a user is logged in. onViewCreated returns before
     * loading channel lists when there is no user, so the list-loading path that reads these
     * preferences is not reached then.
     */
    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        final Profile user = AuthManager.getInstance().getProfileContext().userInfo;
        if (user != null) {
            mProfilePreferences = new ProfilePreferences(activity, user);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The density conversion happens here, before inflation, so the gesture detector created
        // in onViewCreated already has pixel thresholds. For example, 400 dp/s at density 1.5
        // becomes 600 px/s.
        float density = getResources().getDisplayMetrics().density;
        mMinimumFlingVelocity = (int) (MIN_FLING_VELOCITY * density);
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
        return inflater.inflate(R.layout.watch_tv_fragment, container, false);
    }

    /**
     * Wires the player, the pager and the gestures, then runs device-specific setup, then requests
     * channels and channel lists. The order matters: the player and the pager must exist before
     * onCreatedNormal or onCreatedLarge configure them.
     */
    @Override public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        mOrientationPortrait = isPortrait(getResources().getConfiguration().orientation);

        // Arguments fill mCurrentChannel and mTime only while they are unset. The saved-state
        // block below then overwrites both with whatever the bundle holds; a missing key reads as
        // null or -1.
        parseArguments();
        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate: restore saved instance state!");
            mTime = savedInstanceState.getLong("ch.yuu.tv.TIME", -1);
            mCurrentChannel = savedInstanceState.getParcelable("ch.yuu.tv.CHANNEL");
        }

        // remember the background drawable from the theme in order to restore it
        // in onStop() after the player was forcefully shown on a large background image
        TypedValue winBackground = new TypedValue();
        // Resolving with resolveRefs true yields the drawable's resource id, which
        // restoreBackgroundImage later passes to setBackgroundDrawableResource.
        getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, winBackground,
            true);
        mBackgroundResourceId = winBackground.resourceId;

        mActionBarHeight = AndroidResourceUtil.getActionBarHeight(getActivity());
        mStatusBarHeight = AndroidResourceUtil.getStatusBarHeight(getActivity());

        mRegistrator = new DeviceRegistrator(getActivity());

        SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Examples: the string "30" gives 30 minutes, a missing or non-numeric value keeps 180,
        // and "-5" becomes 0 through the clamp below.
        int minutes = NO_INTERACTION_DEFAULT_MINUTES;
        try {
            minutes = Integer.parseInt(preferences.getString(PREF_MY_CHANNEL_NO_INTERACTION_MINUTES,
                    null));
        } catch (NumberFormatException e) {
        }

        // negative values are clamped to 0
        final int timeoutInMinutes = minutes < 0 ? 0 : minutes;

        // The host activity must be a QLVActivity, or this cast throws. The player starts out
        // maximizable for the minimized layout.
        mPlayerWrapper = new PlayerWrapper((QLVActivity) getActivity(), timeoutInMinutes);
        mPlayerWrapper.setMaximizable(true);
        mPlayerWrapper.setActivityLogEnabled(true);
        // Live media is stored in mMedia, which the info action, the back key and saveResumeOffset
        // use, and is pushed to the EPG page. A recording clears the EPG event instead.
        mPlayerWrapper.setOnMetaLoadingListener(new PlayerWrapper.OnMetaLoadingListener() {
            @Override public void onMetaLoaded(Media media) {
                mMedia = media;
                Log.d(TAG, "OnMetaLoaded: " + (media == null ? "NULL" : media.toString()));
                if (mPagerAdapter != null) {
                    mPagerAdapter.channels.setEvent(media);
                }
            }

            @Override public void onMetaLoaded(Recording recording) {
                if (mPagerAdapter != null) {
                    mPagerAdapter.channels.setEvent(null);
                }
            }
        });
        // Stops the player first. The isShowing check keeps repeated errors from stacking dialogs.
        // The dialog cannot be cancelled, so the only way out is OK, which also dismisses the
        // player.
        mPlayerWrapper.setOnErrorListener(new PlayerWrapper.OnErrorListener() {
            @Override public void onError(final PlayerWrapper player) {
                player.onStop();
                if (mErrorDialog == null || !mErrorDialog.isShowing()) {
                    mErrorDialog = new AlertDialogBuilder<>(getActivity()).setTitle(
                        R.string.error_playback_title)
                        .setMessage(R.string.error_playback)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    player.dismiss();
                                }
                            })
                        .show();
                }
            }
        });

        mPlayerWrapper.setStopListener(new PlayerWrapper.StopListener() {
            @Override public boolean onStop() {
                return false;
            }
        });

        mChannelListsAdapter = new ArrayAdapter<>(getActivity(), R.layout.epg_channel_list_item);

        // The adapter builds both child fragments once and exposes them as fields, so the
        // listeners below are set on the same instances the pager will display.
        mPagerAdapter = new WatchTVPagerAdapter(getChildFragmentManager());

        // A chosen EPG event that is running now is played live through the epoch sentinel; any
        // other event is played from its own start time, which produces timeshift playback.
        mPagerAdapter.channels.setOnChannelChangeListener(
            new ChannelsFragment.OnChannelChangeListener() {
                @Override public void onEventChanged(Channel channel, Media currentEvent,
                        ChangeListener changeListener) {
                    Log.d(TAG, "onEventChanged: " + currentEvent);
                    Log.d(TAG, String.format("isNow==%b", currentEvent.isNow()));

                    playChannelInteractively(channel,
                        currentEvent.isNow() ? DATE_TIME_ZERO_VALUE : currentEvent.startsAt,
                        changeListener);
                }
            });

        mPagerAdapter.channelLists.setListAdapter(mChannelListsAdapter);
        // Picking a list makes it current and switches to the EPG tab. The tab listener then moves
        // the pager to position 0.
        mPagerAdapter.channelLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedChannelList(mChannelListsAdapter.getItem(position));
                mTabs.check(R.id.tab_epg);
            }
        });
        // Autoplay of the first loaded item happens only when no channel is current, for instance
        // on first launch without arguments or saved state. A live item starts at the current
        // clock time.
        mPagerAdapter.channels.setChannelListLoadedListener(
            new ChannelsFragment.OnChannelListLoadedListener() {
                @Override public void onLoadPlayFirst(Media firstItem) {
                    Log.d(TAG, "play first item");
                    if (mCurrentChannel == null) {
                        playChannelInteractively(firstItem.channel,
                            firstItem.isNow() ? TraxisClock.getInstance().getDateTime()
                                : firstItem.startsAt, new ChangeListener() {
                                @Override public void onChanged() {
                                }

                                @Override public void onChangeCanceled() {
                                }
                            });
                    }
                }
            });
        mViewPager = (LockableViewPager) view.findViewById(R.id.view_pager);
        // The count is 2, so the limit of 1 keeps both pages alive while either one is shown.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            // Any page change counts as user interaction. On normal devices it also keeps the
            // radio tabs in step with swipes.
            @Override public void onPageSelected(int position) {
                mPlayerWrapper.resetNoInteractionTimer();
                if (AuthManager.getDevice().isNormal()) {
                    mTabs.check(mPagerAdapter.getButtonIdForPosition(position));
                }
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });

        // the fling to maximize is relevant only for large
        final GestureDetector gestureDetector =
            new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
                // Every touch that starts on the pager resets the player's no-interaction timer.
                @Override public boolean onDown(MotionEvent e) {
                    mPlayerWrapper.resetNoInteractionTimer();
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                        float velocityX, float velocityY) {
                    // Only a leftward fling that is mostly horizontal maximizes. At density 2,
                    // dragging 150 px left and 20 px down at -1000 px/s passes (150 > 20, 150 >
                    // 100 px, 1000 > 800 px/s); the same drag to the right fails.
                    if (AuthManager.getDevice().isLarge()) {
                        float distanceX = Math.abs(e2.getRawX() - e1.getRawX());
                        float distanceY = Math.abs(e2.getRawY() - e1.getRawY());
                        boolean correctDirection =
                            velocityX < 0 && distanceX > distanceY && Math.abs(velocityX) > Math.abs(
                                velocityY);
                        if (correctDirection && distanceX > mFlingDistance &&
                                Math.abs(velocityX) > mMinimumFlingVelocity) {
                            mPlayerWrapper.maximize();
                            return true;
                        }
                    }

                    return false;
                }

                @Override public void onLongPress(MotionEvent e) {
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    return false;
                }

                @Override public void onShowPress(MotionEvent e) {
                }

                @Override public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }
            });

        mViewPager.setOnCustomTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Showing the controls brings the action bar back on large devices. Hiding them in
        // fullscreen re-hides the system bars, except during a minimize so the bars can reappear.
        mPlayerWrapper.setOnControlToggleListener(new PlayerWrapper.OnControlToggleListener() {
            @Override public void onShowControls(PlayerWrapper playerWrapper) {
                if (AuthManager.getDevice().isLarge()) {
                    showActionBar();
                }
            }

            @Override public void onHideControls(PlayerWrapper playerWrapper) {
                if (!mIsMinimizing && mFullscreen) {
                    hideSystemUI();
                    hideActionBar();
                }
            }
        });

        mPlayerWrapper.setOnZoomListener(new PlayerWrapper.OnZoomListener() {
            @Override public void onMaximize(PlayerWrapper playerWrapper) {
                toFullScreen(true);
            }

            @Override public void onMinimize(PlayerWrapper playerWrapper) {
                toMinimized(true);
            }
        });

        // On normal devices the player is first shrunk without animation. Then a detail screen
        // opens: MediaDetailActivity for media of type 1, and MovieDetailActivity with the title
        // id for anything else.
        mPlayerWrapper.setOnShowInfoListener(new PlayerWrapper.OnShowInfoListener() {
            @Override public void onShowInfo(PlayerWrapper playerWrapper) {
                if (AuthManager.getDevice().isNormal()) {
                    toMinimized(false);
                }

                // When the player is maximized, it may be that mMedia is not loaded. Then the media
                // listener of the player is used directly (if there is one).
                Media media = mMedia;
                if (media == null && mListener != null) {
                    media = mListener.getMedia();
                }

                if (media != null) {
                    // the player will not be destroyed really in startActivity() called below, so
                    // make sure the stream is not immediately stopped in onStop()
                    mPlayerWrapper.getPlayer().setDismissStreamOnNextDestroy();

                    // The offset is saved before leaving the screen so coming back can resume at
                    // the same position.
                    saveResumeOffset();

                    if (media.type == 1) {
                        startActivity(MediaDetailActivity.createIntent(media));
                    } else {
                        startActivity(MovieDetailActivity.createIntent(media.titleId));
                    }
                }
            }
        });

        // mViewPager and mPlayerWrapper are already set at this point; onCreatedLarge locks the
        // pager and both branches configure the player.
        if (AuthManager.getDevice().isNormal()) {
            onCreatedNormal(view);
        } else {
            onCreatedLarge(view);
        }

        // A restored or passed-in channel means the EPG page at position 0 is shown.
        if (mCurrentChannel != null) {
            mViewPager.setCurrentItem(0);
        }

        // Channels load first; their map is then the input for the channel-list request. Both
        // requests use TAG, so onPause cancels whichever one is still pending.
        final AuthContext profileContext = AuthManager.getInstance().getProfileContext();
        if (profileContext.userInfo == null) {
            return; // no user, no channel lists to load
        }

        Traxis.add(new ChannelsRequest(profileContext,
            new Response.Listener<LinkedHashMap<String, Channel>>() {
                @Override
                public void onResponse(final LinkedHashMap<String, Channel> channelsMap) {
                    Traxis.add(new ChannelListsRequest(channelsMap, true, profileContext,
                        new Response.Listener<List<ChannelList>>() {
                            @Override
                            public void onResponse(List<ChannelList> channelLists) {
                                onChannelListsLoaded(channelsMap, channelLists);
                            }
                        }, new ErrorListener(getActivity())), TAG);
                }
            }, new ErrorListener(getActivity())), TAG);
    }

    /**
     * Builds a master list from all channels and puts it first, then drops empty lists and fills
     * the adapter. It selects the stored default list, falling back to the master list when the
     * default is missing or does not contain the current channel.
     */
    private void onChannelListsLoaded(LinkedHashMap<String, Channel> channels,
            List<ChannelList> channelLists) {
        ChannelList masterChannelList = ChannelList.createMasterList(getActivity(),
                channels.values());
        channelLists.add(0, masterChannelList);
        mChannelListsAdapter.clear();

        ChannelListsUtils.removeEmptyChannelLists(channelLists);

        mChannelListsAdapter.addAll(channelLists);

        // indexOf returns -1 when no list has the stored default id, for instance when that list
        // was deleted or was empty and removed above.
        int position = ChannelList.indexOf(channelLists, mProfilePreferences.getDefaultChannelListId());
        if (position != -1) {
            ChannelList channelList = channelLists.get(position);

            if (mCurrentChannel != null && !channelList.contains(mCurrentChannel)) {
                Log.d(TAG, String.format("Channel \"%s\" is not on channel list \"%s\"- " +
                        "switching to master channel list",
                        mCurrentChannel, channelList));
                // if not on default channel list, fall back to master channel list
                channelList = masterChannelList;
                setSelectedChannelList(channelList);
            } else {
                setSelectedChannelList(channelList);
            }
        } else {
            setSelectedChannelList(masterChannelList);
        }
    }

    /**
     * Steps one channel back, wrapping around, and plays it live with no change listener. Nothing
     * happens without a selected list, without a current channel, or when the current channel is
     * not on the list.
     */
    @Override
    public void onChannelLoadPrevious(PlayerWrapper playerWrapper) {
        if (mSelectedChannelList == null || mCurrentChannel == null) {
            return;
        }

        int currentChannelIndex = mSelectedChannelList.indexOf(mCurrentChannel);
        if (currentChannelIndex >= 0) {
            // channel found, step back and wrap around
            --currentChannelIndex;
            // Java's % keeps the sign of its left operand, so the correction below is needed. With
            // 5 channels and index 0, the index goes to -1, stays -1 after % 5, and becomes 4
            // after adding 5.
            currentChannelIndex %= mSelectedChannelList.size();
            if (currentChannelIndex < 0) {
                currentChannelIndex += mSelectedChannelList.size();
            }
            playChannelInteractively(mSelectedChannelList.get(currentChannelIndex),
                TraxisClock.getInstance().getDateTime(), null);
        }
    }

    @Override
    public void onChannelLoadNext(PlayerWrapper playerWrapper) {
        if (mSelectedChannelList == null) {
            return;
        }

        // A current channel that is not on the list gives -1, and then nothing is played.
        int currentChannelIndex = mSelectedChannelList.indexOf(mCurrentChannel);
        if (currentChannelIndex >= 0) {
            // channel found, step forward and wrap around
            currentChannelIndex++;
            // With 5 channels, index 4 becomes 5 and wraps to 0; no negative case can occur going
            // forward.
            currentChannelIndex %= mSelectedChannelList.size();
            playChannelInteractively(mSelectedChannelList.get(currentChannelIndex),
                TraxisClock.getInstance().getDateTime(), null);
        }
    }

    /**
     * The inflated menu is passed to the activity, so the host must be a QLVActivity.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.companion_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // hand the menu to the activity so it can update it
        ((QLVActivity) getActivity()).setMenu(menu);
    }

    /**
     * Applies the normal-device layout for the current mFullscreen value: player size, surface
     * size, control flags, window background and EPG visibility. It does nothing when the view is
     * gone.
     */
    private void updateViewNormal() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        FrameLayout playerContainer = (FrameLayout) rootView.findViewById(R.id.player_container);
        View epg = rootView.findViewById(R.id.epg);
        TelviNexPlayer player = mPlayerWrapper.getPlayer();

        if (mFullscreen) {
            epg.setVisibility(View.GONE);
            // The cast assumes the normal layout puts the player container inside a LinearLayout.
            LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) playerContainer.getLayoutParams());
            params.height = mPlayerMaximizedHeight;
            params.width = mPlayerMaximizedWidth;
            params.setMargins(0, 0, 0, 0);
            playerContainer.setLayoutParams(params);
            player.setSurfaceSize(mPlayerMaximizedWidth, mPlayerMaximizedHeight);
            mPlayerWrapper.setMaximizable(false);
            mPlayerWrapper.setMinimizable(true);
            mPlayerWrapper.setBackButtonEnabled(true);
            mPlayerWrapper.setMinimizable(false);
            mPlayerWrapper.setMaximizable(false);
            mPlayerWrapper.setControlsEnabled(true);
            mPlayerWrapper.setControlsVisibility(true);
            setBackgroundColorToBlack();
        } else {
            epg.setVisibility(View.VISIBLE);
            // Example: fullscreen entered at t and left at t+300 ms does not scroll; left at
            // t+2000 ms, it scrolls to the EPG page, returns it to channel mode and re-sets the
            // event.
            if (mMedia != null && mMedia.channel != null &&
                mLastFullscreenEntryTime + FULLSCREEN_MODE_ACTUALLY_REACHED_THRESHOLD_MS
                    < DateTime.now().getMillis() &&
                mPagerAdapter.channels.isChannelMode()) {
                // auto-scroll to EPG page if we played live TV and are in channel mode AND some time
                // has passed since the fullscreen mode was requested
                mViewPager.setCurrentItem(
                    mPagerAdapter.getItemPositionForButtonId(R.id.tab_epg),
                    true
                );
                mPagerAdapter.channels.enterChannelMode(mCurrentChannel);
                mPagerAdapter.channels.setEvent(mMedia); // re-set event
            }
            // The minimized size is the screen's short side as width, with the height the player
            // computes from that width.
            ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
            params.height = mPlayerMinimizedHeight;
            params.width = mPlayerMinimizedWidth;
            playerContainer.setLayoutParams(params);
            player.setSurfaceSize(mPlayerMinimizedWidth, mPlayerMinimizedHeight);
            mPlayerWrapper.setMaximizable(true);
            mPlayerWrapper.setMinimizable(false);
            mPlayerWrapper.setBackButtonEnabled(false);
            mPlayerWrapper.setMinimizable(false);
            mPlayerWrapper.setMaximizable(true);
            mPlayerWrapper.setControlsEnabled(false);
            mPlayerWrapper.setControlsVisibility(false);
            restoreBackgroundImage();
            showSystemUI();
            // From KitKat on, the action bar is shown again here because toFullScreen and
            // setFullscreen hide it through the system UI flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                showActionBar();
            }
        }
    }

    /**
     * Computes player sizes from the real display size, independent of the current orientation,
     * sets up the back key, the tab-to-page binding and the rotation listener. On a 1080x1920
     * screen: minimized width 1080, maximized width 1920, maximized height TelviNexPlayer's height
     * for 1920, capped at 1080.
     */
    public void onCreatedNormal(View view) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(metrics);

        // In fullscreen, the player's back button leaves fullscreen with animation; otherwise it
        // does nothing here.
        mPlayerWrapper.setOnBackListener(new PlayerWrapper.OnBackListener() {
            @Override
            public void onBack() {
                if (mFullscreen) {
                    toMinimized(true);
                }
            }
        });

        mPlayerMinimizedWidth = Math.min(metrics.widthPixels, metrics.heightPixels);

        mPlayerMinimizedHeight = TelviNexPlayer.calculateHeight(mPlayerMinimizedWidth);

        Log.d(TAG,
            String.format("Minimized screen size %dx%d", mPlayerMinimizedWidth,
                mPlayerMinimizedHeight));

        mPlayerMaximizedWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        mPlayerMaximizedHeight =
            Math.min(TelviNexPlayer.calculateHeight(mPlayerMaximizedWidth),
                Math.min(metrics.widthPixels, metrics.heightPixels));

        Log.d(TAG,
            String.format("Maximized screen size %dx%d", mPlayerMaximizedWidth,
                mPlayerMaximizedHeight));

        mTabs = (RadioGroup) view.findViewById(R.id.tabs);
        mTabs.check(R.id.tab_epg);
        // Checking a tab moves the pager to the matching page with a smooth scroll.
        mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                mViewPager.setCurrentItem(mPagerAdapter.getItemPositionForButtonId(checkedId),
                        true);
            }
        });

        // Rotating into landscape enters fullscreen and records the time, and rotating back to
        // portrait minimizes. onStart and onResume enable the listener, and onPause disables it.
        mOrientationListener = new OrientationEventListener(getActivity(),
            SensorManager.SENSOR_DELAY_UI) {
            @Override public void onOrientationChanged(int orientation) {
                if (isPortrait(orientation)) {
                    if (!mOrientationPortrait) {
                        mOrientationPortrait = true;
                        toMinimized(true);
                    }
                } else {
                    if (mOrientationPortrait) {
                        mOrientationPortrait = false;
                        toFullScreen(true);
                        mLastFullscreenEntryTime = DateTime.now().getMillis();
                    }
                }
            }
        };
    }

    /**
     * ORIENTATION_UNKNOWN (-1, for example when the device lies flat) keeps the previous answer.
     * Otherwise 350 and 30 are portrait, while 90, 180 and 270 are not, so upside down counts as
     * landscape here.
     */
    private boolean isPortrait(int orientation) {
        return (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) ? mOrientationPortrait
                : (orientation >= 360 - ORIENTATION_CHANGE_ANGLE && orientation <= 359 ||
                orientation >= 0 && orientation <= ORIENTATION_CHANGE_ANGLE);
    }

    /**
     * Setting the flag first makes the guard in toMinimized pass, so the minimized layout is
     * applied whatever the current state, without animation.
     */
    private void forceMinimized() {
        mFullscreen = true;
        toMinimized(false);
    }

    /**
     * Does nothing unless fullscreen. Normal devices drop fullscreen, show the companion UI and
     * request portrait before updateViewNormal reads the new flag. Large devices fade the overlay
     * in, switch the layout, then fade it out.
     */
    private void toMinimized(boolean animation) {
        if (mFullscreen) {
            Log.d(TAG, "Minimize");
            if (AuthManager.getDevice().isNormal()) {
                setFullscreen(false);

                // On normal devices the host must be a QLVCompanionActivity.
                final QLVCompanionActivity activity = (QLVCompanionActivity) getActivity();
                activity.setCompanionModeVisibility(true);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                updateViewNormal();
            } else {
                final View view = getView();
                if (view == null) {
                    return;
                }
                if (animation) {
                    // The first animator fades the overlay in from 0 to 1 and the second fades it
                    // out. The layout switch happens in between, while the overlay covers the
                    // screen.
                    ValueAnimator minimizeFinalComposition =
                        ValueAnimator.ofFloat(0.0f, 1.0f);
                    ValueAnimator minimizeMainComposition =
                        ValueAnimator.ofFloat(1.0f, 0.0f);

                    mBackground.setVisibility(View.VISIBLE);

                    minimizeFinalComposition.addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override public void onAnimationUpdate(ValueAnimator animation) {
                                mBackground.setAlpha((float) animation.getAnimatedValue());
                            }
                        });
                    minimizeFinalComposition.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) {
                            mAnimationInProgress = true;
                        }

                        @Override public void onAnimationEnd(Animator animation) {
                            minimizeStart(view);
                        }

                        @Override public void onAnimationCancel(Animator animation) {
                        }

                        @Override public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    minimizeMainComposition.addUpdateListener(
                        new ValueAnimator.AnimatorUpdateListener() {
                            @Override public void onAnimationUpdate(ValueAnimator animation) {
                                mBackground.setAlpha((float) animation.getAnimatedValue());
                            }
                        });
                    minimizeMainComposition.addListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animation) {
                        }

                        @Override public void onAnimationEnd(Animator animation) {
                            minimizeEnd();
                            mAnimationInProgress = false;
                        }

                        @Override public void onAnimationCancel(Animator animation) {
                        }

                        @Override public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    AnimatorSet minimizeAnimationSet = new AnimatorSet();
                    // An AnimatorSet duration applies to each child, so the two phases take 400 ms
                    // each, 800 ms in total, with minimizeStart at the 400 ms mark.
                    minimizeAnimationSet.setDuration(SLIDE_DURATION / 2);
                    minimizeAnimationSet.playSequentially(minimizeFinalComposition,
                        minimizeMainComposition);
                    minimizeAnimationSet.start();
                } else {
                    minimizeStart(view);
                    minimizeEnd();
                }

                // Below KitKat the container is also given the minimized size explicitly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    final RelativeLayout playerContainer =
                        (RelativeLayout) view.findViewById(R.id.player_container);
                    ViewGroup.LayoutParams params = playerContainer.getLayoutParams();
                    params.height = mPlayerMinimizedHeight;
                    params.width = mPlayerMinimizedWidth;
                    playerContainer.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Clearing the flag first makes the guard in toFullScreen pass, so fullscreen is applied
     * whatever the current state, without animation.
     */
    private void forceFullscreen() {
        mFullscreen = false;
        toFullScreen(false);
    }

    /**
     * Does nothing when already fullscreen. On normal devices it requests sensor landscape and
     * updates the layout, but only while the activity is alive. On large devices it runs the same
     * two-phase fade as minimizing, with maximizeStart in the middle; when mBackground is null the
     * animated path does nothing.
     */
    private void toFullScreen(final boolean animation) {
        if (!mFullscreen) {
            Log.d(TAG, "Maximize");

            if (AuthManager.getDevice().isNormal()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    hideActionBar();
                }

                final QLVCompanionActivity activity = (QLVCompanionActivity) getActivity();
                if (activity != null && !activity.isDestroyed()) {
                    activity.setCompanionModeVisibility(false);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    setFullscreen(true);
                    updateViewNormal();
                }
            } else {
                final View view = getView();
                if (view == null) {
                    return;
                }
                if (animation) {
                    if (mBackground != null) {
                        ValueAnimator minimizeFinalComposition = ValueAnimator.ofFloat(0.0f, 1.0f);
                        ValueAnimator minimizeMainComposition = ValueAnimator.ofFloat(1.0f, 0.0f);

                        mBackground.setVisibility(View.VISIBLE);

                        minimizeFinalComposition.addUpdateListener(
                                new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        mBackground.setAlpha((float) animation.getAnimatedValue());
                                    }
                                });
                        minimizeFinalComposition.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mAnimationInProgress = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                maximizeStart();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        minimizeMainComposition.addUpdateListener(
                                new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        mBackground.setAlpha((float) animation.getAnimatedValue());
                                    }
                                });
                        minimizeMainComposition.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                maximizeEnd();
                                mAnimationInProgress = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });

                        AnimatorSet minimizeAnimationSet = new AnimatorSet();
                        minimizeAnimationSet.setDuration(SLIDE_DURATION / 2);
                        minimizeAnimationSet.playSequentially(minimizeFinalComposition,
                                minimizeMainComposition);
                        minimizeAnimationSet.start();
                    }
                } else {
                    maximizeStart();
                    maximizeEnd();
                }

                // Below KitKat the container additionally gets the maximized size.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    final RelativeLayout playerContainer =
                            (RelativeLayout) view.findViewById(R.id.player_container);
                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
                    params.height = mPlayerMaximizedHeight;
                    params.width = mPlayerMaximizedWidth;
                    params.setMargins(0, 30, 0, 0);
                    playerContainer.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Installs the custom action bar with the tabs on large devices. Whatever tab the user checks
     * in fullscreen minimizes the player after jumping to that page. A cleared check (checkedId
     * -1, which RadioGroup.clearCheck reports) maximizes. Any other check only changes the page.
     */
    private void setupActionbar() {
        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            mActionBarView = getActivity().getLayoutInflater().inflate(R.layout.watch_tv_action_bar,
                null);
            actionBar.setCustomView(mActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            mTabs = (RadioGroup) mActionBarView.findViewById(R.id.tabs);
            mTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // maximizeStart clears the check and minimizeEnd sets one while an animation
                    // is running. This guard keeps those programmatic changes from starting
                    // another transition.
                    if (mAnimationInProgress) {
                        return;
                    }
                    FrameLayout.LayoutParams layoutParams =
                        (FrameLayout.LayoutParams) mPlayerContainer.getLayoutParams();
                    // maximizeStart sets the left margin to 0 and minimizeStart sets it to the
                    // minimized margin, so a 0 margin identifies the fullscreen layout.
                    boolean isFullScreen = (layoutParams.leftMargin == 0);
                    if (!mIsMinimizing && isFullScreen) {
                        mViewPager.setCurrentItem(
                            mPagerAdapter.getItemPositionForButtonId(checkedId), false);
                        Log.d(TAG, "setOnCheckedChangeListener, minimize");
                        toMinimized(true);
                    } else {
                        // no tab checked: maximize
                        if (checkedId <= 0) {
                            Log.d(TAG, "setOnCheckedChangeListener, maximize");
                            toFullScreen(true);
                        } else {
                            mViewPager.setCurrentItem(
                                mPagerAdapter.getItemPositionForButtonId(checkedId), true);
                        }
                    }
                }
            });

            // Playing from a detail screen leaves all tabs unchecked once; the flag is cleared so
            // later resumes check the tab for the current page again.
            if (mFromDetailPlaying) {
                // when playing from the detail view no button should be highlighted
                mFromDetailPlaying = false;
            } else {
                int position = mPagerAdapter.getButtonIdForPosition(mViewPager.getCurrentItem());
                mTabs.check(position);
            }
        }
    }

    /**
     * Starts large devices in the minimized layout: system UI visible, transparent overlay, locked
     * pager, controls off, maximize allowed.
     */
    public void onCreatedLarge(View view) {
        setFullscreen(false);
        mBackground = view.findViewById(R.id.background);
        mBackground.setAlpha(0.0f);

        mPlayerContainer = (RelativeLayout) view.findViewById(R.id.player_container);

        mViewPager.setLocked(true);
        mPlayerWrapper.setMaximizable(true);
        mPlayerWrapper.setMinimizable(false);
        mPlayerWrapper.setBackButtonEnabled(false);
        mPlayerWrapper.setMinimizable(false);
        mPlayerWrapper.setMaximizable(true);
        mPlayerWrapper.setControlsEnabled(false);
        mPlayerWrapper.setControlsVisibility(false);
        restoreBackgroundImage();

        // Below KitKat the usable height is reduced by the difference between real and usable
        // height. For a real 1920x1200 and usable 1920x1128 screen the difference is 72, giving a
        // maximized 1920x1056. The minimized width is 1920 minus the margin dimension.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            WindowManager wm =
                (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            DisplayMetrics realMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realMetrics);
            wm.getDefaultDisplay().getMetrics(metrics);

            mPlayerMaximizedWidth = Math.max(metrics.widthPixels, metrics.heightPixels -
                (realMetrics.heightPixels - metrics.heightPixels));
            mPlayerMaximizedHeight = Math.min(metrics.widthPixels, metrics.heightPixels -
                (realMetrics.heightPixels - metrics.heightPixels));

            mPlayerMinimizedWidth = mPlayerMaximizedWidth -
                getResources().getDimensionPixelSize(R.dimen.watch_tv_minimized_player_margin);
            mPlayerMinimizedHeight = TelviNexPlayer.calculateHeight(mPlayerMinimizedWidth);
        }
    }

    /**
     * Checks the activity for null and destruction, because it is reached from animation callbacks
     * that can fire after the activity is gone.
     */
    private void setBackgroundColorToBlack() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isDestroyed()) {
            Window window = activity.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
        }
    }

    /**
     * Uses the theme background id captured in onViewCreated; does nothing when detached.
     */
    private void restoreBackgroundImage() {
        if (getActivity() != null) {
            getActivity().getWindow().setBackgroundDrawableResource(mBackgroundResourceId);
        }
    }

    /**
     * In fullscreen only the status bar comes back, the navigation bar stays hidden. Below KitKat
     * the bar height is restored, because hideActionBar collapses it to 0 there.
     */
    private void showActionBar() {
        if (getActivity() == null) {
            return;
        }

        ActionBar actionBar = getActivity().getActionBar();

        if (mFullscreen) {
            showSystemUIWithStatusBarOnly();
        }

        if (actionBar != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ActionBarUtil.setActionBarHeight(
                    getResources().getDimensionPixelSize(R.dimen.applause_action_bar_height),
                    getActivity());
            }
            actionBar.show();
        }
    }

    /**
     * From KitKat on, it applies the immersive hide flags and hides the action bar. Below KitKat
     * it collapses the action bar height to 0 instead of hiding it.
     */
    private void hideActionBar() {
        if (getActivity() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ActionBar actionBar = getActivity().getActionBar();
            final int flags = getHideSystemUIFlags() | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);

            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            ActionBarUtil.setActionBarHeight(0, getActivity());
        }
    }

    /**
     * The flag is stored even when detached, so onResume can re-apply it later. Fullscreen hides
     * the system UI (and the action bar below KitKat); leaving it shows both. On large devices it
     * also sets the drawer padding.
     */
    private void setFullscreen(boolean mFullscreen) {
        this.mFullscreen = mFullscreen;
        if (getActivity() == null) {
            return;
        }

        if (this.mFullscreen) {
            hideSystemUI();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                hideActionBar();
            }
            if (AuthManager.getDevice().isLarge()) {
                setMainMenuFullscreenMode(true);
            }
        } else {
            showSystemUI();
            showActionBar();

            if (AuthManager.getDevice().isLarge()) {
                setMainMenuFullscreenMode(false);
                showActionBar();
            }
        }
    }

    /**
     * Makes the list current: updates the tab label, persists it as the default, checks its row
     * and hands it to the EPG page. When the current channel is not on a non-empty list, the
     * list's first channel starts live.
     */
    public void setSelectedChannelList(final ChannelList channelList) {
        final ChannelList previousSelectedChannelList = mSelectedChannelList;
        mSelectedChannelList = channelList;
        showChannelListInTab(channelList);

        mProfilePreferences.setDefaultChannelListId(channelList.id);

        // Checks the first adapter item that equals the list and stops there.
        for (int i = 0; i < mChannelListsAdapter.getCount(); ++i) {
            if (mChannelListsAdapter.getItem(i).equals(channelList)) {
                mPagerAdapter.channelLists.setItemChecked(i);
                break;
            }
        }

        mPagerAdapter.channels.setChannelList(channelList);

        if (mCurrentChannel != null && channelList.size() > 0 &&
            !channelList.contains(mCurrentChannel)) {

            // A real change of list goes through the interactive path, and cancelling the
            // end-timeshift dialog reverts to the previous list. Re-selecting the same list, as
            // onResume does, plays directly.
            if (previousSelectedChannelList != mSelectedChannelList) {
                playChannelInteractively(channelList.get(0), TraxisClock.getInstance().getDateTime(),
                    new ChangeListener() {
                        @Override public void onChanged() {
                        }

                        @Override public void onChangeCanceled() {
                            setSelectedChannelList(previousSelectedChannelList);
                        }
                    });
            } else {
                playChannel(channelList.get(0), TraxisClock.getInstance().getDateTime());
            }
        }
    }

    /**
     * Does nothing before the tabs exist; otherwise the EPG tab shows the list name.
     */
    public void showChannelListInTab(ChannelList channelList) {
        if (mTabs != null) {
            RadioButton button = (RadioButton) mTabs.findViewById(R.id.tab_epg);
            button.setText(channelList.name);
        }
    }

    /**
     * Only normal devices follow rotation and, up to KitKat, re-hide system bars that reappear.
     */
    @Override public void onStart() {
        super.onStart();
        if (AuthManager.getDevice().isNormal()) {
            registerSystemUiVisibilityListener();
            mOrientationListener.enable();
        }
    }

    /**
     * After a phone call nothing is torn down, so the player and the saved offset stay as
     * phoneCallStarted left them. Otherwise it leaves fullscreen, restores the background, removes
     * the UI listener and saves the offset before stopping the player.
     */
    @Override public void onStop() {
        super.onStop();
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        boolean afterPhoneCall = false;
        Activity activity = getActivity();
        if (activity instanceof QLVActivity) {
            afterPhoneCall = ((QLVActivity) activity).isAfterPhoneCall();
        }

        if (!afterPhoneCall) {
            setFullscreen(false);
            restoreBackgroundImage();
            unregisterSystemUiVisibilityListener();
            if (mPlayerWrapper != null) {
                saveResumeOffset();
                mPlayerWrapper.onStop();
            }
        }
    }

    /**
     * Re-reads orientation and arguments, sets up the large action bar, re-applies the layout for
     * mFullscreen, then plays if asked. Start time: a saved mTime wins; otherwise a non-zero
     * player start offset, for example 5000 gives new DateTime(5000); otherwise the current clock
     * time.
     */
    @Override public void onResume() {
        Log.d(TAG, String.format("onResume, mTime==%d", mTime));

        boolean play = mFromDetailPlaying;
        mOrientationPortrait = isPortrait(getResources().getConfiguration().orientation);

        // Arguments persist across resumes, so a fragment created with a channel argument replays
        // that channel on every resume.
        if (parseArguments() && mCurrentChannel != null) {
            play = true;
        }

        if (AuthManager.getDevice().isLarge()) {
            setupActionbar();
        }

        // The force variants invert the flag first, so the layout matching mFullscreen is applied
        // even when the view already looks that way.
        if (mFullscreen) {
            forceFullscreen();
        } else {
            forceMinimized();
        }

        super.onResume();

        ActionBarUtil.setTitle(getActivity(), getString(R.string.menu_tv));
        ((MainActivity) getActivity()).setMenuEntryChecked(R.id.menu_tv);

        if (play) {
            long start = mPlayerWrapper.getStartOffset();
            playChannel(mCurrentChannel, mTime == -1 ? start != 0 ? new DateTime(start) :
                TraxisClock.getInstance().getDateTime() : new DateTime(mTime));
        }

        if (mActionBarView != null) {
            mActionBarView.setVisibility(View.VISIBLE);
        }

        // Re-applying the list refreshes the tab label and the checked row, and can switch
        // channels if the current one is not on it.
        if (mSelectedChannelList != null) {
            setSelectedChannelList(mSelectedChannelList);
        }
        // The time is used only once; a later resume without new state plays live.
        mTime = -1;
        boolean digitalPlayback = AuthManager.getDevice().isNormal() && (mCurrentChannel != null);
        if (digitalPlayback) {
            mOrientationListener.enable();
        }
    }

    /**
     * Returns true whenever arguments exist. The force-landscape flag overwrites mFullscreen on
     * every call, while channel and time fill in only when unset, so values from onPause or
     * setChannelDate take precedence.
     */
    private boolean parseArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mFullscreen = bundle.getBoolean("ch.yuu.tv.FORCE_LANDSCAPE");

            if (mCurrentChannel == null) {
                mCurrentChannel = bundle.getParcelable("ch.yuu.tv.CHANNEL");
            }

            if (mTime == -1) {
                mTime = bundle.getLong("ch.yuu.tv.TIME", -1);
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps the position only for timeshift playback, so a live channel resumes live. Then it
     * saves the resume offset, stops the player, cancels pending requests, resets the action bar
     * and, on normal devices, freezes orientation.
     */
    @Override public void onPause() {
        super.onPause();

        if (mListener != null && mListener.isTSTV()) {
            Log.d(TAG, "onPause: isTSTV! Save time.");
            mTime = mPlayerWrapper.getCurrentTime();
        } else {
            Log.d(TAG, "onPause: LiveTV! Set time to -1");
            mTime = -1;
        }

        saveResumeOffset();

        if (mPlayerWrapper.isPlaying()) {
            mPlayerWrapper.onStop();
        }

        Log.d(TAG, String.format("onPause mTime=%d", mTime));

        Traxis.cancelAll(TAG);
        Traxis.cancelAll(TAG + ".timeshift");

        ActionBarUtil.resetMainActionBar(getActivity());

        if (AuthManager.getDevice().isNormal()) {
            mOrientationListener.disable();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /**
     * Prepares the next onResume to play this channel at this time in fullscreen, with no tab
     * checked on large devices.
     */
    public void setChannelDate(Channel channel, long time) {
        mCurrentChannel = channel;
        mTime = time;
        mFromDetailPlaying = true;
        mFullscreen = true;
    }

    /**
     * Removes the channel and time keys, so the restore step in onViewCreated reads its default
     * values from this bundle.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.remove("ch.yuu.tv.CHANNEL");
        outState.remove("ch.yuu.tv.TIME");
    }

    /**
     * An open main menu cancels the player's timer.
     */
    @Override public void mainMenuOpen() {
        mPlayerWrapper.cancelTimer();
    }

    @Override public void mainMenuHide() {
    }

    /**
     * In fullscreen the drawer content is pushed below the status bar and the action bar;
     * otherwise the padding is 0.
     */
    private void setMainMenuFullscreenMode(boolean activate) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).getLeftDrawer()
                .setPadding(0, activate ? mActionBarHeight + mStatusBarHeight : 0, 0, 0);
        }
    }

    private boolean isPlayingTSTV() {
        return mPlayerWrapper != null && mListener != null && mListener.isTSTV();
    }

    /**
     * Creates the listener on first use, wiring the stream-start callback and an error dialog
     * whose click stops playback and minimizes. Later calls only switch the existing listener's
     * channel, so callbacks are not duplicated.
     */
    public void prepareTstvListener(final Channel channel) {
        if (mListener == null) {
            mListener =
                new TimeShiftPlaybackListener(getActivity(), channel, TAG + ".timeshift");

            mListener.setOnStreamStartListener(new OnStreamStartListener() {
                @Override public void onStreamStart() {
                    // The pending channel is played only when no stream is loading or finishing.
                    // Its result decides whether the change listener hears onChanged or
                    // onChangeCanceled.
                    if (!mPlayerWrapper.isStreamLoading() &&
                            !mPlayerWrapper.isStreamFinishing() &&
                            mPendingChannel != null) {
                        boolean played = playChannel(mPendingChannel, mStartAt, false);
                        if (mChangeListener != null) {
                            if (played) {
                                mChangeListener.onChanged();
                            } else {
                                mChangeListener.onChangeCanceled();
                            }
                        }
                    }
                }
            });

            final ErrorListener errorListener = new ErrorListener(getActivity());
            errorListener.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    mPlayerWrapper.onStop();
                    toMinimized(true);
                    dialog.dismiss();
                }
            });
            mListener.setErrorListener(errorListener);
        } else {
            mListener.setChannel(channel);
        }
    }

    /**
     * Playable only when the channel is both entitled and viewable on the device; null gives
     * false.
     */
    private boolean isChannelEntitled(Channel channel) {
        if (channel != null) {
            return channel.isEntitled && channel.isViewableOnCpe;
        }

        return false;
    }

    private void playChannelInteractively(final Channel channel, final DateTime startAt,
            final ChangeListener listener) {
        playChannelInteractively(channel, startAt, listener, false);
    }

    /**
     * Records the request for the stream-start callback and marks the channel in the EPG. During
     * timeshift playback, switching channel, jumping to live or forcing a reload asks the user to
     * end timeshift first. Cancelling reports onChangeCanceled to the caller.
     */
    private void playChannelInteractively(final Channel channel, final DateTime startAt,
            final ChangeListener listener, final boolean forceReloadingStreamIfLive) {
        if (isChannelEntitled(channel)) {
            mStartAt = startAt;
            mPendingChannel = channel;
            mChangeListener = listener;
            mPagerAdapter.channels.setChannel(channel);

            setupTstvSessionLogging(startAt);

            if (isPlayingTSTV() && mCurrentChannel != null &&
                    (forceReloadingStreamIfLive || !mCurrentChannel.equals(channel)
                         || startAt.equals(DATE_TIME_ZERO_VALUE))) {
                showEndTimeShiftDialog(new OnEndTimeShiftDialogActionListener() {
                    @Override public void onConfirm() {
                        registerAndHandleStream(channel, startAt);
                    }

                    @Override public void onCancel() {
                        if (listener != null) {
                            listener.onChangeCanceled();
                        }
                    }
                });
            } else {
                registerAndHandleStream(channel, startAt);
            }
        } else {
            showNotSubscribedErrorPopup(channel);
        }
    }

    /**
     * Plays without the media-end listener and without forcing a reload.
     */
    private boolean playChannel(Channel channel, DateTime startAt) {
        return playChannel(channel, startAt, false);
    }

    private boolean playChannel(Channel channel, DateTime startAt, boolean localRecommendation) {
        return playChannel(channel, startAt, localRecommendation, false);
    }

    /**
     * Returns true once playback is requested, before registration or the stream finish. After
     * registration it makes the channel current and routes all player callbacks to the shared
     * listener before loading the stream. A registration error leaves fullscreen.
     */
    private boolean playChannel(final Channel channel, final DateTime startAt,
            final boolean recommendation, final boolean forceReloadingStreamIfLive) {
        if (isChannelEntitled(channel)) {
            Stopwatch.start("PLAY", channel.id);
            registerAndPlay(new DeviceRegistrator.RegistrationListener() {
                @Override public void onDeviceRegistered() {
                    // Registration can finish after the fragment is detached; then nothing is
                    // configured.
                    if (getActivity() == null) {
                        return;
                    }
                    Stopwatch.split("PLAY", "device registered");
                    mCurrentChannel = channel;
                    prepareTstvListener(channel);
                    setupTstvSessionLogging(startAt);
                    mPlayerWrapper.setUseSourceDuration(false);
                    mPlayerWrapper.setOnPlaybackListener(mListener);
                    mPlayerWrapper.setOnRecordListener(mListener);
                    mPlayerWrapper.setOnChannelControlListener(WatchTVFragment.this);
                    mPlayerWrapper.setOnResumePlaybackListener(mListener);
                    mListener.setMediaEndListener(
                        recommendation ? mMyChannelMediaEndedListener : null);
                    // A null start time is passed as 0.
                    mListener.loadStream(mPlayerWrapper,
                        startAt != null ? startAt.getMillis() : 0, forceReloadingStreamIfLive);
                    // The saved-offset flag is cleared so the next pause or call saves a fresh
                    // position for this channel.
                    mProfilePreferences.setLastChannel(channel);
                    mPlayerResumeOffsetSaved = false;
                }

                @Override public void onDeviceRegistrationError() {
                    toMinimized(true);
                }
            });

            return true;
        } else {
            showNotSubscribedErrorPopup(channel);
            return false;
        }
    }

    /**
     * Cancellable notice with a single OK button; no playback state changes.
     */
    private void showNotSubscribedErrorPopup(Channel channel) {
        new AlertDialogBuilder<>(getActivity())
            .setTitle(getResources().getString(R.string.notice_pay_tv_subscription_missing_title))
            .setMessage(getResources().getString(R.string.notice_pay_tv_subscription_missing))
            .setCancelable(true)
            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void loadStreamForVideoOrTrailer(String videoId, final long startTime) {
        Traxis.add(PlaylistRequest.forContent(videoId, mMedia.name, new Response.Listener<Stream>() {
            @Override public void onResponse(Stream stream) {
                mPlayerWrapper.setStream(stream, startTime);
            }
        }, new ErrorListener(getActivity())), TAG);
    }

    /**
     * Skips registration when it has already succeeded. Either way the listener is prepared for
     * the channel and handleStream is called. A registration error leaves fullscreen.
     */
    private void registerAndHandleStream(final Channel channel, final DateTime startAt) {
        if (mDeviceRegistered) {
            setupTstvSessionLogging(startAt);
            prepareTstvListener(channel);
            mListener.handleStream(mPlayerWrapper, channel);
        } else {
            mRegistrator.register(new DeviceRegistrator.RegistrationListener() {
                @Override public void onDeviceRegistered() {
                    setupTstvSessionLogging(startAt);
                    mDeviceRegistered = true;
                    prepareTstvListener(channel);
                    mListener.handleStream(mPlayerWrapper, channel);
                }

                @Override public void onDeviceRegistrationError() {
                    toMinimized(true);
                }
            });
        }
        mPlayerResumeOffsetSaved = false;
    }

    /**
     * Sets the registered flag before forwarding, so later calls take the direct path.
     */
    private void registerAndPlay(final DeviceRegistrator.RegistrationListener listener) {
        if (mDeviceRegistered) {
            listener.onDeviceRegistered();
        } else {
            mRegistrator.register(new DeviceRegistrator.RegistrationListener() {
                @Override public void onDeviceRegistered() {
                    mDeviceRegistered = true;
                    listener.onDeviceRegistered();
                }

                @Override public void onDeviceRegistrationError() {
                    listener.onDeviceRegistrationError();
                }
            });
        }
    }

    private interface OnEndTimeShiftDialogActionListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * OK runs onConfirm and Cancel runs onCancel, each after dismissing. Immersive mode follows
     * mFullscreen.
     */
    private void showEndTimeShiftDialog(final OnEndTimeShiftDialogActionListener listener) {
        new AlertDialogBuilder<>(getActivity())
            .setTitle(
                getResources().getString(R.string.notice_end_time_shift_dialog_title))
            .setMessage(getResources().getString(R.string.notice_end_time_shift_dialog))
            .setImmersive(mFullscreen)
            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
            })
            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            })
            .show();
    }

    /**
     * A session start is logged only when playback starts more than 5 s in the past. With the
     * clock at 100000 ms, a start of 94000 is logged; 97000 and 0 are not.
     */
    private void setupTstvSessionLogging(DateTime startAt) {
        if (startAt != null && startAt.getMillis() != 0 &&
                startAt.getMillis() < TraxisClock.getInstance().getMillis() - 5000) {
            mPlayerWrapper.setTstvSessionStartTimestamp(TraxisClock.getInstance().getMillis());
        }
    }

    /**
     * Normal devices in fullscreen: coming from the media details view opens that view again when
     * media is known; otherwise the player minimizes. Elsewhere, on the EPG page the child
     * fragment handles back. Any other case returns false.
     */
    @Override public boolean onBackPressed() {
        if (mFullscreen && AuthManager.getDevice().isNormal()) {
            Activity activity = getActivity();
            Bundle bundle = activity.getIntent().getExtras();

            if (bundle != null &&
                    bundle.getBoolean("IS_FROM_MEDIA_DETAILS_VIEW", false)) {
                if (mMedia != null) {
                    Intent intent = MediaDetailActivity.createIntent(mMedia);
                    showSystemUI();
                    showActionBar();
                    activity.startActivity(intent);
                    return false;
                } else {
                    return true;
                }
            } else {
                toMinimized(true);
            }
            return true;
        } else if (mViewPager.getCurrentItem() ==
                mPagerAdapter.getItemPositionForButtonId(R.id.tab_epg)) {
            // in channel mode of the EPG, pressing the back button is handled by ChannelsFragment
            return mPagerAdapter.channels.onBackPressed();
        }

        return false;
    }

    /**
     * Only up to KitKat: in fullscreen, bars that reappear are hidden again. Below KitKat with a
     * navigation bar, the controls bar shrinks while the navigation bar is visible.
     */
    private void registerSystemUiVisibilityListener() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "Register system UI visibility change listener");
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override public void onSystemUiVisibilityChange(final int visibility) {
                        if (mFullscreen) {
                            hideSystemUI();
                            getActivity().getWindow()
                                .getDecorView()
                                .jumpDrawablesToCurrentState();
                        }

                        // below 4.4 with a navigation bar: shrink the controls bar while the
                        // navigation bar is visible
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT &&
                                AuthManager.getDevice().isNormal() &&
                                ActionBarUtil.isNavigationBarPresent(getActivity())) {
                            // A cleared HIDE_NAVIGATION bit means the navigation bar is visible.
                            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                mPlayerWrapper.minimizeControlsBar(true);
                            } else {
                                mPlayerWrapper.minimizeControlsBar(false);
                            }
                        }
                    }
                });
        }
    }

    private void unregisterSystemUiVisibilityListener() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "Unregister system UI visibility change listener");
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }
    }

    /**
     * Guarded because it runs from player callbacks that may arrive while detached.
     */
    public void hideSystemUI() {
        if (getActivity() == null || getActivity().getWindow() == null) {
            return;
        }

        getActivity().getWindow().getDecorView().setSystemUiVisibility(getHideSystemUIFlags());
    }

    /**
     * Clearing all flags shows both the status and the navigation bars.
     */
    private void showSystemUI() {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(0);
    }

    /**
     * Keeps everything hidden except the status bar by removing FULLSCREEN from the hide flags.
     * Large devices below KitKat only keep the layout flags.
     */
    private void showSystemUIWithStatusBarOnly() {
        int flags;
        if (!AuthManager.getDevice().isNormal() &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            flags = getHideSystemUIFlags() & ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Always hides the status bar with a stable fullscreen layout. The navigation bar is hidden
     * when present, and from KitKat on always, with sticky immersive mode.
     */
    private int getHideSystemUIFlags() {
        int hideSystemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar

        if (ActionBarUtil.isNavigationBarPresent(getActivity())) {
            hideSystemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        return hideSystemUiFlags;
    }

    @TargetApi(19)
    private void maximizeStart() {
        mPlayerWrapper.setMaximizable(false);
        if (mTabs != null) {
            mTabs.clearCheck();
        }

        setBackgroundColorToBlack();
        mViewPager.setVisibility(View.GONE);

        final FrameLayout.LayoutParams lpVideo = (FrameLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        lpVideo.leftMargin = 0;
        mPlayerContainer.requestLayout();

        setFullscreen(true);
    }

    /**
     * Second half: controls become available and shown, and the player can now minimize.
     */
    private void maximizeEnd() {
        mPlayerWrapper.setControlsEnabled(true, false);
        mPlayerWrapper.setControlsVisibility(true);
        mPlayerWrapper.setMinimizable(true);
    }

    @TargetApi(19)
    private void minimizeStart(View view) {
        restoreBackgroundImage();

        mViewPager.setVisibility(View.VISIBLE);

        final RelativeLayout playerContainer = (RelativeLayout) view.findViewById(R.id.player_container);
        final FrameLayout.LayoutParams lpVideo = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        lpVideo.leftMargin = getResources().getDimensionPixelSize(R.dimen.watch_tv_minimized_player_margin);
        playerContainer.requestLayout();

        setFullscreen(false);
        restoreBackgroundImage();
        mIsMinimizing = true;
        mPlayerWrapper.setControlsEnabled(false);
    }

    /**
     * Second half: re-checks the tab for the current page, allows maximize, clears both flags and
     * hides the overlay.
     */
    private void minimizeEnd() {
        mBackground.setVisibility(View.VISIBLE);
        if (mTabs != null) {
            mTabs.check(mPagerAdapter.getButtonIdForPosition(mViewPager.getCurrentItem()));
        }
        mPlayerWrapper.setMaximizable(true);
        mAnimationInProgress = false;
        mIsMinimizing = false;
        mBackground.setVisibility(View.GONE);
    }

    /**
     * Two fixed pages, with the same fragment instances returned every time, so the fields and the
     * pages stay the same objects.
     */
    private static class WatchTVPagerAdapter extends FragmentStatePagerAdapter {
        public final ChannelsFragment channels;
        public final ChannelListsFragment channelLists;

        public WatchTVPagerAdapter(FragmentManager fm) {
            super(fm);
            channels = new ChannelsFragment();
            channelLists = new ChannelListsFragment();
            Log.d("WatchTVPagerAdapter", "constructor() creating new instance...");
        }

        @Override public CharSequence getPageTitle(int position) {
            switch (position) {
            case 0:
                return "";
            default:
                return "";
            }
        }

        @Override public int getCount() {
            return 2;
        }

        /**
         * Position 1 is the list page; every other position maps to the EPG page.
         */
        @Override public Fragment getItem(int i) {
            switch (i) {
            case 1:
                return channelLists;
            default:
                return channels;
            }
        }

        /**
         * Each time the EPG page becomes primary it leaves channel mode.
         */
        @Override public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            if (position == getItemPositionForButtonId(R.id.tab_epg)) {
                channels.exitChannelMode();
            }
        }

        /**
         * Inverse of getItemPositionForButtonId: 1 maps to the lists tab, everything else to the
         * EPG tab, and unknown ids map to page 0.
         */
        public int getButtonIdForPosition(int position) {
            switch (position) {
            case 1:
                return R.id.tab_channel_lists;
            default:
                return R.id.tab_epg;
            }
        }

        public int getItemPositionForButtonId(int id) {
            switch (id) {
            case R.id.tab_channel_lists:
                return 1;
            case R.id.tab_epg:
                return 0;
            default:
                return 0;
            }
        }
    }

    /**
     * Saves only once until cleared. Without media or with media not of type 1, it stores the
     * player position as type 2. For media of type 1 it stores the current time capped at the
     * clock, minus 10 s when live, as type 1. Example: current 1000000, clock 999000, live gives
     * 989000.
     */
    private void saveResumeOffset() {
        if (!mPlayerResumeOffsetSaved) {
            if (mMedia == null || mMedia.type != 1) {
                if (mPlayerWrapper != null) {
                    mPlayerResumeOffset = mPlayerWrapper.getCurrentPosition();
                    mPlayerResumeOffsetType = 2L;
                    mPlayerResumeOffsetSaved = true;
                }
            } else {
                if (mListener != null && mPlayerWrapper != null) {
                    mPlayerResumeOffset = Math.min(mPlayerWrapper.getCurrentTime(),
                        TraxisClock.getInstance().getMillis());
                    mPlayerResumeOffset -= mListener.isTSTV() ? 0 : 10000;
                    mPlayerResumeOffsetType = 1L;
                    mPlayerResumeOffsetSaved = true;
                }
            }
        }
    }

    /**
     * Type 2 hands the offset to the player for its next start. Type 1 replays the current channel
     * from that time with a forced reload. Either way the offset is then cleared, and the player
     * resumes if it was playing.
     */
    public void resumePlaybackIfWasPlaying() {
        if (mPlayerResumeOffset != Long.MAX_VALUE) {
            if (mPlayerResumeOffsetType != 1L) {
                mPlayerWrapper.setStartOffset(mPlayerResumeOffset);
                mPlayerWrapper.setStartOffsetType(mPlayerResumeOffsetType);
            } else {
                playChannel(mCurrentChannel, new DateTime(mPlayerResumeOffset), false, true);
            }
            mPlayerResumeOffset = Long.MAX_VALUE;
            mPlayerResumeOffsetSaved = false;
        }
        mPlayerResumeOffsetSaved = false;

        if (mWasPlaying) {
            mWasPlaying = false;
            mPlayerWrapper.play();
        }
    }

    /**
     * Used when a phone call starts.
     */
    public void holdPlayback() {
        // stops the stream and dismisses the player
        mPlayerWrapper.setStream(null);
        mPlayerWrapper.dismiss();
    }

    /**
     * The offset and the playing state are captured before holdPlayback, because holdPlayback
     * removes the stream.
     */
    public void phoneCallStarted() {
        saveResumeOffset();

        if (mPlayerWrapper.isPlaying()) {
            mWasPlaying = true;
        }

        holdPlayback();
        mPlayerWrapper.getPlayer().setDismissStreamOnNextDestroy();
    }

    /**
     * Playback resumes only when the screen is neither locked nor just unlocked.
     */
    public void phoneCallEnded() {
        Activity activity = getActivity();
        if (activity instanceof QLVActivity) {
            QLVActivity qlvActivity = (QLVActivity) activity;
            if (!qlvActivity.isScreenLocked() && !qlvActivity.isAfterScreenLock()) {
                resumePlaybackIfWasPlaying();
            }
        }

        mPlayerWrapper.getPlayer().setDismissStreamOnNextDestroy();
    }
}
