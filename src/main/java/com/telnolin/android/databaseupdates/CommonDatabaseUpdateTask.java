/*
 * Shared groundwork for the database update task and the update check task. It parses the fetched
 * main file into a DatabaseVersionRequest and reads the installed database's version through
 * native code. It also holds the database file given at construction, which subclasses compare
 * against the version the server reports.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;

import java.io.File;

import update.UpdateParseException;
import update.UpdateTask;

/**
 * Common base for {@link DatabaseUpdateTask} and {@link UpdateCheckTask}.
 */
public abstract class CommonDatabaseUpdateTask<Listener, Event, Progress, Result>
        extends
        UpdateTask<Listener, File, Event, Progress, Result, DatabaseVersionRequest.Response, Integer> {

    public CommonDatabaseUpdateTask(
            final DatabaseFileUpdateTask<Listener, Event, Progress, Result> updateManager,
            final Context context, final Handler handler,
            final String clientProductId, final Object clientExtra, final File databaseFile) {
        super(updateManager, context, handler, clientProductId, clientExtra);
        this.databaseFile = databaseFile;
    }

    @Override
    public final DatabaseVersionRequest parseMainFile(final String mainFileContent)
            throws UpdateParseException {
        // The context is passed so the request can read the version under the key for whichever
        // database variant is selected.
        return new DatabaseVersionRequest(mainFileContent, getContext());
    }

    public final File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * Native reader for the version of the database at the given path. It returns -1 when the
     * version cannot be read.
     */
    public static native int getLocalDatabaseVersionImpl(String pathToLocalDatabaseFile);

    public static Integer getLocalDatabaseVersion(final File databaseFile) {
        final int result = getLocalDatabaseVersionImpl(databaseFile.getAbsolutePath());
        // The native -1 failure becomes null here, so callers must treat null as an unreadable
        // database, not as version zero.
        if (result == -1) {
            Log.e("Could not retrieve local database version");
            return null;
        }
        return result;
    }

    /**
     * Set once in the constructor. Subclasses read, patch and replace the database at this path.
     */
    public final File databaseFile;
}
