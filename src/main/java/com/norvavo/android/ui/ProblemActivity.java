/*
 * Screen for composing a problem report: it extends ReportActivity, using the inherited report and
 * bitmapCache, and implements Report.Operations so attachment views can ask it to add, edit or
 * delete items. New attachments come from the gallery picker, the camera (which writes into
 * photoFile, kept across recreation in the saved state), screen-capture permission for recording,
 * or closing the screen with a screenshot hint. Results come back through onActivityResult, keyed
 * by request code, and gallery and camera imports run on the report executor. sendReport checks
 * the description, queues the message on the session, then clears the report and bitmap cache
 * before finishing.
 */
package com.norvavo.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.dialog.AttachmentTypeChooserDialog;
import com.norvavo.android.dialog.DeleteScreenshotDialog;
import com.norvavo.android.dialog.DeleteVideoDialog;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.ImageReportItem;
import com.norvavo.android.messages.ProblemMessage;
import com.norvavo.android.messages.Report;
import com.norvavo.android.messages.ReportItem;
import com.norvavo.android.messages.VideoReportItem;
import com.norvavo.android.report.CameraImporter;
import com.norvavo.android.report.GalleryImporter;
import com.norvavo.android.report.video.RecordingSession;
import com.norvavo.android.util.Files;

import ext.javax.inject.Inject;

import java.io.File;

public class ProblemActivity extends ReportActivity implements Report.Operations
{
    public static final String TAG = "ProblemActivity";

    /**
     * Launches whichever activity class ActivityWrapper.getProblemActivityClass resolves for this
     * context, through the inherited startActivity helper.
     */
    public static void start(Context c) {
        startActivity(c, ActivityWrapper.getProblemActivityClass(c));
    }

    @Override
    int getLayoutId()
    {
        return R.layout.applause_problem_new;
    }

    @Override
    int getTitleId()
    {
        return R.string.applause_problem_header_title;
    }

    @Override
    int getThemeId()
    {
        return R.style.applause_problem_theme;
    }

    @Override
    int getMenuId()
    {

        return R.menu.applause_problem_menu;
    }

    /**
     * These request codes tell the results apart in onActivityResult, so each must stay distinct;
     * only the screen-capture code is public.
     */
    private static final int GET_GALLERY_REQUEST_CODE = 0x1026; // Content picker
    public static final int SCREEN_CAPTURE_REQUEST_CODE = 0x4098;
    private static final int GET_CAMERA_REQUEST_CODE = 0x204C; // Camera

    @Inject RecordingSession recordingSession;
    @Inject PackageManager packageManager;

