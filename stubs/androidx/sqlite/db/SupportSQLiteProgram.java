package androidx.sqlite.db;

/**
 * Stand-in for the SQLite support library's program interface: binds values to a compiled
 * statement by 1-based index.
 */
public interface SupportSQLiteProgram {
    void bindDouble(int index, double value);

    void close();

    void bindBlob(int index, byte[] value);

    void bindLong(int index, long value);

    void bindString(int index, String value);

    void bindNull(int index);
}
