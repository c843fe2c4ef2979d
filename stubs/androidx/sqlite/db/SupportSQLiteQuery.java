package androidx.sqlite.db;

/**
 * Stand-in for the SQLite support library's query interface.
 */
public interface SupportSQLiteQuery {
    String getSql();

    /** Binds the query's arguments to the compiled program. */
    void bindTo(SupportSQLiteProgram program);
}
