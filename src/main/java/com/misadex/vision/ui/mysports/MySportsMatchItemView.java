/*
 * Shows one sports match as a tappable row, with name, title, team logos, time range and channel
 * logo. Each constructor inflates the layout into this view and then calls onFinishInflate itself,
 * so the child fields are set before setMatch runs. setMatch fills the children from the match and
 * stores it for the click listener, or hides the row when the match is null.
 */
package com.misadex.vision.ui.mysports;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.brironex.tv.traxis.model.MySportsMatch;

import com.android.volley.toolbox.NetworkImageView;
import com.misadex.vision.R;
import com.misadex.vision.traxis.Traxis;

public class MySportsMatchItemView extends RelativeLayout {
	private MySportsMatch mMatch;
	private TextView mName;
	private NetworkImageView mTeam1Logo;
	private NetworkImageView mTeam2Logo;
	private TextView mTitle;
	private TextView mTime;
	private NetworkImageView mChannelLogo;

	public MySportsMatchItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.my_sports_match_item, this, true);
		// A view built in code gets no framework onFinishInflate call, so it is called here;
		// without it every child field stays null and setMatch would fail.
		onFinishInflate();
	}

	public MySportsMatchItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.my_sports_match_item, this, true);
		// When this view itself comes from XML, the framework calls onFinishInflate again later,
		// which only repeats the same lookups.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Each lookup depends on the id existing in my_sports_match_item; a missing id leaves the
		// field null.
		mName = (TextView) findViewById(R.id.name);
		mTeam1Logo = (NetworkImageView) findViewById(R.id.team1_logo);
		mTeam2Logo = (NetworkImageView) findViewById(R.id.team2_logo);
		mTitle = (TextView) findViewById(R.id.title);
		mTime = (TextView) findViewById(R.id.time);
		mChannelLogo = (NetworkImageView) findViewById(R.id.channel_logo);
	}

	public void setMatch(MySportsMatch match) {    	
    	// Stored so the click listener opens whichever match was set last.
    	mMatch = match;
    	
    	if (mMatch != null) {
    		mName.setText(match.getName());
    		mTitle.setText(match.getTitle());   
    		
    		// Passing a null icon clears one left by an earlier recorded match, so only recorded
    		// matches show the record icon at the end of the title.
    		Drawable recordIcon = null;
    		if (mMatch.isRecorded()) {
    			recordIcon = getContext().getResources().getDrawable(R.drawable.ic_ctrl_record);
    		}
    		mTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, recordIcon, null);

			mTeam1Logo.setImageUrl(match.getTeam1().getLogoUrl(), Traxis.getDefaultImageLoader());
			mTeam2Logo.setImageUrl(match.getTeam2().getLogoUrl(), Traxis.getDefaultImageLoader());
			// A match from 20:15 to 22:00 on 3 March reads "03.03. 20:15-22:00"; the end time
			// carries no date.
			mTime.setText(match.getStartAt().toString("dd.MM. HH:mm") + "-" + match.getEndsAt().toString("HH:mm"));	
			
			mChannelLogo.setImageUrl(mMatch.getChannel().posterUrl, Traxis.getDefaultImageLoader());		
			
	    	setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads mMatch when tapped, not when the listener was created.
					getContext().startActivity(MySportsDetailActivity.createIntent(getContext(), mMatch));				
				}
			});

	    	setVisibility(View.VISIBLE);
    	} else {    		
    		// GONE also removes the row from layout, so no blank space is left.
    		setVisibility(View.GONE);
    	}
    }
}
