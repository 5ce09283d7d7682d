/*
 * Represents one screenshot in a report, optionally paired with an overlay image, by holding file
 * paths only. setOverlayBitmap creates the overlay file, refreshes the matching entry in the
 * injected report and compresses the bitmap to disk on the report executor. Equality and hashing
 * use the screenshot path alone, which is how Report.updateItem finds the entry to replace. The
 * item is Parcelable, writing and reading both paths in the same order.
 */
package com.norvavo.android.messages;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.report.BitmapCompressor;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.util.Files;

import java.io.File;

public class ImageReportItem extends ReportItem {

    private String screenshotPath;
    private String overlayPath;


    /**
     * The single-path constructors leave overlayPath null until an overlay is set.
     */
    public ImageReportItem(File screenshot) {
        this.screenshotPath = screenshot.getAbsolutePath();
    }

    public ImageReportItem(File screenshot, File overlayFile) {
        this(screenshot.getAbsolutePath(), overlayFile.getAbsolutePath());
    }

    public ImageReportItem(String screenshot) {
        screenshotPath = screenshot;
    }

    public ImageReportItem(String screenshot, String overlay) {
        screenshotPath = screenshot;
        overlayPath = overlay;
    }

    public void setOverlayPath(String overlayPath) {
        this.overlayPath = overlayPath;
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        // The overlay path is assigned and the report updated before compression starts, so the
        // report already points at a file the background task may not have finished writing.
        File overlay = Files.createOverlayFile(screenshotPath);
        overlayPath = overlay.getAbsolutePath();

        DaggerInjector.get().getReport().updateItem(this);

        BitmapCompressor bitmapCompressor = new BitmapCompressor(bitmap, overlay);
        DaggerInjector.get().getReportExecutor().execute(bitmapCompressor);
    }

    @Override
    public Attachment getAttachment() {
        // A missing overlay becomes a null overlay file in the attachment instead of a File built
        // from null.
        return new Attachment(new File(screenshotPath), overlayPath == null ? null : new File(overlayPath));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageReportItem that = (ImageReportItem) o;

        // The overlay path is not compared, so items that differ only in overlay are equal.
        return !(screenshotPath != null ? !screenshotPath.equals(that.screenshotPath) : that.screenshotPath != null);

    }

    @Override
    public int hashCode() {
        return screenshotPath != null ? screenshotPath.hashCode() : 0;
    }

    @Override
    public void loadImages(ImageView screenshot, ImageView overlay, LocalAsyncImageLoader.LoadNotify notify) {
        LocalAsyncImageLoader l = DaggerInjector.get().getLocalAsyncImageLoader();
        if (screenshot != null) {
            l.loadScaled(screenshotPath, notify);
        }
        if (overlay != null) {
            l.loadScaled(overlayPath, notify);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.screenshotPath);
        dest.writeString(this.overlayPath);
    }

    private ImageReportItem(Parcel in) {
        this.screenshotPath = in.readString();
        this.overlayPath = in.readString();
    }

    public static final Parcelable.Creator<ImageReportItem> CREATOR = new Parcelable.Creator<ImageReportItem>() {
        @Override
        public ImageReportItem createFromParcel(Parcel source) {
            return new ImageReportItem(source);
        }

        @Override
        public ImageReportItem[] newArray(int size) {
            return new ImageReportItem[size];
        }
    };
}
