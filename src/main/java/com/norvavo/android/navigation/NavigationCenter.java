package com.norvavo.android.navigation;

import android.content.Context;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.ui.ProblemActivity;

import ext.javax.inject.Inject;

/**
 * Moves between the SDK's screens: back to the problem report when a screen recording stops.
 */
public class NavigationCenter {

    @Inject Context context;

    public NavigationCenter() {
        DaggerInjector.get().inject(this);
    }

    public void onScreenRecordingStopped() {
        ProblemActivity.start(context);
    }
}
