/*
 * Maps issue messages to and from rows of the ISSUES table. The three build overloads start from
 * buildBase, which fills the columns every message has, and each adds only the columns its message
 * kind carries; the resulting ContentValues are inserted elsewhere. Reading goes the other way.
 * queryFirst or queryForPacket runs a raw query that selects rowid plus every column,
 * buildFromCursor copies the current row into the package-visible fields of an Issue, and fromDb
 * rebuilds a Message subclass from that Issue, chosen by the stored type name.
 */
package com.norvavo.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.FeedbackMessage;
import com.norvavo.android.messages.Message;
import com.norvavo.android.messages.ProblemMessage;
import com.norvavo.android.protocol.model.Severity;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.util.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One ISSUES row held as plain fields, filled only by buildFromCursor and read by fromDb.
 */
class Issue {
    interface Contract {
        public static final String TABLE_NAME = "ISSUES";

        /**
         * rowid is SQLite's implicit row id and is not declared in CREATE_TABLE, so a query must
         * name it explicitly, as "SELECT rowid, *" does, for buildFromCursor to find this column.
         */
        public static final String ID = "rowid";

        public static final String TIMESTAMP = "timestamp";
        public static final String TYPE = "type";
        public static final String MESSAGE = "message";
        public static final String ISSUE_ID = "issue_id";
        public static final String DEBUG_INFO = "debug_info";
        public static final String RATING = "rating";
        public static final String STATUS = "status";
        public static final String SEVERITY = "severity";
        public static final String ACTION_PERFORMED = "action_performed";
        public static final String ACTUAL_RESULT = "actual_result";
        public static final String EXPECTED_RESULT = "expected_result";
        public static final String TITLE = "title";
        public static final String ATTACHMENTS_COUNT = "attachments_count";
        public static final String PACKET_ID = "packet_id";
        public static final String TAGS = "tags";

        /**
         * The placeholders and the argument list must stay in the same order. Here packet_id is
         * the second column and tags the last. Every message kind shares the same wide table, and
         * the columns a kind never writes stay NULL.
         */
        public static final String CREATE_TABLE = String.format("CREATE TABLE %s(" +
                        "%s INTEGER, " + //timestamp
                        "%s INTEGER, " + //packet id
                        "%s TEXT, " + //type
                        "%s TEXT, " + //message
                        "%s TEXT, " + //issue id
                        "%s TEXT, " + //debug info. Filled only with CrashMessage
                        "%s INTEGER, " + //rating
                        "%s TEXT, " + //status
                        "%s TEXT, " + //severity
                        "%s TEXT, " + //Action performed
                        "%s TEXT, " + //actual result
                        "%s TEXT, " + //expected results
                        "%s TEXT, " + //title
                        "%s INTEGER, " + //attachments count
                        "%s TEXT" + //tags
                        ")",
                TABLE_NAME, TIMESTAMP, PACKET_ID, TYPE, MESSAGE, ISSUE_ID, DEBUG_INFO, RATING, STATUS, SEVERITY,
                ACTION_PERFORMED, ACTUAL_RESULT, EXPECTED_RESULT, TITLE, ATTACHMENTS_COUNT, TAGS);

        /**
         * Returns at most 50 rows and, unlike the query methods below, does not select rowid.
         */
        public static final String QUERY_ALL = "SELECT * FROM ISSUES LIMIT 50;";

    }

    long id;
    long timestamp;
    String type;
    String message;
    String issueId;
    String debugInfo;
    int rating;
    String status;
    String severity;
    String actionPerformed;
    String actualResult;
    String expectedResult;
    String title;
    long attachmentsCount;
    int packetId;
    String tags;

