package com.norvavo.android.config.key;

/**
 * Fourth field of a key: the profile of the application, "1" standard, "2" beta.
 */
public enum ProfileId {
    UNKNOWN(""),
    STANDARD("1"),
    BETA("2");

    private final String code;

    ProfileId(String code) {
        this.code = code;
    }

    public static ProfileId fromString(String code) {
        for (ProfileId id : values()) {
            if (id != UNKNOWN && id.code.equals(code)) {
                return id;
            }
        }
        return UNKNOWN;
    }
}
