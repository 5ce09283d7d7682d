/*
 * Drives the SDK end to end, starting it with Applause.startNewSession against an SdkStandIn
 * server and polling SdkHost.await so that the main looper runs the SDK's work until a condition
 * holds. Each test gets a fresh server from SdkHost.standIn() and closes it afterwards. The tests
 * then check what reached the server (identifies, logins, packets, messages) and the SDK's own
 * state through DaggerInjector: the active session, the bootstrap permission and the Dao store.
 * They cover QA and MARKET login, packets closed once a minute has passed, and crashes sent at the
 * next start.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvavo.android.conditions.screen.ScreenConditionWatcher;
import com.norvavo.android.db.Dao;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.session.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import stubs.norvavo.SdkStandIn;

/** The feedback SDK's jobs, as a host starts it, against the SDK's stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkJobsTest {

    Application app;
    SdkStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server for every test, so its recorded identifies, logins and packets start empty
        // and one test's traffic never shows up in another's assertions.
        standIn = SdkHost.standIn();
    }

    @After
    public void tearDown() {
        // Runs after a failing test too, so no server is left over for the next test.
        standIn.close();
    }

    @Test
    public void qaStartIdentifiesAndLogsInAsTheDefaultTester() throws Exception {
        Applause.startNewSession(app, SdkHost.configuration(app, Applause.Mode.QA, standIn));

        // Waits on both conditions because a recorded login alone does not show that the SDK has
        // taken up the server's session in place of its local one.
        SdkHost.await(() -> !standIn.logins.isEmpty()
                && !DaggerInjector.get().getAbstractClient().getActiveSession().isLocal());
        assertEquals(SdkHost.API_KEY, standIn.identifies.get(0).getString("api_key"));
        assertEquals("QA", standIn.identifies.get(0).getString("mode"));
        SdkStandIn.Login login = standIn.logins.get(0);
        assertEquals(SdkHost.TESTER, login.user);
        assertEquals("OK", login.status);
        // initial_condition arrives as a JSON string inside the login body, so it is parsed a
        // second time before looking for the build entry.
        assertTrue(new JSONObject(login.body.getString("initial_condition")).has("build"));
        // SdkHost.standIn() hands out a bootstrap with "permissions":"log", which is what makes
        // canLog true here.
        assertTrue(DaggerInjector.get().getBootstrapPermission().canLog());
    }

    @Test
    public void marketStartLogsInAnonymouslyWithoutIdentifying() throws Exception {
        Applause.startNewSession(app, SdkHost.configuration(app, Applause.Mode.MARKET, standIn));

        SdkHost.await(() -> !standIn.logins.isEmpty());
        // Checked only after the login has arrived, so an identify sent before it would already be
        // recorded.
        assertTrue(standIn.identifies.isEmpty());
        assertEquals(SdkStandIn.ANONYMOUS, standIn.logins.get(0).user);
        assertEquals("OK", standIn.logins.get(0).status);
    }

    @Test
    public void hostLogLinesAndConditionsArriveInAPacketOnceAMinuteHasPassed() throws Exception {
        Applause.startNewSession(app, SdkHost.configuration(app, Applause.Mode.QA, standIn));
        // after login the watchers of the bootstrap's condition filter are hooked
        SdkHost.await(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof ScreenConditionWatcher));
        // Held so that its lastPostTime can be moved back further down.
        Session session = DaggerInjector.get().getAbstractClient().getActiveSession();

        // The screen-off broadcast reaches the ScreenConditionWatcher hooked above; idling runs
        // the receiver, which records a condition message into the current packet.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        Log.w("Host", "first line");
        Log.i("Host", "second line");
        Dao dao = (Dao) DaggerInjector.get().getDbInterface();
        // The host's lines go through the SDK's Log and are stored in the background, so this
        // waits until both sit in the current packet before the clock is moved.
        SdkHost.await(() -> dao.getLogs(dao.getCurrentPacket().id).size() == 2);
        // a minute has gone by since the last upload: the next message closes the packet and sends it
        Field lastPostTime = Session.class.getDeclaredField("lastPostTime");
        lastPostTime.setAccessible(true);
        // Moves the private lastPostTime back by 60000 ms through reflection, so the session sees
        // at least a minute since its last post without the test sleeping.
        lastPostTime.setLong(session, lastPostTime.getLong(session) - 60000L);
        // This third line is the message that finds the minute gone and sends the packet.
        Log.e("Host", "third line");

        // At least four messages: the three log lines plus the screen condition.
        SdkHost.await(() -> standIn.messages().size() >= 4);
        JSONObject packet = standIn.packets.get(0);
        assertTrue(packet.has("session_key"));
        // A TreeSet sorts the lines, so arrival order does not matter; sorting puts "error…"
        // before "info…" before "warning…", and the levels show Log.e, Log.i and Log.w mapped to
        // those names.
        Set<String> lines = new TreeSet<>();
        JSONObject screen = null;
        for (JSONObject message : standIn.messages()) {
            // Keeps the last condition message seen, which is the screen one recorded from the
            // broadcast.
            if ("condition".equals(message.getString("group"))) {
                screen = message.getJSONObject("data");
            } else if ("log".equals(message.getString("group"))) {
                JSONObject data = message.getJSONObject("data");
                lines.add(data.getString("level") + " " + data.getString("tag") + " " + data.getString("message"));
            }
        }
        assertEquals("[error Host third line, info Host second line, warning Host first line]", lines.toString());
        assertTrue(screen.has("width") && screen.has("orientation"));
    }

    @Test
    public void anUncaughtExceptionIsStoredAndSentOnTheNextStart() throws Exception {
        Applause.startNewSession(app, SdkHost.configuration(app, Applause.Mode.MARKET, standIn));
        // Waits for the server's session first, so the crash is stored under a session with a
        // server key.
        SdkHost.await(() -> !DaggerInjector.get().getAbstractClient().getActiveSession().isLocal());

        // Calls the default handler by hand with a RuntimeException that wraps the
        // IllegalStateException, so the test thread does not die and the SDK's handling can be
        // checked.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new RuntimeException(new IllegalStateException("broken")));
        Dao dao = (Dao) DaggerInjector.get().getDbInterface();
        SdkHost.await(() -> !dao.getIssues(dao.getCurrentPacket().id).isEmpty());
        // The crash is stored but not yet sent: no packet has reached the server.
        assertTrue(standIn.packets.isEmpty());

        // A second start is what sends the stored crash.
        Applause.startNewSession(app, SdkHost.configuration(app, Applause.Mode.MARKET, standIn));
        SdkHost.await(() -> !standIn.packets.isEmpty());
        JSONObject crash = null;
        for (JSONObject message : standIn.messages()) {
            if ("issue".equals(message.getString("group"))) {
                crash = message.getJSONObject("data");
            }
        }
        assertEquals("CRASH", crash.getString("type"));
        // The message names the wrapped cause rather than the outer RuntimeException: class name,
        // " -> ", then its message "broken".
        assertEquals("java.lang.IllegalStateException -> broken", crash.getString("message"));
        assertTrue(crash.getJSONObject("debug_info").getString("stack_trace").contains("IllegalStateException"));
    }
}
