package com.alpha.filehider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind HfilesDS. hidden_path is unique: hideFile replaces a row with the same
 * hidden path, and a second hideFolder of the same folder inserts nothing.
 */
public class SqliteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hfiles.db";
    private static final int DATABASE_VERSION = 1;

    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table hiddenfiles (_id integer primary key autoincrement, name text not null, "
                + "hidden_path text not null unique, orginal_path text not null, is_folder integer not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists hiddenfiles");
        onCreate(db);
    }
}
