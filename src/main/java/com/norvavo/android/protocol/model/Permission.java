package com.norvavo.android.protocol.model;

/**
 * What the server lets the application do: NONE blocks it, DONT_LOG runs it without sending
 * anything, LOG sends logs, conditions and issues. Unknown words read as DONT_LOG.
 */
public enum Permission {
    NONE("none"),
    DONT_LOG("dont_log"),
    LOG("log");

    private final String value;

    Permission(String value) {
        this.value = value;
    }

    public boolean canLog() {
        return this == LOG;
    }

    public static Permission fromString(String value) {
        for (Permission permission : values()) {
            if (permission.value.equalsIgnoreCase(value)) {
                return permission;
            }
        }
        return DONT_LOG;
    }

    @Override
    public String toString() {
        return value;
    }
}
