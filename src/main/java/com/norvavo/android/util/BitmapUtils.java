/*
 * Decodes images from files, streams, resources and video, fits them onto a screen-sized canvas,
 * merges overlays and saves PNG output. copyAndTrim takes a file path or URL and decodes it,
 * reading Exif rotation for local files only. It centres the image on a white canvas the size of
 * the portrait screen, swapped for landscape sources, and passes the result with its rotation to
 * BitmapCompressor. decodeScaled and decodeVideo shrink images to the screenshot preview height
 * through scale(), and several methods recycle the bitmaps they are given or decode.
 */
package com.norvavo.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.report.BitmapCompressor;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Helpers for decoding, scaling, merging and saving bitmaps.
 * Trims input image so it fits to portrait screen image and
 * adds white space if needed.
 */
public class BitmapUtils {
    private static final String TAG = "BitmapUtils";

    private Context context;

    public static BitmapUtils newInstance(Context context) {
        return new BitmapUtils(context);
    }

    private BitmapUtils(Context context) {
        this.context = context;
    }

    /**
     * PNG compression is lossless, so the quality value 100 has no effect. Any exception returns
     * false, and the stream is closed in every case.
     */
    public boolean writeBitmap(Bitmap scaled, File output) {
        FileOutputStream o = null;
        try {
            o = new FileOutputStream(output);
            scaled.compress(Bitmap.CompressFormat.PNG, 100, o);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (o != null) {
                try {
                    o.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the rotation in degrees from the image's Exif orientation tag.
     * Returns 0 when the tag is missing or cannot be read.
     */
    int readExifRotation(File imageFilePath) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(imageFilePath.getAbsolutePath());

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotations map to degrees; flipped, transposed and unknown
            // orientations fall through and stay 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException e) {
            rotate = 0;
        }

        return rotate;
    }

    public int getBitmapRotation(File cameraPicture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cameraPicture.getAbsolutePath(), options);

        // Only the bounds were decoded, so no pixel memory is used; a square image counts as
        // landscape here.
        boolean isPortrait = options.outWidth < options.outHeight;

        // The value returned is an Exif orientation constant, not degrees: ORIENTATION_TRANSVERSE
        // for portrait images and ORIENTATION_ROTATE_90 otherwise.
        int rotation;
        if (isPortrait) {
            rotation = ExifInterface.ORIENTATION_TRANSVERSE;
        } else {
            rotation = ExifInterface.ORIENTATION_ROTATE_90;
        }
        return rotation;
    }

    public Point getBitmapSizeForPhoto(Bitmap sourceBitmap) {
        Point screenSize = DaggerInjector.get().getScreenSizePortrait();

        // Calculate the actual size of the screenshot
        Point outSize = new Point();
        // Landscape sources get the screen size with width and height swapped, while square and
        // portrait sources keep the portrait size.
        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            outSize.set(screenSize.y, screenSize.x);
        } else {
            outSize.set(screenSize.x, screenSize.y);
        }

        return outSize;
    }

