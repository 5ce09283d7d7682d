/*
 * Scales its drawable to cover the view as center-crop would, but pins the image's top edge, plus
 * an optional vertical offset, to the view's top while centering it horizontally. The matrix is
 * rebuilt when the frame size changes or a new image is set, but never before the first layout has
 * given the view a size.
 */
package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that renders itself with CENTER_CROP style, but scrolls the image to the top of the container.
 */
public class TopAlignedImageView
        extends ImageView
{
    private Matrix mMatrix;

    /**
     * False until the first size-changing layout, which keeps updateScaleMatrix from working with
     * a zero width and height.
     */
    private boolean mHasFrame;
    private int mImageTranslationY;

    public TopAlignedImageView(Context context) {
        this(context, null);
    }

    public TopAlignedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopAlignedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Takes effect only at the next matrix rebuild; it is in unscaled drawable pixels because the
     * scale is applied after this translation.
     */
    public void setImageTranslationY(int y) {
        mImageTranslationY = y;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if( changed ) {
            mHasFrame = true;
            updateScaleMatrix(r - l, b - t);
        }
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateScaleMatrix(this.getWidth(), this.getHeight());
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateScaleMatrix(this.getWidth(), this.getHeight());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateScaleMatrix(this.getWidth(), this.getHeight());
    }

    private void updateScaleMatrix(int width, int height) {
        if( mHasFrame == false ) {
            return;
        }

        Drawable drawable = getDrawable();
        if( drawable != null ) {
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            float heightScale = (float)height / (float)drawableHeight;
            float widthScale = (float)width / (float)drawableWidth;

            // The larger ratio makes the image cover both dimensions: a 200x100 drawable in a
            // 100x100 view gets scale 1, so it spans x from -50 to 150 with its top at 0.
            final float scale = Math.max(heightScale, widthScale);


            mMatrix.setTranslate((float) -drawableWidth * 1f / 2f, mImageTranslationY);
            mMatrix.postScale(scale, scale, 0, 0);
            mMatrix.postTranslate(width / 2f, 0);
            setImageMatrix(mMatrix);
        }
    }
}
