/*
 * Keeps the set of locked app package names in table "lock" through a LockOpenHelper. Each method
 * opens the writable database, runs one statement and closes it before returning. addLock and
 * removeLock call onLockChanged only after a change succeeds, while isLocked and getLockedPackages
 * only read.
 */
package app.blocklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helper.LockOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class LockManager {
    public LockOpenHelper helper;

    public LockManager(Context context) {
        this.helper = new LockOpenHelper(context);
    }

    public final void onLockChanged() {
    }

    public boolean addLock(String packageName) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        long id = database.insert("lock", null, values);
        database.close();
        if (-1 != id) {
            onLockChanged();
        }
        return -1 != id;
    }

    public boolean removeLock(String packageName) {
        SQLiteDatabase database = helper.getWritableDatabase();
        int count = database.delete("lock", "package_name = ?", new String[]{packageName});
        database.close();
        // The hook fires only when exactly one row was deleted; a package that was not locked
        // leaves it uncalled.
        if (1 == count) {
            onLockChanged();
        }
        return 1 == count;
    }

    public boolean isLocked(String packageName) {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        // Selecting the constant 1 only tests whether a row exists, so the result is true when at
        // least one row matches.
        Cursor cursor = database.query("lock", new String[]{"1"}, "package_name = ?", new String[]{packageName}, null, null, null);
        boolean moveToNext = cursor.moveToNext();
        cursor.close();
        database.close();
        return moveToNext;

    }

    public List<String> getLockedPackages() {
        SQLiteDatabase database = this.helper.getWritableDatabase();
        Cursor cursor = database.query("lock", new String[]{"package_name"}, null, null, null, null, null);
        // The list is presized to the cursor's row count.
        List<String> packageNames = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            String packageName = cursor.getString(0);
            packageNames.add(packageName);
        }
        cursor.close();
        database.close();
        return packageNames;
    }
}
