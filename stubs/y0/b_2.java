package y0;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.util.Pair;

import java.util.List;

/**
 * Stand-in for the database interface of a decompiled SQLite support-library fragment, with the
 * members db.sqlite.FrameworkSQLiteDatabase implements.
 */
public interface b_2 {
    /** Runs a query, binding its arguments first. */
    Cursor n(e_2 query);

    /** Begins a transaction. */
    void j();

    /** Runs a query given as plain SQL. */
    Cursor o0(String query);

    /** Lists the attached databases as (name, path) pairs. */
    List<Pair<String, String>> q();

    /** Executes one SQL statement that returns no rows. */
    void s(String sql);

    /** Compiles a statement. */
    f_2 z(String sql);

    String getPath();

    boolean isOpen();

    void close();

    /** Runs a query that the signal can cancel. */
    Cursor b0(e_2 query, CancellationSignal cancellationSignal);

    /** Whether a transaction is open. */
    boolean P();

    /** Ends the transaction. */
    void i();

    /** Marks the transaction successful. */
    void X();

    /** Executes one SQL statement with bind arguments. */
    void Y(String sql, Object[] bindArgs);
}
