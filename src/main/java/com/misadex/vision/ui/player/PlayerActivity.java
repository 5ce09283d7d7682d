/*
 * Base activity for full-screen playback. onCreate builds a PlayerWrapper and wires its close,
 * back, error and info callbacks, and the activity lifecycle and QLVActivity's phone-call and
 * hold/resume hooks then drive that wrapper. onPause and incoming calls record in mWasPlaying
 * whether playback was running, and resumePlayback applies any saved offset before playContent
 * restarts play only if that flag is set. Subclasses implement saveResumeOffset to fill
 * mPlayerResumeOffset, where Long.MAX_VALUE means no offset is pending. System UI is re-hidden on
 * window focus and, up to KitKat, by a visibility listener that lives between onStart and onStop.
 */
package com.misadex.vision.ui.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.QLVActivity;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.style.ActionBarUtil;

public abstract class PlayerActivity extends QLVActivity implements Response.ErrorListener, PlayerWrapper.OnShowInfoListener {

	private static final String TAG = "PlayerActivity";

	protected static final String PULL_PLAYRATE = "PULL_PLAYRATE";
	protected static final String PULL_POSITION = "PULL_POSITION";

	/**
	 * Long.MAX_VALUE means no saved offset. resumePlayback applies the offset only when it differs
	 * from this value, then resets it to this value.
	 */
	protected long mPlayerResumeOffset = Long.MAX_VALUE;
	/**
	 * Cleared in resumePlayback so that the next saveResumeOffset records a fresh position instead
	 * of keeping the old one.
	 */
	protected boolean mPlayerResumeOffsetSaved = false;

	protected PlayerWrapper mWrapper;
	/**
	 * Set when onPause or an incoming call finds the wrapper playing. playContent uses it once to
	 * restart play and then clears it.
	 */
	protected boolean mWasPlaying;
	/**
	 * Set by holdPlayback and checked by the close listener. It is cleared only in resumePlayback,
	 * and only when an offset was pending.
	 */
	protected boolean mPlaybackHeld = false;

	private DeviceRegistrator mRegistrator;
	private AlertDialog mErrorDialog;

	protected boolean mPullContent = false;
	protected int mPlayRate;
	protected long mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		findViewById(android.R.id.content).setBackgroundColor(Color.BLACK);

		mWrapper = new PlayerWrapper(this);
		mWrapper.setControlsEnabled(true);
		mWrapper.setOnCloseListener(new PlayerWrapper.OnCloseListener() {
			@Override
			public void onClose(PlayerWrapper wrapper, long progression, boolean finished) {

				// A close during or right after a phone call or screen lock, or while playback is
				// held, does not finish the activity, so playback can resume later.
				if (!isDuringPhoneCall() && !isAfterPhoneCall() && !isAfterScreenLock() && !mPlaybackHeld) {

					Intent data = new Intent();
					data.putExtra("ch.yuu.tv.TIME", progression);
					setResult(2, data);

					finish();
				}
			}
		});
		mWrapper.setOnShowInfoListener(this);
		mWrapper.setOnBackListener(new PlayerWrapper.OnBackListener() {
			@Override
			public void onBack() {
				finish();
			}
		});

