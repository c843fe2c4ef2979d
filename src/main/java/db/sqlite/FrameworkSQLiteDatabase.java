/*
 * SupportSQLiteQuery objects run through rawQueryWithFactory with a cursor factory that binds the
 * query's arguments onto the compiled SQLiteQuery before the cursor is built. The plain-string
 * query takes this same path. compileStatement wraps the framework statement in
 * FrameworkSQLiteStatement, whose inherited FrameworkSQLiteProgram methods do the binding.
 * Transactions map one to one: beginTransaction, setTransactionSuccessful, then endTransaction.
 */
package db.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.CancellationSignal;
import android.util.Pair;

import java.util.List;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Adapts a framework SQLiteDatabase to SupportSQLiteDatabase. Every call goes to the one wrapped
 * instance.
 */
public class FrameworkSQLiteDatabase implements SupportSQLiteDatabase {
    /**
     * Shared empty array passed as selectionArgs, because the real arguments are bound inside the
     * cursor factory instead of by the framework.
     */
    public static final String[] NO_ARGS = new String[0];

    public final SQLiteDatabase database;

    public FrameworkSQLiteDatabase(SQLiteDatabase delegate) {
        this.database = delegate;
    }

    /**
     * Compares references, so this is true only for the very instance this wrapper holds.
     */
    public boolean isSameDatabase(SQLiteDatabase other) {
        return database == other;
    }

    @Override
    public Cursor query(final SupportSQLiteQuery supportQuery) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db,
                                    SQLiteCursorDriver masterQuery, String editTable,
                                    SQLiteQuery query) {
                // The SQLiteQuery exists only inside the factory, so this is the one place the
                // support query can bind its values before the cursor runs.
                supportQuery.bindTo(new FrameworkSQLiteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.getSql(), NO_ARGS, null);
    }

    @Override
    public void beginTransaction() {
        // The framework starts an exclusive transaction here; nested calls join the outer one.
        database.beginTransaction();
    }

    @Override
    public Cursor query(String query) {
        // Plain SQL goes through query(SupportSQLiteQuery), so both query forms share one path.
        return query(new SimpleSQLiteQuery(query));
    }

    @Override
    public List<Pair<String, String>> getAttachedDbs() {
        return database.getAttachedDbs();
    }

    @Override
    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    @Override
    public SupportSQLiteStatement compileStatement(String sql) {
        // Each call compiles a new statement; the wrapper shares it, so binds and executes act on
        // the same compiled SQL.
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
    public Cursor query(final SupportSQLiteQuery supportQuery, CancellationSignal cancellationSignal) {
        // Same as query(SupportSQLiteQuery), except that a cancelled signal aborts the query with
        // OperationCanceledException.
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db,
                                    SQLiteCursorDriver masterQuery, String editTable,
                                    SQLiteQuery query) {
                // Binding happens at the same point as in the uncancellable query form.
                supportQuery.bindTo(new FrameworkSQLiteProgram(query));
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, supportQuery.getSql(), NO_ARGS, null, cancellationSignal);
    }

    @Override
    public boolean inTransaction() {
        return database.inTransaction();
    }

    @Override
    public void endTransaction() {
        // Commits only if setTransactionSuccessful ran since the matching beginTransaction.
        // Otherwise the transaction rolls back.
        database.endTransaction();
    }

    @Override
    public void setTransactionSuccessful() {
        // Marks the current transaction to commit when endTransaction runs.
        database.setTransactionSuccessful();
    }

    @Override
    public void execSQL(String sql, Object[] bindArgs) {
        // bindArgs fill the ? placeholders in order.
        database.execSQL(sql, bindArgs);
    }
}
