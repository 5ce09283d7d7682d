/*
 * Keeps one process-wide list of app themes plus the active one. init must run before getInstance:
 * it looks up six style names, skips any the package lacks, reads each style's colors and
 * background, and records the memory class. setTheme changes the active theme and broadcasts its
 * style id; changeActiveTheme separately applies that style to a context.
 */
package com.misadex.vision.ui.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import com.misadex.vision.R;

import java.util.ArrayList;
import java.util.List;

public class ThemeService
{
    /**
     * Memory class in megabytes at or below which isLowMemoryClass reports true; a class of 64
     * counts as low, 65 does not.
     */
    private static int LOW_MEMORY_CLASS = 64;
    private static int MINIMUM_MEMORY_CLASS = 128;

    private static ThemeService INSTANCE;

    private final ThemeDescriptor[] mThemes;
    private final int mMemoryClass;
    private ThemeDescriptor mActive;

    public static class ThemeDescriptor
    {
        public final int themeResourceId;
        public final int primaryColor;
        public final int secondaryColor;
        public final int backgroundResourceId;

        public final String themeKey;

        public ThemeDescriptor(int themeResourceId, String themeKey, int primaryColor, int secondaryColor, int backgroundResourceId) {
            this.themeResourceId = themeResourceId;
            this.themeKey = themeKey;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.backgroundResourceId = backgroundResourceId;
        }
    }

    /**
     * The themes array must be non-empty, since index 0 becomes the default active theme; its
     * order is the order init added them in.
     */
    private ThemeService(ThemeDescriptor[] themes, int memoryClass) {
        mThemes = themes;
        mMemoryClass = memoryClass;

        // by default, the active theme is the first theme in the list
        mActive = mThemes[0];
    }

    public static ThemeDescriptor createTheme(Context context, int themeId, String themeKey) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, themeId);
        // A wrapper themed with themeId makes the attributes resolve against that style.
        TypedArray a = wrapper.obtainStyledAttributes(R.styleable.QLVTheme);

        // Missing color attributes fall back to fixed colors and a missing background to -1;
        // recycle in finally returns the array even if a read throws.
        try {
            // styleable indices: primary color, secondary color, background
            int primaryColor = a.getColor(34, 0xFF00FFFF);
            int secondaryColor = a.getColor(37, 0xFFFF00FF);
            int backgroundResId = a.getResourceId(1, -1);

            return new ThemeDescriptor(themeId, themeKey, primaryColor, secondaryColor, backgroundResId);
        } finally {
            a.recycle();
        }
    }

    public static void init(Context context) {
        List<ThemeDescriptor> themes = new ArrayList<>();

        // Order here sets the array order, so the first style found, normally Theme.Vision.Yuu,
        // becomes the default active theme.
        addTheme(context, themes, "Theme.Vision.Yuu", "yuu");
        addTheme(context, themes, "Theme.Vision.Lime", "green");
        addTheme(context, themes, "Theme.Vision.Curacao", "deepskyblue");
        addTheme(context, themes, "Theme.Vision.Plum", "plum");
        addTheme(context, themes, "Theme.Vision.Raspberry", "pink");
        addTheme(context, themes, "Theme.Vision.Tangerine", "orange");

        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        ThemeService.INSTANCE = new ThemeService((ThemeDescriptor[])themes.toArray(new ThemeDescriptor[themes.size()]), memoryClass);
    }

    private static void addTheme(Context context, List<ThemeDescriptor> themes, String resourceName, String themeKey) {
        String packageName = context.getPackageName();
        Resources resources = context.getResources();

        // getIdentifier returns 0 for an unknown style name, and such names are skipped, so fewer
        // than six themes can load.
        int id = resources.getIdentifier(resourceName, "style", packageName);

        if( id != 0 ) {
            themes.add(createTheme(context, id, themeKey));
        }
    }

    /**
     * Gets the global theme service
     */
    public static ThemeService getInstance() {
        if( INSTANCE == null ) {
            throw new NullPointerException(ThemeService.class.getSimpleName() + " not yet initialized, call .init() first");
        }
        return INSTANCE;
    }

    /**
     * Whether this is a device with a low memory class.
     */
    public boolean isLowMemoryClass() {
        return mMemoryClass <= LOW_MEMORY_CLASS;
    }

    /**
     * Gets the available themes
     */
    public ThemeDescriptor[] getAvailableThemes() {
        return mThemes;
    }

    /**
     * Gets the theme with the given theme key
     * @param themeKey a theme key
     * @return the matching theme descriptor or null when not found
     */
    public ThemeDescriptor findThemeByKey(String themeKey) {
        // Linear scan; the first descriptor whose key equals the argument wins, and a null
        // argument never matches.
        for( ThemeDescriptor themeDescriptor : mThemes ) {
            if( themeDescriptor.themeKey.equals(themeKey) ) {
                return themeDescriptor;
            }
        }
        return null;
    }

    /**
     * Gets the active theme
     */
    public ThemeDescriptor getTheme() {
        return mActive;
    }

    /**
     * Sets a particular theme to be the active theme
     * @param theme the theme to make active
     * @param context the context used to broadcast the theme change
     */
    public void setTheme(ThemeDescriptor theme, Context context) {
        if( theme == null || context == null ) {
            return;
        }

        if( !isSupported() ) {
            return;
        }

        // Only the in-memory choice changes here; no context is re-themed until changeActiveTheme
        // runs.
        mActive = theme;

        // reflect change
        Intent intent = new Intent();
        // The flag lets receivers in stopped packages get the broadcast too, and the extra carries
        // the style resource id, not the key.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("ch.yuu.tv.THEME_CHANGE");
        intent.putExtra("ch.yuu.tv.THEME", theme.themeResourceId);
        context.sendBroadcast(intent);
    }

    /**
     * Sets a theme that is already configured to be the active theme
     */
    public void setTheme(String themeKey, Context context) {
        // An unknown or null key leaves the active theme unchanged; the first matching key is
        // used.
        for( int i=0; i<mThemes.length; ++i ) {
            ThemeDescriptor theme = mThemes[i];

            if( theme.themeKey.equals(themeKey) ) {
                setTheme(theme, context);
                break;
            }
        }
    }

    public void changeActiveTheme(Context context) {
        if( !isSupported() ) {
            return;
        }

        if( mActive == null ) {
            return;
        }

        // Android applies a context theme only to views inflated afterwards, so callers need this
        // before setting their content view.
        context.setTheme(mActive.themeResourceId);
    }

    public boolean isSupported() {
        return true;
    }
}
