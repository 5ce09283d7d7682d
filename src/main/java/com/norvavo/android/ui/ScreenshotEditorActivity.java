/*
 * Shows one report item full screen. A video item gets a playback screen with media controls. An
 * image item gets an OverlayLayout for drawing on the screenshot in edit mode, or else a plain
 * ImageView filled by the async image loader. The item and the edit and delete flags arrive as
 * intent extras written by the static startActivity. Back or the save action stores the overlay
 * bitmap on an image item in edit mode. The discard action opens a confirmation dialog whose
 * positive button removes the item from the shared report and closes the screen. The video
 * playback position is kept across recreation in the saved state.
 */
package com.norvavo.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.norvavo.android.R;
import com.norvavo.android.dialog.DeleteScreenshotDialog;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.ImageReportItem;
import com.norvavo.android.messages.Report;
import com.norvavo.android.messages.ReportItem;
import com.norvavo.android.messages.VideoReportItem;
import com.norvavo.android.navigation.NavigationCenter;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.ui.overlay.OverlayLayout;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.util.BitmapUtils;

import ext.javax.inject.Inject;

public class ScreenshotEditorActivity extends Activity implements OverlayLayout.UiOperations {
    public final static String EXTRA_REPORT_ITEM = "report_item";
    public final static String EDIT = "edit";
    public final static String DELETE = "delete";

    /**
     * The id handed to showDialog for the delete confirmation.
     */
    private static final int DELETE_DIALOG_ID = 1337;

    // the activity uses two different layouts - it decides which one to set if the
    // item passed to the activity is a video or an image
    OverlayLayout overlayLayout;
    ImageView screenshotImageView;
    VideoView videoView;

    @Inject LocalAsyncImageLoader imageLoader;
    @Inject BitmapUtils bitmapUtils;
    @Inject Report report;
    @Inject NavigationCenter navigationCenter;

    ReportItem reportItem;
    ActionBar actionBar;
    /**
     * Both flags come from the intent in onCreate and are true when the extra is missing.
     */
    boolean inEditMode;
    boolean canDelete;

    public static final String BUNDLE_SEEK = "seek";

