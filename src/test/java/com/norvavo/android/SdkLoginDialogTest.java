/*
 * Starts the SDK in QA mode without a default user, so the tester must log in through
 * PasswordLoginDialog, whose fields the test finds by their hints. The server also knows a second
 * tester with password "secret" and test cycle 7, "Release 2". A wrong password must bring
 * BAD_CREDENTIALS and an error text while the dialog stays up. The right password closes it and
 * shows TestCycleDialog along with TutorialDialog. Picking the first cycle must store that cycle
 * as the Dao's current one.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.db.Dao;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.dialog.tutorial.TutorialDialog;
import com.norvavo.android.inject.DaggerInjector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.norvavo.SdkStandIn;

/** QA mode without a default tester: the tester logs in through the SDK's dialogs, against the SDK's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkLoginDialogTest {

    Application app;
    SdkStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Adds to the shared setup a tester with a non-empty password and one test cycle, so login
        // needs the password and the cycle list has a single entry.
        standIn = SdkHost.standIn().tester("second@example.com", "secret").testCycle(7, "Release 2");
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    @Test
    public void aTesterLogsInWithThePasswordDialogAndChoosesTheTestCycle() throws Exception {
        Applause.startNewSession(app, new Configuration.Builder(app)
                .withAPIKey(SdkHost.API_KEY)
                .withMode(Applause.Mode.QA)
                .withServerURL(standIn.url())
                .build());
        // Polled because the dialog appears only after the SDK's start-up work has run on the
        // looper.
        SdkHost.await(() -> ShadowDialog.getLatestDialog() instanceof PasswordLoginDialog);
        Dialog login = ShadowDialog.getLatestDialog();
        View root = login.getWindow().getDecorView();
        field(root, "E-mail").setText("second@example.com");
        EditText password = field(root, "Password");
        password.setText("wrong");
        // Uses SdkReportJobsTest.find, which matches only a visible Button whose text is exactly
        // "Log in".
        Button button = SdkReportJobsTest.find(root, Button.class, "Log in");
        button.performClick();
        // The error text appears only once the server's reply has been handled, so this waits for
        // it rather than checking at once.
        SdkHost.await(() -> SdkReportJobsTest.find(root, TextView.class, "E-mail or password is wrong.") != null);
        assertTrue(login.isShowing());
        // The first recorded login is the wrong-password attempt.
        assertEquals("BAD_CREDENTIALS", standIn.logins.get(0).status);

        password.setText("secret");
        button.performClick();
        SdkHost.await(() -> ShadowDialog.getLatestDialog() instanceof TestCycleDialog);
        assertFalse(login.isShowing());
        // The second recorded login is the one made with "secret".
        assertEquals("second@example.com", standIn.logins.get(1).user);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof TutorialDialog));

        Dialog testCycles = ShadowDialog.getLatestDialog();
        ListView list = SdkReportJobsTest.find(testCycles.getWindow().getDecorView(), ListView.class, null);
        // Makes Robolectric create the list's item views, without which getChildAt(0) has nothing
        // to return.
        shadowOf(list).populateItems();
        // Position 0 is the only cycle the server offers, id 7 "Release 2".
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dao dao = (Dao) DaggerInjector.get().getDbInterface();
        assertEquals("Release 2", dao.getCurrentTestCycle().getName());
        assertEquals(7, dao.getCurrentTestCycle().getId());
    }

    /**
     * Depth-first search for the first EditText whose hint equals the given text, or null if there
     * is none; String.valueOf turns a missing hint into "null" instead of throwing.
     */
    static EditText field(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = field(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