    /**
     * Type is stored as the enum's name(), which fromDb turns back with MessageType.fromString.
     * Tags are stored as JSON array text, so tags a and b become ["a","b"], which fromDb parses
     * back.
     */
    static ContentValues buildBase(final Message message, final long packetId) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.MESSAGE, message.getMessage());
        cv.put(Contract.TIMESTAMP, message.getTimestamp());
        cv.put(Contract.TYPE, message.getType().name());
        cv.put(Contract.PACKET_ID, packetId);
        cv.put(Contract.TAGS, new JSONArray(message.getTags()).toString());
        return cv;
    }

    /**
     * Attachments themselves are not stored, only their count. Severity is stored through
     * getValueStr and read back by Severity.fromString. Rating stays NULL for these rows.
     */
    public static ContentValues build(final ProblemMessage message, final long packetId) {
        ContentValues cv = buildBase(message, packetId);
        cv.put(Contract.ISSUE_ID, message.getLocalIssueId());
        cv.put(Contract.SEVERITY, message.getSeverity().getValueStr());
        cv.put(Contract.ACTION_PERFORMED, message.getActionPerformed());
        cv.put(Contract.ACTUAL_RESULT, message.getActualResult());
        cv.put(Contract.EXPECTED_RESULT, message.getExpectedResult());
        cv.put(Contract.ATTACHMENTS_COUNT, message.getAttachments().size());
        return cv;
    }

    /**
     * A feedback row carries the rating and attachment count, while severity and the action and
     * result columns stay NULL.
     */
    public static ContentValues build(final FeedbackMessage message, final long packetId) {
        ContentValues cv = buildBase(message, packetId);
        cv.put(Contract.ISSUE_ID, message.getLocalIssueId());
        cv.put(Contract.RATING, message.getRating());
        cv.put(Contract.ATTACHMENTS_COUNT, message.getAttachments().size());
        return cv;
    }

    /**
     * Crash rows get no issue id or attachment count. Debug info is written as JSON text only when
     * present, so a crash without it keeps the column NULL.
     */
    public static ContentValues build(final CrashMessage message, final long packetId) {
        ContentValues cv = buildBase(message, packetId);
        final DebugInfo di = message.getDebugInfo();
        if (di != null) {
            cv.put(Contract.DEBUG_INFO, di.toJson().toString());
        }
        return cv;
    }

    /**
     * Looks the row up by rowid. When nothing matches, the caller gets a blank Issue with zero and
     * null fields instead of null.
     */
    public static Issue queryFirst(final SQLiteDatabase db, final long testId) {
        String query = String.format("SELECT rowid, * FROM ISSUES where rowid = ?");

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(testId)});

        // The cursor is closed on both branches before returning, since the Issue has already
        // copied what it needs.
        if (cursor.moveToFirst()) {
            Issue issue = buildFromCursor(cursor);
            cursor.close();
            return issue;
        } else {
            cursor.close();
            return new Issue();
        }
    }

    /**
     * Reads the cursor's current row by column name, so the caller must have positioned it and
     * must have selected rowid. Text columns that are NULL come back as null from getString.
     */
    static Issue buildFromCursor(final Cursor cursor) {
        Issue issue = new Issue();
        issue.id = cursor.getLong(cursor.getColumnIndex(Contract.ID));
        issue.timestamp = cursor.getLong(cursor.getColumnIndex(Contract.TIMESTAMP));
        issue.type = cursor.getString(cursor.getColumnIndex(Contract.TYPE));
        issue.issueId = cursor.getString(cursor.getColumnIndex(Contract.ISSUE_ID));
        issue.severity = cursor.getString(cursor.getColumnIndex(Contract.SEVERITY));
        issue.message = cursor.getString(cursor.getColumnIndex(Contract.MESSAGE));
        issue.actionPerformed = cursor.getString(cursor.getColumnIndex(Contract.ACTION_PERFORMED));
        issue.actualResult = cursor.getString(cursor.getColumnIndex(Contract.ACTUAL_RESULT));
        issue.expectedResult = cursor.getString(cursor.getColumnIndex(Contract.EXPECTED_RESULT));
        issue.rating = cursor.getInt(cursor.getColumnIndex(Contract.RATING));
        issue.packetId = cursor.getInt(cursor.getColumnIndex(Contract.PACKET_ID));
        issue.debugInfo = cursor.getString(cursor.getColumnIndex(Contract.DEBUG_INFO));
        issue.attachmentsCount = cursor.getLong(cursor.getColumnIndex(Contract.ATTACHMENTS_COUNT));
        issue.tags = cursor.getString(cursor.getColumnIndex(Contract.TAGS));
        return issue;
    }

    /**
     * Collects every issue whose packet_id equals the argument. moveToNext starts before the first
     * row, so no row is skipped, and a packet without issues yields an empty list.
     */
    public static List<Issue> queryForPacket(final SQLiteDatabase db, final long packetId) {
        String query = String.format("SELECT %s, * FROM %s WHERE %s = ?", Contract.ID, Contract.TABLE_NAME, Contract.PACKET_ID);
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(packetId)});
        List<Issue> l = new ArrayList<>();
        while (cursor.moveToNext()) {
            l.add(buildFromCursor(cursor));
        }
        cursor.close();
        return l;
    }

    /**
     * Picks the message class from the stored type. DEBUG and PROBLEM both become a
     * ProblemMessage. For example, a PROBLEM row with attachments_count 2 gets two placeholder
     * attachments, so its attachment list reports a size of 2 again.
     */
    public static Message fromDb(final Issue i) {
        Message m = null;
        final Protocol.MC.MessageType type = Protocol.MC.MessageType.fromString(i.type);

        switch (type) {
            case CRASH:
                CrashMessage cm = new CrashMessage();
                m = cm;
                cm.setDebugInfo(DebugInfo.fromJsonString(i.debugInfo));
                break;
            case FEEDBACK:
                FeedbackMessage fm = new FeedbackMessage();
                m = fm;
                fm.setLocalIssueId(i.issueId);
                fm.setRating(i.rating);

                for (int k = 0; k < i.attachmentsCount; k++) {
                    fm.addAttachment(new File(""), new File("")); //Need this to add attachments count to parsed message.
                }
                break;
            case DEBUG:
            case PROBLEM:
                ProblemMessage pm = new ProblemMessage();
                m = pm;
                pm.setSeverity(Severity.fromString(i.severity));
                pm.setActionPerformed(i.actionPerformed);
                pm.setActualResult(i.actualResult);
                pm.setExpectedResult(i.expectedResult);
                pm.setLocalIssueId(i.issueId);

                // These empty Attachment entries only restore the stored count, just as the file
                // pair does for feedback.
                for (int k = 0; k < i.attachmentsCount; k++) {
                    pm.addAttachment(new Attachment("", ""));
                }
                break;
        }

        // These fields and the tags are shared by every kind, so they are set after the switch on
        // whichever subclass was built.
        m.setTimestamp(i.timestamp);
        m.setMessage(i.message);
        // Tag text that fails to parse as a JSON array is ignored. The message then keeps whatever
        // tags were added before the failure, which may be none.
        try {
            final JSONArray array = new JSONArray(i.tags);
            for (int k = 0; k < array.length(); k++) {
                m.addTag(array.getString(k));
            }

        } catch (JSONException e) {
            //ignore
        }
        return m;
    }
}
