/*
 * Collects the phone network's operator, SIM operator, country, phone type and roaming flag as
 * JSON. The telephony manager comes from injection in the constructor.
 */
package com.norvavo.android.conditions.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;

import ext.javax.inject.Inject;

import org.json.JSONObject;

/**
 * The phone network: operator, SIM operator, phone type and roaming.
 */
public class TelephonyCondition {

    /**
     * This field is set by the members injector through DaggerInjector, not by this class.
     */
    @Inject TelephonyManager telephonyManager;

    JSONObject condition = new JSONObject();

    public TelephonyCondition(Context context) {
        // The context argument is not used; only injection takes place here.
        DaggerInjector.get().inject(this);
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        // If no telephony manager was injected, acquire stores an empty object.
        if (telephonyManager != null) {
            JsonUtils.safePut(json, "operator", telephonyManager.getNetworkOperatorName());
            JsonUtils.safePut(json, "sim_operator", telephonyManager.getSimOperatorName());
            JsonUtils.safePut(json, "country", telephonyManager.getNetworkCountryIso());
            // The phone type is written as the platform's integer constant, not as a name.
            JsonUtils.safePut(json, "phone_type", telephonyManager.getPhoneType());
            JsonUtils.safePut(json, "roaming", telephonyManager.isNetworkRoaming() ? "yes" : "no");
        }
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
