/*
 * Connects a video player view and the control views around it in the host activity to playback,
 * to a server session kept alive in the background, to periodic bookmarks and to viewing-activity
 * logs. The constructor builds the timers and then looks up and checks the views. It registers
 * player, seek-bar, gesture and click callbacks and starts two repeating background timers.
 * Callers supply metadata through setMeta and a stream through setStream; the player's prepared
 * and buffering callbacks then set mPlayerPrepared and mStreamReady, apply the start offset and
 * carry out any play or pause requested meanwhile. Most user actions do nothing until the stream
 * is ready, then either delegate to the OnPlaybackListener or drive the player directly. onStop
 * cancels every timer, finishes the session and records a last bookmark; since a cancelled
 * java.util.Timer cannot schedule again, a stopped wrapper does not resume its keep-alive or
 * bookmark updates.
 */
package com.misadex.vision.ui.player;

import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.brironex.tv.data.authentication.model.Profile;
import ch.brironex.tv.data.traxis.model.Channel;
import ch.brironex.tv.data.traxis.model.Content;
import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.Stream;
import ch.brironex.tv.data.utils.TraxisClock;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.inhome.InHome;
import com.misadex.vision.traxis.ActivityLog;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.UpdateSessionRequest;
import com.misadex.vision.traxis.rules.LinearRules;
import com.misadex.vision.traxis.rules.RecordRules;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.Button;
import com.misadex.vision.ui.common.CountDownTimer;
import com.misadex.vision.ui.common.PlayerSeekBar;
import com.misadex.vision.ui.common.QLVActivityIndicator;
import com.misadex.vision.ui.settings.DebugSupport;
import com.misadex.vision.ui.style.ActionBarUtil;
import com.misadex.vision.ui.style.Enabler;
import com.misadex.vision.util.Localizer;
import com.misadex.vision.util.Stopwatch;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;

/**
 * Wires the TelviNex player view and its on-screen controls to playback, session keep-alive,
 * bookmarks and activity logging. It must be built on a fully inflated activity.
 */
public class PlayerWrapper implements View.OnClickListener {

	private static final String TAG = "PlayerWrapper"; 

	/**
	 * Milliseconds to seek the stream in fast rewind/forward mode.
	 */
	public static final int SEEK_MILLIS = 60000; // 1 minute
	
	/**
	 * Milliseconds to wait for hiding the video controls.
	 */
	private static final int CONTROLS_TIMEOUT_MS = 8000;
	
	/**
	 * Milliseconds to wait for hiding the text about the future.
	 */
	private static final int FUTURE_EVENT_TEXT_MILLIS = 15000;
	
	/**
	 * Pause duration after which resuming is handed to the resume playback listener.
	 */
	private static final int LONG_PAUSE_MILLIS = 19000;

	/**
	 * The three swipe limits apply in onFling: the horizontal drift must be at most 250 px, and
	 * the vertical travel must exceed 120 px with a vertical speed above 200 px per second.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * The host activity; nearly every view, resource, window flag and dialog is taken from it.
	 */
	private final QLVActivity mContext;
	/**
	 * Auto-hide timer for the controls; it is restarted on each show request and each playback
	 * action and cancelled while the seek bar is dragged.
	 */
	private final CountDownTimer mTimer;
	private final CountDownTimer mFutureEventTextTimer;
	/**
	 * java.util.Timer runs its tasks on its own background thread, not on the UI thread; onStop
	 * cancels it for good.
	 */
	private final Timer mKeepAliveTimer; 
	private final Timer mBookmarkTimer; 
	/**
	 * Null when the constructor got a timeout of zero or less, so every use checks for null first.
	 */
	private final CountDownTimer mNoInteractionTimer; 
	
	private View mControls;
	/**
	 * Shared view ids are looked up inside this container; it also receives the touches that feed
	 * the gesture detector.
	 */
	private View mPlayerContainer;

	// Player UI elements
	private View mBackBtn;
	private ImageButton mPlayBtn;
	private View mStopBtn;	
	private View mReplayBtn;
	private View mBackwardBtn;	
	private View mForwardBtn;
	private TextView mFuture;

	private View mRecordBtn;
	private View mMaximizeBtn;
	private View mMinimizeBtn;

	private View mMuteBtn;
	private ImageButton mInfoBtn;
	private Button mAudioBtn;
	private View mCompanionBtn;
	private View mPushBtn;
	private TextView mTitle;
	private NetworkImageView mChannelImage;
	private TextView mMeta;
	private TextView mContentType;
	private TextView mDebugBox;

	/**
	 * Display names built by updateAvailableLanguages; null until the player has reported its
	 * languages, and showLanguageDialog returns early in that case.
	 */
	private List<String> mAvailableAudioLanguages;
	/**
	 * Index 0 holds the "no subtitle" option, so a player subtitle index i is found at list index
	 * i + 1.
	 */
	private List<String> mAvailableSubtitleLanguages;

	private PlayerSeekBar mSeekBar;
	private QLVActivityIndicator mLoadingSpinner;

	private TelviNexPlayer mPlayer;
	/**
	 * Set true at the end of onPrepared and cleared by setStream and onStop; the progress tick
	 * listener updates nothing while it is false.
	 */
	private boolean mPlayerPrepared;

	private Stream mStream;
	/**
	 * Zero means no offset. Long.MAX_VALUE marks an offset that onPrepared has already applied,
	 * and getStartOffset reports that case as 0.
	 */
	private long mStartOffset;
	/**
	 * When 1, onPrepared treats mStartOffset as an absolute clock time and makes it relative to
	 * now; any other value is passed to the player as a position.
	 */
	private long mStartOffsetType;

	/**
	 * Current channel of which the stream is active.
	 */
	private String mCurrentStreamSourceId;
	
	/**
	 * Next channel to be played after a successful stop of the stream.
	 */
	private Channel mPendingSource;
	
	/** 
	 * Indicates whether we are currently loading and preparing the stream. 
	 */
	private boolean mStreamLoading = false;

	/** 
	 * Indicates whether we are currently stopping the stream manually. 
	 */
	private boolean mStreamFinishing = false;

	/**
	 * Indicates if the stream is ready to be played.
	 * The stream is ready after the buffering has been done.
	 */
	private boolean mStreamReady = false;	

	/**
	 * Indicates if a play action is still pending. When the
	 * stream isn't ready yet the play action has to wait until
	 * the related indicator reverts back to true.
	 */
	private boolean mPlayPending = false;

	/**
	 * Indicates whether the stream is paused or playing.
	 */
	private boolean mPlaying = true;

	/**
	 * Indicates whether the controls are currently shown.
	 */
	private boolean mControlsVisible = false;

	/**
	 * Indicates whether the controls may be shown.
	 */
	private boolean mControlsEnabled = false;

	/**
	 * When true, use source duration 
	 */
	private boolean mUseSourceDuration = true;

	/**
	 * Receives every touch on the player container: a tap toggles the controls, a vertical fling
	 * switches channel and any press resets the no-interaction timer.
	 */
	private GestureDetector mGestureDetector;
	/**
	 * Local toggle state; mute() flips it without asking the player for its actual mute state.
	 */
	private boolean mMuted;

	private OnZoomListener mZoomListener;
	private OnControlToggleListener mControlToggleListener;
	private OnRecordListener mRecordListener;
	private OnPlaybackListener mPlaybackListener;
	private OnErrorListener mErrorListener;
	private OnMetaLoadingListener mMetaLoadingListener;
	private OnCompletionListener mOnCompletionListener;
	private OnCloseListener mCloseListener;
	private OnBackListener mBackListener;
	private OnNoInteractionListener mNoInteractionListener;
	private OnChannelControlListener mChannelControlListener;
	private OnShowInfoListener mShowInfoListener;
	private OnBookmarkListener mBookmarkListener;
	private OnResumePlaybackListener mResumePlaybackListener;
	private StopListener mStopListener;

	/**
	 * Holds the currently played recording.
	 */
	private Recording mRecording;

	/**
	 * Holds the currently played media.
	 */
	private Media mMedia;
	
	/**
	 * Bound to the main looper so the spinner can be shown or hidden from player callbacks and
	 * Timer threads.
	 */
	private final Handler mHandler;
	
	/**
	 * Holds the start time of the current playback, to be able to track activity.
	 */
	private long mActivityLogStartMillis;

	/**
	 * Holds the start time of the current playback, to be able to track time-base recording activities.
	 */
	private long mTstvSessionStartTimestamp;
	/**
	 * Holds the media of the current playback.
	 */
	private Media mTstvSessionStartMedia;
	
