package com.misadex.vision.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Applies the UI language chosen in the settings (preference "pref_key_ui_language", see
 * LanguageAndContentsFragment) to a context's resources and to the default locale.
 */
public final class LanguageUtils {

    private static final String PREF_KEY_UI_LANGUAGE = "pref_key_ui_language";

    private LanguageUtils() {
    }

    /**
     * Sets the saved UI language, or the device language when none is saved, as the default locale
     * and as the locale of the context's resources. Returns the same context, ready for
     * attachBaseContext.
     */
    public static Context updateLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_UI_LANGUAGE, Localizer.getLanguage());
        Locale locale = new Locale(Localizer.getLanguage(language));
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context;
    }
}
