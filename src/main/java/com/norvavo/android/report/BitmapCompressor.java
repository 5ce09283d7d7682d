/*
 * Writes bitmaps to files. As a Runnable it saves a finished screenshot bitmap as PNG at quality
 * 100, then tells the shared report that the file at that path is complete. The static helper
 * instead encodes a bitmap at the configured quality, with an optional rotation. Both open a
 * FileOutputStream on the target and close it in finally, so the descriptor is released even when
 * encoding fails.
 */
package com.norvavo.android.report;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.norvavo.android.inject.DaggerInjector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapCompressor implements Runnable {
    private Bitmap bitmap;
    private File file;

    public BitmapCompressor(Bitmap bitmap, File file) {
        this.bitmap = bitmap;
        this.file = file;
    }

    @Override
    public void run() {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            DaggerInjector.get().getReport().broadcast(file.getAbsolutePath());
        } catch (FileNotFoundException ignored) {
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static boolean rotateAndCompress(File file, int rotation, Bitmap bitmap) {
        int quality = DaggerInjector.get().getBootstrapConfiguration().getImageQuality();
        // Quality 100 selects PNG; any other value, say 85, selects JPEG at 85.
        Bitmap.CompressFormat format = quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            if (rotation == 0) {
                bitmap.compress(format, quality, fileOutputStream);
            } else {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // The rotated copy is filtered, and it is recycled as soon as it has been encoded.
                Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                oriented.compress(format, quality, fileOutputStream);
                oriented.recycle();
            }
            // The finally block still runs after this return. It recycles the input bitmap whether
            // or not encoding succeeded, so callers must not use that bitmap once this method
            // returns.
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmap.recycle();
        }
        return false;
    }
}
