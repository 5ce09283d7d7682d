/*
 * Shows a frozen copy of a TextureView's content, taken once in setView, until recycle frees it.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;

/**
 * Stands in for a TextureView during a screenshot and draws the texture's current bitmap.
 */
public class TextureViewWrapper extends View {

    private TextureView view;
    private Bitmap bitmap;

    public TextureViewWrapper(Context context) {
        super(context);
    }

    public void setView(TextureView view) {
        this.view = view;
        // The bitmap is taken here, not in onDraw, so later texture frames do not show.
        this.bitmap = view.getBitmap();
    }

    public TextureView getView() {
        return view;
    }

    public void recycle() {
        // Clearing the field afterwards makes onDraw draw nothing instead of a freed bitmap.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
