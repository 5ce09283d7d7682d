/*
 * Reports the power condition as JSON each time the system broadcasts a battery change. It gives
 * the ConditionWatcher base a filter for that broadcast, the POWER filter tag, and an acquire step
 * that builds a fresh PowerCondition for each received intent and returns its JSON.
 */
package com.norvavo.android.conditions.power;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.conditions.ConditionWatcher;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Sends the power condition when the battery changes.
 */
public class PowerConditionWatcher extends ConditionWatcher {

    public PowerConditionWatcher(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    @Override
    protected BootstrapConfiguration.Filter getFilter() {
        return BootstrapConfiguration.Filter.POWER;
    }

    @Override
    protected JSONObject acquire(Intent intent) {
        PowerCondition condition = new PowerCondition(context);
        // This is the one condition here that is handed the received broadcast intent.
        condition.acquire(intent);
        return condition.toJson();
    }
}
