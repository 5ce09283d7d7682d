package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread (from files or the network) and hands them back on it.
 */
public class LocalAsyncImageLoader {

    public interface LoadNotify {
        void onImageLoaded(Bitmap bitmap, String path);
    }

    final ExecutorService executor = Executors.newFixedThreadPool(2);
    final Handler handler = new Handler(Looper.getMainLooper());

    public static LocalAsyncImageLoader newInstance() {
        return new LocalAsyncImageLoader();
    }

    public void loadOriginal(String path, LoadNotify notify) {
        executor.execute(new BitmapLoaderRunnable(this, path, notify));
    }

    public void loadScaled(String path, LoadNotify notify) {
        executor.execute(new ScaledBitmapLoaderRunnable(this, path, notify));
    }

    public void loadThumbnail(String path, LoadNotify notify) {
        executor.execute(new VideoThumbnailLoaderRunnable(this, path, notify));
    }

    public void loadNetwork(String url, LoadNotify notify) {
        executor.execute(new NetworkBitmapLoaderRunnable(this, url, notify));
    }

    /** Hands the image back on the main thread; there is nothing to hand back for no path (an item without overlay). */
    void deliver(final Bitmap bitmap, final String path, final LoadNotify notify) {
        if (path == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notify.onImageLoaded(bitmap, path);
            }
        });
    }
}
