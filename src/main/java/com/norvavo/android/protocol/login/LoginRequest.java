/*
 * Injection in the constructor sets appInfo. initialCondition stays null until setInitialCondition
 * is called. toJson builds a new JSONObject from both on each call and returns its text, so a
 * condition set after construction but before toJson still goes into the body.
 */
package com.norvavo.android.protocol.login;

import android.os.Build;

import com.norvavo.android.common.AppInfo;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.Request;

import ext.javax.inject.Inject;

import org.json.JSONObject;

/**
 * Body of device/login: the application (key, name, version), the device and the condition the
 * session started in. The credentials travel as basic auth.
 */
public class LoginRequest implements Request {

    @Inject AppInfo appInfo;

    /**
     * Set by the caller, not injected. toJson passes it to safePut as it stands, null included.
     */
    String initialCondition;

    public LoginRequest() {
        DaggerInjector.get().inject(this);
    }

    public void setInitialCondition(String initialCondition) {
        this.initialCondition = initialCondition;
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "api_key", appInfo.getApiKey());
        JsonUtils.safePut(json, "app_name", appInfo.getAppName());
        JsonUtils.safePut(json, "app_version", appInfo.getVersion().name);
        JsonUtils.safePut(json, "app_version_code", appInfo.getVersion().code);
        // Same format as in the identify body: the manufacturer and the model joined by one space.
        JsonUtils.safePut(json, "device", Build.MANUFACTURER + " " + Build.MODEL);
        JsonUtils.safePut(json, "initial_condition", initialCondition);
        return json.toString();
    }
}
