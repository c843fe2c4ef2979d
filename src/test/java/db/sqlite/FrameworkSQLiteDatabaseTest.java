/*
 * Checks that FrameworkSQLiteDatabase, wrapping an in-memory SQLite database, runs compiled
 * statements with bound values and returns the rows queried. It also checks that a transaction
 * commits only when marked successful.
 */
package db.sqlite;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.sqlite.db.SupportSQLiteStatement;

@RunWith(RobolectricTestRunner.class)
public class FrameworkSQLiteDatabaseTest {

    /**
     * moveToFirst is needed because a new cursor starts before its first row; COUNT(*) always
     * yields exactly one row.
     */
    private static int count(FrameworkSQLiteDatabase db) {
        Cursor cursor = db.query("SELECT COUNT(*) FROM app");
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void boundInsertIsQueriedBackAndOnlyASuccessfulTransactionCommits() {
        // create(null) opens a database held in memory, so nothing is left on disk.
        FrameworkSQLiteDatabase db = new FrameworkSQLiteDatabase(SQLiteDatabase.create(null));
        db.execSQL("CREATE TABLE app (name TEXT, size INTEGER)");
        SupportSQLiteStatement insert = db.compileStatement("INSERT INTO app VALUES (?, ?)");
        insert.bindString(1, "mail");
        insert.bindLong(2, 7);
        // The first row id in a new table is 1.
        assertEquals(1, insert.executeInsert());

        Cursor cursor = db.query("SELECT name, size FROM app");
        cursor.moveToFirst();
        assertEquals("mail", cursor.getString(0));
        assertEquals(7, cursor.getInt(1));
        cursor.close();

        db.beginTransaction();
        db.execSQL("INSERT INTO app VALUES (?, ?)", new Object[]{"maps", 3});
        // Ended without setTransactionSuccessful, so the insert is rolled back and the count stays
        // 1.
        db.endTransaction();
        assertEquals(1, count(db));

        db.beginTransaction();
        db.execSQL("INSERT INTO app VALUES (?, ?)", new Object[]{"maps", 3});
        db.setTransactionSuccessful();
        db.endTransaction();
        assertEquals(2, count(db));
        db.close();
    }
}
