/*
 * Shows one club match (current, next or last) as a tappable card: name, team logos, date, time
 * range, channel logo and a bar showing how much of the match has run. The constructors chain to
 * the three-argument one, which inflates the layout and calls onFinishInflate to look up the
 * children. setMatch fills them from the match, colours past dates as inactive and places progress
 * by the Traxis clock, or hides the card for null.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.brironex.tv.data.utils.TraxisClock;
import ch.brironex.tv.traxis.model.MySportsMatch;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;

public class MySportsMyClubMatchItemView extends RelativeLayout {
	private TextView mName;
	private NetworkImageView mTeam1Logo;
	private NetworkImageView mTeam2Logo;
	private TextView mDate;
	private TextView mTime;
	private NetworkImageView mChannelLogo;
	private SeekBar mProgress;

	public MySportsMyClubMatchItemView(Context context) {
		this(context, null, 0);
	}

	public MySportsMyClubMatchItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MySportsMyClubMatchItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(R.layout.my_sports_my_club_match_item, this, true);
		// Inflating into this view from code brings no framework onFinishInflate call, so it runs
		// here to set the child fields that setMatch uses.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		mName = (TextView) findViewById(R.id.name);
		mTeam1Logo = (NetworkImageView) findViewById(R.id.team1_logo);
		mTeam2Logo = (NetworkImageView) findViewById(R.id.team2_logo);
		mDate = (TextView) findViewById(R.id.date);
		mTime = (TextView) findViewById(R.id.time);
		mChannelLogo = (NetworkImageView) findViewById(R.id.channel_logo);
		mProgress = (SeekBar) findViewById(R.id.progress);
	}

	public void setMatch(final MySportsMatch match) {
		if (match != null) {
			mName.setText(match.getName());

			mTeam1Logo.setImageUrl(match.getTeam1().getLogoUrl(), Traxis.getDefaultImageLoader());
			mTeam2Logo.setImageUrl(match.getTeam2().getLogoUrl(), Traxis.getDefaultImageLoader());
			mDate.setText(match.getStartAt().toString("dd.MM."));
			int textColor;
			// A match that has already ended gets the inactive date colour; running and upcoming
			// matches keep the normal one.
			if (match.getEndsAt().isBefore(TraxisClock.getInstance().getDateTime())) {
				textColor = getContext().getResources().getColor(R.color.my_sports_text_inactive);
			} else {
				textColor = getContext().getResources().getColor(R.color.my_sports_text);
			}
			mDate.setTextColor(textColor);
			// A match from 20:15 to 22:00 reads "20:15 - 22:00".
			mTime.setText(match.getStartAt().toString("HH:mm") + " - " + match.getEndsAt().toString("HH:mm"));
			mChannelLogo.setImageUrl(match.getChannel().posterUrl, Traxis.getDefaultImageLoader());

			// Progress is the elapsed share in percent. For a 20:00 to 22:00 match with the clock
			// at 21:00, duration is 7,200,000 ms and progress is 3,600,000 × 100 / 7,200,000 = 50.
			float duration = match.getEndsAt().getMillis() - match.getStartAt().getMillis();
			int progress = (int) ((TraxisClock.getInstance().getMillis() - match.getStartAt().getMillis()) * 100.0F / duration);
			// Before the start the value is negative and after the end it passes 100. The bar is
			// then INVISIBLE, keeping its space so the card's layout does not shift.
			if (progress >= 0 && progress <= 100) {
				mProgress.setProgress(progress);
				mProgress.setVisibility(VISIBLE);
			} else {
				mProgress.setVisibility(INVISIBLE);
			}

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the detail screen for the match captured when setMatch was called.
					getContext().startActivity(
									MySportsDetailActivity.createIntent(
											getContext(),
											match));
				}
			});

			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}
}
