/*
 * Stores blocked phone numbers, each with an integer mode, in table "blacklist" through a
 * BlacklistOpenHelper. Every method opens the writable database, runs one insert, delete, query or
 * update, and closes it before returning, so no connection is held between calls. Rows come back
 * as BlacklistEntry objects built from the _id, phone and mode columns, and changes report success
 * as a boolean.
 */
package app.blocklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helper.BlacklistOpenHelper;
import bean.BlacklistEntry;

import java.util.ArrayList;
import java.util.List;

public class BlacklistManager {
    public BlacklistOpenHelper helper;

    public BlacklistManager(Context context) {
        helper = new BlacklistOpenHelper(context);
    }

    public boolean addEntry(BlacklistEntry entry) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("phone", entry.getPhone());
        values.put("mode", entry.getMode());
        long id = database.insert("blacklist", null, values);
        database.close();
        // SQLiteDatabase.insert returns -1 when the insert fails, for example on a constraint
        // violation; any other value is the new row id.
        return -1 != id;
    }

    public boolean removeEntry(String phone) {
        SQLiteDatabase database = helper.getWritableDatabase();
        int count = database.delete("blacklist", "phone=?", new String[]{phone});
        database.close();
        // True only when exactly one row was deleted; no match gives false, and so do several rows
        // sharing the phone, although those rows are still removed.
        return 1 == count;
    }

    public List<BlacklistEntry> getEntriesPage(int offset, int count) {
        List<BlacklistEntry> entries = new ArrayList<>();
        SQLiteDatabase database = helper.getWritableDatabase();

        // The limit string uses SQLite's "offset,count" form; offset 20 and count 20 give "20,20",
        // the 21st to 40th rows, newest first by _id.
        Cursor cursor = database.query("blacklist", null, null, null, null, null, "_id desc", offset + "," + count);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String phone = cursor.getString(cursor.getColumnIndex("phone"));
            int mode = cursor.getInt(cursor.getColumnIndex("mode"));
            BlacklistEntry entry = new BlacklistEntry(id, phone, mode);
            entries.add(entry);
        }
        cursor.close();
        database.close();
        return entries;
    }

    public BlacklistEntry findByPhone(String phone) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Cursor cursor = database.query("blacklist", null, "phone=?", new String[]{"" + phone}, null, null, null);
        BlacklistEntry entry = null;
        // Only the first matching row is used; with no match the method returns null.
        if (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int mode = cursor.getInt(cursor.getColumnIndex("mode"));
            entry = new BlacklistEntry(id, phone, mode);
        }
        cursor.close();
        database.close();
        return entry;
    }

    public boolean updateMode(BlacklistEntry entry) {
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mode", entry.getMode());
        // Rows are matched by _id, not by phone, and only the mode column changes.
        int count = database.update("blacklist", values, "_id=?", new String[]{"" + entry.getId()});
        database.close();
        return 1 == count;
    }
}
