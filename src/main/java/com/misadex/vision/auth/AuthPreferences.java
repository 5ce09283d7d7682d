/*
 * Static helpers that map authentication state to SharedPreferences keys. Each token type is
 * stored as four entries named prefix + type + suffix, for example
 * "prefs_key_auth_token_profile_token" and "prefs_key_auth_token_profile_expires". Login and
 * profile ids, and per-profile failed PIN counts with their last-attempt dates, use their own
 * keys. All writes go through an editor and are applied asynchronously with apply.
 */
package com.misadex.vision.auth;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import ch.brironex.tv.data.authentication.model.TokenInfo;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.joda.time.DateTime;

public final class AuthPreferences {

    public static final String TOKEN_SUBSCRIBER = "subscriber";
    public static final String TOKEN_PROFILE = "profile";
    public static final String TOKEN_MANAGEMENT = "management";

    private static final String PREF_PREFIX = "prefs_key_auth_";

    private static final String KEY_TOKEN_PREFIX = PREF_PREFIX + "token_";

    /**
     * The prefix is concatenated twice, giving "prefs_key_auth_prefs_key_auth_login_id". Values
     * already stored are found only under this exact key.
     */
    private static final String PREF_LOGIN_ID = PREF_PREFIX + PREF_PREFIX + "login_id";
    private static final String PREF_PROFILE_ID = PREF_PREFIX + PREF_PREFIX + "profile_id";

    /**
     * These suffixes follow the type name, e.g. "prefs_key_auth_token_" + "subscriber" +
     * "_refresh".
     */
    private static final String KEY_TOKEN_TOKEN = "_token";
    private static final String KEY_TOKEN_TYPE = "_type";
    private static final String KEY_TOKEN_EXPIRES_AT = "_expires";
    private static final String KEY_TOKEN_REFRESH = "_refresh";
    /**
     * The PIN keys carry no PREF_PREFIX. A null profileId concatenates to
     * "failed_pin_attempts_null".
     */
    private static final String KEY_PROFILE_FAILED_PIN_ATTEMPTS_PREFIX = "failed_pin_attempts_";
    private static final String KEY_PROFILE_FAILED_PIN_LAST_ATTEMPT_DATE_PREFIX = "failed_pin_attempt_date_";

    public static String getLoginId(final SharedPreferences preferences) {
        return preferences.getString(PREF_LOGIN_ID, null);
    }

    public static String getProfileId(final SharedPreferences preferences) {
        return preferences.getString(PREF_PROFILE_ID, null);
    }

    @Nullable
    public static TokenInfo getToken(final SharedPreferences preferences,
                                     final String type) {

        final String token = preferences.getString(KEY_TOKEN_PREFIX + type + KEY_TOKEN_TOKEN, null);

        // The token string is the presence marker. If it is missing or empty, the result is null
        // even if the other three entries remain.
        if (Strings.isNullOrEmpty(token)) {
            return null;
        }

        // When entries are absent, the defaults are -1 for the type, 0 for the expiry and null for
        // the refresh token.
        final int typeInt = preferences.getInt(KEY_TOKEN_PREFIX + type + KEY_TOKEN_TYPE, -1);
        final long expiresAt = preferences.getLong(KEY_TOKEN_PREFIX + type + KEY_TOKEN_EXPIRES_AT, 0);
        final String refreshToken = preferences.getString(KEY_TOKEN_PREFIX + type + KEY_TOKEN_REFRESH, null);

        return new TokenInfo(token, typeInt, expiresAt, refreshToken);

    }

    public static int getFailedPinAttemptsForProfile(SharedPreferences preferences, String profileId) {

        // Returns 0 when nothing was ever stored or after a reset.
        return preferences.getInt(KEY_PROFILE_FAILED_PIN_ATTEMPTS_PREFIX + profileId, 0);

    }

