package com.misadex.vision.util;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.text.Collator;
import java.text.ParseException;
import java.text.RuleBasedCollator;

/**
 * Utility class for text related utilities.
 */
public final class TextUtils {
    private final static String TAG = TextUtils.class.getSimpleName();

    private static final String DEFAULT_ALPHABET = "AÄBCDEFGHIJKLMNOÖPQRSßTUÜVWXYZ"; //$NON-NLS-1$
    private static final String GERMAN_ALPHABET = "AÄBCDEFGHIJKLMNOÖPQRSßTUÜVWXYZ"; //$NON-NLS-1$
    private static final String ENGLISH_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$

    private static final String DEFAULT_LANGUAGE = "de"; //$NON-NLS-1$

    private static final ImmutableMap<String, String> ALPHABETS_MAP =
            new ImmutableMap.Builder<String, String>()
                    .put("en", ENGLISH_ALPHABET) //$NON-NLS-1$
                    .put("de", GERMAN_ALPHABET) //$NON-NLS-1$
                    .build();

    /**
     * Only "de" has custom rules; every other language gets the default-locale collator.
     */
    private static final ImmutableMap<String, String> COLLATOR_RULES_MAP =
            new ImmutableMap.Builder<String, String>()
                    .put("de", createCollatorRules(GERMAN_ALPHABET)) //$NON-NLS-1$
                    .build();

    /**
     * Private constructor.
     */
    private TextUtils() {}

    /**
     * Returns the alphabet for the given language.
     *
     * @param language The language
     *
     * @return The alphabet
     */
    public static String getAlphabet(final String language) {
        // Null or empty gives English, not the default alphabet; a language missing from
        // ALPHABETS_MAP returns null.
        if (language == null || language.isEmpty()) {
            return ENGLISH_ALPHABET;
        }
        return ALPHABETS_MAP.get(language);
    }

    /**
     * Returns the default alphabet.
     *
     * @return The default alphabet
     */
    public static String getDefaultAlphabet() {
        return DEFAULT_ALPHABET;
    }

    /**
     * Returns the collator for the given language.
     *
     * @param language The language
     *
     * @return The collator
     */
    public static Collator getCollator(final String language) {
        Collator collator = null;
        if (!Strings.isNullOrEmpty(language)) {
            final String collatorRules = COLLATOR_RULES_MAP.get(language);
            if (collatorRules != null) {
                try {
                    collator = createRuleBasedCollator(collatorRules);
                } catch (final ParseException e) {
                    // A parse failure is only logged; the fallback below still runs, so callers
                    // never get null.
                    Log.e(TAG, "Unable to create rule based collator for language " + language, e);
                }
            }
        }
        if (collator == null) {
            collator = Collator.getInstance();
        }

        return collator;
    }

    /**
     * Returns the default collator.
     *
     * @return The default collator
     */
    public static Collator getDefaultCollator() {
        return getCollator(DEFAULT_LANGUAGE);
    }

    /**
     * Is the given character contained in the default alphabet?
     *
     * @param codePoint The code point of the character to check
     *
     * @return True if the character is contained in the default alphabet, false otherwise
     */
    public static boolean isAlphabetic(final int codePoint) {
        // Case-sensitive lookup in the uppercase default alphabet: 'A', 'Ä' and 'ß' match, 'a' and
        // digits do not.
        return (getDefaultAlphabet().indexOf(codePoint) != -1);
    }

    /**
     * Creates the rule based collator for the given collator rules.
     *
     * @param collatorRules The collator rules
     *
     * @return The rule based collator
     *
     * @throws ParseException If parsing of the rules fails
     */
    private static Collator createRuleBasedCollator(final String collatorRules) throws ParseException {
        final Collator collator = new RuleBasedCollator(collatorRules);
        // TERTIARY keeps the lower/upper distinction the rules define; a weaker strength would
        // make "a" and "A" compare equal.
        collator.setStrength(Collator.TERTIARY);
        return collator;
    }

    /**
     * Creates collator rules for the given alphabet.
     *
     * @param alphabet The alphabet
     *
     * @return The collator rules
     */
    private static String createCollatorRules(final String alphabet) {
        // Each letter becomes " < lower,UPPER", so case differs only at tertiary level and letters
        // rank in alphabet-string order. "AÄB" gives "&a< 0 < 1 < ... < 9 < a,A < ä,Ä < b,B"; ß
        // yields "ß,ß".
        final StringBuilder collator = new StringBuilder("&a< 0 < 1 < 2 < 3 < 4 < 5 < 6 < 7 < 8 < 9"); //$NON-NLS-1$
        for (int i = 0; i < alphabet.length(); i++) {
            final char c = alphabet.charAt(i);
            collator.append(" < ");
            collator.append(Character.toLowerCase(c));
            collator.append(",");
            collator.append(c);
        }
        return collator.toString();
    }

}
