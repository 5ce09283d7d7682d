/*
 * Snapshots the active network's type and connection state together with WiFi details, e.g.
 * {"type":"WIFI","connected":"yes","wifi":{...}}. With no active network the type is "none" and
 * connected is "no". isConnected reads the stored snapshot, so it reflects the last acquire and is
 * false before the first one.
 */
package com.norvavo.android.conditions.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;

import ext.javax.inject.Inject;

import org.json.JSONObject;

/**
 * The active network: its type and whether it is connected, with the WiFi details.
 */
public class NetworkingCondition {

    @Inject ConnectivityManager connectivityManager;
    @Inject WifiNetworkingCondition wifiNetworkingCondition;

    JSONObject condition = new JSONObject();

    public NetworkingCondition() {
        DaggerInjector.get().inject(this);
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        // A SecurityException leaves type and connected out, so isConnected reports false while
        // the WiFi part is still filled in.
        try {
            NetworkInfo active = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            JsonUtils.safePut(json, "type", active == null ? "none" : active.getTypeName());
            JsonUtils.safePut(json, "connected", active != null && active.isConnected() ? "yes" : "no");
        } catch (SecurityException e) {
            // no network state permission
        }
        // The WiFi snapshot is taken afresh on each call and nested under "wifi".
        wifiNetworkingCondition.acquire();
        JsonUtils.safePut(json, "wifi", wifiNetworkingCondition.toJson());
        condition = json;
    }

    public boolean isConnected() {
        return "yes".equals(condition.optString("connected"));
    }

    public JSONObject toJson() {
        return condition;
    }
}