    @Nullable
    public static DateTime getLastFailedPinAttemptDateForProfile(SharedPreferences preferences, String profileId) {

        String lastAttempt = preferences.getString(KEY_PROFILE_FAILED_PIN_LAST_ATTEMPT_DATE_PREFIX + profileId, null);
        // Parses the string that toString wrote in storeFailedPinAttemptForProfile. When the key
        // is absent, the result is null without parsing.
        return lastAttempt != null ? DateTime.parse(lastAttempt) : null;

    }

    public static void storeSubscriber(final SharedPreferences preferences,
                                       final String loginId, final TokenInfo token) {

        final SharedPreferences.Editor editor = preferences.edit();

        // An empty loginId becomes null, and putString with null removes the key, so getLoginId
        // then returns null.
        editor.putString(PREF_LOGIN_ID, Strings.emptyToNull(loginId));
        editToken(editor, TOKEN_SUBSCRIBER, token);

        // The id and token changes go through one editor, so they are applied together.
        editor.apply();

    }

    public static void storeProfile(final SharedPreferences preferences,
                                    final String profileId, final TokenInfo token) {

        final SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_PROFILE_ID, Strings.emptyToNull(profileId));
        editToken(editor, TOKEN_PROFILE, token);

        editor.apply();

    }

    public static void storeFailedPinAttemptForProfile(SharedPreferences preferences,
                                                       String profileId,
                                                       DateTime dateOfLastAttempt,
                                                       int failedAttempts) {

        final SharedPreferences.Editor editor = preferences.edit();

        // A null date removes the date key while the count is still written, so the count can
        // exist without a last-attempt date.
        String lastAttempt = dateOfLastAttempt == null ? null : dateOfLastAttempt.toString();

        editor.putString(KEY_PROFILE_FAILED_PIN_LAST_ATTEMPT_DATE_PREFIX + profileId, lastAttempt);
        editor.putInt(KEY_PROFILE_FAILED_PIN_ATTEMPTS_PREFIX + profileId, failedAttempts);

        editor.apply();

    }

    public static void resetFailedPinAttemptsForProfile(SharedPreferences preferences, String profileId) {

        final SharedPreferences.Editor editor = preferences.edit();

        editor.remove(KEY_PROFILE_FAILED_PIN_LAST_ATTEMPT_DATE_PREFIX + profileId);
        editor.remove(KEY_PROFILE_FAILED_PIN_ATTEMPTS_PREFIX + profileId);

        editor.apply();

    }

    public static void storeManagement(final SharedPreferences preferences, final TokenInfo token) {

        final SharedPreferences.Editor editor = preferences.edit();

        editToken(editor, TOKEN_MANAGEMENT, token);

        editor.apply();

    }

    /**
     * Writes into the caller's editor without applying it. The caller must call apply or commit,
     * as the store methods here do.
     */
    public static void editToken(final SharedPreferences.Editor editor,
                                 final String type,
                                 @Nullable final TokenInfo token) {

        Preconditions.checkNotNull(editor);
        Preconditions.checkNotNull(type);

        // A null token removes all four entries. Otherwise all four are written, and a null
        // refresh token removes only the refresh entry.
        if (token == null) {

            editor.remove(KEY_TOKEN_PREFIX + type + KEY_TOKEN_TOKEN);
            editor.remove(KEY_TOKEN_PREFIX + type + KEY_TOKEN_TYPE);
            editor.remove(KEY_TOKEN_PREFIX + type + KEY_TOKEN_EXPIRES_AT);
            editor.remove(KEY_TOKEN_PREFIX + type + KEY_TOKEN_REFRESH);

        } else {

            editor.putString(KEY_TOKEN_PREFIX + type + KEY_TOKEN_TOKEN, token.getToken());
            editor.putString(KEY_TOKEN_PREFIX + type + KEY_TOKEN_REFRESH, token.getRefreshToken());
            editor.putInt(KEY_TOKEN_PREFIX + type + KEY_TOKEN_TYPE, token.getTypeInt());
            editor.putLong(KEY_TOKEN_PREFIX + type + KEY_TOKEN_EXPIRES_AT, token.getExpiresAt());

        }

    }

}
