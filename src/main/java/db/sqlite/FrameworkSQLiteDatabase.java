package db.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import java.util.List;

import y0.b_2;
import y0.e_2;
import y0.f_2;

/**
 * Adapts a framework SQLiteDatabase to b_2. Every call goes to the one wrapped instance.
 */
public class FrameworkSQLiteDatabase implements b_2 {
    /**
     * Shared empty array, so the framework binds no selection arguments of its own.
     */
    public static final String[] NO_ARGS = new String[0];

    public final SQLiteDatabase database;

    public FrameworkSQLiteDatabase(SQLiteDatabase delegate) {
        this.database = delegate;
    }

    /**
     * Compares by reference, so another handle to the same file still counts as different.
     */
    public boolean isSameDatabase(SQLiteDatabase other) {
        return database == other;
    }

    @Override
    public Cursor n(final e_2 supportQuery) {
        // The factory runs after the SQL is compiled and before the cursor exists. That is the
        // only point where the compiled SQLiteQuery can be handed to supportQuery.
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db,
                                    SQLiteCursorDriver masterQuery, String editTable,
                                    SQLiteQuery query) {
                supportQuery.B(new FrameworkSQLiteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.l(), NO_ARGS, null);
    }

    @Override
    public void j() {
        database.beginTransaction();
    }

    @Override
    public Cursor o0(String query) {
        // Plain SQL goes through n, so both query forms share one path.
        return n(new y0.a_2(query));
    }

    @Override
    public List<Pair<String, String>> q() {
        return database.getAttachedDbs();
    }

    @Override
    public void s(String sql) {
        database.execSQL(sql);
    }

    @Override
    public f_2 z(String sql) {
        return new FrameworkSQLiteStatement(database.compileStatement(sql));
    }


    @Override
    public String getPath() {
        return database.getPath();
    }

    @Override
    public boolean isOpen() {
        return database.isOpen();
    }

    @Override
    public void close() {
        database.close();
    }

    @Override
    public Cursor b0(final e_2 supportQuery, CancellationSignal cancellationSignal) {
        // Same as n, except that a cancelled signal aborts the query with
        // OperationCanceledException.
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db,
                                    SQLiteCursorDriver masterQuery, String editTable,
                                    SQLiteQuery query) {
                supportQuery.B(new FrameworkSQLiteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.l(), NO_ARGS, null, cancellationSignal);
    }

    @Override
    public boolean P() {
        return database.inTransaction();
    }

    @Override
    public void i() {
        // Commits only if X ran since the matching j. Otherwise the transaction rolls back.
        database.endTransaction();
    }

    @Override
    public void X() {
        database.setTransactionSuccessful();
    }

    @Override
    public void Y(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }
}
