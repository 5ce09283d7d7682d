/*
 * Creates and versions the SQLite schema for sessions, packets, messages and images. onCreate
 * builds all six tables from the Contract definitions; onUpgrade drops them all and calls
 * onCreate, so any version increase discards every stored row rather than migrating it.
 */
package com.norvavo.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number runs onUpgrade on existing databases, which wipes them.
     */
    private static final int    DATABASE_VERSION = 3;

    public DbHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Log.Contract.CREATE_TABLE);
        db.execSQL(Session.Contract.CREATE_TABLE);
        db.execSQL(Issue.Contract.CREATE_TABLE);
        db.execSQL(ImageAttachment.Contract.CREATE_TABLE);
        db.execSQL(Condition.Contract.CREATE_TABLE);
        db.execSQL(Packet.Contract.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These literal names must match the TABLE_NAME each Contract creates, or DROP TABLE IF
        // EXISTS skips the old table and the CREATE TABLE in onCreate then fails on it.
        db.execSQL(dropTable("LOGS"));
        db.execSQL(dropTable("SESSIONS"));
        db.execSQL(dropTable("ISSUES"));
        db.execSQL(dropTable(ImageAttachment.Contract.TABLE_NAME));
        db.execSQL(dropTable(Condition.Contract.TABLE_NAME));
        db.execSQL(dropTable("PACKETS"));

        onCreate(db);
    }

    public String dropTable(String tableName){
        return "DROP TABLE IF EXISTS " + tableName;
    }
}
