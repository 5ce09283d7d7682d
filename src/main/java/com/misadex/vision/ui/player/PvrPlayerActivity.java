package com.misadex.vision.ui.player;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ch.brironex.tv.data.traxis.model.Media;
import ch.brironex.tv.data.traxis.model.Recording;
import ch.brironex.tv.data.traxis.model.Stream;

import com.android.volley.Response;
import com.google.common.base.Preconditions;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.inhome.InHomeStreamFactory;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.traxis.requests.BookmarkRequest;
import com.misadex.vision.traxis.requests.ChildRecordingsRequest;
import com.misadex.vision.ui.common.AlertDialogBuilder;
import com.misadex.vision.ui.common.ContinueWatchingActivity;
import com.misadex.vision.ui.common.ErrorListener;
import com.misadex.vision.ui.epg.MediaDetailActivity;

/**
 * Plays a recording. It can start from the beginning, from a passed position, or from the
 * recording's bookmark after asking the user.
 */
public class PvrPlayerActivity extends PlayerActivity {

	private static final String TAG = "PvrPlayerActivity";
	private static final String TIME_BASED_RECORDING_TYPE = "TIME_BASED_RECORDING_TYPE";

	private String mRecordingId;
	private String mContentId;
	private Recording mRecording;
	private String mEventId;

	private int mTimeBasedRecordingType;

	/**
	 * Returns an Intent that may be used to start {@code PvrPlayerActivity}.
	 * 
	 * @param recording
	 *            The {@link Recording} that should be played
	 * @return The Intent
	 */
	public static Intent createIntent(Recording recording) {
		Preconditions.checkNotNull(recording);
		return createIntent(recording.id, recording.contentId);
	}

	/**
	 * Returns an Intent that may be used to start {@code PvrPlayerActivity}.
	 * Offset will be pulled to {@code PvrPlayerActivity}.
	 * @param recording
	 *            The {@link Recording} that should be played
	 * @param playRate
	 *            Must be 1 for start with playing or 0 for start with pause.
	 * @param position
	 *            Offset in ms to start with.
	 * @return The Intent
	 */
	public static Intent createIntent(Recording recording, int playRate, long position) {

		// Type 0 means not time based.
		return createIntent(recording, playRate, position, 0);
	}
	
	/**
	 * Returns an Intent that may be used to start {@code PvrPlayerActivity}.
	 * Offset will be pulled to {@code PvrPlayerActivity}.
	 * @param recording
	 *            The {@link Recording} that should be played
	 * @param playRate
	 *            Must be 1 for start with playing or 0 for start with pause.
	 * @param position
	 *            Offset in ms to start with.
	 * @param type time based recording type, 0 for none
	 * @return The Intent
	 */
	public static Intent createIntent(Recording recording, int playRate, long position, int type) {

		Preconditions.checkNotNull(recording);
		Intent intent = createIntent(recording.id, recording.contentId);
		intent.putExtra(PULL_PLAYRATE, playRate);
		intent.putExtra(PULL_POSITION, position);
		intent.putExtra(TIME_BASED_RECORDING_TYPE, type);
		return intent;
	}
	
	/**
	 * Returns an Intent that may be used to start {@code PvrPlayerActivity}.
	 * Offset will be pulled to {@code PvrPlayerActivity}.
	 * @param recording
	 *            The {@link Recording} that should be played
	 * @param position
	 *            Offset in ms to start with or 0 for the beginning.
	 * @param type time based recording type, 0 for none
	 * @return The Intent
	 */
	public static Intent createIntent(Recording recording, long position, int type) {

		Preconditions.checkNotNull(recording);
		Intent intent = createIntent(recording.id, recording.contentId);
		// No play rate is added, so mPullContent stays false. With type 0 this position is ignored
		// and playback starts from the beginning.
		intent.putExtra(PULL_POSITION, position);
		intent.putExtra(TIME_BASED_RECORDING_TYPE, type);
		return intent;
	}

