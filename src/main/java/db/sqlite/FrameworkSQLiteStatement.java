package db.sqlite;

import android.database.sqlite.SQLiteStatement;

import y0.f_2;

public class FrameworkSQLiteStatement extends FrameworkSQLiteProgram
        implements f_2 {
    /**
     * This is the same object as the inherited program, kept as a SQLiteStatement so it can be
     * executed.
     */
    public final SQLiteStatement statement;

    public FrameworkSQLiteStatement(SQLiteStatement delegate) {
        super(delegate);
        statement = delegate;
    }

    @Override
    public int y() {
        return statement.executeUpdateDelete();
    }

    @Override
    public long m0() {
        // Returns the new row ID, or -1 if the insert failed.
        return statement.executeInsert();
    }
}