    /**
     * Only single top is set, so an editor already on top gets the intent instead of a new copy; a
     * missing manifest entry gives a toast instead of a crash.
     */
    protected static void startActivity(Context context, ReportItem reportItem, boolean edit, boolean delete) {
        Intent intent = new Intent(context, ActivityWrapper.getScreenshotEditorActivityClass(context));
        intent.putExtra(EXTRA_REPORT_ITEM, reportItem);
        intent.putExtra(DELETE, delete);
        intent.putExtra(EDIT, edit);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String message = String.format("Activity %s not found in AndroidManifest.xml - did you forget to add it?",
                    ScreenshotEditorActivity.class.getSimpleName());
            LibLog.d("Applause", message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback for the read-only image path; screenshotImageView is created before the load
     * starts, so it exists when the bitmap arrives.
     */
    LocalAsyncImageLoader.LoadNotify loadNotify  = new LocalAsyncImageLoader.LoadNotify() {
        @Override
        public void onImageLoaded(Bitmap bitmap, String tag) {
            screenshotImageView.setImageBitmap(bitmap);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built with it.
        setTheme(R.style.applause_editor_theme);
        super.onCreate(savedInstanceState);

        // Without a ready injector the injected fields stay unset, so the screen closes right
        // away.
        if (!DaggerInjector.isReady()) {
            finish();
            return;
        }
        DaggerInjector.get().inject(this);

        actionBar = getActionBar();
        setTitle(R.string.applause_edit_screenshot);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        reportItem = getIntent().getParcelableExtra(EXTRA_REPORT_ITEM);
        inEditMode = getIntent().getBooleanExtra(EDIT, true);
        canDelete = getIntent().getBooleanExtra(DELETE, true);

        // Any item that is not a VideoReportItem takes the image path.
        if (reportItem instanceof VideoReportItem) {
            createVideoEditor();
        } else {
            createImageEditor();
        }

    }

    private void createImageEditor() {
        Attachment attachment = reportItem.getAttachment();
        if (inEditMode) {
            overlayLayout = new OverlayLayout(this);
            overlayLayout.setUiOperations(this);
            overlayLayout.setBitmaps(attachment.getOverlayStr(), attachment.getScreenshotStr());
            setContentView(overlayLayout.getContentView());
        } else {
            screenshotImageView = new ImageView(this);
            // The original screenshot file is loaded asynchronously and shown through loadNotify
            // when it is ready.
            imageLoader.loadOriginal(attachment.getScreenshot().getAbsolutePath(), loadNotify);
            setContentView(screenshotImageView);
        }

        // Orientation is applied in both image modes; video items never call it.
        setOrientation(attachment);
    }

    private void createVideoEditor() {
        // just set some video editor layout - no editing in this case, only playback
        setContentView(R.layout.applause_video_player);
        videoView = (VideoView) findViewById(R.id.applause_video_view);
        MediaController mc = new MediaController(this);
        videoView.setMediaController(mc);
        mc.setAnchorView(videoView);

        VideoReportItem reportItem = (VideoReportItem) this.reportItem;
        videoView.setVideoURI(Uri.fromFile(reportItem.getVideoFile()));
    }

    private void setOrientation(Attachment attachment) {
        // The value from getBitmapRotation is passed straight to setRequestedOrientation.
        int bitmapRotation = bitmapUtils.getBitmapRotation(attachment.getScreenshot());
        setRequestedOrientation(bitmapRotation);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Only image items opened in edit mode have an overlayLayout, so the save is limited to
        // them.
        if (reportItem instanceof ImageReportItem && inEditMode) {
            saveOverlay();
        }
    }

    public void saveOverlay(){
        Bitmap overlayBitmap = overlayLayout.getOverlayBitmap();
        // A null overlay leaves whatever overlay the item already holds.
        if(overlayBitmap == null) return;

        ImageReportItem imageReportItem = (ImageReportItem) reportItem;
        imageReportItem.setOverlayBitmap(overlayBitmap);
    }

    void deleteScreenshot(){
        // Deleting closes through finish rather than onBackPressed, so no overlay is saved for the
        // removed item.
        report.remove(reportItem);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading starts on every resume and is stopped in onPause; video playback also restarts
        // on every resume.
        if (reportItem instanceof ImageReportItem) {
            if (inEditMode) {
                overlayLayout.startLoadingBitmaps();
            }
        } else if (reportItem instanceof VideoReportItem) {
            videoView.start();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.applause_editor_menu, menu);

        // When deleting is not allowed, the discard action is removed, so the dialog can't be
        // opened.
        if(!canDelete){
            menu.removeItem(R.id.applause_editor_discard_action);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.applause_editor_discard_action) {
            // showDialog builds the dialog once through onCreateDialog and runs onPrepareDialog
            // before each display.
            showDialog(DELETE_DIALOG_ID, new Bundle());
            return true;
        } else if (item.getItemId() == R.id.applause_editor_save_action) {
            // Save reuses the back path, which both closes the editor and stores the overlay.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // the overlay only exists for image items opened in edit mode
        if (inEditMode && overlayLayout != null) {
            overlayLayout.stopLoadingBitmaps();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        final DeleteScreenshotDialog deleteScreenshotDialog = (DeleteScreenshotDialog )dialog;
        // The listener is attached again each time the dialog is prepared, so a click always acts
        // on this activity's current item.
        deleteScreenshotDialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                deleteScreenshot();
                deleteScreenshotDialog.dismiss();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The same dialog type is returned whatever the id, so the cast in onPrepareDialog holds.
        return new DeleteScreenshotDialog(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (reportItem instanceof VideoReportItem) {
            // Only video items keep a position; it is the current playback time in milliseconds.
            outState.putInt(BUNDLE_SEEK, videoView.getCurrentPosition());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (reportItem instanceof VideoReportItem) {
            // onCreate has already rebuilt the video view from the intent by the time state is
            // restored, so the seek has a view to act on.
            videoView.seekTo(savedInstanceState.getInt(BUNDLE_SEEK));
        }
    }

    @Override
    public void toggleActionBar() {
        // Implements OverlayLayout.UiOperations by flipping the action bar between shown and
        // hidden.
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
