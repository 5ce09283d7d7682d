/*
 * Enables or disables views and menu items, dimming them to half opacity while disabled; null
 * arguments are ignored.
 */
package com.misadex.vision.ui.style;

import android.view.MenuItem;
import android.view.View;

public final class Enabler {

	private static final float ENABLED_ALPHA  = 1.0f;
	private static final float DISABLED_ALPHA = 0.5f;

	private Enabler() {
	}

	public static void toggleView(View view, boolean enabled) {
        if (view == null) {
            return;
        }
		view.setEnabled(enabled);
		final float alpha = enabled ? ENABLED_ALPHA : DISABLED_ALPHA;
		view.setAlpha(alpha);
	}

    public static void disableView(View view) {
        toggleView(view, false);
    }

    public static void enableView(View view) {
        toggleView(view, true);
    }

    public static void toggleView(MenuItem view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view.getIcon() != null) {
            // Drawable alpha runs from 0 to 255, so enabled maps to 255 and disabled to 127 (0.5 ×
            // 255 = 127.5, truncated by the cast).
            view.getIcon().setAlpha((int) ((enabled ? ENABLED_ALPHA : DISABLED_ALPHA) * 255));
        }
    }
}
