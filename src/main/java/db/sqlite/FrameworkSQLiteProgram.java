package db.sqlite;

import android.database.sqlite.SQLiteProgram;

import y0.d_2;

/**
 * Forwards binds to the wrapped SQLiteProgram. Bind indexes start at 1, not 0.
 */
public class FrameworkSQLiteProgram implements d_2 {
    public final SQLiteProgram program;

    public FrameworkSQLiteProgram(SQLiteProgram delegate) {
        program = delegate;
    }


    @Override
    public void H(int i, double v) {
        program.bindDouble(i, v);
    }

    @Override
    public void close() {
        // Releases the compiled program, so nothing may be bound after this.
        program.close();
    }

    @Override
    public void e0(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void U(int i, long v) {
        program.bindLong(i, v);
    }

    @Override
    public void t(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void E(int i) {
        program.bindNull(i);
    }
}