	/**
	 * Returns an Intent that may be used to start {@code PvrPlayerActivity}.
	 * 
	 * @param id
	 *            The recording id
	 * @param contentId
	 *            The content id
	 * @return The Intent
	 */
	public static Intent createIntent(String id, String contentId) {
		// Only the content id is required. The recording id may be null.
		Preconditions.checkNotNull(contentId);
		Intent intent = new Intent("ch.yuu.tv.PLAY_PVR");
		intent.putExtra("ch.yuu.tv.EXTRA_ID", id);
		intent.putExtra("ch.yuu.tv.EXTRA_CONTENT_ID", contentId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRecordingId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_ID");
		mContentId = getIntent().getStringExtra("ch.yuu.tv.EXTRA_CONTENT_ID");

		// Pulled playback depends on whether the play rate extra is present, not on its value.
		// When absent, the rate defaults to 1 (playing).
		mPullContent = getIntent().hasExtra(PULL_PLAYRATE);
		mPlayRate = getIntent().getIntExtra(PULL_PLAYRATE, 1);
		mPosition = getIntent().getLongExtra(PULL_POSITION, 0);

		mWrapper.setType(R.string.player_content_recording);
		mWrapper.setUseSourceDuration(true);
		mWrapper.setOnBookmarkListener(new PlayerWrapper.OnBookmarkListener() {
			@Override
			public void onCreateBookmark(PlayerWrapper wrapper, long progression) {
				// A bookmark is stored only after the metadata has loaded, and only for a known
				// title and a non-negative position.
				if (mRecording != null && mRecording.titleId != null && progression >= 0) {
					Log.d(TAG, ">>> Creating bookmark at " + progression);
					BookmarkRequest.update(Traxis.getDefaultQueue(), mRecording.titleId, progression);
				}
			}
		});
		mWrapper.setOnCloseListener(new PlayerWrapper.OnCloseListener() {
			@Override
			public void onClose(PlayerWrapper wrapper, long progression, boolean finished) {

				if (finished && mRecording != null && mRecording.events != null && !mRecording.events.isEmpty()) {
					// Playback finished, continue with the recording's first event
					Intent recordingIntent = ContinueWatchingActivity.createIntent(mRecording.events.get(0), 1);
					startActivity(recordingIntent);
					finish();

				} else if (!isAfterScreenLock() && !isAfterPhoneCall() && !mPlaybackHeld) {
					finish();
				}
			}
		});
		mWrapper.setOnResumePlaybackListener(new PlayerWrapper.OnResumePlaybackListener() {
			@Override
			public void onResumeAfterLongPause(PlayerWrapper player) {
				// After a long pause the stream is fetched again and continues at the current
				// position without pausing.
				loadDataSource(player.getPlayer().getCurrentPosition(), false);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read again on every resume because onSaveInstanceState writes the current type and
		// progress back into the intent.
		mTimeBasedRecordingType = getIntent().getIntExtra(TIME_BASED_RECORDING_TYPE, 0);
		mPosition = getIntent().getLongExtra(PULL_POSITION, 0);

		// If player was paused cause of a phone call or a screen lock, we do not
		// want to reload the metadata
		if (!isAfterPhoneCall() && !isAfterScreenLock() && !mWrapper.getPlayer().isPlaying()
				&& !mWrapper.getPlayer().isPaused()) {
			loadMeta();
		}
	}

	@Override
	protected void onPause() {
		Traxis.cancelAll(TAG);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getIntent().putExtra(TIME_BASED_RECORDING_TYPE, mTimeBasedRecordingType);
		getIntent().putExtra(PULL_POSITION, mWrapper.getPlayerProgress());
	}

	private void loadMeta() {
		Traxis.add(
				new ChildRecordingsRequest.Builder(mRecordingId, AuthManager.getInstance().getProfileContext())
						.listener(new Response.Listener<Recording>() {
							@Override
							public void onResponse(Recording recording) {

								mRecording = recording;
								mEventId = recording.eventId;

								mWrapper.setMeta(recording);
								mWrapper.setTimeBasedRecordingType(mTimeBasedRecordingType);

								registerAndLoadDataSource();
							}
						}).errorListener(new ErrorListener(this)).build(),
				TAG);
	}

	private void registerAndLoadDataSource() {
		getRegistrator().register(new DeviceRegistrator.RegistrationListener() {
			@Override
			public void onDeviceRegistered() {
				// With no pulled position and no time-based type, playback starts at 0. This path
				// can still show the bookmark prompt.
				if (!mPullContent && mTimeBasedRecordingType == 0) {
					// Normal playback from the beginning
					loadDataSource(0, false);
				} else {
					// Play rate 0 starts the stream paused.
					loadDataSource(mPosition, (mPlayRate == 0 ? true : false));
				}
			}

			@Override
			public void onDeviceRegistrationError() {
				Log.e(TAG, "oops failed to register device");
				finish();
			}
		});
	}

	private void loadDataSource(final long position, final boolean pause) {

		if (mRecording != null) {
			Traxis.add(InHomeStreamFactory.forContent(mContentId, mRecording.channel.name,
					new Response.Listener<Stream>() {

						@Override
						public void onResponse(final Stream stream) {

							if (pause) {
								mWrapper.pause();
							}
							
							// An explicit position is used as is. Type 2 also uses it when the
							// position is 0, which skips the bookmark logic.
							if (position > 0 || mTimeBasedRecordingType == 2) {
								mWrapper.setStream(stream, position);
							} else {

								// A duration of zero yields 0 instead of dividing by zero.
								double percent = ((mRecording.getRealDurationInMillis() > 0)
										? mRecording.bookmark * 1000.0 / mRecording.getRealDurationInMillis()
										: 0);

								// After a phone call or a screen lock, or with a bookmark of 120
								// or less, playback starts from the beginning without a prompt.
								if (isAfterPhoneCall() || isAfterScreenLock() || (mRecording.bookmark <= 120 || percent >= 0.95)) {
									mWrapper.setStream(stream);
								} else {
									// The bookmark is in seconds. For example, 300 is offered as
									// 300000 ms.
									onAskForBookmark(stream, mRecording.bookmark * 1000);
								}
							}

							// Lets saveResumeOffset capture the position again for the new stream.
							mPlayerResumeOffsetSaved = false;
						}
					}, PvrPlayerActivity.this, TAG), TAG);
		}
	}

	/**
	 * Restart plays from 0. Continue and cancel both resume at the bookmark, which is passed as
	 * the start offset and also sought to.
	 */
	protected void onAskForBookmark(final Stream stream, final long bookmark) {
		new AlertDialogBuilder<>(PvrPlayerActivity.this)
				.setCancelable(true)
				.setTitle(R.string.prompt_start_from_beginning)
				.setPositiveButton(R.string.prompt_start_from_beginning_restart,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								mWrapper.setStream(stream);
							}
						})
				.setNegativeButton(R.string.prompt_start_from_beginning_continue,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
								mWrapper.setStream(stream, bookmark);
								mWrapper.seekTo(bookmark);
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						dialog.dismiss();
						mWrapper.setStream(stream, bookmark);
						mWrapper.seekTo(bookmark);
					}
				}).show();
	}

