/*
 * Represents a recorded video in a report by its file path. It becomes an attachment with no
 * overlay, loads a thumbnail through the injected image loader for its preview, and is Parcelable
 * with the path as its only field. Equality and hashing use the path, so Report.remove and
 * updateItem match on it.
 */
package com.norvavo.android.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;

import java.io.File;

public class VideoReportItem extends ReportItem {

    private String videoPath;

    public VideoReportItem(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    @Override
    public Attachment getAttachment() {
        return new Attachment(new File(videoPath), null);
    }

    @Override
    public void loadImages(ImageView screenshot, ImageView overlay, LocalAsyncImageLoader.LoadNotify notify) {
        LocalAsyncImageLoader l = DaggerInjector.get().getLocalAsyncImageLoader();
        // Both ImageViews are ignored, and the thumbnail goes to the notify callback regardless.
        l.loadThumbnail(videoPath, notify);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoReportItem that = (VideoReportItem) o;

        return !(videoPath != null ? !videoPath.equals(that.videoPath) : that.videoPath != null);

    }

    @Override
    public int hashCode() {
        return (videoPath != null ? videoPath.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The single string written here is read back by the Parcel constructor, so the two must
        // stay in step.
        dest.writeString(this.videoPath);
    }

    protected VideoReportItem(Parcel in) {
        this.videoPath = in.readString();
    }

    public static final Parcelable.Creator<VideoReportItem> CREATOR = new Parcelable.Creator<VideoReportItem>() {
        @Override
        public VideoReportItem createFromParcel(Parcel source) {
            return new VideoReportItem(source);
        }

        @Override
        public VideoReportItem[] newArray(int size) {
            return new VideoReportItem[size];
        }
    };

    /**
     * Builds a new File from the stored path on each call.
     */
    public File getVideoFile() {
        return new File(videoPath);
    }
}
