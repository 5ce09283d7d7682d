/*
 * Holds the MediaRecorder, MediaProjection and VirtualDisplay for one screen capture, together
 * with a running flag and a timestamp. The caller passes the projection permission result to
 * setResultCodeAndData before calling startRecording. startRecording configures the recorder,
 * obtains the projection, routes the screen into the recorder's surface through a virtual display
 * and schedules an automatic stop after one minute on the handler. stopRecording can be reached
 * from the caller, the timeout runnable or the projection's onStop callback. It tears everything
 * down once, then deletes the file or adds it to the report depending on the intent action, and
 * opens ProblemActivity.
 */
package com.norvavo.android.report.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.VideoReportItem;
import com.norvavo.android.notification.VideoNotification;
import com.norvavo.android.protocol.model.BootstrapConfiguration;
import com.norvavo.android.ui.ProblemActivity;
import com.norvavo.android.util.Files;

import java.io.File;
import java.io.IOException;

/**
 * A class holding common media projection and other recording state (like timeout, when it was started etc).
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecordingSession {
  private static final String TAG = RecordingSession.class.getSimpleName();

  /**
   * Time after which the recording is stopped automatically.
   */
  private static final long RECORDING_TIMEOUT = 1000 * 60; // in millis

  private final Context context;
  /**
   * The timeout runnable and the projection's onStop callback both run on this handler.
   */
  Handler handler;
  /**
   * Name given to the virtual display, read from resources once in the constructor.
   */
  private String DISPLAY_NAME;
  private Intent data;
  private int resultCode;
  private MediaRecorder recorder;
  private MediaProjection projection;
  private VirtualDisplay display;
  private boolean running;
  /**
   * Updated by setRunning on every change of the flag, so it holds the time of the last start or
   * stop.
   */
  private long when;
  File screenRecordingFile;

  /**
   * The key is prefixed with TAG so it cannot clash with extras from other components.
   */
  static final String EXTRA_SHOW_NOTIFICATION = TAG + "/EXTRA_SHOW_NOTIFICATION";

  /**
   * The timeout path stops with FINISH_ACTION and asks for the toast, so the recording is kept and
   * added to the report.
   */
  public Runnable stopRecordingRunnable = new Runnable() {
    @Override public void run() {
      Intent stopIntent = new Intent(VideoNotification.FINISH_ACTION);
      stopIntent.putExtra(EXTRA_SHOW_NOTIFICATION, true);
      stopRecording(stopIntent);
    }
  };

  public RecordingSession(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
    DISPLAY_NAME = context.getString(R.string.applause_video_display_name);
  }

  /**
   * Removing any pending stop first means repeated calls leave only one stop scheduled, one minute
   * from the latest call.
   */
  public void startRecordingTimeout() {
    stopRecordingTimeout();
    handler.postDelayed(stopRecordingRunnable, RECORDING_TIMEOUT);
  }

  public void stopRecordingTimeout() {
    handler.removeCallbacks(stopRecordingRunnable);
  }

  public void setResultCodeAndData(int resultCode, Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  /**
   * Returns false when a recording is already running, when prepare fails, or when no projection
   * is granted. In the last two cases the recorder is released before returning.
   */
  public boolean startRecording() {
    BootstrapConfiguration bootstrapConfiguration = DaggerInjector.get().getBootstrapConfiguration();
    LibLog.d(TAG, "Starting screen recording...");
    if (running) {
      LibLog.d(TAG, "Already recording?");
      return false;
    }

    RecordingInfo recordingInfo = RecordingInfo.getRecordingInfo(context);
    LibLog.d(TAG, "Recording: " + recordingInfo.width + "x" + recordingInfo.height + "@" + recordingInfo.density);

    recorder = new MediaRecorder();

    // order of statements is important
    recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    // MediaRecorder requires the source before the output format, and the frame rate, encoder,
    // size and bit rate after it; prepare must come last.
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setVideoFrameRate(30);
    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    recorder.setVideoSize(recordingInfo.width, recordingInfo.height);
    // The configured value is in kbps, so 5000 becomes 5,000,000 bits per second.
    recorder.setVideoEncodingBitRate(bootstrapConfiguration.getVideoBitrate() * 1000); // it's given in kbps

    screenRecordingFile = Files.getRandomVideoFile();
    LibLog.d(TAG, "Output file " + screenRecordingFile);
    recorder.setOutputFile(screenRecordingFile.getAbsolutePath());

    try {
      recorder.prepare();
    } catch (IOException ioe) {
      LibLog.e(TAG, "Unable to prepare MediaRecorder", ioe);
      recorder.release();
      return false;
    }

    // Uses the result code and intent stored by setResultCodeAndData; a null projection means
    // capture permission was not granted.
    projection = DaggerInjector.get().getMediaProjectionManagerWrapper().getMediaProjection(resultCode, data);
    if (projection == null) {
      Log.w(TAG, "User denied access to screen capturing");
      recorder.release();
      return false;
    }
    // Routes a projection stopped from outside, for example by the system, through the same stop
    // path as the timeout.
    projection.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() {
        onProjectionStop();
      }
    }, handler);

    // getSurface is only valid after prepare and before start, which is why the virtual display is
    // created in this window.
    Surface surface = recorder.getSurface();
    // The virtual display renders the screen at the recording size straight into the encoder's
    // input surface.
    display = projection.createVirtualDisplay(DISPLAY_NAME, recordingInfo.width, recordingInfo.height,
        recordingInfo.density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, surface, null, null);
    recorder.start();
    // The flag is set only after start succeeds, and stopRecording relies on it to decide whether
    // anything needs tearing down.
    setRunning(true);
    new VideoNotification().show(this);

    startRecordingTimeout();

    LibLog.d(TAG, "Screen recording started.");
    return true;
  }

  public void onProjectionStop() {
    Intent stopIntent = new Intent(VideoNotification.FINISH_ACTION);
    stopIntent.putExtra(EXTRA_SHOW_NOTIFICATION, true);
    stopRecording(stopIntent);
  }

  /**
   * Clearing the flag first makes any later call a no-op, including the onStop callback that
   * projection.stop() can cause.
   */
  public void stopRecording(Intent intent) {
    LibLog.d(TAG, "Stopping screen recording...");
    if (!isRunning()) {
      return;
    }
    setRunning(false);

    stopRecordingTimeout();
    showStopToastIfNeeded(intent);

    // The inner finally releases the recorder and the display even when recorder.stop throws, for
    // example when no frames were recorded; the outer catch only logs the error.
    try {
      projection.stop();
      try {
        recorder.stop();
      } finally {
        recorder.release();
        display.release();
      }
    } catch (Exception e) {
      Log.e(TAG, "Error while cleaning up recorder", e);
    }

    DaggerInjector.get().getNavigationCenter().onScreenRecordingStopped();
    // Closes system dialogs such as the notification shade, which may be open from tapping the
    // recording notification.
    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

    // add a message item to report
    if (VideoNotification.CANCEL_ACTION.equals(intent.getAction())) {
      // A cancel action discards the file and a finish action attaches it to the report. Any other
      // action does neither.
      screenRecordingFile.delete();
      Toast.makeText(context, R.string.applause_video_recording_cancelled, Toast.LENGTH_SHORT).show();
    } else if (VideoNotification.FINISH_ACTION.equals(intent.getAction())) {
      VideoReportItem videoMessage = new VideoReportItem(screenRecordingFile.getAbsolutePath());
      DaggerInjector.get().getReport().addReportItem(videoMessage);
    }

    ProblemActivity.start(context);

    LibLog.d(TAG, "Screen recording stopped.");
  }

  void showStopToastIfNeeded(Intent recordingStopIntent) {
    // The extra defaults to false, so callers that omit it get no toast.
    if (recordingStopIntent.getBooleanExtra(EXTRA_SHOW_NOTIFICATION, false)) {
      Toast.makeText(context, R.string.applause_video_recording_ended, Toast.LENGTH_LONG).show();
    }
  }

  public long getWhen() {
    return when;
  }

  public boolean isRunning() {
    return running;
  }

  /**
   * The timestamp changes on both true and false, so getWhen reflects whichever transition
   * happened last.
   */
  public void setRunning(boolean running) {
    this.when = System.currentTimeMillis();
    this.running = running;
  }
}
