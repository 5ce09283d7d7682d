package com.misadex.vision.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that tells a listener whether the image from the network is shown
 * ({@link OnLoadListener#onLoad}) or not yet, i.e. the default image, the error image or nothing
 * ({@link OnLoadListener#onNotLoadedYet}).
 */
public class QLVNetworkImageView extends NetworkImageView {

    public interface OnLoadListener {
        void onLoad(QLVNetworkImageView view);

        void onNotLoadedYet(QLVNetworkImageView view);
    }

    private OnLoadListener mOnLoadListener;

    public QLVNetworkImageView(Context context) {
        super(context);
    }

    public QLVNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QLVNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * NetworkImageView sets the loaded bitmap here, or null when there is no image and no default
     * image.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (mOnLoadListener != null) {
            if (bm != null) {
                mOnLoadListener.onLoad(this);
            } else {
                mOnLoadListener.onNotLoadedYet(this);
            }
        }
    }

    /**
     * NetworkImageView sets the default and the error image here.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (mOnLoadListener != null) {
            mOnLoadListener.onNotLoadedYet(this);
        }
    }
}
