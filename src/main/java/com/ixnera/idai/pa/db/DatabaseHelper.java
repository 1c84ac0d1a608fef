/*
 * Keeps one SQLiteOpenHelper for the application context and hands out its writable or readable
 * database. onCreate builds the user_info table the first time the database file is opened. Both
 * getters go through helper, which creates a new helper when the application context differs from
 * the cached one, closing the old helper first.
 */
package com.ixnera.idai.pa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database, which holds the user_info table that UserInfo reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "idai.db";
    private static final int DB_VERSION = 1;
    private static DatabaseHelper helper;

    private final Context appContext;

    private DatabaseHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * Synchronized so two threads cannot each build a helper at the same time. Only the
     * application context is kept, so the cached helper never holds on to an activity.
     */
    private static synchronized DatabaseHelper helper(Context context) {
        Context appContext = context.getApplicationContext();
        // A helper made for another application context is closed before it is replaced, so its
        // database connection is not left open.
        if (helper == null || helper.appContext != appContext) {
            if (helper != null) {
                helper.close();
            }
            helper = new DatabaseHelper(appContext);
        }
        return helper;
    }

    public static SQLiteDatabase getInstance(Context context) {
        return helper(context).getWritableDatabase();
    }

    public static SQLiteDatabase getRead(Context context) {
        return helper(context).getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except the autoincrement id is text, and that includes the coordinates.
        db.execSQL("create table user_info (id integer primary key autoincrement, m_address text, m_name text,"
                + " m_mobile text, m_city text, m_card text, m_lat text, m_lng text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
