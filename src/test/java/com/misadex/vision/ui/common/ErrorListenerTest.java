/*
 * Checks which dialog ErrorListener shows for failures of the sign-in layer. The test runs under
 * the plain Application class, and each test builds a fresh bare Activity with the app's theme and
 * a listener bound to it. serverError wraps a JSON error body in an error Response as a
 * Failure.ServerError. shownMessage runs the main looper until it is idle, so a dialog posted by
 * the listener is shown, then reads the message view of the newest dialog.
 */
package com.misadex.vision.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import ch.brironex.tv.domain.exception.Failure;

import com.android.volley.NoConnectionError;
import com.misadex.vision.R;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Response;
import stubs.sso.SsoStandIn;

/** What the common ErrorListener shows for the failures of the sign-in layer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorListenerTest {

    private Activity activity;
    private ErrorListener listener;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the listener builds any dialog, so its dialogs take the app's theme.
        activity.setTheme(R.style.Theme_Vision_Yuu);
        listener = new ErrorListener(activity);
    }

    /**
     * With 400, "invalid_grant" and a description, the body is
     * {"error":"invalid_grant","error_description":"..."}, and neither string may contain a quote
     * or backslash because they are concatenated without escaping.
     */
    private static Failure.ServerError serverError(int status, String error, String description) {
        return new Failure.ServerError(Response.error(status, ResponseBody.create(MediaType.parse("application/json"),
                "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}")));
    }

    private String shownMessage() {
        // Runs posted work so the dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", dialog);
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void tooManyProfilesGetsItsOwnDialog() {
        listener.handleFailure(serverError(400, "invalid_request", SsoStandIn.TOO_MANY_PROFILES));
        // The too-many-profiles description gets a dedicated message instead of the server text.
        assertEquals(activity.getString(R.string.wizard_too_many_profiles), shownMessage());
    }

    @Test
    public void otherServerErrorsShowTheServersText() {
        listener.handleFailure(serverError(400, "invalid_grant", SsoStandIn.INVALID_CREDENTIALS));
        // Other errors show error_auth formatted with the server's error_description.
        assertEquals(activity.getString(R.string.error_auth, SsoStandIn.INVALID_CREDENTIALS), shownMessage());
    }

    @Test
    public void noConnectionShowsTheOfflineDialogAndANetworkFailureNothing() {
        listener.handleFailure(new Failure.NetworkConnection());
        shadowOf(Looper.getMainLooper()).idle();
        // A Failure.NetworkConnection shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        listener.onErrorResponse(new NoConnectionError());
        shadowOf(Looper.getMainLooper()).idle();
        // A Volley NoConnectionError shows the offline dialog fragment, found by its tag, not an
        // AlertDialog.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("offline_dialog_fragment"));
    }
}
