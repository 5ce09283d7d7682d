package com.norvavo.android.config;

/**
 * Library switches. CLIENT_LOGGING turns the SDK's own logcat output on; the system property
 * "com.norvavo.android.clientLogging" sets it at start.
 */
public enum Defaults {

    CLIENT_LOGGING(Boolean.parseBoolean(System.getProperty("com.norvavo.android.clientLogging", "false")));

    private final boolean value;

    Defaults(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
