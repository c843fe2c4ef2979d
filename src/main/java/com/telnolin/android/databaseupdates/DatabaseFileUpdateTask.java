/*
 * Fixes the manager's local content as android.vdb inside the app's data directory. The path is
 * rebuilt from the context's ApplicationInfo on every call.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;

import java.io.File;

import update.UpdateManager;

public abstract class DatabaseFileUpdateTask<Listener, Event, Progress, Result>
        extends
        UpdateManager<Listener, Event, Progress, Result, File, DatabaseVersionRequest.Response, Integer> {

    @Override
    public final File getLocalContent(Context context) {
        return new File(context.getApplicationInfo().dataDir + "/android.vdb");
    }

}
