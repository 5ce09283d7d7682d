/*
 * Captures the device's build identity as one JSON object. acquire fills a new object and only
 * then replaces condition, so toJson returns an empty object before the first acquire and the last
 * complete snapshot after it.
 */
package com.norvavo.android.conditions;

import android.os.Build;

import com.norvavo.android.protocol.JsonUtils;

import ext.javax.inject.Inject;

import org.json.JSONObject;

/**
 * The device's build: maker, model, Android version.
 */
public class BuildCondition {

    JSONObject condition = new JSONObject();

    @Inject
    public BuildCondition() {
    }

    public void acquire() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "manufacturer", Build.MANUFACTURER);
        JsonUtils.safePut(json, "model", Build.MODEL);
        JsonUtils.safePut(json, "device", Build.DEVICE);
        JsonUtils.safePut(json, "brand", Build.BRAND);
        JsonUtils.safePut(json, "product", Build.PRODUCT);
        JsonUtils.safePut(json, "release", Build.VERSION.RELEASE);
        // sdk_int goes in as a number; every other field is text.
        JsonUtils.safePut(json, "sdk_int", Build.VERSION.SDK_INT);
        JsonUtils.safePut(json, "fingerprint", Build.FINGERPRINT);
        condition = json;
    }

    public JSONObject toJson() {
        return condition;
    }
}
