package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Small bitmaps (thumbnails) by key, up to a size in bytes.
 */
public class SmallBitmapCache extends LruCache<String, Bitmap> {

    public SmallBitmapCache(int bytes) {
        super(bytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
