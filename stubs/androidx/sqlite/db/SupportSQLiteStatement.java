package androidx.sqlite.db;

/**
 * Stand-in for the SQLite support library's statement interface.
 */
public interface SupportSQLiteStatement extends SupportSQLiteProgram {
    /** Executes an UPDATE or DELETE; returns the rows changed. */
    int executeUpdateDelete();

    /** Executes an INSERT; returns the new row id, or -1. */
    long executeInsert();
}
