/*
 * Hosts the rating bar and copies every rating it reports into the report held by the injector.
 */
package com.norvavo.android.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;

/**
 * Defines a contract of tap rating fragment view.
 */
public class FeedbackRatingFragment extends Fragment implements ApplauseRatingBar.OnRatingChangeListener {
	
	ApplauseRatingBar ratingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.applause_feedback_rating_fragment, container, false);

		int defaultRating = getResources().getInteger(R.integer.applause_default_rating);
		
		ratingBar = (ApplauseRatingBar)v.findViewById(R.id.applause_rating_bar);
		// The listener is registered before the default rating is set because setRating notifies
		// it, so the default reaches the report without a touch. A default outside the bar's range
		// is ignored, and nothing is written.
		ratingBar.setOnRatingBarChangeListener(this);
		ratingBar.setRating(defaultRating);
		
		return v;
	}

    @Override
    public void onRatingChanged(int rating) {
        DaggerInjector.get().getReport().rating = rating;
    }
}
