package com.norvavo.android.ui;

import android.app.Fragment;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;

import ext.javax.inject.Inject;

/**
 * The feedback screen's description part.
 */
public class FeedbackDescriptionFragment extends Fragment {

    @Inject Report report;

    public FeedbackDescriptionFragment() {
        DaggerInjector.get().inject(this);
    }
}
