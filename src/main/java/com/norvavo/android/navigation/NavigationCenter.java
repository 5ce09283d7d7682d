package com.norvavo.android.navigation;

import android.content.Context;

import com.norvavo.android.inject.DaggerInjector;

import ext.javax.inject.Inject;

/**
 * Moves between the SDK's screens and notifications: when a screen recording stops, its
 * notification goes (the recording session then opens the problem report again).
 */
public class NavigationCenter {

    @Inject Context context;

    public NavigationCenter() {
        DaggerInjector.get().inject(this);
    }

    public void onScreenRecordingStopped() {
        DaggerInjector.get().getNotifier().cancelVideoNotification();
    }
}
