/*
 * Pairs a screenshot file with an optional overlay file and produces an image that combines the
 * two. mergeOverlay draws the overlay onto the screenshot file itself. merge writes the combined
 * image to a new, randomly named file in the screenshot's directory and leaves the originals
 * untouched. Video files are returned as they are. Bitmap work goes through the injected
 * BitmapUtils.
 */
package com.norvavo.android.session;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.util.BitmapUtils;
import com.norvavo.android.util.Files;

import java.io.File;

public class Attachment {
  private File screenshot;
  private File overlay;

  public Attachment(File screenshot, File overlay) {
    this.screenshot = screenshot;
    this.overlay = overlay;
  }

  public Attachment(String screenshot, String overlay)  {
    this.screenshot = new File(screenshot);
    // A null or empty overlay path becomes a null overlay, so hasOverlay then reports false.
    this.overlay = TextUtils.isEmpty(overlay) ? null : new File(overlay);
  }

  public File getScreenshot() {
    return screenshot;
  }

  public File getOverlay() {
    return overlay;
  }

  public boolean hasOverlay() {
    return overlay != null;
  }

  public String toString() {
    return "Attachment{" +
           "screenshot=" + screenshot +
           ", overlay=" + overlay +
           '}';
  }

  /**
   * Returns false when there is no overlay; otherwise it returns whether writing the merged bitmap
   * over the original screenshot succeeded.
   */
  public boolean mergeOverlay() {
    if (!hasOverlay())
      return false;

    BitmapUtils utils = DaggerInjector.get().getBitmapUtils();
    Bitmap bitmap = utils.mergeBitmaps(overlay, screenshot);

    return utils.writeBitmap(bitmap, getScreenshot());
  }

  public File merge() {
    File mergedScreenshot;

    // If we have a video screenshot
    if (screenshot.getName().endsWith(".mp4")) {
      // An .mp4 file cannot be merged as an image, so the same file object is returned and no copy
      // is made.
      mergedScreenshot = screenshot;
    } else {
      // The result sits next to the screenshot, so the original and the merged file share a
      // directory.
      mergedScreenshot = new File(screenshot.getParent(), Files.createRandomMergedName());

      if (!hasOverlay()) {
        // Even without an overlay a copy is made, so the caller always gets a file separate from
        // the screenshot.
        Files.copy(screenshot, mergedScreenshot);
      } else {
        BitmapUtils bitmapUtils = DaggerInjector.get().getBitmapUtils();
        Bitmap bitmap = bitmapUtils.mergeBitmaps(overlay, screenshot);
        bitmapUtils.writeBitmap(bitmap, mergedScreenshot);
      }
    }

    return mergedScreenshot;
  }

  public boolean hasScreenshot() {
    return screenshot != null;
  }

  public String getOverlayStr() {
    return overlay == null ? null : overlay.getAbsolutePath();
  }

  public String getScreenshotStr() {
    return screenshot == null ? null : screenshot.getAbsolutePath();
  }
}
