/*
 * Declares the storage operations the rest of the SDK uses for sessions, packets, messages and
 * image attachments; Dao in this package implements it. Methods returning long give either a row
 * id from an insert or a row count from an update or delete, depending on the method.
 */
package com.norvavo.android.db;

import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.FeedbackMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.messages.ProblemMessage;
import com.norvavo.android.session.TestCycle;

import java.util.List;

import org.json.JSONObject;

public interface DbInterface {

    /**
     * In Dao this returns the id of the session's first packet.
     */
    public long startNewSession(String sessionKey, String testCycleName);

    public long startNewPacket();

    public long updateCurrentSessionKey(String sessionKey);

    public List<Session> getLocalSessions();
    public void updateLocalSession(Session session);

    public long putLog(LogMessage logMessage);
    public long putProblem(ProblemMessage problem);
    public long putFeedback(FeedbackMessage feedback);
    public long putCondition(ConditionMessage condition);
    public long putCrash(CrashMessage crash);

    /**
     * In Dao this is a count of deleted rows, not an id.
     */
    public long deletePacket(long packetId);
    public int cleanUpSessions();

    public JSONObject serializePacket(Packet packet);
    public Session  getCurrentSession();
    public TestCycle getCurrentTestCycle();
    public long updateTestCycle(TestCycle testCycle);

    /**
     * In Dao this updates the row matching attachment.id and returns the number of rows changed.
     */
    public long setAttachmentUploadUrlForId(ImageAttachment attachment);
    public List<ImageAttachment> getAttachmentsToUpload();

    public long updateAttachmentMergePath(ImageAttachment attachment);

    public List<ImageAttachment> getAttachmentsForIssue(String issueId);
    public long deleteAttachment(ImageAttachment attachment);

    public List<Packet> getPacketsToSend();

    public List<Packet> getPacketsWithCrashes();

    public List<Packet> getPacketWithoutCrashes();
 }
