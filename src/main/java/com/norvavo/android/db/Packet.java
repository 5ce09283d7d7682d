/*
 * Stores packets, each row holding the id of its session, and answers queries that join PACKETS
 * with SESSIONS. Every join query aliases its columns as table_column, and readCursor looks them
 * up by names built with join, so the templates and join must stay in step. The issue-related
 * queries work in stages. getIssuesForNotPacket collects the packet ids that have issues other
 * than one given packet, and getSessionsForPackets maps those to distinct session ids.
 * queryForIssuedSessions and queryForNotIssuedSessions then select packets whose session is in
 * that set or outside it. Each method closes the cursors it opens.
 */
package com.norvavo.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ext.com.squareup.phrase.Phrase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Packet {
    public static final JSONObject EMPTY_PACKET = new JSONObject();

    public interface Contract {
        String TABLE_NAME = "PACKETS";
        String ID = "rowid";
        String SESSION_ID = "session_id";

        /**
         * Only session_id is declared, so a packet's id is SQLite's implicit rowid.
         */
        String CREATE_TABLE = String.format("CREATE TABLE %s (%s INTEGER)", TABLE_NAME, SESSION_ID);
        String QUERY_ALL = String.format("SELECT %s, * FROM %s LIMIT 50; ", ID, TABLE_NAME);
    }

    public long id;
    public Session session;

    public static ContentValues build(final long localSessionId) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.SESSION_ID, localSessionId);
        return cv;
    }

    /**
     * Requires that the packet exists and that its session row still exists, since the inner join
     * drops packets without a session. Otherwise res is empty and get(0) throws
     * IndexOutOfBoundsException.
     */
    public static Packet queryForPacket(final SQLiteDatabase db, final long packetId) {
        Phrase query = Phrase.from(
                "SELECT "
                        + "   {packets}.{packet_id} AS {packets}_{packet_id}, "
                        + "   {sessions}.{session_key} AS {sessions}_{session_key}, "
                        + "   {sessions}.{test_cycle_id} AS {sessions}_{test_cycle_id} "
                        + "FROM "
                        + "   {packets} INNER JOIN "
                        + "   {sessions} "
                        + "   ON {packets}.{packet_session_id} = {sessions}.{session_id} "
                        + "WHERE "
                        + "   {packets}.{packet_id} = ?");

        // Every placeholder in the template needs a value before format. For example,
        // {packets}.{packet_id} AS {packets}_{packet_id} becomes PACKETS.rowid AS PACKETS_rowid.
        query.put("packets", Contract.TABLE_NAME);
        query.put("packet_id", Contract.ID);
        query.put("packet_session_id", Contract.SESSION_ID);

        query.put("sessions", Session.Contract.TABLE_NAME);
        query.put("session_id", Session.Contract.ID);
        query.put("session_key", Session.Contract.SESSION_KEY);
        query.put("test_cycle_id", Session.Contract.TEST_CYCLE_ID);

        Cursor cursor = db.rawQuery(query.format().toString(), new String[]{Long.toString(packetId)});

        ArrayList<Packet> res = readCursor(cursor);

        cursor.close();

        return res.get(0);
    }

    /**
     * Returns every packet except the given one whose session key does not match $local$%.
     * SQLite's LIKE treats % as any run of characters and ignores ASCII case, so the keys $local$7
     * and $LOCAL$x are both excluded.
     */
    public static List<Packet> queryForSessionsToSend(SQLiteDatabase db, long packetId) {
        Phrase query = Phrase.from(
                "SELECT "
                        + "   {packets}.{packet_id} AS {packets}_{packet_id}, "
                        + "   {sessions}.{session_key} AS {sessions}_{session_key}, "
                        + "   {sessions}.{test_cycle_id} AS {sessions}_{test_cycle_id} "
                        + "FROM "
                        + "   {packets} INNER JOIN "
                        + "   {sessions} "
                        + "   ON {packets}.{packet_session_id} = {sessions}.{session_id} "
                        + "WHERE "
                        + "   {packets}.{packet_id} != ? "
                        + "   AND "
                        + "   {sessions}.{session_key} not like ?");

        query.put("packets", Packet.Contract.TABLE_NAME);
        query.put("packet_id", Packet.Contract.ID);
        query.put("packet_session_id", Packet.Contract.SESSION_ID);

        query.put("sessions", Session.Contract.TABLE_NAME);
        query.put("session_id", Session.Contract.ID);
        query.put("session_key", Session.Contract.SESSION_KEY);
        query.put("test_cycle_id", Session.Contract.TEST_CYCLE_ID);

        Cursor cursor = db.rawQuery(query.format().toString(), new String[]{Long.toString(packetId), "$local$%"});

        ArrayList<Packet> res = readCursor(cursor);

        cursor.close();

        return res;
    }

    /**
     * Does not close the cursor, so each caller closes it. Only the session key and test cycle id
     * are filled, and the other Session fields keep their defaults. The list is presized from
     * getCount.
     */
    static ArrayList<Packet> readCursor(final Cursor cursor) {
        String packetIdField = join(Contract.TABLE_NAME, Contract.ID);
        String sessionKeyField = join(Session.Contract.TABLE_NAME, Session.Contract.SESSION_KEY);
        String testCycleIdField = join(Session.Contract.TABLE_NAME, Session.Contract.TEST_CYCLE_ID);

        ArrayList<Packet> res = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            Packet packet = new Packet();
            packet.id = cursor.getLong(cursor.getColumnIndex(packetIdField));

            Session session = new Session();
            session.sessionKey = cursor.getString(cursor.getColumnIndex(sessionKeyField));
            session.testCycleId = cursor.getLong(cursor.getColumnIndex(testCycleIdField));

            packet.session = session;

            res.add(packet);
        }
        return res;
    }

    /**
     * For example, join("SESSIONS", "session_key") returns "SESSIONS_session_key", the same alias
     * the queries give that column.
     */
    static String join(String table, String field) {
        return String.format("%s_%s", table, field);
    }

    /**
     * Queries for packet ids which should be marked as issued.
     * Returns their sessions.
     */
    public static List<Packet> queryForIssuedSessions(SQLiteDatabase db, long packetId) {
        // For example, with packetId 5 and issues stored in packets 3 and 5, this yields packet
        // "3", then packet 3's session, and finally every packet of that session. When no session
        // is found, an empty list is returned before any query with an empty placeholder list is
        // built.
        String[] packets = getIssuesForNotPacket(db, packetId);
        String[] sessionIds = getSessionsForPackets(db, packets);
        if (sessionIds.length == 0) {
            return new ArrayList<>();
        }

        String idsPlaceholder = makePlaceholders(sessionIds.length);
        Phrase query = Phrase.from("SELECT "
                        + "   {packets}.{packet_id} AS {packets}_{packet_id}, "
                        + "   {sessions}.{session_key} AS {sessions}_{session_key}, "
                        + "   {sessions}.{test_cycle_id} AS {sessions}_{test_cycle_id} "
                        + "FROM "
                        + "   {packets} INNER JOIN "
                        + "   {sessions} "
                        + "   ON {packets}.{packet_session_id} = {sessions}.{session_id} "
                        + "WHERE "
                        + "   {sessions}.{session_id} IN (" + idsPlaceholder + ")"
        );

        query.put("packets", Packet.Contract.TABLE_NAME);
        query.put("packet_id", Packet.Contract.ID);
        query.put("packet_session_id", Packet.Contract.SESSION_ID);

        query.put("sessions", Session.Contract.TABLE_NAME);
        query.put("session_id", Session.Contract.ID);
        query.put("session_key", Session.Contract.SESSION_KEY);
        query.put("test_cycle_id", Session.Contract.TEST_CYCLE_ID);

        Cursor cursor = db.rawQuery(query.format().toString(), sessionIds);
        ArrayList<Packet> res = readCursor(cursor);
        cursor.close();
        return res;
    }

    /**
     * Returns session ids for passed packets.
     */
    static String[] getSessionsForPackets(SQLiteDatabase db, String[] packetIds) {
        // With no packet ids, returns at once without building a query that has no placeholders.
        if (packetIds.length == 0) {
            return new String[0];
        }

        String idsPlaceHolder = makePlaceholders(packetIds.length);

        Phrase query = Phrase.from(
                "SELECT "
                        + "   {sessions}.{session_id} "
                        + "FROM "
                        + "   {sessions} INNER JOIN "
                        + "   {packets} "
                        + "   on {packets}.{packet_session_id} = {sessions}.{session_id} "
                        + "WHERE "
                        + "   {packets}.{packet_id} IN (" + idsPlaceHolder + ")"
        );

        query.put("packet_id", Packet.Contract.ID);
        query.put("packets", Packet.Contract.TABLE_NAME);
        query.put("packet_session_id", Packet.Contract.SESSION_ID);

        query.put("sessions", Session.Contract.TABLE_NAME);
        query.put("session_id", Session.Contract.ID);

        // Packet ids are bound as text arguments, one per placeholder. The HashSet drops repeats
        // when several packets share a session, and the order of the returned array is not
        // defined.
        Cursor cursor = db.rawQuery(query.format().toString(), packetIds);

        Set<String> res = new HashSet<>();
        while (cursor.moveToNext()) {
            res.add(cursor.getString(0));
        }
        cursor.close();

        return res.toArray(new String[res.size()]);
    }

    /**
     * Returns the distinct packet ids found in ISSUES, apart from the given one. For example,
     * three issues in packet 7 give a single "7".
     */
    static String[] getIssuesForNotPacket(SQLiteDatabase db, long packetId) {
        String[] args = new String[]{
                Long.toString(packetId)
        };

        Phrase qIssues = Phrase.from(
                "SELECT "
                        + "   {packet_id} "
                        + "FROM "
                        + "   {issues} "
                        + "WHERE "
                        + "   {packet_id} != ?"
        );

        qIssues.put("packet_id", Issue.Contract.PACKET_ID);
        qIssues.put("issues", Issue.Contract.TABLE_NAME);

        Cursor cursorIssues = db.rawQuery(qIssues.format().toString(), args);
        Set<String> packets = new HashSet<>();
        while (cursorIssues.moveToNext()) {
            packets.add(cursorIssues.getString(0));
        }
        cursorIssues.close();

        return packets.toArray(new String[packets.size()]);
    }

    /**
     * For example, len 3 gives "?,?,?", whose five characters match the 2*3-1 capacity, while any
     * len below 1 gives an empty string.
     */
    static String makePlaceholders(int len) {
        if (len < 1) {
            return "";

        } else {
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * Returns packets whose sessions have no issued packets (other than the given packet)
     * and are not the given session.
     */
    public static List<Packet> queryForNotIssuedSessions(SQLiteDatabase db, long packetId, long sessionId) {
        // The session id is appended as the last bound argument, so the NOT IN list always has at
        // least one placeholder. For example, sessions "2" and "4" with sessionId 9 give NOT IN
        // (?,?,?) bound to 2, 4 and 9.
        String[] packetsWithIssues = getIssuesForNotPacket(db, packetId);
        String[] sessions = getSessionsForPackets(db, packetsWithIssues);

        // copy old params
        String[] fullParams = new String[sessions.length + 1];
        System.arraycopy(sessions, 0, fullParams, 0, sessions.length);
        // put last new param
        fullParams[sessions.length] = Long.toString(sessionId);

        String idsPlaceholder = makePlaceholders(fullParams.length);

        Phrase query = Phrase.from(
                "SELECT "
                        + "   {packets}.{packet_id} AS {packets}_{packet_id}, "
                        + "   {sessions}.{session_key} AS {sessions}_{session_key}, "
                        + "   {sessions}.{test_cycle_id} AS {sessions}_{test_cycle_id} "
                        + "FROM "
                        + "   {packets} INNER JOIN "
                        + "   {sessions} "
                        + "   ON {packets}.{packet_session_id} = {sessions}.{session_id} "
                        + "WHERE "
                        + "   {sessions}.{session_id} NOT IN (" + idsPlaceholder + ")"
        );

        query.put("packets", Packet.Contract.TABLE_NAME);
        query.put("packet_id", Packet.Contract.ID);
        query.put("packet_session_id", Packet.Contract.SESSION_ID);

        query.put("sessions", Session.Contract.TABLE_NAME);
        query.put("session_id", Session.Contract.ID);
        query.put("session_key", Session.Contract.SESSION_KEY);
        query.put("test_cycle_id", Session.Contract.TEST_CYCLE_ID);

        // The order of fullParams matches the placeholders, with the issued sessions first and
        // then the excluded session.
        Cursor cursor = db.rawQuery(query.format().toString(), fullParams);

        ArrayList<Packet> res = readCursor(cursor);

        cursor.close();

        return res;
    }
}
