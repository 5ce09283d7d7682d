/*
 * Common base of image and video report entries: each converts itself to an Attachment, loads its
 * preview images and is Parcelable.
 */
package com.norvavo.android.messages;

import android.os.Parcelable;
import android.widget.ImageView;

import com.norvavo.android.session.Attachment;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;

public abstract class ReportItem implements Parcelable {
    public abstract Attachment getAttachment();
    public abstract void loadImages(ImageView screenshot, ImageView overlay, LocalAsyncImageLoader.LoadNotify receiver);
}
