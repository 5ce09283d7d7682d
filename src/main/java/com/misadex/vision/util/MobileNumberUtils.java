package com.misadex.vision.util;

import com.google.common.base.Strings;

/**
 * Helper class, do simple operations on phone number entries.
 */
public final class MobileNumberUtils {
    private static final char SEPARATOR = ' ';
    /**
     * Optional '+', then 41, then 7, then eight digits, e.g. "+41791234567".
     */
    private static final String PHONE_PATTERN = "^\\+?417[0-9]{8}$";

    private MobileNumberUtils() {
    }

    /**
     * Returns true if the passed phone number is a mobile number. Only mobile numbers
     * from Switzerland are supported.
     */
    public static boolean isMobile(String number) {
        return normalizeNumber(number).matches(PHONE_PATTERN);
    }

    /**
     * Returns a normalized and formatted representation of the phone number.
     * Example for a swiss mobile phone number:
     * +41 79 123 45 67
     */
    public static String formatNumber(String phone) {
        phone = normalizeNumber(phone);
        // phone number does not match format
        String source = "+417abbbaabb";
        // Only 12-character normalized numbers are formatted; all others come back normalized but
        // unformatted.
        if (phone.length() != source.length()) {
            return phone;
        }
        StringBuilder fragments = new StringBuilder(phone);
        // Inserted from the right so earlier indices stay valid: "+41791234567" -> "+41 79 123 45
        // 67".
        fragments.insert(10, SEPARATOR);
        fragments.insert(8, SEPARATOR);
        fragments.insert(5, SEPARATOR);
        fragments.insert(3, SEPARATOR);
        return fragments.toString();
    }

    /**
     * Returns a normalized representation of the phone number.
     * A leading plus sign ('+') is preserved, the string is trimmed, all other non-digit characters are removed.
     */
    public static String normalizeNumber(String value) {
        value = Strings.nullToEmpty(value).trim();
        if (value.isEmpty()) {
            return "";
        }
        StringBuilder number = new StringBuilder();
        for (int i = 0, len = value.length(); i < len; ++i) {
            char c = value.charAt(i);
            // Any Unicode decimal digit is kept as written.
            if (Character.digit(c, 10) != -1) {
                number.append(c);
            } else if (number.length() == 0 && c == '+') {
                number.append(c);
            }
        }

        if (number.length() >= 2) {
            if (number.charAt(0) == '0' && number.charAt(1) == '0') {
                // replace 00 with '+'
                // 0041741234567 -> +41741234567
                number.replace(0, 2, "+");
            }
        }

        if (number.length() >= 3) {
            // Needs a non-zero second digit; "00" has already become '+' above.
            if (number.charAt(0) == '0' && Character.digit(number.charAt(1), 10) > 0) {
                // replace 0 with +41 for swiss numbers
                // 0741234567 -> +41741234567
                number.replace(0, 1, "+41");
            }
        }

        // An 11-digit number starting with 41 gets a leading '+'.
        if (number.length() == "4179dddHHxx".length()) {
            if (number.charAt(0) == '4' && number.charAt(1) == '1') {
                // prefix '+'
                // 41791234567 -> +41791234567
                number.insert(0, '+');
            }
        }

        return number.toString();
    }
}