    boolean copyAndTrim(Bitmap sourceBitmap, final File destination, int rotationMatrix) {
        Bitmap target;

        // Example with a 1080x1920 portrait screen and a 4000x3000 photo: stroke becomes 1920x1080
        // and ratio is min(0.48, 0.36) = 0.36. The scaled image is 1440x1080, with tx = 240 and ty
        // = 0, which leaves white bars on the left and right.
        Point stroke = getBitmapSizeForPhoto(sourceBitmap);

        LibLog.d(TAG, "Screen portrait size " + stroke.x + "x" + stroke.y);

        // Ratio between screen size and image size so the whole image fits
        float ratio = Math.min(
            (float) stroke.x / sourceBitmap.getWidth(),
            (float) stroke.y / sourceBitmap.getHeight()
        );

        LibLog.d(TAG, "Ratio " + ratio);

        // Get size of image placed on screen scaled by screen ratio
        float width = sourceBitmap.getWidth() * ratio;
        float height = sourceBitmap.getHeight() * ratio;

        // Get translation to center image on screen
        float tx = (stroke.x - width) / 2f;
        float ty = (stroke.y - height) / 2f;

        LibLog.d(TAG, "Translation   " + tx + "x" + ty);

        // RGB_565 has no alpha channel, which is enough because the canvas is filled with opaque
        // white.
        target = Bitmap.createBitmap(stroke.x, stroke.y, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(target);

        canvas.drawColor(Color.WHITE);
        // Translating before scaling keeps the offset in screen pixels, and the bitmap is then
        // drawn scaled from that corner.
        canvas.translate(tx, ty);
        canvas.scale(ratio, ratio);
        canvas.drawBitmap(sourceBitmap, 0, 0, null);

        // The source is recycled here, so callers must not use the bitmap they passed in
        // afterwards.
        sourceBitmap.recycle();

        return BitmapCompressor.rotateAndCompress(destination, rotationMatrix, target);
    }

    public boolean copyAndTrim(String uriString, File destination) {
        Uri uri = Uri.parse(uriString);
        // A string without a scheme is treated as a local file path; anything else is opened as a
        // URL.
        if (uri.getScheme() == null) {
            return copyAndTrim(new File(uri.toString()), destination);
        } else {
            return copyAndTrim(uri, destination);
        }
    }

    public boolean copyAndTrim(Uri sourceUri, File destination) {
        InputStream in = null;
        try {
            in = FirebasePerfUrlConnection.openStream(new URL(sourceUri.toString()));
            // Rotation 0 is passed because Exif data is read only for local files. If the stream
            // does not decode, decode returns null and the resulting exception is caught, so the
            // result is false; a scheme that java.net.URL cannot open also ends as false.
            return copyAndTrim(decode(in), destination, 0);
        } catch (Exception e) {
            LibLog.e(TAG, "Cannot import " + sourceUri);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public boolean copyAndTrim(File source, File destination) {
        // An empty or undecodable file returns false before any bitmap work.
        if (source.length() == 0) return false;

        Bitmap sourceBitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (sourceBitmap == null) return false;
        int rotationMatrix = readExifRotation(source);

        return copyAndTrim(sourceBitmap, destination, rotationMatrix);
    }

    public Bitmap mergeBitmaps(File overlayFile, File screenshotFile) {
        Bitmap screenShot = BitmapFactory.decodeFile(screenshotFile.getAbsolutePath());
        // Decoded bitmaps are immutable, so a mutable copy is needed to draw on. The overlay is
        // drawn at the origin without scaling.
        Bitmap resultBitmap = screenShot.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap overlay = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(overlay, 0, 0, new Paint());

        // Both decoded bitmaps are recycled; only the merged copy is returned.
        screenShot.recycle();
        overlay.recycle();

        return resultBitmap;
    }

    /**
     * Each decode overload returns null on a null input or on any decoding exception instead of
     * throwing.
     */
    public Bitmap decode(String path) {
        if (path == null) return null;

        try {
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap decode(int resource) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resource);
        } catch (Exception e) {
            return null;
        }
    }

    public Bitmap decode(InputStream is) {
        if (is == null) return null;

        try {
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap scale(Bitmap bitmap) {
        // Scale to the screenshot preview height, keeping the aspect ratio
        try {

            // getDimension returns pixels for the current display. Example: a preview height of
            // 200 px and a 1000x2000 bitmap give a width of 200 / 2000 * 1000 = 100, truncated to
            // int.
            float imageViewHeight = context.getResources().getDimension(R.dimen.applause_screenshot_height);
            int imageViewWidthPixels = (int) (imageViewHeight / bitmap.getHeight() * bitmap.getWidth());

            return Bitmap.createScaledBitmap(bitmap, imageViewWidthPixels, (int) imageViewHeight, true);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * There are some "bitmaps" that are too large for devices to show inside of imageview with great performance.
     * This method should "pre-scale" them to fit imageview size
     */
    public Bitmap decodeScaled(String path) {
        Bitmap tempNonScaledBitmap = decode(path);

        if (tempNonScaledBitmap == null) return null;

        Bitmap result = scale(tempNonScaledBitmap);

        // The full-size bitmap is freed once the scaled copy exists.
        tempNonScaledBitmap.recycle();

        return result;
    }

    public Bitmap decodeVideo(String path) {
        // Returns null when no frame can be extracted from the path.
        Bitmap result = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

        if (result == null) return null;

        Bitmap scaled = scale(result);

        result.recycle();

        return scaled;
    }
}
