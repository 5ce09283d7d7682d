/*
 * Writes messages straight into a Dao backed by its own "packets.db" and reads packets back
 * through serializePacket and getPacketsToSend. Messages put in the order crash, condition, log
 * come out as logs, then conditions, then issues, under the session key. Only closed packets of
 * sessions with a server key are listed for sending. A closed packet with no messages serializes
 * to the shared Packet.EMPTY_PACKET.
 */
package com.norvavo.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.LogMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How the SDK's store puts messages together into the packets it sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketAssemblyTest {

    Dao dao;

    @Before
    public void setUp() {
        dao = new Dao(RuntimeEnvironment.getApplication(), "packets.db");
    }

    @Test
    public void aPacketListsLogsThenConditionsThenIssuesUnderItsSessionKey() throws Exception {
        // Starting a session opens its first packet, which takes the messages put below.
        dao.startNewSession("key-1", "{}");
        CrashMessage crash = new CrashMessage();
        crash.setMessage(new IllegalStateException("broken"));
        crash.setDebugInfo(new IllegalStateException("broken"));
        // The crash goes in first, yet comes out last.
        dao.putCrash(crash);
        dao.putCondition(new ConditionMessage(new JSONObject().put("battery_level", 40)));
        LogMessage log = new LogMessage();
        log.setLevel("warning");
        log.setTag("Host");
        log.setMessage("line");
        dao.putLog(log);

        JSONObject packet = dao.serializePacket(dao.getCurrentPacket());
        assertEquals("key-1", packet.getString("session_key"));
        // No test cycle has been set, so the packet has no ut_test_cycle_id field.
        assertFalse(packet.has("ut_test_cycle_id"));
        JSONArray messages = packet.getJSONArray("messages");
        assertEquals(3, messages.length());
        assertEquals("log", messages.getJSONObject(0).getString("group"));
        assertEquals("warning", messages.getJSONObject(0).getJSONObject("data").getString("level"));
        assertEquals(40, messages.getJSONObject(1).getJSONObject("data").getInt("battery_level"));
        JSONObject issue = messages.getJSONObject(2).getJSONObject("data");
        assertEquals("CRASH", issue.getString("type"));
        assertEquals("java.lang.IllegalStateException -> broken", issue.getString("message"));
        // The exception is built in this test, so its stack trace names PacketAssemblyTest.
        assertTrue(issue.getJSONObject("debug_info").getString("stack_trace").contains("PacketAssemblyTest"));
    }

    @Test
    public void onlyClosedPacketsOfSessionsWithAServerKeyAreSentAndEmptyOnesAreNothing() {
        // A session key beginning with "$local$", whose packet, with its log, must never be listed
        // for sending.
        dao.startNewSession("$local$offline", "{}");
        dao.putLog(new LogMessage());
        long offlinePacket = dao.getCurrentPacket().id;
        dao.startNewSession("key-2", "{}");
        long emptyPacket = dao.getCurrentPacket().id;
        // Closes key-2's still-empty packet and opens a new one that takes the next log and stays
        // open, so it is not sent.
        dao.startNewPacket();
        dao.putLog(new LogMessage());

        // Only the closed, empty packet of key-2 qualifies; the local session's packet and the
        // open one do not.
        assertEquals(1, dao.getPacketsToSend().size());
        Packet toSend = dao.getPacketsToSend().get(0);
        assertEquals(emptyPacket, toSend.id);
        // An empty packet serializes to the very EMPTY_PACKET object, not an equal copy.
        assertSame(Packet.EMPTY_PACKET, dao.serializePacket(toSend));
        assertFalse(offlinePacket == toSend.id);
    }
}