    /**
     * Target file for the camera app; the camera result Intent is not used to find the image, so
     * processAddFromCamera reads this field instead.
     */
    File photoFile;
    private static final String PHOTO_FILE_KEY = "photoFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a ready injector the activity closes and returns before inject, so none of the
        // injected fields are set.
        if (!DaggerInjector.isReady()) {
            finish();
            return;
        }
        DaggerInjector.get().inject(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable, so it can go into the bundle as is; null is stored when no photo
        // has been requested.
        outState.putSerializable(PHOTO_FILE_KEY, photoFile);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target after recreation, so a photo taken while the activity was
        // destroyed can still be imported.
        photoFile = (File) savedInstanceState.getSerializable(PHOTO_FILE_KEY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.applause_attach_file)
        {
            onAddButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the item, then broadcasts with a null message, the same argument
     * ProblemAttachmentsFragment passes to its own refresh.
     */
    void deleteScreenshot(ReportItem reportItem)
    {
        report.remove(reportItem);
        report.broadcast(null);
    }

    @Override
    void sendReport()
    {
        // isEmpty covers null and "", and the trim check rejects whitespace-only text, e.g. "   "
        // trims to length 0; either way a toast is shown and the activity stays open.
        if (TextUtils.isEmpty(report.description) || report.description.trim().length() == 0)
        {
            Toast.makeText(this, R.string.applause_problem_toast_no_message, Toast.LENGTH_LONG).show();
            return;
        }
        ProblemMessage message = report.getIssueMessageForProblem();
        Log.e(TAG, "report ready");
        DaggerInjector.get().getSession().putMessage(message);
        Log.e(TAG, "session dispatched");
        // Only after the message is handed to the session are cached bitmaps evicted and the
        // report cleared, so the next report starts empty.
        bitmapCache.evictAll();
        report.clear();
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Backing out discards the draft and cached bitmaps, just as sending does.
        report.clear();
        bitmapCache.evictAll();
        super.onBackPressed();
    }

    /**
     * Ids for the showDialog / onCreateDialog mechanism; the type chooser is DIALOG_ID_DELETE + 1,
     * i.e. 1.
     */
    private static final int DIALOG_ID_DELETE = 0;
    private static final int DIALOG_ID_TYPE_CHOOSER = DIALOG_ID_DELETE + 1;

    public static final String EXTRA_REPORT_ITEM = TAG + "/EXTRA_REPORT_ITEM";

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        super.onPrepareDialog(id, dialog, args);
        // onPrepareDialog runs before every showing, so the click listener is rebound to the
        // current args each time; only the delete dialog needs per-showing data.
        switch (id)
        {
            case DIALOG_ID_DELETE:
                final DeleteScreenshotDialog deleteScreenshotDialog = (DeleteScreenshotDialog) dialog;
                deleteScreenshotDialog.setPositiveButtonListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // args is the bundle built in showDeleteDialog, carrying the item chosen
                        // for deletion.
                        ReportItem reportItem = args.getParcelable(EXTRA_REPORT_ITEM);
                        deleteScreenshot(reportItem);
                        deleteScreenshotDialog.dismiss();
                    }
                });
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        switch (id)
        {
            case DIALOG_ID_DELETE:
                return createDeleteDialog();
            case DIALOG_ID_TYPE_CHOOSER:
                return createTypeChooserDialog();
        }
        // Any unknown dialog id yields null.
        return null;
    }

    private Dialog createTypeChooserDialog()
    {
        AttachmentTypeChooserDialog dialog = new AttachmentTypeChooserDialog(this, this);
        return dialog;
    }

    private Dialog createDeleteDialog()
    {
        return new DeleteVideoDialog(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery and camera results are acted on only for RESULT_OK, while the screen-capture
        // branch passes any result code to the recording session.
        if (requestCode == GET_GALLERY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
                processAddFromGallery(data);
        } else if (requestCode == GET_CAMERA_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
                processAddFromCamera(data);
        }
        else if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
            recordingSession.setResultCodeAndData(resultCode, data);
            // If recording starts, a short toast is shown and the activity closes; if it fails, a
            // long toast is shown and the activity stays open.
            if(recordingSession.startRecording()) {
                Toast.makeText(ProblemActivity.this, getString(R.string.applause_video_recording_has_started), Toast.LENGTH_SHORT).show();
                finish();
            } else
                Toast.makeText(ProblemActivity.this, getString(R.string.applause_video_recording_failed_to_start), Toast.LENGTH_LONG).show();
        }
    }

    private void processAddFromCamera(Intent data) {
        // The result Intent is ignored; the image is read from photoFile and imported only when it
        // is a readable regular file.
        if(photoFile != null && photoFile.isFile() && photoFile.canRead()) {
            CameraImporter cameraImporter = new CameraImporter(photoFile);
            DaggerInjector.get().getReportExecutor().execute(cameraImporter);
        }
    }

    private void processAddFromGallery(Intent data) {
        // The picked content Uri is handed to a GalleryImporter, which runs on the report executor
        // rather than the UI thread.
        Uri uri = data.getData();
        GalleryImporter galleryImporter = new GalleryImporter(uri);
        DaggerInjector.get().getReportExecutor().execute(galleryImporter);
    }

    private void showDeleteDialog(ReportItem reportItem)
    {
        // The item travels as a parcelable in the dialog args so onPrepareDialog's listener can
        // read it back when the user confirms.
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_REPORT_ITEM, reportItem);
        showDialog(DIALOG_ID_DELETE, args);
    }

    private void showTypeChooserDialog()
    {
        showDialog(DIALOG_ID_TYPE_CHOOSER, null);
    }

    @Override
    public boolean addsNewAttachments() {
        return true;
    }

    @Override
    public void delete(ReportItem reportItem)
    {
        showDeleteDialog(reportItem);
    }

    @Override
    public void edit(ReportItem reportItem)
    {
        // Videos open the editor with the flags false, true and images with true, true; any item
        // that is not a VideoReportItem is cast to ImageReportItem.
        if (reportItem instanceof VideoReportItem)
            ScreenshotEditorActivity.startActivity(this, (VideoReportItem) reportItem, false, true);
        else
            ScreenshotEditorActivity.startActivity(this, (ImageReportItem) reportItem, true, true);
    }

    @Override
    public void addFromGallery()
    {
        // An ACTION_PICK on external images is wrapped in a chooser; its result arrives under
        // GET_GALLERY_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK,
          android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooseIntent = Intent.createChooser(intent, getString(R.string.applause_select_picture));
        startActivityForResult(chooseIntent, GET_GALLERY_REQUEST_CODE);
    }


    @Override
    public void takeScreenshot()
    {
        // Nothing is captured here: the activity shows a hint toast and closes.
        Toast.makeText(getApplicationContext(), R.string.applause_shake_for_next_screenshot, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void takeVideo()
    {
        // Asks for screen-capture permission; the user's answer arrives in onActivityResult under
        // SCREEN_CAPTURE_REQUEST_CODE.
        Intent permissionIntent = DaggerInjector.get().getMediaProjectionManagerWrapper().createScreenCaptureIntent();
        startActivityForResult(permissionIntent, SCREEN_CAPTURE_REQUEST_CODE);
    }


    @Override
    public void takePhoto() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // photoFile is set before launching so the later result can locate the image; it is set
        // even when no camera app resolves.
        photoFile = Files.getCameraFile();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        // The capture Intent is sent only when some activity can handle it; otherwise nothing
        // happens.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, GET_CAMERA_REQUEST_CODE);
        }
    }

    @Override
    public void onAddButtonClicked()
    {
        // Exactly one supported type skips the chooser and calls takeScreenshot; zero or several
        // types open the type chooser dialog.
        if(DaggerInjector.get().getSupportedAttachmentTypes().size() == 1)
            takeScreenshot();
        else
            showTypeChooserDialog();
    }
}
