/*
 * Imports a picture picked from the gallery into the report as a trimmed copy at a fresh random
 * path. The constructor injects its collaborators, reserves the path and adds an image item to the
 * report immediately. run then reads the image through a file descriptor on KitKat and later, or
 * through the MediaStore file path on older versions. processResult either broadcasts the path or
 * withdraws the item and shows an error toast.
 */
package com.norvavo.android.report;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.ImageReportItem;
import com.norvavo.android.messages.Report;
import com.norvavo.android.util.BitmapUtils;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.VersionProvider;

import ext.javax.inject.Inject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GalleryImporter implements Runnable {
    private static final String TAG = GalleryImporter.class.getSimpleName();

    @Inject
    Handler handler;

    @Inject
    Report report;

    @Inject
    BitmapUtils bitmapUtils;

    @Inject
    Context context;

    private File screenshotPath;
    private Uri selectedImage;

    final ImageReportItem reportItem;
    VersionProvider versionProvider = new VersionProvider();
    ImageResolver imageResolver = new ImageResolver();
    Files files = new Files();


    public GalleryImporter(Uri selectedImage) {
        // Injection must come first, because report is used below to register the item.
        DaggerInjector.get().inject(this);
        this.selectedImage = selectedImage;
        screenshotPath = Files.getRandomImageFile();
        reportItem = new ImageReportItem(screenshotPath.getAbsolutePath());
        report.addReportItem(reportItem);
    }

    @Override
    public void run() {
        // The read strategy is picked by platform version; both strategies return false rather
        // than throwing when the image cannot be read.
        boolean result = versionProvider.isAtLeastKitkat() ?
                copyImageKitkat() : copyImageNonKitkat();
        processResult(result);
    }

    void processResult(boolean result) {
        if (result) {
            report.broadcast(screenshotPath.getAbsolutePath());
        } else {
            report.remove(reportItem);
            // The toast is posted through the injected handler, so it shows on that handler's
            // thread rather than on whichever thread runs this importer.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.applause_adding_from_gallery_error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    boolean copyImageKitkat() {
        ParcelFileDescriptor input = null;
        try {
            // The descriptor is opened read-only; a FileNotFoundException lands in the catch below
            // and yields false.
            input = imageResolver.openFileDescriptor(selectedImage);
            FileDescriptor fileDescriptor = input.getFileDescriptor();
            if(fileDescriptor != null) {
                // The descriptor contents are first copied to a temporary file, which copyAndTrim
                // then reads; the temporary file is deleted after trimming, whatever the result.
                File tmpFile = DaggerInjector.get().getTempFile();
                files.copy(fileDescriptor, tmpFile);
                boolean ret = bitmapUtils.copyAndTrim(tmpFile, screenshotPath);
                tmpFile.delete();
                return ret;
            }
            return false;
        } catch (FileNotFoundException ignored) {
            return false;
        } finally {
            // The descriptor is closed on every path, including the early returns; a failure to
            // close is ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    boolean copyImageNonKitkat() {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = imageResolver.query(selectedImage, proj);
        // A null cursor or an empty result gives false; the cursor is closed on both paths.
        if (cursor != null && cursor.moveToFirst()) {
            int position = cursor.getColumnIndex(proj[0]);
            String filePath = cursor.getString(position);
            cursor.close();

            // A null or empty DATA value also gives false, without any copy being attempted.
            if (TextUtils.isEmpty(filePath)) {
                return false;
            }
            return bitmapUtils.copyAndTrim(filePath, screenshotPath);
        }
        if (cursor != null) {
            cursor.close();
        }
        return false;
    }

    /**
     * Thin wrapper over the application ContentResolver that keeps the query and open calls behind
     * package-private methods used by the importer.
     */
    static class ImageResolver {
        private final ContentResolver contentResolver;

        ImageResolver() {
            this.contentResolver = DaggerInjector.get().getContext().getContentResolver();
        }

        Cursor query(Uri selectedImage, String[] proj) {
            return contentResolver.query(
                    selectedImage,
                    proj,
                    null,
                    null,
                    null
            );
        }

        ParcelFileDescriptor openFileDescriptor(Uri uri) throws FileNotFoundException {
            return contentResolver.openFileDescriptor(uri, "r");
        }
    }
}
