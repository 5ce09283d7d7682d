/*
 * A load job whose load step makes a small thumbnail of a video file instead of decoding an image;
 * delivery stays with the base class.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * Makes a thumbnail of a video file.
 */
public class VideoThumbnailLoaderRunnable extends BitmapLoaderRunnable {

    VideoThumbnailLoaderRunnable(LocalAsyncImageLoader loader, String path, LocalAsyncImageLoader.LoadNotify notify) {
        super(loader, path, notify);
    }

    @Override
    @SuppressWarnings("deprecation")
    Bitmap load() {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
