package com.misadex.vision.ui.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import ch.brironex.tv.data.traxis.model.Quota;

import com.misadex.vision.R;
import com.misadex.vision.auth.AuthManager;
import com.misadex.vision.testing.App;
import com.misadex.vision.traxis.requests.CustomerRequest;
import com.misadex.vision.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.traxis.TraxisServer.Reply;

/**
 * Which recording types QuotaChecker warns of low space or refuses, on the customer's quota at the
 * Traxis stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotaCheckerTest {

    private MainActivity main;
    private boolean created;

    @Before
    public void signIn() {
        main = App.signInToMain();
    }

    private int remainingMinutes() {
        Reply<Quota> reply = new Reply<>();
        return reply.send(CustomerRequest.getNpvrQuota(AuthManager.getInstance().getProfileContext(), reply, reply)).getRemaining();
    }

    /** Runs the check; true if it let the recording go ahead at once. */
    private boolean check(int seconds, int type) {
        created = false;
        Dialog before = ShadowDialog.getLatestDialog();
        new QuotaChecker(main).checkRemainingSpace(seconds, type, () -> created = true);
        App.await("the check's outcome", () -> created || ShadowDialog.getLatestDialog() != before);
        return created;
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void onlyEventRecordingsAreWarnedOfLowSpace() {
        int remaining = remainingMinutes();
        // leaves less than a fifth of the total, but enough
        int low = (remaining - 100) * 60;
        assertTrue(check(low, 3));
        assertTrue(check(low, 2));
        assertFalse(check(low, 1));
        assertEquals(main.getString(R.string.recording_space_limit_ahead_dialog_title, 80), dialogTitle());

        // more than is left: refused for every type, series with their own words
        assertFalse(check((remaining + 1) * 60, 2));
        assertEquals(main.getString(R.string.recording_not_possible_dialog_title_series), dialogTitle());
        assertFalse(check((remaining + 1) * 60, 3));
        assertEquals(main.getString(R.string.recording_not_possible_dialog_title), dialogTitle());
    }
}
