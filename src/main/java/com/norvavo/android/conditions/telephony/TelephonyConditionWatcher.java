/*
 * Resends the telephony snapshot when airplane mode changes or the SIM state changes. It tags the
 * snapshot with the TELEPHONY filter and creates a new TelephonyCondition, injected afresh, for
 * each broadcast.
 */
package com.norvavo.android.conditions.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.conditions.ConditionWatcher;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Sends the telephony condition when airplane mode or the SIM's service changes.
 */
public class TelephonyConditionWatcher extends ConditionWatcher {

    public TelephonyConditionWatcher(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The SIM state action is given by its string value rather than a public Intent constant.
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        return filter;
    }

    @Override
    protected BootstrapConfiguration.Filter getFilter() {
        return BootstrapConfiguration.Filter.TELEPHONY;
    }

    @Override
    protected JSONObject acquire(Intent intent) {
        // Each broadcast creates a new instance, so injection runs once per broadcast.
        TelephonyCondition condition = new TelephonyCondition(context);
        condition.acquire();
        return condition.toJson();
    }
}
