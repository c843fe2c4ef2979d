/*
 * SQLite helper that creates the one-table database of locked package names the first time it is
 * opened.
 */
package helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens lock.db, whose table lock lists the package names of locked apps.
 */
public class LockOpenHelper extends SQLiteOpenHelper {

    public LockOpenHelper(Context context) {
        // Version 1 means onCreate runs only when the file does not yet exist, and onUpgrade has
        // no steps to run.
        super(context, "lock.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE lock (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
