/*
 * Creates and versions the SQLite file behind CallLogDao. On first open it builds a contacts table
 * and the call_logs table. On a version change it drops both and rebuilds them, discarding all
 * rows.
 */
package com.caldevan.ks.calllogs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CallLogDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "call_logs.sqlite3.db";
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE contacts("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "name TEXT NOT NULL, "
            + "number TEXT NOT NULL, "
            + "type INTEGER NOT NULL DEFAULT 0, "
            + "image_path TEXT NULL , "
            + "contact_type TEXT NULL ,"
            + "contact_id TEXT NULL  " + ");";

    /**
     * Column order here must stay in step with CallLogDao's columns array and its index-based
     * reads, since SELECT * results follow this order. timestamp is TEXT NOT NULL, so every insert
     * needs a timestamp value.
     */
    private static final String CREATE_TABLE_CALL_LOG = "CREATE TABLE call_logs("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "number TEXT NOT NULL, "
            + "type TEXT NULL, "
            + "timestamp TEXT NOT NULL, "
            + "call_duration INTEGER NOT NULL DEFAULT 0, "
            + "contact_foto_path TEXT NULL, "
            + "contact_id TEXT NULL, "
            + "username TEXT NULL, "
            + "count INTEGER, "
            + "date TEXT, "
            + "phnumber_with_zeros TEXT, "
            + "calltype INTEGER "
            + ");";

    public CallLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE_CONTACT);
        database.execSQL(CREATE_TABLE_CALL_LOG);
    }

    /**
     * Runs only when DATABASE_VERSION is raised above the stored version, and carries no data
     * over.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(CallLogDbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS call_logs");
        db.execSQL("DROP TABLE IF EXISTS contacts");
        onCreate(db);

    }

}
