/*
 * Resends the system snapshot when storage goes low, storage recovers, or the locale changes. It
 * tags the snapshot with the SYSTEM filter and samples a new SystemCondition for each broadcast.
 */
package com.norvavo.android.conditions.system;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.conditions.ConditionWatcher;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Sends the system condition when storage runs low or recovers, or the locale changes.
 */
public class SystemConditionWatcher extends ConditionWatcher {

    public SystemConditionWatcher(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // A storage broadcast refreshes the storage_available value, and a locale broadcast
        // refreshes the locale value.
        IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
        filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        return filter;
    }

    @Override
    protected BootstrapConfiguration.Filter getFilter() {
        return BootstrapConfiguration.Filter.SYSTEM;
    }

    @Override
    protected JSONObject acquire(Intent intent) {
        // The intent is ignored; the whole snapshot is taken again each time.
        SystemCondition condition = new SystemCondition(context);
        condition.acquire();
        return condition.toJson();
    }
}
