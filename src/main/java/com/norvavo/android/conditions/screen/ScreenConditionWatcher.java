/*
 * Resends the screen snapshot on screen-on, screen-off and configuration-change broadcasts. It
 * tags the snapshot with the SCREEN filter and builds a new ScreenCondition for each broadcast.
 */
package com.norvavo.android.conditions.screen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.conditions.ConditionWatcher;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Sends the screen condition when the screen turns on or off or the configuration changes.
 */
public class ScreenConditionWatcher extends ConditionWatcher {

    public ScreenConditionWatcher(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // One filter matches all three actions, so a rotation (a configuration change) and a
        // power-button press both trigger a resend.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        return filter;
    }

    @Override
    protected BootstrapConfiguration.Filter getFilter() {
        return BootstrapConfiguration.Filter.SCREEN;
    }

    @Override
    protected JSONObject acquire(Intent intent) {
        ScreenCondition condition = new ScreenCondition(context);
        // The intent itself is not read; the state is sampled fresh from the context at the moment
        // the broadcast arrives.
        condition.acquire();
        return condition.toJson();
    }
}
