/*
 * Maps sessions to and from rows of the SESSIONS table, each keyed by SQLite's implicit rowid.
 * build makes insert values for a new session with a test cycle id of -1. queryForSession and
 * queryForLocalSessions select rowid explicitly and pass each row to buildFromCursor.
 * removeAloneSessions reads the session ids that PACKETS references and deletes every other
 * session, and updateLocalSession rewrites one session's key by rowid.
 */
package com.norvavo.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ext.com.squareup.phrase.Phrase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Session {
    public interface Contract {
        String TABLE_NAME = "SESSIONS";
        String ID = "rowid";
        String SESSION_KEY = "session_key";
        String TEST_CYCLE_ID = "test_cycle_id";
        String TEST_CYCLE_NAME = "test_cycle_name";
        String INITIAL_CONDITION = "initial_condition";

        String CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT, %s INTEGER, %s TEXT, %s TEXT)",
                TABLE_NAME, SESSION_KEY, TEST_CYCLE_ID,
                TEST_CYCLE_NAME, INITIAL_CONDITION);
        String QUERY_ALL = String.format("SELECT * FROM %s LIMIT 50; ", TABLE_NAME);
    }

    public long sessionId;
    public String sessionKey;
    public long testCycleId;
    public String testCycleName;
    public String initialCondition;

    /**
     * A new session starts with test cycle id -1, and its test cycle name stays NULL.
     */
    public static ContentValues build(final String sessionKey, final String initialCondition) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.SESSION_KEY, sessionKey);
        cv.put(Contract.TEST_CYCLE_ID, -1);
        cv.put(Contract.INITIAL_CONDITION, initialCondition);
        return cv;
    }

    /**
     * When no row has that rowid, the caller gets a blank Session with sessionId 0 and null
     * strings instead of null. The cursor is closed either way.
     */
    public static Session queryForSession(final SQLiteDatabase db, final long sessionId) {
        String query = String.format("SELECT %s, * FROM %s WHERE %s = ?", Contract.ID, Contract.TABLE_NAME, Contract.ID);

        Cursor cursor = db.rawQuery(query, new String[]{Long.toString(sessionId)});
        final Session session;
        if (cursor.moveToFirst()) {
            session = buildFromCursor(cursor);
        } else {
            session = new Session();
        }
        cursor.close();
        return session;
    }

    /**
     * Deletes the sessions no packet references and returns how many were deleted. A session id
     * repeated across packets is bound only once.
     */
    public static int removeAloneSessions(SQLiteDatabase db) {
        // Query for session ids referenced by packets
        Phrase q = Phrase.from("SELECT DISTINCT {session_id} FROM {packet_table}");

        q.put("session_id", Packet.Contract.SESSION_ID);
        q.put("packet_table", Packet.Contract.TABLE_NAME);

        // The query has no placeholders, so null is passed for the arguments.
        Cursor cursor = db.rawQuery(q.format().toString(), null);

        List<String> packets = new LinkedList<>();
        while (cursor.moveToNext()) {
            packets.add(cursor.getString(0));
        }

        cursor.close();

        // Remove sessions without packets
        Phrase qRemove = Phrase.from("{rowid} NOT IN (" + Packet.makePlaceholders(packets.size()) + ")");
        qRemove.put("rowid", Contract.ID);

        // For example, if packets reference sessions 1 and 3, the clause becomes rowid NOT IN
        // (?,?) bound to 1 and 3, and it deletes session 2. With no packets at all the clause is
        // rowid NOT IN (), which SQLite accepts and which holds for every row, so every session is
        // deleted.
        int removed = db.delete(Contract.TABLE_NAME, qRemove.format().toString(), packets.toArray(new String[packets.size()]));

        return removed;
    }

    /**
     * Queries for local sessions (session key starting with $local$)
     */
    public static List<Session> queryForLocalSessions(SQLiteDatabase db) {
        // The pattern matches keys that begin with $local$, and SQLite's LIKE ignores ASCII case
        // here.
        String[] args = new String[]{"$local$%"};

        Phrase q = Phrase.from(
                "SELECT "
                        + "   {session_id}, "
                        + "   * "
                        + "FROM "
                        + "   {sessions_table} "
                        + "WHERE "
                        + "   {session_key} LIKE ?"
        );

        q.put("session_id", Contract.ID);
        q.put("sessions_table", Contract.TABLE_NAME);
        q.put("session_key", Contract.SESSION_KEY);

        Cursor cursor = db.rawQuery(q.format().toString(), args);
        // The list is presized from the row count, and moveToNext starts before the first row, so
        // every match is read.
        List<Session> res = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            res.add(buildFromCursor(cursor));
        }
        cursor.close();

        return res;
    }

    /**
     * The cursor must include the rowid column, which both query methods here select explicitly
     * alongside *.
     */
    static Session buildFromCursor(final Cursor cursor) {
        Session session = new Session();
        session.sessionId = cursor.getLong(cursor.getColumnIndex(Contract.ID));
        session.sessionKey = cursor.getString(cursor.getColumnIndex(Contract.SESSION_KEY));
        session.testCycleId = cursor.getLong(cursor.getColumnIndex(Contract.TEST_CYCLE_ID));
        session.testCycleName = cursor.getString(cursor.getColumnIndex(Contract.TEST_CYCLE_NAME));
        session.initialCondition = cursor.getString(cursor.getColumnIndex(Contract.INITIAL_CONDITION));
        return session;
    }

    /**
     * Updates session`s session key, queries by session id
     */
    public static void updateLocalSession(SQLiteDatabase db, Session session) {
        // Only session_key is written, and the session's other fields are ignored. If no row has
        // that sessionId, the update changes nothing.
        ContentValues cv = new ContentValues();
        cv.put(Contract.SESSION_KEY, session.sessionKey);

        db.update(Contract.TABLE_NAME, cv, "rowid=?", new String[]{Long.toString(session.sessionId)});
    }
}
