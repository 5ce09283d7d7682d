/*
 * Reports problems and sends feedback through the SDK's own triggers: a shake, the package's
 * feedback broadcast, and the notification of a screen recording. startOverHostScreen shows a host
 * activity, gives the system a connected Wi-Fi network, starts the SDK in QA mode and waits for
 * the contextual feedback receiver. The tests then build each activity the SDK starts from its
 * intent and fill in its views. aMinuteLater makes the next message close and send the packet, and
 * issue() finds what arrived at the server. find and notifications search the view tree and the
 * posted notifications.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvavo.android.dialog.AttachmentTypeChooserDialog;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.logic.ContextualFeedbackReceiver;
import com.norvavo.android.messages.Report;
import com.norvavo.android.messages.VideoReportItem;
import com.norvavo.android.session.Session;
import com.norvavo.android.ui.ApplauseRatingBar;
import com.norvavo.android.ui.FeedbackActivity;
import com.norvavo.android.ui.ProblemActivity;
import com.norvavo.android.ui.ProblemSeverityFragment;
import com.norvavo.android.ui.ScreenshotEditorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import stubs.norvavo.ScreenCaptureStandIn;
import stubs.norvavo.SdkStandIn;

/** Reporting a problem and sending feedback, from the SDK's own triggers, against the SDK's stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkReportJobsTest {

    Application app;
    SdkStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh server per test, closed in tearDown, so each test's uploads list begins empty.
        standIn = SdkHost.standIn();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    /** Starts the SDK in QA mode as the tester, with the host's screen showing, and waits for the login. */
    void startOverHostScreen() throws Exception {
        // A visible host activity with a text view gives the SDK a screen to capture when a report
        // starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().visible().get();
        TextView text = new TextView(host);
        text.setText("host screen");
        host.setContentView(text);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Gives ConnectivityManager a connected Wi-Fi network for the SDK to find.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // QA mode with the default tester, so login needs no dialog.
        Applause.startNewSession(app, SdkHost.configuration(app, Applause.Mode.QA, standIn));
        // after an OK login the contextual feedback receiver is registered
        SdkHost.await(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof ContextualFeedbackReceiver));
    }

    /** A minute has gone by since the last upload: the next message closes the packet and sends it. */
    static void aMinuteLater() throws Exception {
        // Needs a running session, so call it only after login; it moves the private lastPostTime
        // back 60000 ms, and the effect shows only when the next message is stored.
        Session session = DaggerInjector.get().getAbstractClient().getActiveSession();
        Field lastPostTime = Session.class.getDeclaredField("lastPostTime");
        lastPostTime.setAccessible(true);
        lastPostTime.setLong(session, lastPostTime.getLong(session) - 60000L);
    }

    /** The first issue of the type at the stand-in (a crash of another test's leftover thread may come too). */
    static JSONObject issue(SdkStandIn standIn, String type) throws Exception {
        // Scans messages in arrival order and returns the data of the first issue with that type,
        // or null, so await can poll until it is non-null.
        for (JSONObject message : standIn.messages()) {
            if ("issue".equals(message.getString("group")) && type.equals(message.getJSONObject("data").getString("type"))) {
                return message.getJSONObject("data");
            }
        }
        return null;
    }

    @Test
    public void aShakeReportsAProblemWithAScreenshotOfTheHostScreen() throws Exception {
        // The accelerometer is added before the SDK starts, so a listener the SDK registers can
        // receive the event sent below.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        startOverHostScreen();

        // A strong acceleration of 30 along x on top of 9.8 of gravity along z, delivered once to
        // every registered listener.
        SensorEvent shake = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {30f, 0f, 9.8f}).build();
        shadowSensors.sendSensorEventToListeners(shake);
        // The sensor event shows the dialog at once, so no waiting is needed before reading it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), Button.class, "Report a problem").performClick();
        SdkHost.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ProblemActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so whatever the SDK put into it reaches the activity.
        ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class, started).setup().visible().get();
        ((EditText) problem.findViewById(R.id.applause_problem_title_edittext)).setText("Cart empties");
        ((EditText) problem.findViewById(R.id.applause_problem_action_performed_edittext)).setText("Add a book");
        ((EditText) problem.findViewById(R.id.applause_problem_expected_result_edittext)).setText("One book");
        ((EditText) problem.findViewById(R.id.applause_problem_actual_result_edittext)).setText("No book");
        SeekBar severity = problem.findViewById(R.id.applause_problem_severity_seekbar);
        // Setting progress by hand does not call the fragment's onStopTrackingTouch, so it is
        // called directly; the maximum is what arrives below as "critical".
        severity.setProgress(severity.getMax());
        ((ProblemSeverityFragment) problem.getFragmentManager().findFragmentByTag("applause_problem_severity"))
                .onStopTrackingTouch(severity);

        // the tester marks the spot on the screenshot in the editor
        View screenshotShown = problem.findViewById(R.id.applause_screenshot_container);
        // The container gets its click listener only once the screenshot is shown, so clicking
        // earlier would open nothing.
        SdkHost.await(screenshotShown::hasOnClickListeners);
        screenshotShown.performClick();
        ScreenshotEditorActivity editor = Robolectric.buildActivity(ScreenshotEditorActivity.class,
                shadowOf(problem).getNextStartedActivity()).setup().visible().get();
        // The editor's drawing view is the content's first child, and its last child is the pen
        // layer that takes touches.
        View drawing = ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup surface = (ViewGroup) drawing;
        View pen = surface.getChildAt(surface.getChildCount() - 1);
        long now = SystemClock.uptimeMillis();
        // Down at (10, 10), a move to the view's middle and up there, giving one stroke that
        // leaves marks in the overlay.
        pen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, pen.getWidth() / 2f, pen.getHeight() / 2f, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pen.getWidth() / 2f, pen.getHeight() / 2f, 0));
        // Saving finishes the editor and records the overlay file's path on the report's first
        // item.
        shadowOf(editor).clickMenuItem(R.id.applause_editor_save_action);
        assertTrue(editor.isFinishing());
        String overlay = DaggerInjector.get().getReport().getItem(0).getAttachment().getOverlayStr();
        CountDownLatch written = new CountDownLatch(1);
        // A no-op queued on the same executor after the overlay write; once it has run, an earlier
        // write on an executor that runs tasks in order is done before the file is decoded.
        Report.Executor.DEFAULT.execute(written::countDown);
        written.await();
        Bitmap marks = BitmapFactory.decodeFile(overlay);
        Bitmap shot = BitmapFactory.decodeFile(DaggerInjector.get().getReport().getItem(0).getAttachment().getScreenshotStr());
        // The overlay is drawn at the screenshot's size, so both bitmaps have the same width.
        assertEquals(shot.getWidth(), marks.getWidth());

        // Moved before sending, so the report's message closes the packet and sends it together
        // with the upload.
        aMinuteLater();
        shadowOf(problem).clickMenuItem(R.id.applause_send_report);
        assertTrue(problem.isFinishing());

        // Waits for both, because the issue message and the screenshot upload arrive separately.
        SdkHost.await(() -> issue(standIn, "PROBLEM") != null && !standIn.uploads.isEmpty());
        JSONObject data = issue(standIn, "PROBLEM");
        JSONObject details = data.getJSONObject("details");
        assertEquals("Cart empties", details.getString("title"));
        assertEquals("Add a book", details.getString("action"));
        assertEquals("One book", details.getString("expected_results"));
        assertEquals("No book", details.getString("actual_results"));
        assertEquals("critical", details.getString("severity"));
        assertEquals(1, data.getInt("num_attachments"));
        SdkStandIn.Upload screenshot = standIn.uploads.get(0);
        // The upload is tied to the issue through its issue_id.
        assertEquals(data.getString("issue_id"), screenshot.issueId);
        // A name beginning with "merged_" marks the screenshot with the overlay drawn onto it.
        assertTrue(screenshot.filename.startsWith("merged_") && screenshot.filename.endsWith(".png"));
        // The first byte of the PNG signature is not valid UTF-8, so decoding turns it into
        // U+FFFD, followed by "PNG".
        assertTrue(new String(screenshot.content, StandardCharsets.UTF_8).startsWith("\uFFFDPNG"));
    }

    @Test
    public void theFeedbackBroadcastSendsFeedbackWithARatingAndTheScreenshot() throws Exception {
        startOverHostScreen();

        // The action is the package name plus "/feedback"; TITLE becomes the activity's title and
        // TAGS the feedback's tags.
        app.sendBroadcast(new Intent(app.getPackageName() + "/feedback")
                .putExtra("TITLE", "How was checkout?")
                .putExtra("TAGS", new String[] {"checkout"}));
        SdkHost.await(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().visible().get();
        assertEquals("How was checkout?", feedback.getTitle().toString());
        ((EditText) feedback.findViewById(R.id.applause_feedback_description_edittext)).setText("Quick and clear");
        ApplauseRatingBar stars = feedback.findViewById(R.id.applause_rating_bar);
        long now = SystemClock.uptimeMillis();
        // Lifts a touch just left of four fifths of the bar's width (399 when the width is 500),
        // which the assertion below expects to arrive as rating 4.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                stars.getWidth() * 4 / 5f - 1, 10f, 0));
        ((CheckBox) feedback.findViewById(R.id.applause_feedback_include_screenshot_check_box)).setChecked(true);
        // Moved before sending, so the feedback's message closes and sends the packet.
        aMinuteLater();
        shadowOf(feedback).clickMenuItem(R.id.applause_send_report);
        assertTrue(feedback.isFinishing());

        SdkHost.await(() -> issue(standIn, "FEEDBACK") != null && !standIn.uploads.isEmpty());
        JSONObject data = issue(standIn, "FEEDBACK");
        assertEquals("Quick and clear", data.getString("message"));
        assertEquals(4, data.getInt("rating"));
        assertEquals(new JSONArray().put("checkout").toString(), data.getJSONArray("tags").toString());
        assertEquals(1, data.getInt("num_attachments"));
        assertEquals(data.getString("issue_id"), standIn.uploads.get(0).issueId);
    }

    @Test
    public void aScreenRecordingFinishedFromItsNotificationJoinsTheProblemReport() throws Exception {
        startOverHostScreen();
        // Starts a problem report directly, without a shake or dialog.
        DaggerInjector.get().getReportInterface().reportBug();
        SdkHost.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().visible().get();

        // Robolectric's showDialog creates managed dialogs through onCreateDialog(int) only, which ProblemActivity
        // leaves to Activity; its onCreateDialog(int, Bundle) answers the attach item with this chooser
        AttachmentTypeChooserDialog chooser = new AttachmentTypeChooserDialog(problem, problem);
        // Shown by hand instead of through the activity's dialog management, as the comment above
        // explains.
        chooser.show();
        ListView types = find(chooser.getWindow().getDecorView(), ListView.class, null);
        shadowOf(types).populateItems();
        // Position 3, the fourth type in the list, is the one that asks for screen capture
        // consent.
        types.performItemClick(types.getChildAt(3), 3, 3);
        ShadowActivity.IntentForResult consentRequest = shadowOf(problem).getNextStartedActivityForResult();
        assertEquals(ProblemActivity.SCREEN_CAPTURE_REQUEST_CODE, consentRequest.requestCode);
        ScreenCaptureStandIn screen = new ScreenCaptureStandIn();
        // Hands back the consent from ScreenCaptureStandIn as the result data; the activity then
        // finishes so the host's screen can be recorded, and recording starts.
        shadowOf(problem).receiveResult(consentRequest.intent, Activity.RESULT_OK, screen.consent());
        assertTrue(problem.isFinishing());
        assertTrue(screen.running);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification recording = notifications(notifications, "Recording the screen");
        assertEquals("Finish", recording.actions[0].title.toString());
        // Fires the notification's Finish action, and idling runs what it triggers on the main
        // looper.
        recording.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.running);
        assertNull(notifications(notifications, "Recording the screen"));
        // Finishing the recording starts ProblemActivity again.
        assertEquals(ProblemActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Report report = DaggerInjector.get().getReport();
        // Two items: the screenshot taken at the start of the report, and the video at index 1.
        assertEquals(2, report.getSize());
        assertTrue(report.getItem(1) instanceof VideoReportItem);
    }

    /**
     * Returns the first posted notification whose title extra matches, or null once it has been
     * removed.
     */
    static Notification notifications(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first view of the type that is visible and, when text is
     * non-null, shows exactly that text; a non-null text casts to TextView, so other types must
     * pass null. Children of a hidden group are still searched.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))
                && root.getVisibility() == View.VISIBLE) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
