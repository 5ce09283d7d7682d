/*
 * Draws an image span vertically centred on the surrounding text. getSize copies the paint's font
 * metrics so the line keeps the text's height, and it reports the drawable's right bound as the
 * span width. draw shifts the drawable by half the gap between its intrinsic height and the text
 * height. Both methods go through getCachedDrawable, which holds the drawable weakly and calls
 * getDrawable again once it has been collected.
 */
package com.misadex.vision.ui.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class CenteredImageSpan extends ImageSpan {


    private WeakReference<Drawable> mDrawableRef;

    public CenteredImageSpan(final Drawable d) {
        super(d);
    }

    @Override
    public int getSize(final Paint paint,
                       final CharSequence text,
                       final int start,
                       final int end,
                       final Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            // Copying the paint's own metrics keeps the image from making the line taller than the
            // text.
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;

            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        return rect.right;
    }

    @Override
    public void draw(@NonNull final Canvas canvas,
                     final CharSequence text,
                     final int start,
                     final int end,
                     final float x,
                     final int top,
                     final int y,
                     final int bottom,
                     @NonNull final Paint paint ) {

        Drawable d = getCachedDrawable();

        canvas.save();

        int ascent = paint.getFontMetricsInt().ascent;
        int descent = paint.getFontMetricsInt().descent;
        int drawableIntrinsicHeight = d.getIntrinsicHeight();
        // ascent is negative, so descent minus ascent is the text height. Example: intrinsic
        // height 40, ascent -30 and descent 8 give (40 - 8 - 30) / 2 = 1, using integer division.
        int marginTop = (drawableIntrinsicHeight - descent + ascent) / 2;
        int transY = bottom - d.getBounds().bottom + marginTop;

        // The save and restore around this translate keep the shift from affecting later drawing
        // on the canvas.
        canvas.translate(x, transY); // align on text
        d.draw(canvas);
        canvas.restore();
    }

    // Keeps the drawable in a weak reference and reloads it when it was collected
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<Drawable>(d);
        }

        return d;
    }
}
