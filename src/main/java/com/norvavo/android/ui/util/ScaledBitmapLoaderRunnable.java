/*
 * Same job as the full-size load, with only the decode changed.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file at a quarter of its size.
 */
public class ScaledBitmapLoaderRunnable extends BitmapLoaderRunnable {

    ScaledBitmapLoaderRunnable(LocalAsyncImageLoader loader, String path, LocalAsyncImageLoader.LoadNotify notify) {
        super(loader, path, notify);
    }

    @Override
    Bitmap load() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Sample size 4 keeps every fourth pixel on each side: 4000 by 3000 decodes to 1000 by
        // 750.
        options.inSampleSize = 4;
        return BitmapFactory.decodeFile(path, options);
    }
}
