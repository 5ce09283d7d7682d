/*
 * Reports Bluetooth on/off changes to the client under the networking filter. ConditionWatcher
 * registers this receiver for the adapter state broadcast, and each broadcast becomes a small JSON
 * object. The context comes from the injector graph, so that graph must be started before
 * construction.
 */
package com.norvavo.android.conditions.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.conditions.ConditionWatcher;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Sends the Bluetooth state, under the networking filter, when it changes.
 */
public class BluetoothConditionWatcher extends ConditionWatcher {

    public BluetoothConditionWatcher() {
        super(DaggerInjector.get().getContext());
        DaggerInjector.get().inject(this);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected BootstrapConfiguration.Filter getFilter() {
        return BootstrapConfiguration.Filter.NETWORK;
    }

    @Override
    protected JSONObject acquire(Intent intent) {
        // A broadcast without the state extra yields ERROR, which is then reported as off.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        JSONObject json = new JSONObject();
        JSONObject bluetooth = new JSONObject();
        // Only STATE_ON gives "yes"; the turning-on and turning-off states give "no". Example
        // result: {"bluetooth":{"enabled":"yes"}}.
        JsonUtils.safePut(bluetooth, "enabled", state == BluetoothAdapter.STATE_ON ? "yes" : "no");
        JsonUtils.safePut(json, "bluetooth", bluetooth);
        return json;
    }
}
