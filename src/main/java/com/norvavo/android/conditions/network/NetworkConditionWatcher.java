package com.norvavo.android.conditions.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.norvavo.android.conditions.ConditionWatcher;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.model.BootstrapConfiguration;

import org.json.JSONObject;

/**
 * Sends the networking condition when connectivity changes, and tells the client when the device
 * gets a connection, so it can go online or flush its packets.
 */
public class NetworkConditionWatcher extends ConditionWatcher {

    public NetworkConditionWatcher(Context context) {
        super(context);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    protected BootstrapConfiguration.Filter getFilter() {
        return BootstrapConfiguration.Filter.NETWORK;
    }

    @Override
    protected JSONObject acquire(Intent intent) {
        NetworkingCondition condition = new NetworkingCondition();
        condition.acquire();
        if (condition.isConnected()) {
            DaggerInjector.get().getAbstractClient().onNetworkConnection();
        }
        return condition.toJson();
    }
}
