/*
 * Holds shared string keys and integer codes: intent extra and broadcast action names built on a
 * common prefix, preference keys, playback request and result codes, and a few unprefixed extra
 * names.
 */
package com.misadex.vision.ui;

public final class Constants {
    /**
     * Prepended to every extra and broadcast name below except the last three extras, so senders
     * and receivers must use these constants rather than literals to match.
     */
    public static final String PREFIX = "ch.yuu.tv.";

    // Intent extras
    public static final String EXTRA_AUTO_REFRESH = PREFIX + "AUTO_REFRESH";
    public static final String EXTRA_BOOKMARK = PREFIX + "BOOKMARK";
    public static final String EXTRA_CHANNEL = PREFIX + "CHANNEL";
    public static final String EXTRA_FILTERING = PREFIX + "FILTERING";
    public static final String EXTRA_FORCE_LANDSCAPE = PREFIX + "FORCE_LANDSCAPE";
    public static final String EXTRA_GROUPING = PREFIX + "GROUPING";
    /**
     * The value repeats EXTRA_, as do the recording, series and content id keys; a receiver reads
     * the string, not the constant name.
     */
    public static final String EXTRA_ID = PREFIX + "EXTRA_ID";
    public static final String EXTRA_MEDIA = PREFIX + "MEDIA";
    public static final String EXTRA_MY_SPORTS_EVENT = PREFIX + "MY_SPORTS_EVENT";
    public static final String EXTRA_MY_SPORTS_TEAM = PREFIX + "MY_SPORTS_TEAM";
    public static final String EXTRA_NAME = PREFIX + "NAME";
    public static final String EXTRA_PLAYBACK = PREFIX + "PLAYBACK";
    public static final String EXTRA_PROFILE_ID = PREFIX + "PROFILE_ID";
    public static final String EXTRA_QUERY = PREFIX + "QUERY";
    public static final String EXTRA_RECORDING_ID = PREFIX + "EXTRA_RECORDING_ID";
    public static final String EXTRA_REMINDER = PREFIX + "REMINDER";
    public static final String EXTRA_SERIES_ID = PREFIX + "EXTRA_SERIES_ID";
    public static final String EXTRA_SORTING = PREFIX + "SORTING";
    public static final String EXTRA_SOURCE = PREFIX + "SOURCE";
    public static final String EXTRA_STATE = PREFIX + "STATE";
    public static final String EXTRA_THEME = PREFIX + "THEME";
    public static final String EXTRA_TIME = PREFIX + "TIME";
    public static final String EXTRA_TOKEN = PREFIX + "TOKEN";
    public static final String EXTRA_TYPE = PREFIX + "TYPE";
    public static final String EXTRA_CONTENT_ID = PREFIX + "EXTRA_CONTENT_ID";

    // Intent actions
    public static final String BROADCAST_SERVICE_SUSPENSION = PREFIX + "SERVICE_SUSPENSION";
    public static final String BROADCAST_THEME_CHANGE = PREFIX + "THEME_CHANGE";

    // Preference keys
    public static final String PREF_KEY_SSO_HOST = "pref_key_sso_host";
    /**
     * Preference entries are looked up by these strings, so changing a value leaves anything saved
     * under the old string unread.
     */
    public static final String PREF_KEY_TRAXIS_HOST = "pref_key_traxis_host";
    public static final String PREF_KEY_VERIMATRIX_HOST = "pref_key_verimatrix_host";
    public static final String PREF_KEY_UI_LANGUAGE = "pref_key_ui_language";
    public static final String PREF_KEY_UNSUBSCRIBED_CHANNELS_VISIBILITY = "pref_key_unsubscribed_channels_visibility";
    /**
     * The stored key differs from the constant name; keep the string as it is so existing saved
     * values are still found.
     */
    public static final String PREF_KEY_ENVIRONMENT_ID = "prefs_key_application_config_id";

    /**
     * PLAYBACK_REQUEST_CODE and PLAYBACK_RECORDING both equal 1, so a value alone does not tell
     * which group it came from.
     */
    public static final int PLAYBACK_REQUEST_CODE = 1;
    public static final int PLAYBACK_TIME_RESULT_CODE = 2;
    public static final int PLAYBACK_NONE = -1;
    public static final int PLAYBACK_DEFAULT = 0;
    public static final int PLAYBACK_RECORDING = 1;

    public static final String EXTRA_ALLOWED_CHANNELS_LIST = "ALLOWED_CHANNELS_LIST";
    public static final String EXTRA_BLOCKED_CHANNELS_ACTIVITY_START_REASON = "BLOCKED_CHANNELS_ACTIVITY_START_REASON";
    public static final String EXTRA_IS_FROM_MEDIA_DETAILS_VIEW = "IS_FROM_MEDIA_DETAILS_VIEW";

    /**
     * Private, so the class cannot be instantiated.
     */
    private Constants() {
    }
}
