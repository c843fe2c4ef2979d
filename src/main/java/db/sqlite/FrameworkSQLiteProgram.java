/*
 * Forwards each bind and close call unchanged to the wrapped SQLiteProgram, so
 * SupportSQLiteQuery.bindTo can fill the placeholders of a framework query or statement. Indices
 * are 1-based, as in SQLite.
 */
package db.sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

public class FrameworkSQLiteProgram implements SupportSQLiteProgram {
    public final SQLiteProgram program;

    public FrameworkSQLiteProgram(SQLiteProgram delegate) {
        program = delegate;
    }


    @Override
    public void bindDouble(int i, double v) {
        program.bindDouble(i, v);
    }

    @Override
    public void close() {
        // Releases the wrapped program's reference to its compiled statement.
        program.close();
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void bindLong(int i, long v) {
        program.bindLong(i, v);
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindNull(int i) {
        program.bindNull(i);
    }
}
