/*
 * Adds execution to FrameworkSQLiteProgram; both fields point at one SQLiteStatement, so values
 * bound through inherited methods apply to the executes below.
 */
package db.sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

public class FrameworkSQLiteStatement extends FrameworkSQLiteProgram
        implements SupportSQLiteStatement {
    public final SQLiteStatement statement;

    public FrameworkSQLiteStatement(SQLiteStatement delegate) {
        super(delegate);
        statement = delegate;
    }

    @Override
    public int executeUpdateDelete() {
        // Returns the number of rows changed.
        return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        // Returns the new row id, or -1 if the insert failed.
        return statement.executeInsert();
    }
}
