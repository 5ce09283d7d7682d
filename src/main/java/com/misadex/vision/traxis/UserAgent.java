/*
 * Builds a User-Agent string. The constant middle part is assembled once from app version, screen
 * class, Android release and build configuration, and each getUserAgent call wraps it with the
 * in-home or out-of-home markers. init must run before getAgent, which throws otherwise. For a
 * tablet in the home, the result reads QLVision-InHome/1.0.25 (tablet; Android <release>;
 * build-60024002,release,yuuProd,volley,in-home).
 */
package com.misadex.vision.traxis;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.misadex.vision.R;

public final class UserAgent {
    private static final String TAG = "UserAgent";

    private static final String APPLICATION = "QLVision";

    private static final String SCREEN_NORMAL = "mobile";
    private static final String SCREEN_LARGE = "tablet";

    private static final String IN_HOME_PREFIX = "-InHome";
    private static final String SUFFIX = ")";

    private static final String TAG_IN_HOME = "in-home";
    private static final String TAG_OUT_OF_HOME = "out-of-home";

    private final String mStaticAgentPart;

    public UserAgent(String screen) {
        StringBuilder agent = new StringBuilder()
                .append("/")
                // App version
                .append("1.0.25")
                // Opening bracket of specific device information
                .append(" (")
                // Display size
                .append(screen)
                // Platform
                .append("; Android ")
                .append(android.os.Build.VERSION.RELEASE)
                .append("; ")
                // Build number
                .append("build-")
                .append(60024002)
                .append(",")
                // Custom Build Configuration
                .append("release");
        // The literal is non-empty, so this segment is always appended.
        if (!Strings.isNullOrEmpty("yuuProd")) {
            agent.append(',').append("yuuProd");
        }
        // The trailing comma lets getUserAgent append the location tag directly.
        agent.append(",volley,");

        mStaticAgentPart = agent.toString();

        // Logs a template with both possible tags in braces, not an agent that is actually sent.
        Log.i(TAG, "UserAgent used is: " + APPLICATION + mStaticAgentPart + "{in-home|out-of-home}" + SUFFIX);
    }

    /**
     * inHome changes two places: the -InHome suffix after the app name and the last tag before the
     * closing bracket.
     */
    public String getUserAgent(boolean inHome) {
        return new StringBuilder()
                // App and platform
                .append(APPLICATION)
                // InHome
                .append(inHome? IN_HOME_PREFIX : "")
                // Static String
                .append(mStaticAgentPart)
                // Tag whether the request comes from inside or outside the home.
                .append(inHome? TAG_IN_HOME : TAG_OUT_OF_HOME)
                // Closing bracket of the specific device information
                .append(SUFFIX)
                .toString();
    }

    @Override
    public String toString() {
        // Defaults to the out-of-home form.
        return getUserAgent(false);
    }

    private static UserAgent INSTANCE;
    public static synchronized void init(Application application) {
        if (INSTANCE == null) {
            // The screen class comes from a resource integer, so it can vary with resource
            // qualifiers.
            String screenString = getScreenString(application.getResources().getInteger(R.integer.vision_device_screen));
            INSTANCE = new UserAgent(screenString);
        }
    }

    public static String getAgent(boolean inHome) {
        // Throws NullPointerException if init has not been called.
        Preconditions.checkNotNull(INSTANCE, "InHome is not yet initialized, ensure to call InHome.init before using it");
        return INSTANCE.getUserAgent(inHome);
    }

    private static String getScreenString(int screenSize) {
        // Only 2 maps to tablet; every other value gives mobile.
        if (screenSize != 2) {
            return SCREEN_NORMAL;
        }
        return SCREEN_LARGE;
    }

}
