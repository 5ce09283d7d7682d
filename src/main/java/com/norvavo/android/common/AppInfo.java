package com.norvavo.android.common;

import com.norvavo.android.protocol.model.Version;

/**
 * The host application: its name, its version and the application key it configured.
 */
public class AppInfo {

    private final String appName;
    private final Version version;
    private final String apiKey;

    public AppInfo(String appName, Version version, String apiKey) {
        this.appName = appName;
        this.version = version;
        this.apiKey = apiKey;
    }

    public String getAppName() {
        return appName;
    }

    public Version getVersion() {
        return version;
    }

    public String getApiKey() {
        return apiKey;
    }
}
