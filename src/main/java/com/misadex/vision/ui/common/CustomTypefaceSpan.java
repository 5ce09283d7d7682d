package com.misadex.vision.ui.common;

import android.graphics.Typeface;

import com.misadex.vision.ui.style.TypefaceSpan;

/**
 * Span that sets one typeface for measuring and drawing, e.g. on the labels of dialog buttons. The
 * work is done by {@link TypefaceSpan}.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    public CustomTypefaceSpan(Typeface typeface) {
        super(typeface);
    }
}
