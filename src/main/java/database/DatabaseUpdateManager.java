/*
 * Fills in the generic task base for database downloads: listener DatabaseUpdateListener, event
 * DatabaseUpdateInfo, progress DatabaseUpdateProgress and result UpdateResult. Each override
 * either builds an object (the task, the first progress, the event, the failure result) or
 * forwards a notification to the matching listener method. UpdateCheckManager has the same shape
 * for update checks.
 */
package database;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.databaseupdates.DatabaseFileUpdateTask;
import com.telnolin.android.databaseupdates.DatabaseUpdateTask;
import com.telnolin.android.databaseupdates.UpdateResult;

import java.io.File;

/**
 * Runs one {@link DatabaseUpdateTask} at a time and tells the {@link DatabaseUpdateListener}s.
 */
public final class DatabaseUpdateManager
        extends DatabaseFileUpdateTask<DatabaseUpdateListener, DatabaseUpdateInfo, DatabaseUpdateProgress, UpdateResult> {

    @Override
    public UpdateResult getFailureResult() {
        // The same result on every call, whatever went wrong.
        return UpdateResult.PERMISSION_NOT_AVAILABLE;
    }

    @Override
    public DatabaseUpdateProgress createInitialProgress() {
        // Starts at zero of zero: no bytes read and no total known yet.
        return new DatabaseUpdateProgress(0, 0);
    }

    @Override
    public DatabaseUpdateTask createTask(final Context context, final Handler handlerForListeners,
            final String productId, final Object tag, final File localContent) {
        // A new task on each call, given this manager and the caller's arguments. The tag and the
        // local file pass through unchanged.
        return new DatabaseUpdateTask(this, context, handlerForListeners, productId, tag, localContent);
    }

    @Override
    public DatabaseUpdateInfo createEvent(final Object tag) {
        // Wraps the caller's tag so listeners get it back with each notification.
        return new DatabaseUpdateInfo(tag);
    }

    @Override
    public void onPermissionMissing(final DatabaseUpdateListener listener, final String permission) {
        listener.onPermissionNotAvailable(permission);
    }

    @Override
    public void onResult(final DatabaseUpdateListener listener, final UpdateResult result,
            final DatabaseUpdateInfo event) {
        listener.onDatabaseUpdateCompleted(result, event);
    }

    @Override
    public void onProgress(final DatabaseUpdateListener listener, final DatabaseUpdateInfo event) {
        // Carries only the event. The numbers come from the updater's last result.
        listener.onDatabaseUpdateProgress(event);
    }

    @Override
    public void onStart(final DatabaseUpdateListener listener, final DatabaseUpdateInfo event) {
        listener.onDatabaseUpdateStarted(event);
    }
}
