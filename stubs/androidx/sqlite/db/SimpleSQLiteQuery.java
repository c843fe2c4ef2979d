package androidx.sqlite.db;

/**
 * Stand-in for the SQLite support library's plain-SQL query: the SQL as given, with no arguments
 * to bind.
 */
public final class SimpleSQLiteQuery implements SupportSQLiteQuery {
    public final String query;

    public SimpleSQLiteQuery(String query) {
        this.query = query;
    }

    @Override
    public String getSql() {
        return query;
    }

    @Override
    public void bindTo(SupportSQLiteProgram program) {
    }
}
