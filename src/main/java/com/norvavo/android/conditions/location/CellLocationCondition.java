/*
 * Snapshots the current cell network's operator code and country into JSON, e.g.
 * {"network_operator":"...","country":"de"}.
 */
package com.norvavo.android.conditions.location;

import android.telephony.TelephonyManager;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;

import ext.javax.inject.Inject;

import org.json.JSONObject;

/**
 * The cell network the phone is on: country and operator codes.
 */
public class CellLocationCondition {

    @Inject TelephonyManager telephonyManager;

    JSONObject condition = new JSONObject();

    public CellLocationCondition() {
        DaggerInjector.get().inject(this);
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        // Without a TelephonyManager the snapshot is an empty object instead of an error, and it
        // still replaces the earlier one.
        if (telephonyManager != null) {
            JsonUtils.safePut(json, "network_operator", telephonyManager.getNetworkOperator());
            JsonUtils.safePut(json, "country", telephonyManager.getNetworkCountryIso());
        }
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
