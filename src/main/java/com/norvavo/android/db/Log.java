/*
 * Maps log messages to and from rows of the LOGS table. build turns a LogMessage and its packet id
 * into ContentValues for an insert done elsewhere. queryForPacket selects one packet's rows and
 * passes the cursor to mapCursor, which copies each row into a Log and closes the cursor, and
 * fromDb turns a Log back into a LogMessage.
 */
package com.norvavo.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.util.Protocol;

import java.util.ArrayList;
import java.util.List;

class Log {
    public interface Contract {
        String TABLE_NAME = "LOGS";
        String TIMESTAMP = "timestamp";
        String LEVEL = "level";
        String TAG = "tag";
        String MESSAGE = "message";
        String PACKET_ID = "packet_id";
        String DEBUG_INFO = "debug_info";
        /**
         * The declared column order is packet_id, timestamp, level, tag, message, debug_info. Rows
         * are keyed only by SQLite's implicit rowid.
         */
        String CREATE_TABLE = String.format("CREATE TABLE %s (%s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT, %s TEXT);",
                TABLE_NAME, PACKET_ID, TIMESTAMP, LEVEL, TAG, MESSAGE, DEBUG_INFO);
        String QUERY_ALL = String.format("SELECT * FROM %s LIMIT 50; ", TABLE_NAME);
    }

    long timestamp;
    int id;
    int packetId;
    String level;
    String message;
    String tag;
    String debugInfo;

    /**
     * Level and debug info are left out of the values when they are null, so those columns stay
     * NULL. fromDb depends on that NULL to skip debug info.
     */
    static ContentValues build(final LogMessage log, final long packetId) {
        ContentValues cv = new ContentValues();
        cv.put(Contract.TIMESTAMP, log.getTimestamp());
        cv.put(Contract.PACKET_ID, packetId);
        cv.put(Contract.TAG, log.getTag());
        cv.put(Contract.MESSAGE, log.getMessage());
        final Protocol.MC.LogLevel ll = log.getLevel();

        if (ll != null) {
            cv.put(Contract.LEVEL, ll.level);
        }

        final DebugInfo di = log.getDebugInfo();
        if (di != null) {
            cv.put(Contract.DEBUG_INFO, di.toJson().toString());
        }
        return cv;
    }

    /**
     * Consumes the cursor from its current position to the end and then closes it, so callers must
     * not touch the cursor afterwards. rowid is not read here, even when the query selects it.
     */
    static List<Log> mapCursor(final Cursor cursor) {
        List<Log> l = new ArrayList<>();

        while (cursor.moveToNext()) {
            Log log = new Log();
            log.timestamp = cursor.getLong(cursor.getColumnIndex(Contract.TIMESTAMP));
            log.packetId = cursor.getInt(cursor.getColumnIndex(Contract.PACKET_ID));
            log.tag = cursor.getString(cursor.getColumnIndex(Contract.TAG));
            log.message = cursor.getString(cursor.getColumnIndex(Contract.MESSAGE));
            log.level = cursor.getString(cursor.getColumnIndex(Contract.LEVEL));
            log.debugInfo = cursor.getString(cursor.getColumnIndex(Contract.DEBUG_INFO));
            l.add(log);
        }
        cursor.close();
        return l;
    }

    /**
     * Binds the packet id as text, and a packet with no logs yields an empty list.
     */
    public static List<Log> queryForPacket(final SQLiteDatabase db, final long packetId) {
        String query = String.format("SELECT %s, * FROM %s where %s = ?",
                "rowid", Contract.TABLE_NAME, Contract.PACKET_ID);

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(packetId)});
        return mapCursor(cursor);
    }
    /**
     * Debug info is parsed only when a value was stored. The level goes back through setLevel
     * exactly as it was stored.
     */
    public static LogMessage fromDb(final Log log) {
        LogMessage m = new LogMessage();
        if (log.debugInfo != null) {
            m.setDebugInfo(DebugInfo.fromJsonString(log.debugInfo));
        }
        m.setLevel(log.level);
        m.setMessage(log.message);
        m.setTag(log.tag);
        m.setTimestamp(log.timestamp);
        return m;
    }
}