		mWrapper.setOnErrorListener(new PlayerWrapper.OnErrorListener() {
			@Override
			public void onError(final PlayerWrapper player) {
				player.onStop();
				// Stopping the player comes first. The isShowing check keeps repeated errors from
				// stacking a second dialog over the first.
				if (mErrorDialog == null || !mErrorDialog.isShowing()) {
					mErrorDialog = new AlertDialogBuilder<>(PlayerActivity.this)
							.setTitle(R.string.error_playback_title)
							.setMessage(R.string.error_playback)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
									player.dismiss();
								}
							})
							.show();
				}
			}
		});

		mRegistrator = new DeviceRegistrator(this);
	}

	protected DeviceRegistrator getRegistrator() {
		return mRegistrator;
	}

	protected abstract void saveResumeOffset();

	@Override
	protected void onPause() {
		// The offset is saved before the wrapper is paused below.
		saveResumeOffset();
		super.onPause();

		// Pause playback while the activity is not in the foreground
		if (mWrapper.isPlaying()) {
			mWasPlaying = true;
			mWrapper.pause();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		registerSystemUiVisibilityListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mErrorDialog != null && mErrorDialog.isShowing()) {
			mErrorDialog.dismiss();
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mWrapper.onStop();
		// This cancels only Traxis requests tagged with this class's TAG.
		Traxis.cancelAll(TAG);
		unregisterSystemUiVisibilityListener();
	}

	@Override
	protected void onDestroy() {
		Traxis.cancelAll(TAG);
		if (mWrapper != null) {
			mWrapper.stop();
			mWrapper.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The hide flags are reapplied each time focus returns, for example after a dialog
			// closes.
			getWindow().getDecorView().setSystemUiVisibility(getHideSystemUIFlags());
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		ErrorListener listener = new ErrorListener(this);
		listener.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PlayerActivity.this.finish();
			}
		});
		listener.onErrorResponse(error);
	}

	@Override
	public void onShowInfo(final PlayerWrapper wrapper) {
		mWrapper.dismiss();
	}

	@Override
	protected void resumePlayback() {
		super.resumePlayback();

		if (mPlayerResumeOffset != Long.MAX_VALUE) {
			mWrapper.setStartOffset(mPlayerResumeOffset);

			// The start offset type is 1 for LivePlayerActivity and 2 for any other player.
			int type = 2;
			if (this instanceof LivePlayerActivity) {
				type = 1;
			}
			mWrapper.setStartOffsetType(type);

			// Clear resume progress
			mPlayerResumeOffset = Long.MAX_VALUE;
			mPlayerResumeOffsetSaved = false;
			mPlaybackHeld = false;
		}

		playContent();
	}

	protected void playContent() {
		if (mWasPlaying) {
			mWrapper.play();
			mWasPlaying = false;
		}
	}

	@Override
	protected void holdPlayback() {
		super.holdPlayback();
		mPlaybackHeld = true;
		// The stream is cleared and the wrapper dismissed, so resuming later reloads content
		// through playContent.
		mWrapper.setStream(null);
		mWrapper.dismiss();
	}

	@Override
	protected void onIncomingCallStarted() {
		super.onIncomingCallStarted();
		saveResumeOffset();
		if (mWrapper.isPlaying()) {
			mWasPlaying = true;
		}
		// saveResumeOffset and the mWasPlaying check run before holdPlayback, while the wrapper
		// still has its stream and playing state.
		holdPlayback();
		mWrapper.getPlayer().setDismissStreamOnNextDestroy();
	}

	@Override
	protected void onIncomingCallEnded() {
		// When a call ends while the screen is locked or just unlocked, playback is not resumed
		// here.
		if (!isScreenLocked() && !isAfterScreenLock()) {
			resumePlayback(); // Prepare player
		}
		super.onIncomingCallEnded();
	}

	private void registerSystemUiVisibilityListener() {
		// The listener is registered only on API levels up to KitKat. On all levels,
		// onWindowFocusChanged reapplies the flags.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
			Log.d(TAG, "Register system UI visibility change listener");

			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// If the reported visibility still has the fullscreen bit, the hide
							// flags are reapplied and drawables are snapped to their current
							// state. Otherwise only the action bar is hidden.
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
								PlayerActivity.this.hideSystemUI();
								PlayerActivity.this.getWindow().getDecorView().jumpDrawablesToCurrentState();
							} else {
								PlayerActivity.this.getActionBar().hide();
							}
						}
					});
		}
	}

	private void unregisterSystemUiVisibilityListener() {
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
			Log.d(TAG, "Unregister system UI visibility change listener");
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
		}
	}

	private int getHideSystemUIFlags() {
		// For example, on KitKat or newer the result is the three base flags plus HIDE_NAVIGATION
		// and IMMERSIVE_STICKY. Below KitKat with no navigation bar, only the three base flags
		// remain.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN;

		if (ActionBarUtil.isNavigationBarPresent(this)) {
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		// From KitKat on, HIDE_NAVIGATION is added whether or not a navigation bar was detected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		return flags;
	}

	private void hideSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(getHideSystemUIFlags());
	}

}
