package com.zenratra.sdk.cconfig.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenratra.sdk.cconfig.entry.SqlitTableKey;

/** The fetched configs, in table __cc; the newest row is the one that counts. */
public class DBAdapter extends SQLiteOpenHelper {
    private static final String DB_NAME = "cconfig.db";
    private static final int DB_VERSION = 1;
    private static DBAdapter instance;

    /** Set by getWritableDatabase. */
    public SQLiteDatabase database;

    private DBAdapter(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    public static synchronized DBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS __cc (__ts TEXT, __c TEXT, __a TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        database = super.getWritableDatabase();
        return database;
    }

    /** The newest row, or null when none is stored. */
    public SqlitTableKey getTableKeyInSqlite() {
        try (Cursor cursor = getReadableDatabase().query("__cc", new String[]{"__ts", "__c", "__a"},
                null, null, null, null, "rowid DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            SqlitTableKey tableKey = new SqlitTableKey();
            tableKey.__ts = cursor.getString(0);
            tableKey.__c = cursor.getString(1);
            tableKey.__a = cursor.getString(2);
            return tableKey;
        }
    }

    /** Drops every row but the newest. */
    public void deleteConfig() {
        getWritableDatabase().execSQL("DELETE FROM __cc WHERE rowid < (SELECT MAX(rowid) FROM __cc)");
    }
}
