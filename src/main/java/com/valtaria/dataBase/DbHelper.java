package com.valtaria.dataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valtaria.R;

/**
 * The music cache table: one row per downloaded file, MusicName unique so that replace
 * overwrites the row of a file downloaded again.
 */
public class DbHelper extends SQLiteOpenHelper {
    private final String table;

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        table = context.getResources().getString(R.string.musicTable);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table
                + " (InsertTime TEXT, MusicName TEXT, UNIQUE (MusicName))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }
}
