package com.norvavo.android.util;

/**
 * Whether WiFi is up; UNKNOWN when the state cannot be read.
 */
public enum WifiState {
    UNKNOWN,
    CONNECTING_OR_CONNECTED,
    DISCONNECTED
}
