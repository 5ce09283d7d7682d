/*
 * Loads custom fonts from the app's assets on demand and caches each one. Each font is keyed by
 * the string resource id that holds its asset path. Unknown ids fall back to NORMAL, so only the
 * four listed fonts are ever created. Every read and write of the cache happens inside a lock on
 * it.
 */
package com.misadex.vision.ui.style;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.collection.SparseArrayCompat;

import com.misadex.vision.R;

public final class Typefaces {
    public static final int NORMAL = R.string.font_default;
    public static final int BOLD = R.string.font_bold;
    public static final int SEMI_BOLD = R.string.font_semi_bold;
    public static final int ICON = R.string.font_icons;

    private static final SparseArrayCompat<Typeface> TYPEFACES = new SparseArrayCompat<>(5);

    private static int normalizeTypefaceId(int typefaceId) {
        switch (typefaceId) {
            case NORMAL: // fall through
            case BOLD: // fall through
            case SEMI_BOLD: // fall through
            case ICON:
                return typefaceId;
            default:
                Log.w("Typefaces", "unknown typefaceId (" + typefaceId + ") requested, using NORMAL instead");
                return NORMAL;
        }
    }

    public static Typeface getTypeface(Context context, int typefaceId) {
        final int normalizedId = normalizeTypefaceId(typefaceId);
        Typeface tf;
        synchronized (TYPEFACES) {
            tf = TYPEFACES.get(normalizedId);
        }
        // The cache is checked again under the lock because another thread may have created and
        // stored the font between the two synchronized blocks; this keeps each font from being
        // created twice.
        if (tf == null) {
            synchronized (TYPEFACES) { // protect creation
                // did creation happen while waiting for sync lock?
                Typeface tf2 = TYPEFACES.get(normalizedId);
                if (tf2 != null) {
                    tf = tf2;
                } else {
                    String typefaceLocation = context.getString(normalizedId);
                    tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceLocation);
                    TYPEFACES.put(normalizedId, tf);
                }
            }
        }
        return tf;
    }
}
