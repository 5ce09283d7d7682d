/*
 * Adjusts an activity's action bar and measures the display. setTitle wraps the title in a span
 * set in the semi-bold font from TypefaceSpan. resetMainActionBar turns the home, up and title
 * display back on. The size helpers compare the app's usable area with the real display size, or
 * read the platform dimension for the navigation bar.
 */
package com.misadex.vision.ui.style;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.SpannableString;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.misadex.vision.R;

import java.lang.reflect.Field;

public final class ActionBarUtil {

    public static void setTitle(Activity a, String title) {
        // The span covers the whole string, so every character uses the font named by the
        // font_semi_bold string resource.
        SpannableString ss = TypefaceSpan.getStringWithFont(title, a, R.string.font_semi_bold);
        a.getActionBar().setTitle(ss);
        a.getActionBar().setDisplayUseLogoEnabled(false);
    }

    public static void resetMainActionBar(Activity a) {
        ActionBar actionBar = a.getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Any axis that is shorter counts; for example, an app area of 1080x1794 against a real size
     * of 1080x1920 returns true.
     */
    public static boolean isNavigationBarPresent(Context context) {
        Point appSize = getScreenSize(context, false);
        Point totalSize = getScreenSize(context, true);
        return appSize.x < totalSize.x || appSize.y < totalSize.y;
    }

    public static Point getScreenSize(Context context, boolean includeDecorView) {
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        if (includeDecorView) {
            // getRealSize includes system decorations such as the navigation bar, while getSize
            // gives only the area available to the app.
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        return point;
    }

    public static void setActionBarHeight(int height, Activity a) {
        int identifier = a.getResources().getIdentifier("action_bar", "id", "android");
        View v = a.getWindow().getDecorView();
        ViewGroup viewGroup = (ViewGroup) v.findViewById(identifier);
        try {
            // The field is looked up on the superclass of the view's runtime class; if it is not
            // found, the height is left as it was.
            Field mContentHeight = viewGroup.getClass().getSuperclass().getDeclaredField("mContentHeight");
            mContentHeight.setAccessible(true);
            mContentHeight.set(viewGroup, height);
        } catch (NoSuchFieldException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        }
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform defines no such dimension, and then 0 pixels
        // is returned.
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }
}
