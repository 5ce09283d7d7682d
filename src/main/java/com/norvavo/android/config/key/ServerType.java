package com.norvavo.android.config.key;

/**
 * Third field of a key: "1" the vendor's hosted server, "2" a server of the customer's own.
 */
public enum ServerType {
    UNKNOWN(""),
    SAAS("1"),
    ON_PREMISE("2");

    private final String code;

    ServerType(String code) {
        this.code = code;
    }

    public static ServerType fromString(String code) {
        for (ServerType type : values()) {
            if (type != UNKNOWN && type.code.equals(code)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
