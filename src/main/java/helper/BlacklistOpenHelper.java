/*
 * SQLite helper that creates the one-table database of blocked numbers and their modes the first
 * time it is opened.
 */
package helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens blacklist.db, whose table blacklist holds each blocked number with its mode.
 */
public class BlacklistOpenHelper extends SQLiteOpenHelper {

    public BlacklistOpenHelper(Context context) {
        // Version 1 means onCreate runs only when the file does not yet exist, and onUpgrade has
        // no steps to run.
        super(context, "blacklist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE blacklist (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, mode INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
