package androidx.sqlite.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.util.List;

/**
 * Stand-in for the SQLite support library's database interface, with the members
 * db.sqlite.FrameworkSQLiteDatabase implements.
 */
public interface SupportSQLiteDatabase {
    /** Runs a query, binding its arguments first. */
    Cursor query(SupportSQLiteQuery query);

    void beginTransaction();

    /** Runs a query given as plain SQL. */
    Cursor query(String query);

    /** Lists the attached databases as (name, path) pairs. */
    List<Pair<String, String>> getAttachedDbs();

    /** Executes one SQL statement that returns no rows. */
    void execSQL(String sql);

    SupportSQLiteStatement compileStatement(String sql);

    String getPath();

    boolean isOpen();

    void close();

    /** Runs a query that the signal can cancel. */
    Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

    boolean inTransaction();

    void endTransaction();

    void setTransactionSuccessful();

    /** Executes one SQL statement with bind arguments. */
    void execSQL(String sql, Object[] bindArgs);
}
