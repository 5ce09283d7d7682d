/*
 * Loads from a URL instead of a file: the inherited path field holds the address, and any read
 * failure yields a null bitmap.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes an image (avatars).
 */
public class NetworkBitmapLoaderRunnable extends BitmapLoaderRunnable {

    NetworkBitmapLoaderRunnable(LocalAsyncImageLoader loader, String url, LocalAsyncImageLoader.LoadNotify notify) {
        super(loader, url, notify);
    }

    @Override
    Bitmap load() {
        // try-with-resources closes the stream whether decoding succeeds or not.
        try (InputStream in = new URL(path).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
