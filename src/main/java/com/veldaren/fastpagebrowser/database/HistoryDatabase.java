package com.veldaren.fastpagebrowser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The pages visited: one row a URL, with the title and time of its last visit.
 */
public class HistoryDatabase extends SQLiteOpenHelper {

    public static final String TABLE = "history";

    public HistoryDatabase(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (id INTEGER PRIMARY KEY, url TEXT UNIQUE, title TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void visit(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        values.put("time", System.currentTimeMillis());
        // The URL is unique, so a second visit replaces the first one's row.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
