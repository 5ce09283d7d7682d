package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A QLVNetworkImageView whose height follows its width and the aspect ratio of the image it shows,
 * so posters of any size fill the cell's width without being cut or stretched. Without an image
 * of known size it measures like an ImageView.
 */
public class QLVDynamicHeightImageView extends QLVNetworkImageView {

    public QLVDynamicHeightImageView(Context context) {
        super(context);
    }

    public QLVDynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QLVDynamicHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
