package com.misadex.vision.util;

import android.util.Patterns;

import com.google.common.base.Strings;

/**
 * Helper class, checks e-mail address entries.
 */
public final class EmailUtils {

    private EmailUtils() {
    }

    /**
     * Returns true if the passed text, trimmed, is an e-mail address. Null and empty text are not.
     */
    public static boolean isValid(String email) {
        String value = Strings.nullToEmpty(email).trim();
        return !value.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
