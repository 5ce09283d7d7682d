/*
 * Stores sessions, packets and recorded messages in a local SQLite database and reads them back
 * for sending. The object keeps the current session row id and the current packet row id; every
 * put method tags its row with currentPacketId, so startNewSession or startNewPacket must run
 * first or rows carry the initial -1. A new session starts with one packet, and later packets
 * attach to the current session. serializePacket gathers one packet's logs, conditions and issues
 * into a JSON object, and deletePacket removes the packet together with those rows.
 */
package com.norvavo.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norvavo.android.messages.BaseMessage;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.FeedbackMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.messages.ProblemMessage;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.session.TestCycle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Dao implements DbInterface{

    DbHelper  dbHelper;
    SQLiteDatabase sqLiteDatabase;
    /**
     * Row id of the packet new messages go to; -1 until a packet is inserted, and -1 again if an
     * insert fails, since SQLiteDatabase.insert returns -1 on error.
     */
    long currentPacketId = -1;
    /**
     * Row id of the session that new packets and session updates apply to; zero until
     * startNewSession runs.
     */
    long sessionId;

    public Dao(Context context, String name) {
        dbHelper = new DbHelper(context, name);
        // Opened once here and kept for the object's lifetime; opening can create or upgrade the
        // schema through DbHelper.
        sqLiteDatabase = dbHelper.getWritableDatabase();
    }

    @Override
    public long startNewSession(String sessionKey, String testCycleName) {
        // Returns the first packet's id, not the session's; the session id is kept only in the
        // field.
        sessionId = sqLiteDatabase.insert("SESSIONS", null, Session.build(sessionKey, testCycleName));

        return startNewPacket();
    }

    @Override
    public long startNewPacket() {
        currentPacketId = sqLiteDatabase.insert("PACKETS", null, Packet.build(sessionId));
        return currentPacketId;
    }

    @Override
    public long updateCurrentSessionKey(String sessionKey) {
        ContentValues values = new ContentValues();

        values.put("session_key", sessionKey);

        // Returns the number of rows changed, 0 or 1 since rowid is unique.
        return sqLiteDatabase.update("SESSIONS", values, "rowid=?", new String[] { Long.toString(sessionId)});
    }

    @Override
    public List<Session> getLocalSessions() {
        return Session.queryForLocalSessions(sqLiteDatabase);
    }

    @Override
    public void updateLocalSession(Session session) {
        Session.updateLocalSession(sqLiteDatabase, session);
    }

    @Override
    public long putLog(LogMessage logMessage) {
        ContentValues cv = Log.build(logMessage, currentPacketId);
        // insertOrThrow raises SQLException on failure, whereas the other put methods get -1 back
        // from insert.
        return sqLiteDatabase.insertOrThrow("LOGS", null, cv);
    }

    @Override
    public long putProblem(ProblemMessage problem) {
        // Attachment rows are keyed by the message's local issue id and type text, not by the
        // ISSUES row id returned here.
        ContentValues cv = Issue.build(problem, currentPacketId);
        long problemId = sqLiteDatabase.insert("ISSUES", null, cv);

        List<Attachment> attachments = problem.getAttachments();
        for (Attachment attachment : attachments){
            cv = ImageAttachment.build(attachment, problem.getLocalIssueId(), problem.getType().toString());
            sqLiteDatabase.insert(ImageAttachment.Contract.TABLE_NAME, null, cv);
        }
        return problemId;
    }

    @Override
    public long putFeedback(FeedbackMessage feedback) {
        // Same steps as putProblem: one ISSUES row, then one IMAGES row per attachment.
        ContentValues cv = Issue.build(feedback, currentPacketId);
        long problemId = sqLiteDatabase.insert("ISSUES", null, cv);

        List<Attachment> attachments = feedback.getAttachments();
        for (Attachment attachment : attachments){
            cv = ImageAttachment.build(attachment, feedback.getLocalIssueId(), feedback.getType().toString());
            sqLiteDatabase.insert(ImageAttachment.Contract.TABLE_NAME, null, cv);
        }
        return problemId;
    }

    @Override
    public long putCondition(ConditionMessage condition) {
        ContentValues cv = Condition.build(condition, currentPacketId);
        return sqLiteDatabase.insert(Condition.Contract.TABLE_NAME, null, cv);
    }

    @Override
    public long putCrash(CrashMessage crash) {
        // Crashes go to ISSUES with no attachment rows.
        ContentValues cv = Issue.build(crash, currentPacketId);
        return sqLiteDatabase.insert("ISSUES", null, cv);
    }

    /**
     * Messages are grouped by kind, all logs, then conditions, then issues, not interleaved by
     * time.
     */
    private List<BaseMessage> getMessages(long packetId) {
        List<BaseMessage> list = new ArrayList<BaseMessage>();

        List<Log> logs = getLogs(packetId);
        for (Log log : logs) {
            list.add(Log.fromDb(log));
        }

        List<Condition> conditions = getConditions(packetId);
        for (Condition condition : conditions) {
            list.add(Condition.fromDb(condition));
        }

        List<Issue> issues = getIssues(packetId);
        for (Issue issue : issues) {
            list.add(Issue.fromDb(issue));
        }

        return list;
    }

    @Override
    public long deletePacket(long packetId) {
        int deleted = 0;

        String[] whereArgs = new String[] { Long.toString(packetId)};

        // The result is the total removed across four tables; a packet with 3 logs, no issues and
        // 1 condition gives 1 + 3 + 0 + 1 = 5. IMAGES rows are not touched here; deleteAttachment
        // removes them.
        deleted += sqLiteDatabase.delete("PACKETS", "rowid = ?", whereArgs);

        deleted += sqLiteDatabase.delete("LOGS",
                                         "packet_id = ?",
                                         whereArgs);

        deleted += sqLiteDatabase.delete("ISSUES",
                                         "packet_id = ?",
                                         whereArgs);

        deleted += sqLiteDatabase.delete(Condition.Contract.TABLE_NAME,
                                         Condition.Contract.PACKET_ID + " = ?",
                                         whereArgs);

        return deleted;
    }

    @Override
    public int cleanUpSessions() {
        return Session.removeAloneSessions(sqLiteDatabase);
    }

    @Override
    public JSONObject serializePacket(Packet packet) {
        JSONObject packetJson = new JSONObject();
        JsonUtils.safePut(packetJson, "session_key", packet.session.sessionKey);

        // Test cycle ids of zero or below count as absent and are omitted.
        if (packet.session.testCycleId > 0) {
            JsonUtils.safePut(packetJson, "ut_test_cycle_id", packet.session.testCycleId);
        }

        JsonUtils.safePut(packetJson, "packet_id", packet.id);
        JSONArray messages = new JSONArray();
        JsonUtils.safePut(packetJson, "messages", messages);


        List<BaseMessage> dbMessages = getMessages(packet.id);

        // A packet with no messages returns the shared Packet.EMPTY_PACKET instead of the partly
        // built object.
        if (dbMessages.size() == 0) {
            return Packet.EMPTY_PACKET;
        }
        for (BaseMessage message : dbMessages) {
            messages.put(message.toJson());
        }

        return packetJson;
    }

    public Session getCurrentSession() {
        // Reads the row on every call; nothing is cached.
        return Session.queryForSession(sqLiteDatabase, sessionId);
    }

    @Override
    public TestCycle getCurrentTestCycle() {
        Session session = getCurrentSession();
        // Built from the current session row, so it reflects the last updateTestCycle for this
        // session.
        return new TestCycle(session.testCycleId, session.testCycleName);
    }

    @Override
    public long updateTestCycle(TestCycle testCycle) {
        ContentValues values = new ContentValues();
        values.put("test_cycle_id", testCycle.getId());
        values.put("test_cycle_name", testCycle.getName());

        // Only the row of the current session gets this test cycle. Returns the number of rows
        // changed.
        return sqLiteDatabase.update("SESSIONS", values, "rowid=?", new String[] { Long.toString(sessionId)});
    }

    @Override
    public long setAttachmentUploadUrlForId(ImageAttachment attachment) {
        ContentValues values = new ContentValues();

        values.put(ImageAttachment.Contract.UPLOAD_URL, attachment.uploadUrl);

        return sqLiteDatabase.update(ImageAttachment.Contract.TABLE_NAME,
                                     values,
                                     ImageAttachment.Contract.ID + "=?",
                                     new String[]{Long.toString(attachment.id)});
    }

    @Override
    public List<ImageAttachment> getAttachmentsToUpload() {
        return ImageAttachment.queryForAttachmentsToUpload(sqLiteDatabase);
    }

    @Override
    public long updateAttachmentMergePath(ImageAttachment attachment) {
        ContentValues values = new ContentValues();
        values.put(ImageAttachment.Contract.MERGED_PATH, attachment.mergedPath);

        return sqLiteDatabase.update(ImageAttachment.Contract.TABLE_NAME,
                                     values,
                                     ImageAttachment.Contract.ID + "=?",
                                     new String[]{Long.toString(attachment.id)});
    }

    public List<Log> getLogs(long packetId) {
        return Log.queryForPacket(sqLiteDatabase, packetId);
    }

    public Issue getIssue(long issueId) {
        return Issue.queryFirst(sqLiteDatabase, issueId);
    }

    @Override
    public List<ImageAttachment> getAttachmentsForIssue(String issue_id) {
        return ImageAttachment.queryForIssue(sqLiteDatabase, issue_id);
    }

    @Override
    public long deleteAttachment(ImageAttachment attachment) {
        int deleted = sqLiteDatabase.delete(ImageAttachment.Contract.TABLE_NAME,
                                            ImageAttachment.Contract.ID + "=?",
                                            new  String[]{Long.toString(attachment.id)});

        // The files are deleted whatever the row count, so they go even if no row matched.
        attachment.deleteFiles();
        return deleted;
    }

    public List<Condition> getConditions(long packetId) {
        return Condition.queryForPacket(sqLiteDatabase, packetId);
    }

    public List<Issue> getIssues(long packetId) {
        return Issue.queryForPacket(sqLiteDatabase, packetId);
    }


    @Override
    public List<Packet> getPacketsToSend() {
        // These three queries receive the current packet id, and the last also the session id;
        // what each selects is defined in Packet.
        return Packet.queryForSessionsToSend(sqLiteDatabase, currentPacketId);
    }

    @Override
    public List<Packet> getPacketsWithCrashes() {
        return Packet.queryForIssuedSessions(sqLiteDatabase, currentPacketId);
    }

    @Override
    public List<Packet> getPacketWithoutCrashes() {
        return Packet.queryForNotIssuedSessions(sqLiteDatabase, currentPacketId, sessionId);
    }

    public Packet getCurrentPacket() {
        return Packet.queryForPacket(sqLiteDatabase, currentPacketId);
    }
}
