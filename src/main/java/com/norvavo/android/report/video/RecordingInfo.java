/*
 * Computes the width, height and density for a screen recording from the real display metrics, the
 * current orientation and the frame size of the high-quality camcorder profile. getRecordingInfo
 * reads these values from the system and passes them to calculateRecordingInfo. That method keeps
 * the display size when it fits inside the camera frame. Otherwise it shrinks the size to the
 * camera's limiting side while keeping the display's aspect ratio. The display density is passed
 * through unchanged in every case.
 */
package com.norvavo.android.report.video;

import android.content.Context;
import android.content.res.Configuration;
import android.media.CamcorderProfile;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.norvavo.android.log.LibLog;

/**
 * A useful container that describes proper screen resolution and density for a screen recording. It also takes
 * physical camera capabilities into account.
 */
public class RecordingInfo {
  static final String TAG = RecordingInfo.class.getSimpleName();

  final int width;
  final int height;
  final int density;

  RecordingInfo(int width, int height, int density) {
    this.width = width;
    this.height = height;
    this.density = density;
  }

  static RecordingInfo getRecordingInfo(Context context) {
    final DisplayMetrics metrics = new DisplayMetrics();
    final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // getRealMetrics reports the full physical size of the display, without subtracting system
    // decorations such as the navigation bar, so the recording covers the whole screen.
    display.getRealMetrics(metrics);

    final int displayWidth = metrics.widthPixels;
    final int displayHeight = metrics.heightPixels;
    final int displayDensity = metrics.densityDpi;

    LibLog.d(TAG, "Display size: " + displayWidth + "x" + displayHeight + "@" + displayDensity);

    // get orientation
    Configuration configuration = context.getResources().getConfiguration();
    final boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    LibLog.d(TAG, "Display landscape: " + isLandscape);

    // last parameter of CamcorderProfile.get() just sets camera quality, which might be arbitrary
    final CamcorderProfile camcorder = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
    // -1 marks a missing profile for both sides; calculateRecordingInfo treats that pair as "no
    // cameras" and skips the camera limit.
    final int cameraWidth = (camcorder != null ? camcorder.videoFrameWidth : -1);
    final int cameraHeight = (camcorder != null ? camcorder.videoFrameHeight : -1);

    LibLog.d(TAG, "Camera size: " + cameraWidth + "x" + cameraHeight);

    // always scale to native resolution unless not set
    final int scalePercentage = 100;
    // With 100 the scaled size equals the display size, so only the camera limit can shrink the
    // recording.
    LibLog.d(TAG, "Size percentage: " + scalePercentage);

    return calculateRecordingInfo(
            displayWidth,
            displayHeight,
            displayDensity,
            isLandscape,
            cameraWidth,
            cameraHeight,
            scalePercentage);
  }

  private static RecordingInfo calculateRecordingInfo(
          int displayWidth,
          int displayHeight,
          int displayDensity,
          boolean isLandscape,
          int cameraWidth,
          int cameraHeight,
          int scalePercentage) {
    // calculate size based on scale %
    final int scaledWidth = displayWidth * scalePercentage / 100;
    // Multiplying before dividing keeps integer precision; for example 1440 * 100 / 100 gives
    // 1440, and 50 percent would give 720.
    final int scaledHeight = displayHeight * scalePercentage / 100;

    // Both values are -1 only when no camcorder profile was returned, so the display size is used
    // as is.
    if (cameraWidth == -1 && cameraHeight == -1) {
      // no cameras
      return new RecordingInfo(scaledWidth, scaledHeight, displayDensity);
    }

    // map display dimensions to camera ones and check that we aren't oversizing
    final int cameraFrameWidth = isLandscape ? cameraWidth : cameraHeight;
    // In portrait the camera's width and height are swapped so that they line up with the
    // display's axes before the two are compared.
    final int cameraFrameHeight = isLandscape ? cameraHeight : cameraWidth;

    // Example: a 1440x2560 portrait display with a 1920x1080 camera gives a 1080x1920 frame; 1440
    // > 1080, so the else branch is taken.
    if (cameraFrameWidth >= scaledWidth && cameraFrameHeight >= scaledHeight) {
      return new RecordingInfo(scaledWidth, scaledHeight, displayDensity);
    } else {
      final int newWidth;
      final int newHeight;
      // Landscape pins the height to the camera frame and portrait pins the width, and the other
      // side is scaled by the display ratio. In the portrait example newWidth = 1080 and newHeight
      // = 2560 * 1080 / 1440 = 1920.
      if (isLandscape) {
        newHeight = cameraFrameHeight;
        newWidth = scaledWidth * newHeight / scaledHeight;
      } else {
        newWidth = cameraFrameWidth;
        newHeight = scaledHeight * newWidth / scaledWidth;
      }
      return new RecordingInfo(newWidth, newHeight, displayDensity);
    }
  }
}
