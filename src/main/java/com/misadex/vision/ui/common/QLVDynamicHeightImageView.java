package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A QLVNetworkImageView whose height follows its width: width times the ratio set with
 * {@link #setHeightRatio(double)}, e.g. 1.4267 for portrait posters; without a ratio, the aspect
 * ratio of the image it shows. So posters fill the cell's width without being cut or stretched,
 * and cells keep their height while the image loads. With neither it measures like an ImageView.
 */
public class QLVDynamicHeightImageView extends QLVNetworkImageView {

    private double mHeightRatio;

    public QLVDynamicHeightImageView(Context context) {
        super(context);
    }

    public QLVDynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QLVDynamicHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Height divided by width; 0 or less uses the image's own aspect ratio.
     */
    public void setHeightRatio(double ratio) {
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        Drawable drawable = getDrawable();
        if (mHeightRatio > 0) {
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