	@Override
	public void onShowInfo(final PlayerWrapper wrapper) {
		mWrapper.getPlayer().setDismissStreamOnNextDestroy();
		if (mTimeBasedRecordingType != 0 && mRecording != null && mRecording.events != null) {
			// Converts the player progress into an absolute time so it can be matched against the
			// event times.
			long playerProgress = mRecording.startTime.getMillis() + wrapper.getPlayerProgress();
			
			for (Media event : mRecording.events) {
				// Events cover start inclusive to end exclusive, so a boundary instant matches
				// only the later event.
				if (event.startsAt.getMillis() <= playerProgress && playerProgress < event.endsAt.getMillis()) {
					// Switch from time to event based recording
					if (mTimeBasedRecordingType == 2) {
						mTimeBasedRecordingType = 1;
						mWrapper.setTimeBasedRecordingType(mTimeBasedRecordingType);
					}
					
					startActivity(MediaDetailActivity.createIntent(event, 1, mRecording.id));
					break;
				}
			}
		} else if (mEventId != null) {
			// Kept so the same position is available when the user returns from the detail screen.
			mPosition = mWrapper.getPlayerProgress();
			startActivity(MediaDetailActivity.createIntent(mEventId));
		} else {
			mWrapper.dismiss();
		}
	}

	@Override
	protected void playContent() {
		// Fetches the stream again at the offset set by resumePlayback. The base class then
		// resumes only if the player was playing before.
		loadDataSource(mWrapper.getStartOffset(), false);
		super.playContent();
	}

	@Override
	protected void saveResumeOffset() {
		// Only the first call for each stream records the position. A later onPause after
		// holdPlayback cleared the stream cannot overwrite the saved offset.
		if (!mPlayerResumeOffsetSaved) {
			mPlayerResumeOffset = mWrapper.getCurrentPosition();
			mPlayerResumeOffsetSaved = true;
		}
	}
}
