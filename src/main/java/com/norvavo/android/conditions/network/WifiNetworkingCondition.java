/*
 * Snapshots whether WiFi is switched on and whether a WiFi network is connected, e.g.
 * {"enabled":"yes","connected":"no"}. A null manager simply leaves its key out, so an object with
 * no managers stays empty.
 */
package com.norvavo.android.conditions.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * WiFi: whether it is enabled and connected, and the signal level.
 */
public class WifiNetworkingCondition {

    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    JSONObject condition = new JSONObject();

    public WifiNetworkingCondition(WifiManager wifiManager, ConnectivityManager connectivityManager) {
        this.wifiManager = wifiManager;
        this.connectivityManager = connectivityManager;
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        // A SecurityException part-way keeps keys already written, e.g. "enabled" survives when
        // the connectivity read fails.
        try {
            if (wifiManager != null) {
                JsonUtils.safePut(json, "enabled", wifiManager.isWifiEnabled() ? "yes" : "no");
            }
            if (connectivityManager != null) {
                // The connection state is read for the WiFi network type specifically, not for
                // whichever network is active.
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                JsonUtils.safePut(json, "connected", info != null && info.isConnected() ? "yes" : "no");
            }
        } catch (SecurityException e) {
            // no network state permission
        }
        // The snapshot is always replaced, so a failed read cannot leave an older value in place.
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
