/*
 * A clickable card for a live sports event that shows its title, a record marker, its time range,
 * the channel logo, a poster and a progress bar; a click opens the detail activity for the bound
 * event. On devices other than normal size, a player view is looked up and, if a PipWrapper was
 * set earlier, bound to the event's channel. The poster stays up until buffering completes.
 * Progress is refreshed every five seconds while the view is shown, and setEvent must come first
 * because the refresher reads the event.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsEvent;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.traxis.Traxis;
import com.misadex.vision.ui.player.PipWrapper;
import com.misadex.vision.ui.player.TelviNexPlayer;

public class MySportsLiveEventView extends RelativeLayout {

	private static final long PROGRESS_BAR_REFRESH_INTERVAL_MS = 5000L;
	private final TextView mTitle;
	private final NetworkImageView mPoster;
	private final TextView mTime;
	private final NetworkImageView mChannel;
	private final SeekBar mProgress;

	@Nullable
	private TelviNexPlayer mPlayer;
	@Nullable
	private PipWrapper mPlayerWrapper;
	private MySportsEvent mEvent;
	private Handler mRefreshHandler = new Handler();

	/**
	 * The runnable posts itself again only while the view is shown. Once hidden, the chain stops
	 * until setEvent posts it again.
	 */
	private Runnable mRefresher = new Runnable() {
		@Override
		public void run() {
			setProgress();
			if (isShown()) {
				mRefreshHandler.postDelayed(this, PROGRESS_BAR_REFRESH_INTERVAL_MS);
			}
		}
	};


	public MySportsLiveEventView(Context context) {
		this(context, null);
	}

	public MySportsLiveEventView(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MySportsLiveEventView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.my_sports_live_event_view, this);
		
		mTitle = (TextView) findViewById(R.id.title);
		mPoster = (NetworkImageView) findViewById(R.id.poster_image);
		mTime = (TextView) findViewById(R.id.time);
		mChannel = (NetworkImageView) findViewById(R.id.channel_logo);
		mProgress = (SeekBar) findViewById(R.id.progress);
		// The player is looked up only on devices other than normal size; on phones it stays null
		// and is passed to the wrapper as it is.
		if (!AuthManager.getDevice().isNormal()) {
			mPlayer = (TelviNexPlayer) findViewById(R.id.player);
		}
		

		mPoster.setDefaultImageResId(R.drawable.fallback_image_tv_sports);
		mPoster.setErrorImageResId(R.drawable.fallback_image_tv_sports);

		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Clicks before setEvent do nothing.
				if (mEvent != null) {
					context.startActivity(MySportsDetailActivity.createIntent(context, mEvent));
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mPlayerWrapper != null) {
			mPlayerWrapper.cancel();
		}
	}

	/**
	 * Pending progress refreshes are dropped whenever a child view is removed through this method.
	 */
	@Override
	public void removeView(View view) {
		mRefreshHandler.removeCallbacksAndMessages(null);
		super.removeView(view);
	}

	/**
	 * The wrapper has to be set before setEvent for the player and channel to be bound; its
	 * buffering listener hides the poster once playback is ready.
	 */
	public void setPlayerWrapper(@NonNull PipWrapper playerWrapper) {
		mPlayerWrapper = playerWrapper;
		mPlayerWrapper.setBufferingListener(new TelviNexPlayer.OnBufferingListener() {
			@Override
			public void onBufferingCompletion(TelviNexPlayer player) {
				// Hide poster image once playback has buffered
				mPoster.setVisibility(View.GONE);
			}

			@Override
			public void onBufferingStart(TelviNexPlayer player) {
			}
		});
	}

	public void setEvent(MySportsEvent event) {
		mEvent = event;
		mTitle.setText(event.getTitle());
		if (mEvent.isRecorded()) {
			Drawable ic_ctrl_record = getContext().getResources().getDrawable(R.drawable.ic_ctrl_record);
			mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, ic_ctrl_record, null);
		} else {
			mTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		String startTime = event.getStartAt().toString("HH:mm");
		String endTime = event.getEndsAt().toString("HH:mm");
		mTime.setText(startTime + "-" + endTime);

		mChannel.setImageUrl(event.getChannel().posterUrl, Traxis.getDefaultImageLoader());
		mPoster.setImageUrl(event.getPosterUrl(), Traxis.getDefaultImageLoader());
		// The poster is made visible again for each new event, so it covers the player until
		// buffering completes again.
		mPoster.setVisibility(View.VISIBLE);

		if (mPlayerWrapper != null) {
			mPlayerWrapper.setTelviNexPlayer(mPlayer);
			mPlayerWrapper.setChannel(event.getChannel());
		}
		setProgress();

		// reset progress bar refresher
		mRefreshHandler.removeCallbacksAndMessages(null);
		mRefreshHandler.postDelayed(mRefresher, PROGRESS_BAR_REFRESH_INTERVAL_MS);
	}

	private void setProgress() {
		// Progress is elapsed time over duration times 100, cut to an int. For example, an event
		// from 20:00 to 22:00 viewed at 20:30 gives 30 of 120 minutes, so 25. Values before the
		// start or after the end fall outside 0 to 100, and ProgressBar clamps them to its range.
		float durationMs = mEvent.getEndsAt().getMillis() - mEvent.getStartAt().getMillis();
		int percent = (int) ((TraxisClock.getInstance().getMillis() - mEvent.getStartAt().getMillis()) * 100.0F / durationMs);
		mProgress.setProgress(percent);
	}
}