	/**
	 * Turned on by maximize and off by minimize; while on, setStream stamps
	 * mActivityLogStartMillis for each new stream.
	 */
	private boolean mActivityLogEnabled = false;

	/**
	 * Once disableShowInfoButton clears it, setInfoButtonVisibility ignores every later request
	 * and the info button stays gone.
	 */
	private boolean mShowInfoButtonEnabled = true;

	/**
	 * Indicates the last time of pausing, to detect long pauses.
	 */
	private long mPausedAtTime;
	/**
	 * Last string resource id passed to setType; it starts at 0, so a first call with a nonzero id
	 * always sets the text.
	 */
	private int mCurrentContentType;
	
	/**
	 * When nonzero, every progress tick replaces the title with the event under the play position;
	 * setMeta(Media) and resetMeta set it back to 0.
	 */
	private int mTimeBasedRecordingType;

	/**
	 * A timeout of 0 disables the no-interaction timer.
	 */
	public PlayerWrapper(QLVActivity activity) {
		this(activity, 0);
	}

	public PlayerWrapper(QLVActivity activity, int minutesTimeout) {
		// Fields the inflate step needs are assigned first; onFinishInflate, called last, uses
		// mTimer, both background timers and the handler.
		mContext = activity;
		
		// Posts loading spinner updates to the main thread
		mHandler = new Handler(mContext.getMainLooper());
		
		// When the activity reports that viewing is outside the allowed period, playback is paused
		// rather than closed.
		activity.setViewingPeriodListener(new QLVActivity.ViewingPeriodListener() {
			@Override
			public void onOutsideViewingPeriod() { pause(); }
		});

		// Records which activity class hosts the wrapper so crash reports show the screen.
		Crashlytics.setString("player_wrapper_context", activity.getClass().getSimpleName());

		mTimer = new CountDownTimer(CONTROLS_TIMEOUT_MS, CONTROLS_TIMEOUT_MS + 1000) {
			@Override
			public void onTick(long millisUntilFinished) { }

			@Override
			public void onFinish() {
				// When the timeout ends, the controls stay up only while the player is neither
				// playing nor paused, e.g. still loading or stopped; otherwise they are hidden.
				setControlsVisibility(!getPlayer().isPlaying() && !getPlayer().isPaused());
			}
		};

		mFutureEventTextTimer = new CountDownTimer(FUTURE_EVENT_TEXT_MILLIS, FUTURE_EVENT_TEXT_MILLIS) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// INVISIBLE keeps the label's layout space, while showAvailableInfo uses GONE when
				// there is no future date to show.
				mFuture.setVisibility(View.INVISIBLE);
			}

		};

		mKeepAliveTimer = new Timer("PlayerWrapper.keepAliveTimer");
		
		mBookmarkTimer = new Timer("PlayerWrapper.bookmarkTimer");
		
		if(minutesTimeout > 0) {
			// Minutes converted to milliseconds, e.g. 5 minutes gives 5 * 60 * 1000 = 300000.
			final long millisUntilFinished = minutesTimeout * 60 * 1000;
			Log.d(TAG, "No interaction timer enabled and set to " + minutesTimeout + " minutes");
			mNoInteractionTimer = new CountDownTimer(millisUntilFinished, millisUntilFinished){
				@Override
				public void onTick(long millisUntilFinished) { }

				@Override
				public void onFinish() {
					Log.d(TAG, "No interaction timer finished");
					// Fires the listener only while playback is marked as playing, so a long pause
					// is not reported as missing interaction.
					if(mNoInteractionListener != null && mPlaying){
						mNoInteractionListener.onNoInteraction();
					}

				}				
			};
			// mPlaying starts as true, so the countdown starts at construction; touches, clicks
			// and play() restart it.
			if(mPlaying)
				mNoInteractionTimer.start();
		} else {
			Log.d(TAG, "No interaction timer disabled");
			mNoInteractionTimer = null;
		}

		// Must come last, since it reads the timers and the handler created above.
		onFinishInflate();
	}

	public interface OnZoomListener {
		public void onMaximize(PlayerWrapper wrapper);
		public void onMinimize(PlayerWrapper wrapper);
	}

	public interface OnControlToggleListener {
		public void onShowControls(PlayerWrapper wrapper);
		public void onHideControls(PlayerWrapper wrapper);
	}

	public interface OnRecordListener {
		public void onRecord(PlayerWrapper wrapper);
	}

	/**
	 * When set, this listener replaces the built-in handling of seek, stop, replay, jump to live,
	 * progress ticks and completion; onDebug text is appended to the debug box.
	 */
	public interface OnPlaybackListener {
		public void onTick(PlayerWrapper wrapper, PlayerSeekBar seekBar);
		public void onStop(PlayerWrapper wrapper);
		public void onSeek(PlayerWrapper wrapper, PlayerSeekBar seekBar, long progress);
		public void onSeekForward(PlayerWrapper wrapper);
		public void onSeekBackward(PlayerWrapper wrapper);
		public void onJumpToLive(PlayerWrapper wrapper);
		public void onDidPausePlayback(PlayerWrapper wrapper);
		public void onCompletion(PlayerWrapper wrapper);
		public void onReplay(PlayerWrapper wrapper);
		public String onDebug();
	}

	public interface OnMetaLoadingListener {
		public void onMetaLoaded(Media media);
		public void onMetaLoaded(Recording recording);
	}

	public interface OnErrorListener {
		public void onError(PlayerWrapper wrapper);
	}

	public interface OnCompletionListener {
		public void onCompletion();
	}
	
	public interface OnBackListener {
		public void onBack();
	}

	public interface OnNoInteractionListener {
		public void onNoInteraction();
	}
	
	public interface OnChannelControlListener {
		public void onChannelLoadNext(PlayerWrapper wrapper);
		public void onChannelLoadPrevious(PlayerWrapper wrapper);
	}

	public interface OnShowInfoListener {
		public void onShowInfo(PlayerWrapper wrapper);
	}

	/**
	 * currentTime is the value computed in handleBookmark: the player position when positive,
	 * otherwise derived from the minimum position and the inner player's position.
	 */
	public interface OnBookmarkListener {
		public void onCreateBookmark(PlayerWrapper wrapper, long currentTime);
	}

	/**
	 * Called by play() instead of starting the player when the pause lasted longer than
	 * LONG_PAUSE_MILLIS.
	 */
	public interface OnResumePlaybackListener {
		void onResumeAfterLongPause(PlayerWrapper wrapper);
	}

	/**
	 * Returning true means the stop was handled and stop() does nothing more.
	 */
	public interface StopListener {
		boolean onStop();
	}
	
	/**
	 * currentTime is read before onStop clears the ready state; auto is true only when closing
	 * follows playback completion without a playback listener.
	 */
	public interface OnCloseListener {
		public void onClose(PlayerWrapper wrapper, long currentTime, boolean auto);
	}

	private void onFinishInflate() {
		// Views used across screens come from the activity; those whose ids other screens also use
		// come from the player container.
		mControls = mContext.findViewById(R.id.controls);
		// Ids the player shares with other screens (title, meta, player...) are looked up inside
		// its own container: a replaced fragment's views may still be in the window.
		mPlayerContainer = mContext.findViewById(R.id.player_container);
		mPlayer = (TelviNexPlayer)mPlayerContainer.findViewById(R.id.player);
		mLoadingSpinner = (QLVActivityIndicator) mContext.findViewById(R.id.player_activity_indicator);
		mSeekBar = (PlayerSeekBar) mContext.findViewById(R.id.seek_bar);
		mContentType = (TextView) mPlayerContainer.findViewById(R.id.content_type);
		mChannelImage = (NetworkImageView) mContext.findViewById(R.id.channel_logo_image);
		mTitle = (TextView) mPlayerContainer.findViewById(R.id.title);
		mMeta = (TextView) mPlayerContainer.findViewById(R.id.meta);
		mDebugBox = (TextView) mContext.findViewById(R.id.debug_box);
		mBackBtn = mPlayerContainer.findViewById(R.id.back_btn);
		mRecordBtn = mContext.findViewById(R.id.record_btn);
		mPlayBtn = (ImageButton) mContext.findViewById(R.id.play_btn);
		mStopBtn = mContext.findViewById(R.id.stop_btn);
		mReplayBtn = mContext.findViewById(R.id.replay_btn);
		mBackwardBtn = mContext.findViewById(R.id.rewind_btn);
		mForwardBtn = mContext.findViewById(R.id.forward_btn);
		mMinimizeBtn = mContext.findViewById(R.id.minimize_btn);
		mMaximizeBtn = mContext.findViewById(R.id.maximize_btn);
		mFuture = (TextView) mContext.findViewById(R.id.future_label);
		mMuteBtn = mContext.findViewById(R.id.mute_btn);
		mInfoBtn = (ImageButton) mContext.findViewById(R.id.info_btn);
		mAudioBtn = (Button) mContext.findViewById(R.id.audio_btn);
		mCompanionBtn = mContext.findViewById(R.id.companionBtn);
		mPushBtn = mContext.findViewById(R.id.push_btn);

		// Each check throws NullPointerException at construction if a required view is missing;
		// the back and replay buttons are optional and are null-checked where they get listeners.
		Preconditions.checkNotNull(mSeekBar);
		Preconditions.checkNotNull(mControls);
		Preconditions.checkNotNull(mPlayer);
		Preconditions.checkNotNull(mLoadingSpinner);
		Preconditions.checkNotNull(mPlayBtn);
		Preconditions.checkNotNull(mStopBtn);
		Preconditions.checkNotNull(mBackwardBtn);
		Preconditions.checkNotNull(mForwardBtn);
		Preconditions.checkNotNull(mMinimizeBtn);
		Preconditions.checkNotNull(mMaximizeBtn);
		Preconditions.checkNotNull(mFuture);
		Preconditions.checkNotNull(mMuteBtn);
		Preconditions.checkNotNull(mInfoBtn);
		Preconditions.checkNotNull(mAudioBtn);
		Preconditions.checkNotNull(mCompanionBtn);
		Preconditions.checkNotNull(mPushBtn);
		
		Preconditions.checkNotNull(mPlayerContainer);

		// The player is prepared before any stream is set; the spinner stays until buffering
		// starts or an error is reported.
		mPlayer.preparePlayer();
		showLoadingSpinner();

		// Apply preferred languages to player.
		Profile profile = AuthManager.getInstance().getProfileContext().userInfo;
		// Without user info in the profile context, the player keeps its own default languages.
		if (profile != null) {
			mPlayer.setPreferredAudioLanguage(profile.audioLanguage);
			mPlayer.setPreferredSubtitleLanguage(profile.subtitleLanguage);
		}

		mGestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true for the down event keeps the gesture going, because the touch
				// listener returns this value and a view only gets the following events of a
				// gesture it claimed.
				resetNoInteractionTimer();
				return true;
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				toggleControlsVisibility();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				// A fling that drifts more than 250 px sideways is not treated as a channel swipe
				// and is left unconsumed.
				if (Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
					return result;
				}

				// Screen y grows downward, so e1 at y 600 and e2 at y 400 is an upward swipe of
				// 200 px; with a vertical speed of 900 it loads the next channel, and the mirror
				// case loads the previous one.
				if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					if(mChannelControlListener != null)
						mChannelControlListener.onChannelLoadNext(PlayerWrapper.this);
				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					if(mChannelControlListener != null)
						mChannelControlListener.onChannelLoadPrevious(PlayerWrapper.this);
				}

				// Any fling within the sideways limit is consumed, even one too short or slow to
				// switch channel.
				result = true;
				
				return result;
			}

			@Override
			public void onLongPress(MotionEvent e) { }

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) { }
		});

		mPlayerContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// Calling performClick on release keeps accessibility click handling working;
					// the gesture detector still gets the same event.
					view.performClick();
				}

				return mGestureDetector.onTouchEvent(motionEvent);
			}
		});

		mPlayer.setOnBufferingListener(new TelviNexPlayer.OnBufferingListener() {
			@Override
			public void onBufferingStart(TelviNexPlayer player) {
				Log.d(TAG, "onBufferingStart");
				// Hide loading spinner in case it was loading
				hideLoadingSpinner();
			}

			@Override
			public void onBufferingCompletion(TelviNexPlayer player) {
				Log.d(TAG, "onBufferingCompletion");
				// From here on play, pause, seek, stop and replay act on the player instead of
				// being deferred or ignored.
				mStreamReady = true;
				// Take the seek bar length from the duration reported by the source.
				if (mUseSourceDuration) {
					long duration = mPlayer.getDuration();
					if (duration > 0) {
						// The player's duration in milliseconds is passed in seconds, e.g. 5400000
						// becomes 5400; a zero or unknown duration leaves the bar as metadata set
						// it.
						mSeekBar.setupSeekBar(duration / 1000);
					}
				}


				// A play requested before readiness runs now, and a pause requested before
				// readiness, which skipped doPause, is applied now.
				if (mPlayPending) play();
				else if(!mPlaying) doPause();
				
				mPlayer.setEmpClientContentTitle();

				// Ends the "PLAY" timing that onPrepared split at "stream prepared".
				Stopwatch.stop("PLAY");
			}
		});

		
		mPlayer.setOnPreparedListener(new TelviNexPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(TelviNexPlayer player) {
				Log.d(TAG, "onPrepared");

				// Without a stream only the prepared flag and debug box are updated.
				if (mStream != null) {

					mPlayer.start();
					
					// A nonzero offset is applied once and then replaced by Long.MAX_VALUE; the
					// next prepare sees that marker, resets it to 0 without seeking, and later
					// prepares use the stream start time instead.
					if (mStartOffset != 0) {
						if (mStartOffset != Long.MAX_VALUE) {
							// Offset type 1 holds an absolute time, so it is made relative to now.
							if(mStartOffsetType == 1) {
								// Goes through the wrapper's seekTo, which hands the position to
								// the playback listener or seeks relative to the minimum position;
								// an absolute time 30000 ms ahead of the clock becomes a seek to
								// 30000.
								seekTo(mStartOffset - TraxisClock.getInstance().getMillis());
							} else {
								player.seekTo(mStartOffset);
							}
							mStartOffset = Long.MAX_VALUE;
						} else mStartOffset = 0;

					} else if (mStream.startTime != null) {
						// A stream with a start time is positioned at its minimum plus the
						// stream's own time difference.
						mPlayer.seekTo(mPlayer.getMinPosition() + mStream.getTimeDifference());
					}

					// The play button shows the pause icon while playing; a deferred play of type
					// 2 media starts now; in every other case the stream is paused and stepped
					// back by 5 from its current position.
					if(mPlaying) {
						mPlayBtn.setImageResource(R.drawable.ic_ctrl_pause);
						mSeekBar.setPauseEnabled(false);
					} else if (mPlayPending && mMedia != null && mMedia.type == 2) {
						if (mMedia.type == 2) play();
					} else {
						doPause();
						mPlayer.seekTo(mPlayer.getCurrentPosition()-5);
					}
					Stopwatch.split("PLAY", "stream prepared");
					
					// create bookmark
					handleBookmark();					
				}
				mPlayerPrepared = true;

				updateDebugBox();
			}
		});

		mPlayer.setOnLanguageListener(new TelviNexPlayer.OnLanguageListener() {
			@Override
			public void onLanguagesLoaded(TelviNexPlayer player) {
				// Lists are rebuilt before the selection is read, because updateSelectedLanguages
				// indexes into them.
				updateAvailableLanguages();
				updateSelectedLanguages();
			}
		});

		mPlayer.setOnCompletionListener(new TelviNexPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(TelviNexPlayer player) {
				// Without a playback listener, completion closes the wrapper with auto set to
				// true; the completion listener is called in both cases.
				if (mPlaybackListener != null) mPlaybackListener.onCompletion(PlayerWrapper.this);
                else close(true);
				
				if (mOnCompletionListener != null) mOnCompletionListener.onCompletion();
			}
		});

		mPlayer.setOnErrorListener(new TelviNexPlayer.OnErrorListener() {
			@Override
			public void onError(TelviNexPlayer player, int errorCode, int extra) {
				// Clears the spinner so an error does not leave the loading indicator running.
				hideLoadingSpinner();
				if (mErrorListener != null) mErrorListener.onError(PlayerWrapper.this);
			}
		});

		// These buttons all route through onClick; the info button gets its own listener below.
		mPlayBtn.setOnClickListener(this);
		mStopBtn.setOnClickListener(this);
		mBackwardBtn.setOnClickListener(this);
		mForwardBtn.setOnClickListener(this);
		mRecordBtn.setOnClickListener(this);
		mMinimizeBtn.setOnClickListener(this);
		mMaximizeBtn.setOnClickListener(this);
		mMuteBtn.setOnClickListener(this);
		mAudioBtn.setOnClickListener(this);
		mCompanionBtn.setOnClickListener(this);
		mPushBtn.setOnClickListener(this);

		if (mBackBtn != null) mBackBtn.setOnClickListener(this);
		if (mReplayBtn != null) mReplayBtn.setOnClickListener(this);

		mInfoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mShowInfoListener != null) mShowInfoListener.onShowInfo(PlayerWrapper.this);
			}
		});

		// onStop removes both seek-bar listeners; setMeta and play register them again when
		// missing.
		registerOnProgressTickListener();
		registerOnSeekBarChangeListener();

		// Keep the session alive every 1.5 minutes
		mKeepAliveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				UpdateSessionRequest.keepAlive(Traxis.getDefaultQueue(), mStream, (mPlayer != null) ? mPlayer.getCurrentPosition() : 0);
			}
		}, 90000L, 90000L);

		// Update the bookmark every minute
		mBookmarkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handleBookmark();
			}
		}, 60000L, 60000L);

		// Hide the debug box unless debug support is enabled in settings
		if(!new DebugSupport(mContext).isEnabled() && mDebugBox != null){
			// Clearing the field makes updateDebugBox skip all its work.
			mDebugBox.setVisibility(View.GONE);
			mDebugBox = null;
		}
		// The wrapper starts with controls disabled and hidden, the record button disabled and the
		// placeholder metadata shown.
		setControlsEnabled(false);
		setRecordingEnabled(false);
		resetMeta();
	}

	/**
	 * Posting to the main looper lets player callbacks and timer threads call this.
	 */
	private void hideLoadingSpinner() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoadingSpinner.hide(); 
			}
		});
	}

	private void showLoadingSpinner() {
		mHandler.post(new Runnable() {
			@Override
			public void run() { mLoadingSpinner.show(); }
		});
	}

	/**
	 * Passes no response listeners, so logging depends only on endLog.
	 */
	private void finishSession(boolean endLog) {
		finishSession(null, null, endLog);
	}

	/**
	 * Finishes the session; the listeners are called when the session update completed.
	 * @param responseListener Response listener
	 * @param errorListener Error listener
	 */
	public void finishSession(Response.Listener responseListener, Response.ErrorListener errorListener) {
		finishSession(responseListener, errorListener, false);
	}

	/**
	 * Sends the finish request with the current position; && binds tighter than ||, so activity is
	 * logged when endLog is true or both listeners are non-null, and the public overload with one
	 * listener null does not log.
	 */
	private void finishSession(Response.Listener responseListener, Response.ErrorListener errorListener, boolean endLog) {
		UpdateSessionRequest.finishSession(Traxis.getDefaultQueue(), mStream, (mPlayer != null) ? mPlayer.getCurrentPosition() : 0, responseListener, errorListener);

		if (endLog || responseListener != null && errorListener != null) {
			logActivity();
		}
	}

	/**
	 * Order matters: readiness flags are cleared first so late player callbacks do nothing, then
	 * timers and seek-bar listeners are removed, then the session is finished and activity logged,
	 * then a last bookmark is taken before the player stops.
	 */
	public void onStop() {

		mStreamReady = false;
		mPlayerPrepared = false;
		mPlayPending = false;

		mTimer.cancel();
		mKeepAliveTimer.cancel();
		mBookmarkTimer.cancel();
		if(mNoInteractionTimer != null)
			mNoInteractionTimer.cancel();

		mSeekBar.setOnProgressTickListener(null);
		mSeekBar.setOnSeekBarChangeListener(null);
		
		finishSession(true);

		// Cleared after finishSession so logActivity could still report the time-shift session.
		mTstvSessionStartMedia = null;
		mTstvSessionStartTimestamp = 0;
		// Taken before mPlayer.stop(), while the position is still meaningful.
		handleBookmark();

		if (mPlayer != null) {
			mPlayer.stop();
		}

		hideLoadingSpinner();
	}

	/**
	 * Progress relative to the earliest seekable position, e.g. minimum 1000 and current 61000
	 * give 60000.
	 */
	public long getPlayerProgress() {
		return (mPlayer != null) ? mPlayer.getCurrentPosition() - mPlayer.getMinPosition() : 0;
	}

	public long getCurrentPosition() {
		return (mPlayer != null) ? mPlayer.getCurrentPosition() : 0;
	}
	
	private void registerOnProgressTickListener() {
		mSeekBar.setOnProgressTickListener(new PlayerSeekBar.OnProgressTickListener() {
			@Override
			public void onTick(PlayerSeekBar bar, int progress, long id) {
				// Ticks before a stream is set and prepared leave the bar alone but still refresh
				// the debug box.
				if (mStream != null && mPlayer != null && mPlayerPrepared) {
					if (mPlaybackListener != null)
						mPlaybackListener.onTick(PlayerWrapper.this, bar);
					else
						bar.setProgress(getPlayerProgress());
					
					if (mTimeBasedRecordingType != 0) {
						String title = getCurrentTimeBasedEventTitle();
						// For time-based recordings the title follows the event under the play
						// position at each tick.
						mTitle.setText(title);
					}
				}
				updateDebugBox();
			}
		});
	}
	
	/**
	 * Requires mRecording with at least one event when no event matches. The position time is the
	 * recording start plus progress; the first event with start strictly before and end strictly
	 * after it wins, e.g. exactly at an event's start nothing matches and the fallback runs.
	 */
	private String getCurrentTimeBasedEventTitle() {
		String title = "";
		
		final DateTime now = mRecording.startTime.plus(getPlayerProgress());
		
		for (Media event : mRecording.events) {
			if (event.startsAt.isBefore(now) && now.isBefore(event.endsAt)) {
				title = event.name;
				break;
			}
		}
		
		// Before the first event the first event's title is used, after the last event the last
		// one's; a gap between events gives an empty title.
		if (Strings.isNullOrEmpty(title)) {

			final Media first = mRecording.events.get(0);
			if (now.isBefore(first.startsAt)) {
				title = first.name;
			} else {
				final Media last = mRecording.events.get(mRecording.events.size() - 1);
				if (now.isAfter(last.endsAt)) {
					title = last.name;
				}
			}
		}
		
		return title;
	}

	private void registerOnSeekBarChangeListener() {
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			private boolean isTracking;

			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				// While the thumb is dragged no seeks are sent; one seek follows on release. Every
				// other progress change, whatever its source, is passed to seekTo.
				if (isTracking) return;

				seekTo(progress);
			}

			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
				// The auto-hide timer is held off during a drag so the controls do not slide away
				// under the finger.
				mTimer.cancel();
				isTracking = true;
			}

			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
				seekTo(seekBar.getProgress());
				isTracking = false;
				mTimer.restart();
			}
		});
	}

	public void setOnCloseListener(OnCloseListener listener) { mCloseListener = listener; }
	public void setOnErrorListener(OnErrorListener listener) { mErrorListener = listener; }
	public void setOnPlaybackListener(OnPlaybackListener listener) { mPlaybackListener = listener; }
	public void setOnRecordListener(OnRecordListener listener) { mRecordListener = listener; }
	public void setOnZoomListener(OnZoomListener listener) { mZoomListener = listener; }
	public void setOnControlToggleListener(OnControlToggleListener listener) { mControlToggleListener = listener; }
	public void setOnBookmarkListener(OnBookmarkListener listener) { mBookmarkListener = listener; }
	public void setOnShowInfoListener(OnShowInfoListener listener) { mShowInfoListener = listener; }

	public void setOnMetaLoadingListener(OnMetaLoadingListener listener) { mMetaLoadingListener = listener; }
	public void setOnBackListener(OnBackListener listener) { mBackListener = listener; }
	public void setNoInteractionListener(OnNoInteractionListener listener) { mNoInteractionListener = listener; }
	
	public void setOnChannelControlListener(OnChannelControlListener listener) { mChannelControlListener = listener; }
	public void setOnResumePlaybackListener(OnResumePlaybackListener listener) {mResumePlaybackListener = listener;}

	public void setStopListener(StopListener listener) { this.mStopListener = listener; }

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}
	
	public void setMeta(Recording recording) {
		if (recording != null) {
			mRecording = recording;

			mSeekBar.setVisibility(View.VISIBLE);
			mSeekBar.setEnabled(true);

			// When the source duration is used and the recording is not type 3, the bar length is
			// set later by buffering completion instead.
			if(!mUseSourceDuration || recording.type == 3) {
				mSeekBar.setupSeekBar(recording.duration);
				if (mSeekBar.getOnProgressTickListener() == null) registerOnProgressTickListener();
				if (mSeekBar.getOnSeekBarChangeListener() == null) registerOnSeekBarChangeListener();
			}

			mTitle.setText(recording.name);
			
			if (recording.channel != null) mMeta.setText(recording.channel.name);
			else mMeta.setText("");

			setButtonVisibility(mReplayBtn, View.VISIBLE);
			setButtonVisibility(mBackwardBtn, View.VISIBLE);
			// Recordings cannot be recorded again, so the record button is removed.
			setButtonVisibility(mRecordBtn, View.GONE);

			setInfoButtonVisibility(View.VISIBLE);
			setButtonVisibility(mAudioBtn, View.GONE);
			setForwardEnabled(true);

			setButtonVisibility(mCompanionBtn, View.GONE);
			setButtonVisibility(mPushBtn, View.GONE);
			
			// Only the recording overload is called; resetMeta is what signals both overloads with
			// null.
			if (mMetaLoadingListener != null) mMetaLoadingListener.onMetaLoaded(recording);
		} else resetMeta();
	}

	public void setTimeBasedRecordingType(int type) {
		mTimeBasedRecordingType = type;
	}

	/**
	 * Picks one unit for the wait: minutes under 60 minutes, hours under 24 hours, else days.
	 * Joda's between methods count whole units, so 150 minutes shows 2 hours and 1500 minutes (25
	 * hours) shows 1 day.
	 */
	public void showAvailableInfo(DateTime availableDate) {
		final DateTime now = TraxisClock.getInstance().getDateTime();

		String message;
		if (availableDate == null || availableDate.compareTo(now) <= 0) {
			// A null or past date hides the label and starts no timer.
			mFuture.setVisibility(View.GONE);
		} else {
			Minutes minutesToAvailable = Minutes.minutesBetween(now, availableDate);
			if (minutesToAvailable.getMinutes() >= 60) {
				Hours hoursToAvailable = Hours.hoursBetween(now, availableDate);
				if (hoursToAvailable.getHours() >= 24) {
					Days daysToAvailable = Days.daysBetween(now, availableDate);

					// The count both chooses the plural form and fills the format argument.
					message = mContext.getResources().getQuantityString(
						R.plurals.content_starts_in_days, daysToAvailable.getDays(), daysToAvailable.getDays()
					);
				} else {
					message = mContext.getResources().getQuantityString(
							R.plurals.content_starts_in_hours, hoursToAvailable.getHours(), hoursToAvailable.getHours()
					);
				}
			} else {
				message = mContext.getResources().getQuantityString(
						R.plurals.content_starts_in_minutes, minutesToAvailable.getMinutes(), minutesToAvailable.getMinutes()
				);
			}

			mFuture.setText(message);
			mFuture.setVisibility(View.VISIBLE);
			// The label is hidden again after FUTURE_EVENT_TEXT_MILLIS.
			mFutureEventTextTimer.start();
		}
	}

	public void setMeta(Media media) {
		if (media != null) {
			mTimeBasedRecordingType = 0;
			// The time-shift session captures only the first media set after
			// setTstvSessionStartTimestamp; later media do not replace it until logActivity clears
			// it.
			if (mTstvSessionStartMedia == null && mTstvSessionStartTimestamp > 0 && media != null) {
				mTstvSessionStartMedia = media;
			}
			mMedia = media;
			mSeekBar.setVisibility(View.VISIBLE);
			mTitle.setText(media.name);
			if (media.channel != null && media.channel.hasPoster()) {
				mChannelImage.setImageUrl(media.channel.posterUrl, Traxis.getDefaultImageLoader());
				mChannelImage.setVisibility(View.VISIBLE);
			} else {
				mChannelImage.setVisibility(View.GONE);
			}
			
			String metaShort = media.getShortMeta();
			mMeta.setText(metaShort);
			
			// With the source duration in use, buffering completion sizes the bar from the player
			// instead of the media.
			if (!mUseSourceDuration) {
				mSeekBar.setupSeekBar(media);
				if (mSeekBar.getOnProgressTickListener() == null) registerOnProgressTickListener();
				if (mSeekBar.getOnSeekBarChangeListener() == null) registerOnSeekBarChangeListener();
			}

			// setButtonVisibility maps INVISIBLE to shown but disabled, so on channels without
			// past playback replay and rewind stay on screen, greyed out.
			if (media.channel != null && !LinearRules.allowPastPlayback(media.channel)) {
				mSeekBar.setEnabled(false);
				setButtonVisibility(mReplayBtn, View.INVISIBLE);
				setButtonVisibility(mBackwardBtn, View.INVISIBLE);
				setForwardEnabled(false);

			} else {
				mSeekBar.setEnabled(true);

				// Replay is disabled for type 1 media whose start is at or before now minus the
				// channel's rolling buffer; with a 2 hour buffer at 20:00, a 17:30 start disables
				// it and an 18:30 start keeps it.
				setButtonVisibility(mReplayBtn, (media.type == 1 && !media.startsAt.isAfter(TraxisClock.getInstance().getDateTime().minus(LinearRules.getRealRollingBufferDuration(media.channel)))) ? View.INVISIBLE : View.VISIBLE);
				setButtonVisibility(mBackwardBtn, View.VISIBLE);

				// With a channel the forward button keeps whatever state it had; only media
				// without a channel enables it here.
				if (media.channel == null) setForwardEnabled(true);
			}

			// No channel removes the record button; otherwise it is enabled only when the flag is
			// absent and the record rules allow it, and shown disabled in every other case.
			if (media.channel == null) setButtonVisibility(mRecordBtn, View.GONE);
			else if (!media.hasFlag(1048576) && RecordRules.allowRecording(media)) setButtonVisibility(mRecordBtn, View.VISIBLE);
			else setButtonVisibility(mRecordBtn, View.INVISIBLE);

			setInfoButtonVisibility(View.VISIBLE);
			setButtonVisibility(mMuteBtn, View.VISIBLE);

			setButtonVisibility(mCompanionBtn, View.GONE);

			Content trailer = media.trailer;
			setButtonVisibility(mPushBtn, View.GONE); 

			if (mMetaLoadingListener != null) mMetaLoadingListener.onMetaLoaded(media);
		} else resetMeta();
	}

	/**
	 * Shows placeholder texts, hides the seek bar and disables replay, rewind and forward.
	 */
	private void resetMeta() {
		mSeekBar.setVisibility(View.GONE);
		mTitle.setText(R.string.player_sorry_no_metadata_title);
		mMeta.setText(R.string.player_sorry_no_metadata);
		setInfoButtonVisibility(View.INVISIBLE);
		setButtonVisibility(mReplayBtn, View.INVISIBLE);
		setButtonVisibility(mBackwardBtn, View.INVISIBLE);
		setButtonVisibility(mRecordBtn, View.GONE);
		setForwardEnabled(false);

		if (mMetaLoadingListener != null) {
			// The casts pick each overload so both listener methods learn there is no metadata.
			mMetaLoadingListener.onMetaLoaded((Media) null);
			mMetaLoadingListener.onMetaLoaded((Recording) null);
		}
		
		mTimeBasedRecordingType = 0;
	}

	public void setType(int type) {
		// type is a string resource id shown in the content-type label; the text is only set when
		// the id changes.
		if (mContentType != null & mCurrentContentType != type) {
			mCurrentContentType = type;
			mContentType.setText(type);
		}
	}

	/**
	 * True by default; set it before setMeta and before buffering completes, since both read it
	 * when sizing the seek bar.
	 */
	public void setUseSourceDuration(boolean value) {
		mUseSourceDuration = value;
	}

	public void setStream(Stream stream, long startOffset) {
		// Stored before the stream is set so onPrepared finds it.
		mStartOffset = startOffset;	
		setStream(stream);
	}

	public Stream getStream() {
		return mStream;
	}

	public void setStream(Stream stream) {
		// Must run before mStream is replaced, as the session of the previous stream is finished.
		boolean deactivate = (stream != null && (stream.type == 3 || stream.type == 1));
		// The previous session is finished with the position of the old stream; activity is logged
		// only when the new stream is type 3 or 1.
		finishSession(deactivate);

		mStream = stream;
		// A new stream is not ready until the player reports buffering completion again.
		mStreamReady = false;
		mPlayerPrepared = false;
		showLoadingSpinner();
		
		if (mStream != null && mPlayer != null) {
			// Starting the player's prepare cycle; the controls are shown while it loads.
			mPlayer.setStream(stream);
			setControlsVisibility(true);

			if (mActivityLogEnabled) {
				// Each new stream restarts the activity timer when logging is on, so logActivity
				// measures from this stream.
				mActivityLogStartMillis = TraxisClock.getInstance().getMillis();
			}
		}

		updateDebugBox();
	}

	public long getStartOffset() {
		// Hides the Long.MAX_VALUE marker that onPrepared leaves after applying an offset.
		return (mStartOffset == Long.MAX_VALUE) ? 0 : mStartOffset;
	}

	public void setStartOffset(long offset ){
		this.mStartOffset = offset;
	}

	public void setStartOffsetType(long startOffsetType) {
		this.mStartOffsetType = startOffsetType;
	}

	/**
	 * @return The current channel of which the stream is active.
	 */
	public String getCurrentStreamSourceId() {
		return mCurrentStreamSourceId;
	}

	/**
	 * Set the channel of which the stream is currently playing.
	 * @param sourceId The source id.
	 */
	public synchronized void setCurrentStreamSourceId(String sourceId) {
		mCurrentStreamSourceId = sourceId;
	}

	/**
	 * Get the source that has to be loaded next after unload the current source.
	 * @return The pending source.
	 */
	public Channel getPendingSource() {
		return mPendingSource;
	}

	/**
	 * Set source that has to be loaded next after unload current source.
	 * @param source New source.
	 */
	public synchronized void setPendingSource(Channel source) {
		mPendingSource = source;
	}

	/**
	 * @return {@code true} if currently loading and preparing the stream, {@code false} in all other cases.
	 */
	public boolean isStreamLoading() {
		return mStreamLoading;
	}
	
	/**
	 * Set the state of stream loading and prepare.
	 * @param loading The state of stream loading and prepare.
	 */
	public synchronized void setStreamLoading(boolean loading) {
		mStreamLoading = loading;
	}

	/**
	 * @return {@code true} if currently performing a manual stream stop(), {@code false} in all other cases.
	 */
	public boolean isStreamFinishing() {
		return mStreamFinishing;
	}

	/**
	 * Set the state of manually finishing the stream.
	 * @param finish The state of manually finishing the stream.
	 */
	public synchronized void setStreamFinishing(boolean finish) {
		mStreamFinishing = finish;
	}

	/**
	 * Returns player of this player wrapper.
	 * @return The player, NULL if not available.
	 */
	public TelviNexPlayer getPlayer() {
		return mPlayer;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void setControlsEnabled(boolean state) {
		setControlsEnabled(state, state);
	}

	/**
	 * The enabled flag is stored first because setControlsVisibility reads it.
	 */
	public void setControlsEnabled(boolean enabled, boolean visible) {
		mControlsEnabled = enabled;
		setControlsVisibility(visible);
	}

	public void setControlsVisibility(boolean visible) {
		Log.d(TAG, "setControlsVisibility: visible==" + visible
				+ ", mControlsEnabled==" + mControlsEnabled + ", mControlsVisible==" + mControlsVisible);

		// Show controls
		if (visible && mControlsEnabled) {
			// Only show controls if needed
			if (!mControlsVisible) {
				Animation controlAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_in);
				Animation backAnimation = AnimationUtils.loadAnimation(mContext, R.anim.top_slide_in);

				mControls.clearAnimation();
				mControls.startAnimation(controlAnimation);
				mControls.setVisibility(View.VISIBLE);

				if (mBackBtn != null && mBackBtn.isEnabled()) {
					mBackBtn.clearAnimation();
					mBackBtn.startAnimation(backAnimation);
					mBackBtn.setVisibility(View.VISIBLE);
				}

				mControlsVisible = true;

				// Below KitKat with a navigation bar, two raw flag bits are ORed into the decor
				// view's system UI visibility while the controls are up.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && ActionBarUtil.isNavigationBarPresent(mContext)) {
					int uiOptions = mContext.getWindow().getDecorView().getSystemUiVisibility();
					uiOptions |= 0x00000002;
					uiOptions |= 0x00000004;
					mContext.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				}

				if (mControlToggleListener != null) mControlToggleListener.onShowControls(this);
			} 
			// Runs on every show request, even when already visible, so each request pushes back
			// the auto-hide.
			mTimer.restart();
		}
		// Hide controls
		else if (mControls.getVisibility() == View.VISIBLE) {
			mTimer.cancel();

			Animation controlAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_slide_out);
			Animation backAnimation = AnimationUtils.loadAnimation(mContext, R.anim.top_slide_out);

			mControls.clearAnimation();
			mControls.startAnimation(controlAnimation);
			mControls.setVisibility(View.GONE);

			if (mBackBtn != null && mBackBtn.isEnabled()) {
				mBackBtn.clearAnimation();
				mBackBtn.startAnimation(backAnimation);
				mBackBtn.setVisibility(View.GONE);
			}

			mControlsVisible = visible;

			// Below KitKat with controls enabled, hiding the controls returns the window to
			// fullscreen and collapses the action bar.
			if (mControlsEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				int uiOptions;
				if (ActionBarUtil.isNavigationBarPresent(mContext)) {
					uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
				} else {
					uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
				mContext.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				ActionBarUtil.setActionBarHeight(0, mContext);
				mContext.getActionBar().hide();
			}

			if (mControlToggleListener != null) mControlToggleListener.onHideControls(this);
		}
	}

	public void toggleControlsVisibility() {
		setControlsVisibility(!mControlsVisible);
	}

	public void setForwardEnabled(boolean state) {
		// INVISIBLE keeps the button on screen but disabled, as setButtonVisibility maps it.
		setButtonVisibility(mForwardBtn, state ? View.VISIBLE : View.INVISIBLE);
	}

	public void setStopEnabled(boolean state) {
		setButtonVisibility(mStopBtn, state ? View.VISIBLE : View.INVISIBLE);
	}

	public void setRecordingEnabled(boolean state) {
		setButtonVisibility(mRecordBtn, state ? View.VISIBLE : View.INVISIBLE);
	}

	public void setMaximizable(boolean state) {
		setButtonVisibility(mMaximizeBtn, state ? View.VISIBLE : View.GONE);
	}

	public void setMinimizable(boolean state) {
		setButtonVisibility(mMinimizeBtn, state ? View.VISIBLE : View.GONE);
	}

	public void setBackButtonEnabled(boolean state) {
		// The enabled state is also set because setControlsVisibility only animates the back
		// button while it is enabled.
		setButtonVisibility(mBackBtn, state ? View.VISIBLE : View.GONE);
		if (mBackBtn != null) mBackBtn.setEnabled(state);
	}

	public void disableShowInfoButton(){
		mShowInfoButtonEnabled = false;
		setButtonVisibility(mInfoBtn, View.GONE);
	}
	
	/**
	 * Maximizing starts activity timing; minimizing logs the time watched since then.
	 */
	public void maximize() {
		if (mZoomListener != null) mZoomListener.onMaximize(this);
		setActivityLogEnabled(true);
	}

	public void minimize() {
		if (mZoomListener != null) mZoomListener.onMinimize(this);
		setActivityLogEnabled(false);
	}

	public void play() {
		// The restart is followed by a hide request, which cancels the timer again whenever the
		// controls were visible.
		mTimer.restart();

		setControlsVisibility(false);
		if (mStreamReady) {
			resetNoInteractionTimer();
			mPlaying = true;
			mPlayPending = false;

			// After a phone call, or when the pause started at 0, playback resumes here; otherwise
			// a pause longer than LONG_PAUSE_MILLIS hands resuming to the listener and the player
			// is not started.
			if (!mContext.isAfterPhoneCall()
					&& mResumePlaybackListener != null
					&& mPausedAtTime > 0
					&& TraxisClock.getInstance().getMillis() - mPausedAtTime > LONG_PAUSE_MILLIS) {
				mResumePlaybackListener.onResumeAfterLongPause(this);
			} else {
				mPlayer.start();
				mSeekBar.setPauseEnabled(false);
				mPlayBtn.setImageResource(R.drawable.ic_ctrl_pause);
				
				// create bookmark
				handleBookmark();
			}
			// Cleared on both paths so the next long-pause check needs a new pause.
			mPausedAtTime = 0;
			
			// Puts back the seek-bar listeners that onStop removed.
			if (mSeekBar.getOnProgressTickListener() == null) registerOnProgressTickListener();
			if (mSeekBar.getOnSeekBarChangeListener() == null) registerOnSeekBarChangeListener();
		} else mPlayPending = true;
	}

	private void doPause() {
		mPlayer.pause();
		mSeekBar.setPauseEnabled(true);
		mPlayBtn.setImageResource(R.drawable.ic_ctrl_play);
		// Read by play() for long-pause detection and by getMillisecondsSinceEventPlaybackStart
		// while paused.
		mPausedAtTime = TraxisClock.getInstance().getMillis();
	}

	public void pause() {
		mTimer.restart();

		// Flags change even when not ready, so buffering completion later applies the pause.
		mPlaying = false;
		mPlayPending = false;
		if (mStreamReady) {
			doPause();
			// Without a playback listener, forward is enabled since the paused position falls
			// behind live.
			if (mPlaybackListener != null) mPlaybackListener.onDidPausePlayback(this);
			else setForwardEnabled(true);
			
			// create bookmark
			handleBookmark();
		}
	}

	public void dismiss() {
		close(false);
	}
	
	private void close(boolean auto) {
		// Read before onStop, which clears mStreamReady and would make getCurrentTime return 0.
		long position = getCurrentTime();
		
		onStop();

		if (mCloseListener != null) mCloseListener.onClose(this, position, auto);
	}

	/**
	 * The back listener takes priority; without it the wrapper closes as a user action.
	 */
	private void back() {
		if (mBackListener != null) mBackListener.onBack();
		else close(false);
	}

	public void stop() {
		if (mStopListener != null && mStopListener.onStop()) {
			// handled by the stop listener
		} else if (mMedia != null && mMedia.type == 1 && (!mPlayer.isPlaying() || mPlayer.getStream().getTimeDifference() != 0)) {
			// If the stream is not ready this only marks a pending play, and jumpToLive then does
			// nothing.
			if (!mPlayer.isPlaying()) play();
			jumpToLive();
		} else {
			mTimer.restart();
			if (mStreamReady) {
				// A ready stream is stopped through the listener or by closing; before readiness
				// the button does nothing.
				if (mPlaybackListener != null) mPlaybackListener.onStop(this);
				else close(false);
			}
		}
	}

	public void jumpToLive() {
		mTimer.restart();
		
		if (mStreamReady) {
			if (mPlaybackListener != null) mPlaybackListener.onJumpToLive(this);
			else mPlayer.seekTo(mPlayer.getMaxPosition());
		}
	}

	public void replay() {
		mTimer.restart();
		
		if (mStreamReady) {
			if (mPlaybackListener != null) mPlaybackListener.onReplay(this);
			else mPlayer.seekTo(mPlayer.getMinPosition());
			
			// create bookmark
			handleBookmark();			
		}
	}

	public void seekBackwards() {
		mTimer.restart();
		
		if (mStreamReady) {
			if (mPlaybackListener != null) mPlaybackListener.onSeekBackward(this);
			else {
				long position = mPlayer.getCurrentPosition() - SEEK_MILLIS;
				// Current 300000 minus 60000 is 240000, below a minimum of 250000, so the seek
				// goes to 250000.
				mPlayer.seekTo(Math.max(mPlayer.getMinPosition(), position));
			}
			// create bookmark
			handleBookmark();
		}
	}
	
	public void seekForwards() {
		mTimer.restart();
		
		if (mStreamReady) {
			if (mPlaybackListener != null) mPlaybackListener.onSeekForward(this);
			else {
				long position = mPlayer.getCurrentPosition() + SEEK_MILLIS;
				// Current 450000 plus 60000 reaching a maximum of 500000 jumps to live rather than
				// seeking past it.
				if (position >= mPlayer.getMaxPosition()) jumpToLive();
				else mPlayer.seekTo(position);
			}

			// create bookmark
			handleBookmark();
		}
	}

	/**
	 * position is relative to the minimum and clamped to the maximum: minimum 1000, maximum 500000
	 * and position 600000 give 500000. The listener is called even before readiness, and a
	 * bookmark is always attempted.
	 */
	public void seekTo(long position) {
		mTimer.restart();
		
		if (mPlaybackListener != null) mPlaybackListener.onSeek(this, mSeekBar, position);
		else {
			if (mStreamReady) mPlayer.seekTo(Math.min(mPlayer.getMaxPosition(), mPlayer.getMinPosition() + position));
		}
		
		// create bookmark
		handleBookmark();
	}
	
	public void record() {
		if (mRecordListener != null) mRecordListener.onRecord(this);
	}

	public void mute() {
		
		if (mMuted){
			mPlayer.unmute();
		}
		else {
			mPlayer.mute();
		}
		// The button's selected state mirrors the local flag.
		mMuted = !mMuted;
		mMuteBtn.setSelected(mMuted);
	}
	
	public void companion() {
		List<String> devices = InHome.getInstance().getEndpointsNames();
		// indexOf gives -1 when the current endpoint is not listed, and then no device is
		// preselected.
		int selected = devices.indexOf(InHome.getInstance().getCurrentEndpointName());

		// Without devices no dialog is built.
		if (devices.isEmpty()) return;

		CompanionDialogBuilder builder = new CompanionDialogBuilder(mContext, mContext.getLayoutInflater());
		builder.setTitle(R.string.inhome_list_header);
		builder.setDevices(devices);
		if (selected >= 0) builder.setSelected(selected);		
		builder.setOnDeviceListener(new CompanionDialogBuilder.OnDeviceListener() {
			@Override
			public void onDeviceChoosed(String deviceName) {
				InHome.getInstance().setCurrentEndpointName(deviceName);
			}
		});

		builder.show();
	}

	public void push() {
		boolean playing = mPlayer.isPlaying();
		long progress = getPlayerProgress();

		String id = "";
		String type = "";

		// A recording takes priority over media. Type 2 media is pushed by title id; any other
		// media is pushed as time-shift content with the progress measured from the event start
		// instead of the stream start.
		if (mRecording != null) {
			id = mRecording.id;
			type = "Recording";
		} else if (mMedia != null) {
			if (mMedia.type == 2) {
				id = mMedia.titleId;
				type = "Title";
			} else {
				id = mMedia.id;
				type = "TSTV";

				progress = getMillisecondsSinceEventPlaybackStart();
			}
		}

		// Nothing is pushed when neither a recording nor media is set, as the id stays empty.
		if (!id.isEmpty()) {
			InHome.getInstance().pushMedia(id, type, progress, playing ? 1 : 0);
		}
	}

	public void updateAvailableLanguages() {
		// Both lists are rebuilt from scratch on each call, so a new stream's languages replace
		// the old ones.
		mAvailableAudioLanguages = new ArrayList<String>();
		mAvailableSubtitleLanguages = new ArrayList<String>();

		for (String lang : mPlayer.getAvailablesAudioLanguages()) {
			lang = Localizer.getLanguage(lang);
			String langName = Localizer.getLanguageName(lang);
			// Audio languages are deduplicated by display name, so two tracks in one language show
			// once; subtitle entries are not deduplicated.
			if (!mAvailableAudioLanguages.contains(langName)) mAvailableAudioLanguages.add(langName);
		}

		List<String> availableSubtitleLanguages = mPlayer.getAvailablesSubtitleLanguages();

		// The "no subtitle" entry goes first so list indexes are the player's subtitle index plus
		// one.
		mAvailableSubtitleLanguages.add(0, mContext.getString(R.string.player_no_subtitle_option));
		for (String lang : availableSubtitleLanguages) {
			lang = Localizer.getLanguage(lang);
			String langName = Localizer.getLanguageName(lang);
			mAvailableSubtitleLanguages.add(langName);
		}
	}

	public void updateSelectedLanguages() {
		int currentSubtitle;
		int currentAudio;

		String audioLang, subtitleLang;
		// A player subtitle index of -1 becomes 0, which shows "-" as no subtitle is selected.
		currentSubtitle = mPlayer.getCurrentSubtitle() + 1;
		currentAudio = mPlayer.getCurrentAudio();

		if (currentAudio < 0 || currentAudio >= mAvailableAudioLanguages.size()) audioLang = "-";
		else audioLang = mAvailableAudioLanguages.get(currentAudio).substring(0, 2);

		if (currentSubtitle <= 0 || currentSubtitle >= mAvailableSubtitleLanguages.size()) subtitleLang = "-";
		else subtitleLang = mAvailableSubtitleLanguages.get(currentSubtitle).substring(0, 2);

		mAudioBtn.setText(audioLang + "\n" + subtitleLang);
		setButtonVisibility(mAudioBtn, View.VISIBLE);
		// Overrides the line above: the button is only kept when there is more than one audio
		// language or any real subtitle, as the subtitle list always holds the "no subtitle"
		// entry.
		mAudioBtn.setVisibility((mAvailableAudioLanguages.size() > 1 || mAvailableSubtitleLanguages.size() > 1) ? View.VISIBLE : View.GONE);
	}

	public void showLanguageDialog() {
		int currentSubtitle;
		int currentAudio;

		if (mAvailableAudioLanguages == null) return;

		AudioDialogBuilder languageDialog = new AudioDialogBuilder(mContext);
		languageDialog.setTitle(R.string.player_choose_language_title);
		// The same plus-one offset as in updateSelectedLanguages, so the dialog highlights the
		// right subtitle row.
		currentSubtitle = mPlayer.getCurrentSubtitle() + 1;
		currentAudio = mPlayer.getCurrentAudio();

		languageDialog.setOnLanguageListener(new AudioDialogBuilder.OnLanguageSelectedListener() {

			@Override
			public void onLanguageSelected(int audio, int subtitle) {
				// The dialog's indices go straight to the player, then the button label is
				// refreshed.
				mPlayer.setAudioAndSubtitleLanguage(audio, subtitle);
				updateSelectedLanguages();
			}

		});

		languageDialog.setCloseButtonEnabled(true);

		languageDialog.setAudioLanguages(mAvailableAudioLanguages);
		languageDialog.setSelectedAudioLanguage(currentAudio);

		languageDialog.setSubtitleLanguages(mAvailableSubtitleLanguages);
		languageDialog.setSelectedSubtitleLanguage(currentSubtitle);
		languageDialog.show();
	}

	public long getCurrentTime() {
		if (mStreamReady && mPlayer != null && mStream != null) {
			// The stream's start position plus progress, e.g. start 3600000, minimum 0 and current
			// 120000 give 3720000; 0 until the stream is ready.
			return mStream.getStartPosition() + (mPlayer.getCurrentPosition() - mPlayer.getMinPosition());
		} else { 
			return 0;
		}
	}


	/**
	 * Calculates the milliseconds since the playback of the Media of this Player instance has started
	 * @return The milliseconds since playback of the Media started, 0 when called with earlier playback positions
	 */
	private long getMillisecondsSinceEventPlaybackStart() {
		if (getStream().startTime != null) {
			// With a stream start time, the event's offset into the stream is subtracted: an event
			// 900000 ms after the stream start and progress 1200000 give 300000; earlier positions
			// give 0.
			return Math.max(0, getPlayerProgress() - (mMedia.startsAt.getMillis() - getStream().startTime.getMillis()));
		} else {
			// While paused, the pause timestamp stands in for the current time.
			if (getPlayer().isPaused()) return mPausedAtTime - mMedia.startsAt.getMillis();
			long timeSinceStartsAt = TraxisClock.getInstance().getMillis() - mMedia.startsAt.getMillis();

			// The player position is added to the time since the event start and floored at 0:
			// 600000 since the start with position -120000 gives 480000, while position 50000
			// gives 650000, capped below to 600000.
			long maybeTimeSinceStartsAt = Math.max(0, getPlayer().getCurrentPosition() + timeSinceStartsAt);
			// Never report more than the time elapsed since the event start
			return Math.min(timeSinceStartsAt, maybeTimeSinceStartsAt);
		}
	}

	
	@Override
	public void onClick(View view) {
		// Every click counts as interaction, even on a button that then does nothing.
		resetNoInteractionTimer();
		if (view == mPlayBtn) {
			// Decided by the player's real state, not by mPlaying.
			if (mPlayer.isPlaying()) pause();
			else play();
		} else if (view == mBackBtn) back();
		else if (view == mStopBtn) stop();
		else if (view == mBackwardBtn) seekBackwards();
		else if (view == mForwardBtn) seekForwards();
		else if (view == mReplayBtn) replay();
		else if (view == mRecordBtn) record();
		else if (view == mMaximizeBtn) maximize();
		else if (view == mMinimizeBtn) minimize();
		else if (view == mMuteBtn) mute();
		else if (view == mAudioBtn) showLanguageDialog();
		else if (view == mCompanionBtn) companion();
		else if (view == mPushBtn) push();
	}

	private void setInfoButtonVisibility(int visibility) {
		if(mShowInfoButtonEnabled) {
			setButtonVisibility(mInfoBtn, visibility);
		}
	}

	/**
	 * VISIBLE shows and enables through Enabler, INVISIBLE keeps the view shown but disabled
	 * through Enabler, and any other value removes the view and disables it; a null view is
	 * ignored.
	 */
	private void setButtonVisibility(View button, int state) {
		if (button == null) return;
		switch(state){
		case View.VISIBLE: {
			button.setVisibility(View.VISIBLE);
			Enabler.enableView(button);
			break;
		}
		case View.INVISIBLE: {
			button.setVisibility(View.VISIBLE);
			Enabler.disableView(button);
			break;
		}
		default: { //View.GONE
			button.setVisibility(View.GONE);
			button.setEnabled(false);
			break;
		}
		}
	}

	private void updateDebugBox() {
		// Null when debug support is off, so the text is only built when the box is shown.
		if (mDebugBox != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Min: ");
			sb.append(mPlayer.getMinPosition());
			sb.append("\n");

			sb.append("Max: ");
			sb.append(mPlayer.getMaxPosition());
			sb.append("\n");

			sb.append("Pos: ");
			sb.append(mPlayer.getCurrentPosition());
			sb.append("\n");

			if (mStream != null) {
				sb.append("Str: ");
				sb.append(mStream.id);
				sb.append(mStream.isInHome() ? " [IH]" : "");
				sb.append("\n");

				sb.append("Start: ");
				sb.append(mStream.startTime);
				sb.append("\n");

				sb.append("Req.:  ");
				sb.append(mStream.requestedTime);
				sb.append("\n");

				sb.append("deltaT: ");
				sb.append(mStream.getTimeDifference());
			} else {
				sb.append("Str: n/a");
			}

			if (mPlaybackListener != null) {
				sb.append("\n");
				// Appends the playback listener's own state.
				sb.append(mPlaybackListener.onDebug());
			}

			mDebugBox.setText(sb.toString());
		}
	}

	public void cancelTimer() {
		mTimer.cancel();
	}

	private void handleBookmark() {

		// Reads the player position and, when the player holds an inner player, that player's
		// position as an offset.
		long playerPosition = mPlayer.getCurrentPosition();
		long offset = 0;

		if (mPlayer.getPlayer() != null) {
			offset = mPlayer.getPlayer().getPosition();
		}

		// A bookmark is only reported when the player has a positive maximum or the offset is
		// negative.
		if (mBookmarkListener != null && mPlayer != null && (mPlayer.getMaxPosition() > 0 || offset<0)) {
			// A positive position is used as is; otherwise the value is minus the minimum plus the
			// offset, e.g. minimum -300000 and offset -60000 give 240000.
			mBookmarkListener.onCreateBookmark(this, (playerPosition > 0) ? playerPosition : (mPlayer.getMinPosition() * -1) + offset);
		}
	}

	private void logActivity() {
		// A time-shift session takes priority: its first media is logged with the time since
		// setTstvSessionStartTimestamp, e.g. 1000000 to 1300000 gives 300000, and both fields are
		// cleared.
		if (mMedia != null) {
			if (mTstvSessionStartTimestamp > 0 && mTstvSessionStartMedia != null) {
				ActivityLog.broadcastEventViewed(mTstvSessionStartMedia, TraxisClock.getInstance().getMillis() - mTstvSessionStartTimestamp);
				mTstvSessionStartTimestamp = 0;
				mTstvSessionStartMedia = null;
			} else if (mActivityLogStartMillis > 0 && mMedia.type != 2) {
				ActivityLog.broadcastEventViewed(mMedia, TraxisClock.getInstance().getMillis() - mActivityLogStartMillis);
				mActivityLogStartMillis = 0;
			}
		}
	}

	public void setActivityLogEnabled(boolean enabled) {
		// Only a change of state acts: enabling stamps the start time, disabling logs the time
		// watched.
		if (mActivityLogEnabled != enabled) {
			mActivityLogEnabled = enabled;
			if (enabled) mActivityLogStartMillis = TraxisClock.getInstance().getMillis();
			else logActivity();
		}
	}

	public void resetNoInteractionTimer() {
		if (mNoInteractionTimer != null) {
			Log.d(TAG, "Reset no interaction timer");
			mNoInteractionTimer.restart();
		}
	}

	public void minimizeControlsBar(boolean correctWidth) {
		// The width is the screen width minus the navigation bar height less 18 when correcting,
		// e.g. 1920 with a 96 px bar gives 1920 - 78 = 1842.
		RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams)mControls.getLayoutParams();
		relParams.width = ActionBarUtil.getScreenSize(mContext, true).x - (correctWidth ? ActionBarUtil.getNavigationBarHeight(mContext) - 18 : 0);
		mControls.setLayoutParams(relParams);
	}

	/**
	 * A positive timestamp starts time-shift tracking; the next setMeta(Media) records the media,
	 * and logActivity reports and clears both.
	 */
	public void setTstvSessionStartTimestamp(long timestamp) {
		mTstvSessionStartTimestamp = timestamp;
	}

}
