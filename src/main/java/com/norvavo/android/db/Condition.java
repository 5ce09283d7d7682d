/*
 * Maps condition messages to rows of the CONDITIONS table and back, grouped by the packet they
 * were recorded in. build turns a ConditionMessage into ContentValues tagged with a packet id,
 * queryForPacket reads every row of one packet into Condition objects, and fromDb rebuilds a
 * ConditionMessage from one of them. The message data is kept as JSON text and its timestamp in a
 * separate column.
 */
package com.norvavo.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvavo.android.messages.ConditionMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class Condition {

    public interface Contract {

        String TABLE_NAME = "CONDITIONS";

        String PACKET_ID  = "packet_id";
        String TIMESTAMP  = "timestamp";
        String DATA       = "data";

        String CREATE_TABLE = String.format("CREATE TABLE %s(%s INTEGER, %s INTEGER, %s TEXT);",
                TABLE_NAME,
                PACKET_ID,
                TIMESTAMP,
                DATA);

        String QUERY_ALL = String.format("SELECT * FROM %s LIMIT 50;", TABLE_NAME);
    }

    /**
     * Raw JSON text as stored; parsed only in fromDb.
     */
    String data;

    int id;
    long packetId;
    long timestamp;

    public static ContentValues build(ConditionMessage message, long packetId) {
        ContentValues cv = new ContentValues();

        cv.put(Contract.PACKET_ID, packetId);
        cv.put(Contract.TIMESTAMP, message.getTimestamp());
        cv.put(Contract.DATA, message.toDataJson().toString());

        return cv;
    }

    public static List<Condition> queryForPacket(SQLiteDatabase db, long packetId) {

        List<Condition> conditions = new ArrayList<Condition>();

        // The packet id goes in as a bound argument rather than being formatted into the SQL.
        String query = String.format("SELECT * FROM %s WHERE %s = ?", Contract.TABLE_NAME, Contract.PACKET_ID);

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(packetId)});

        // No ORDER BY is applied, so rows come in whatever order SQLite returns them.
        while(cursor.moveToNext()){
            Condition condition =  new Condition();

            condition.packetId = cursor.getLong(cursor.getColumnIndex(Contract.PACKET_ID));
            condition.timestamp = cursor.getLong(cursor.getColumnIndex(Contract.TIMESTAMP));
            condition.data = cursor.getString(cursor.getColumnIndex(Contract.DATA));

            conditions.add(condition);
        }

        cursor.close();

        return conditions;
    }

    public static ConditionMessage fromDb(Condition condition) {

        JSONObject data;
        // Malformed stored text falls back to an empty object, so a bad row still yields a message
        // instead of throwing.
        try {
            data = new JSONObject(condition.data);
        } catch (JSONException e) {
            data = new JSONObject();
        }

        ConditionMessage conditionMessage = new ConditionMessage(data);
        // Restores the recorded time from its own column rather than from the JSON data.
        conditionMessage.setTimestamp(condition.timestamp);

        return conditionMessage;
    }
}
