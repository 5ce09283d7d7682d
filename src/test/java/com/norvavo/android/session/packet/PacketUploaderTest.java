/*
 * Checks how PacketUploader treats the server's answer to a packet, and a send that cannot reach
 * the server. Each test builds a PacketUploader after starting the injector with a QA-mode
 * configuration, then opens a session. Problems, logs and packets are written through the
 * uploader's own dao, so what processResponse and sendData leave behind is read back from that
 * same object.
 */
package com.norvavo.android.session.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norvavo.android.Applause;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.db.DbInterface;
import com.norvavo.android.db.ImageAttachment;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.inject.DaggerModule;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.messages.ProblemMessage;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.session.Attachment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** What PacketUploader does with the server's answer to a packet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketUploaderTest {

    PacketUploader uploader;
    /**
     * The uploader's own dao, so rows written here are the ones the uploader acts on.
     */
    DbInterface dao;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Configuration configuration = new Configuration.Builder(app).withMode(Applause.Mode.QA).build();
        // Started before PacketUploader is built, for this test's Application, since Robolectric
        // gives each test a new one.
        DaggerInjector.start(new DaggerModule(app, configuration));
        uploader = new PacketUploader();
        dao = uploader.dao;
        dao.startNewSession("key-1", "{}");
    }

    @Test
    public void okAndBadSessionFinishThePacketOtherStatusesKeepItForLater() throws Exception {
        assertTrue(uploader.processResponse(new JSONObject().put("status", "OK")));
        assertTrue(uploader.processResponse(new JSONObject().put("status", "BAD_SESSION")));
        assertFalse(uploader.processResponse(new JSONObject().put("status", "INTERNAL_ERROR")));
        assertFalse(uploader.processResponse(new JSONObject().put("status", "BAD_APPLICATION")));
        // A body with no status, or no body at all, keeps the packet just as an error status does.
        assertFalse(uploader.processResponse(new JSONObject()));
        assertFalse(uploader.processResponse(null));
    }

    @Test
    public void okGivesTheIssuesAttachmentsTheirUploadUrlsInOrder() throws Exception {
        ProblemMessage problem = new ProblemMessage();
        problem.addAttachment(new Attachment("/tmp/a.png", ""));
        problem.addAttachment(new Attachment("/tmp/b.png", ""));
        dao.putProblem(problem);
        String issue = problem.getLocalIssueId();

        uploader.processResponse(new JSONObject().put("status", "OK").put("upload_urls",
                new JSONObject().put(issue, new JSONArray().put("https://u/1").put("https://u/2"))));
        List<ImageAttachment> attachments = dao.getAttachmentsForIssue(issue);
        assertEquals("https://u/1", attachments.get(0).uploadUrl);
        assertEquals("https://u/2", attachments.get(1).uploadUrl);

        // a single URL is taken as a list of one
        uploader.processResponse(new JSONObject().put("status", "OK").put("upload_urls",
                new JSONObject().put(issue, "https://u/3")));
        assertEquals("https://u/3", dao.getAttachmentsForIssue(issue).get(0).uploadUrl);
        assertEquals("https://u/2", dao.getAttachmentsForIssue(issue).get(1).uploadUrl);
    }

    @Test
    public void aPacketThatCouldNotBeSentStays() {
        dao.putLog(new LogMessage());
        dao.startNewPacket();
        // Set on the uploader's field after the packet is made, so sendData cannot reach the
        // server.
        uploader.apiInterface = ApiInterface.NO_INTERNET_INTERFACE;

        uploader.sendData();

        // The packet built from the one log is still waiting to be sent.
        assertEquals(1, dao.getPacketsToSend().size());
    }
}
