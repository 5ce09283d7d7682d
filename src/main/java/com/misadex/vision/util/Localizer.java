/*
 * Reduces language codes to their language part with a fallback to "de". It also converts codes to
 * display names and to three-letter ISO codes through Locale.
 */
package com.misadex.vision.util;

import com.google.common.base.Strings;

import java.util.Locale;

public final class Localizer {

    public static final String DEFAULT_LANGUAGE = "de";

    public static String getLanguage() {
        // Uses the device's default locale.
        return getLanguage(Locale.getDefault().getLanguage());
    }

    /**
     * Helper method to get the language part of a language code, or the default language
     *
     * @return lang code
     */
    public static String getLanguage(String languageCode) {
        if (Strings.isNullOrEmpty(languageCode)) {
            return DEFAULT_LANGUAGE;
        }

        // Lowercases and keeps the text before the first '-' or '_'. For example, "pt_BR" gives
        // "pt", and "-de" gives an empty part that falls back to the default.
        String lang = languageCode.toLowerCase().split("[-_]", 2)[0];
        if (Strings.isNullOrEmpty(lang)) {
            lang = DEFAULT_LANGUAGE;
        }

        return lang;
    }

    /**
     * Get language name for a specific language
     *
     * @return language name
     */
    public static String getLanguageName(String language) {
        // The name is in the default locale's language.
        return new Locale(language).getDisplayLanguage();
    }

    public static String[] getISO3LanguageCodes(String[] langs) {
        if (langs == null || langs.length == 0) {
            // Null or empty input is returned as the same object, not a new array.
            return langs;
        }

        String[] arr = new String[langs.length];
        for (int i = 0; i < langs.length; ++i) {
            arr[i] = getISO3LanguageCode(langs[i]);
        }
        return arr;
    }

    public static String getISO3LanguageCode(String lang) {
        // Null, empty and "xx" pass through unchanged. Other codes can make getISO3Language throw
        // MissingResourceException when no three-letter code exists.
        if (lang == null || "".equals(lang) || "xx".equals(lang)) {
            return lang;
        }
        return new Locale(lang).getISO3Language();
    }
}
