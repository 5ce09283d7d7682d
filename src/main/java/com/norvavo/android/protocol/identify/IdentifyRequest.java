/*
 * The constructor has the injector set appInfo and configuration. toJson then reads them into a
 * fresh JSONObject, with one safePut per key, and returns its text. Each call rebuilds the object,
 * so the body always shows the values the fields hold at that moment.
 */
package com.norvavo.android.protocol.identify;

import android.os.Build;

import com.norvavo.android.common.AppInfo;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.Request;

import ext.javax.inject.Inject;

import org.json.JSONObject;

/**
 * Body of device/identify: the application (key, name, version), the mode it runs in and the
 * device.
 */
public class IdentifyRequest implements Request {

    /**
     * Package-private so that the members injector in this package can assign it.
     */
    @Inject AppInfo appInfo;
    @Inject Configuration configuration;

    /**
     * Injection has to finish here, because toJson dereferences both fields.
     */
    public IdentifyRequest() {
        DaggerInjector.get().inject(this);
    }

    @Override
    public String toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.safePut(json, "api_key", appInfo.getApiKey());
        JsonUtils.safePut(json, "app_name", appInfo.getAppName());
        JsonUtils.safePut(json, "app_version", appInfo.getVersion().name);
        JsonUtils.safePut(json, "app_version_code", appInfo.getVersion().code);
        // The mode goes out as the enum constant's name.
        JsonUtils.safePut(json, "mode", configuration.mode.name());
        // The manufacturer and the model are joined by one space, so maker M and model X1 give "M
        // X1".
        JsonUtils.safePut(json, "device", Build.MANUFACTURER + " " + Build.MODEL);
        return json.toString();
    }
}
