package db.sqlite;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import y0.f_2;

@RunWith(RobolectricTestRunner.class)
public class FrameworkSQLiteDatabaseTest {

    private static int count(FrameworkSQLiteDatabase db) {
        Cursor cursor = db.o0("SELECT COUNT(*) FROM app");
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    @Test
    public void boundInsertIsQueriedBackAndOnlyASuccessfulTransactionCommits() {
        FrameworkSQLiteDatabase db = new FrameworkSQLiteDatabase(SQLiteDatabase.create(null));
        db.s("CREATE TABLE app (name TEXT, size INTEGER)");
        f_2 insert = db.z("INSERT INTO app VALUES (?, ?)");
        insert.t(1, "mail");
        insert.U(2, 7);
        assertEquals(1, insert.m0());

        Cursor cursor = db.o0("SELECT name, size FROM app");
        cursor.moveToFirst();
        assertEquals("mail", cursor.getString(0));
        assertEquals(7, cursor.getInt(1));
        cursor.close();

        db.j();
        db.Y("INSERT INTO app VALUES (?, ?)", new Object[]{"maps", 3});
        db.i();
        assertEquals(1, count(db));

        db.j();
        db.Y("INSERT INTO app VALUES (?, ?)", new Object[]{"maps", 3});
        db.X();
        db.i();
        assertEquals(2, count(db));
        db.close();
    }
}
