/*
 * Resolves a drawable from an attribute of the context's theme, recycling the TypedArray in
 * finally even if reading fails.
 */
package com.misadex.vision.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class DrawableUtil {
    public static Drawable getDrawableForTheme(Context context, int attribute) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attribute});
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }
}
