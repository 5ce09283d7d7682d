/*
 * Maps settings item IDs to fragments, and answers two questions per ID: whether it is shown as
 * its own activity, and whether it needs a PIN. createFragment covers only in-app screens and
 * throws for any other ID, including the browser-link IDs. SettingsDetailActivity turns its stored
 * ID into a fragment through createFragment.
 */
package com.misadex.vision.ui.settings;

import android.app.Fragment;

import androidx.annotation.IdRes;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;

public final class SettingsFactory {

    /**
     * Any unlisted ID reaches the throw. For example, settings_contact gives an
     * IllegalArgumentException because it opens a browser and has no fragment.
     */
    public static Fragment createFragment(@IdRes int id) {
        switch (id) {
            case R.id.settings_color_scheme:
                return ThemeFragment.newInstance();
            case R.id.settings_channel_lists:
                return ChannelListsFragment.newInstance();
            case R.id.settings_language_and_contents:
                return LanguageAndContentsFragment.createInstance();
            case R.id.settings_parental_control:
                return ParentalControlFragment.newInstanceForSettings();
            case R.id.settings_personal_recommendation:
                return RecommendationFragment.newInstance();

            case R.id.settings_profile_information:
                return ProfileFragment.newInstance();
            case R.id.settings_account_info:
                return AccountInfoFragment.createInstance();
            case R.id.settings_subscription:
                return SubscriptionFragment.createInstance();
            case R.id.settings_time_shifted_tv:
                return TSTVFragment.createInstance();
            case R.id.settings_my_club:
                return MyClubFragment.createInstance();

            case R.id.channel_list_tablet:
                return ChannelListTabletFragment.createInstance();
            case R.id.settings_debug_preferences:
                return DebugPreferencesFragment.createInstance();
        }
        throw new IllegalArgumentException("Unknown settings fragment for ID: " + id);
    }

    /**
     * The link IDs and the debug ID always start an activity. For every other ID the answer comes
     * from AuthManager's device isNormal check.
     */
    public static boolean startsActivity(@IdRes int id) {
        switch (id) {
            case R.id.settings_contact:
            case R.id.settings_debug_preferences:
            case R.id.settings_help:
            case R.id.settings_imprint:
            case R.id.settings_terms_of_use:
                return true;
        }
        return AuthManager.getDevice().isNormal();
    }

    /**
     * Returns false for the link IDs, the debug ID, and the account info, subscription and
     * time-shifted TV IDs. Every other ID, unknown ones included, requires a PIN.
     */
    public static boolean requiresPin(@IdRes int id) {
        switch (id) {
            case R.id.settings_contact:
            case R.id.settings_help:
            case R.id.settings_imprint:
            case R.id.settings_terms_of_use:
            case R.id.settings_debug_preferences:
                return false;
            case R.id.settings_account_info:
            case R.id.settings_subscription:
            case R.id.settings_time_shifted_tv:
                return false;
        }
        return true;
    }
}
