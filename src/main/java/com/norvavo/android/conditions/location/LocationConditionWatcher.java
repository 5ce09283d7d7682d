/*
 * Reports location to the client under the location filter whenever the set of enabled location
 * providers changes. The broadcast only acts as a trigger. acquire ignores the intent and takes a
 * full new location snapshot, so each change sends both GPS and cell data.
 */
package com.norvavo.android.conditions.location;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.norvavo.android.conditions.ConditionWatcher;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Sends the location condition when the location providers change.
 */
public class LocationConditionWatcher extends ConditionWatcher {

    public LocationConditionWatcher() {
        // The context comes from the injector graph, so that graph must be started before
        // construction.
        super(DaggerInjector.get().getContext());
        DaggerInjector.get().inject(this);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
    }

    @Override
    protected BootstrapConfiguration.Filter getFilter() {
        return BootstrapConfiguration.Filter.LOCATION;
    }

    @Override
    protected JSONObject acquire(Intent intent) {
        LocationCondition condition = new LocationCondition();
        condition.acquire();
        return condition.toJson();
    }
}
