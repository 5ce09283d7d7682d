/*
 * One image load job: run decodes the file through load and hands the bitmap, which can be null,
 * back to the loader with its path and callback. Subclasses change only load.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file at full size.
 */
public class BitmapLoaderRunnable implements Runnable {

    final LocalAsyncImageLoader loader;
    final String path;
    final LocalAsyncImageLoader.LoadNotify notify;

    BitmapLoaderRunnable(LocalAsyncImageLoader loader, String path, LocalAsyncImageLoader.LoadNotify notify) {
        this.loader = loader;
        this.path = path;
        this.notify = notify;
    }

    Bitmap load() {
        return BitmapFactory.decodeFile(path);
    }

    @Override
    public void run() {
        loader.deliver(load(), path, notify);
    }
}
