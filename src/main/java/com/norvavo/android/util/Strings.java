package com.norvavo.android.util;

import java.util.UUID;

public final class Strings {

    private Strings() {}

    /**
     * A random text of 32 hex digits, used for local keys, issue ids and file names.
     */
    public static String randomString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
