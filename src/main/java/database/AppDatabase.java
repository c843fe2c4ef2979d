/*
 * Wraps one SQLite table, apps, keyed by package name. open() must run first, because insertApp,
 * updateApp and count all use db, which stays null until then. The schema is at version 1, and
 * onUpgrade does nothing.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The installed apps, one row a package, with the version last seen.
 */
public class AppDatabase extends SQLiteOpenHelper {

    public SQLiteDatabase db;

    public AppDatabase(Context context) {
        super(context, "apps.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE apps (package_name TEXT PRIMARY KEY, version_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    /**
     * Adds a package; false when it is stored already.
     */
    public boolean insertApp(Context context, String packageName, String versionName) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("version_name", versionName);
        // CONFLICT_IGNORE turns inserting an existing package into a no-op that returns -1, so the
        // stored version is kept; only updateApp changes it.
        return db.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public void updateApp(String packageName, String versionName) {
        ContentValues values = new ContentValues();
        values.put("version_name", versionName);
        // An unknown package matches no row, so nothing is updated and no row is added.
        db.update("apps", values, "package_name = ?", new String[]{packageName});
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(db, "apps");
    }
}
