/*
 * Fills in the same generic task base as DatabaseUpdateManager, but for update checks: listener
 * UpdateListener, event UpdateInfo, progress UpdateCheckProgress and result UpdateCheckResult. The
 * overrides build the check task, a zero progress and the event, and route each notification to
 * its UpdateListener method.
 */
package database;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.databaseupdates.DatabaseFileUpdateTask;
import com.telnolin.android.databaseupdates.UpdateCheckResult;
import com.telnolin.android.databaseupdates.UpdateCheckTask;

import java.io.File;

/**
 * Runs one {@link UpdateCheckTask} at a time and tells the {@link UpdateListener}s.
 */
public final class UpdateCheckManager
        extends DatabaseFileUpdateTask<UpdateListener, UpdateInfo, UpdateCheckProgress, UpdateCheckResult> {

    @Override
    public UpdateCheckResult getFailureResult() {
        // The same result on every call, whatever went wrong.
        return UpdateCheckResult.PERMISSION_NOT_AVAILABLE;
    }

    @Override
    public UpdateCheckProgress createInitialProgress() {
        // Starts at zero of zero: nothing read and no total known yet.
        return new UpdateCheckProgress(0, 0);
    }

    @Override
    public UpdateCheckTask createTask(final Context context, final Handler handlerForListeners,
            final String productId, final Object tag, final File localContent) {
        // A new check task on each call, given this manager and the caller's arguments, including
        // the tag and the local file.
        return new UpdateCheckTask(this, context, handlerForListeners, productId, tag, localContent);
    }

    @Override
    public UpdateInfo createEvent(final Object tag) {
        return new UpdateInfo(tag);
    }

    @Override
    public void onPermissionMissing(final UpdateListener listener, final String permission) {
        listener.onPermissionNotAvailable(permission);
    }

    @Override
    public void onResult(final UpdateListener listener, final UpdateCheckResult result,
            final UpdateInfo event) {
        listener.onUpdateCheckResult(result, event);
    }

    @Override
    public void onProgress(final UpdateListener listener, final UpdateInfo event) {
        // Progress goes to onUpdateInfo, carrying only the event.
        listener.onUpdateInfo(event);
    }

    @Override
    public void onStart(final UpdateListener listener, final UpdateInfo event) {
        listener.onUpdateStarted(event);
    }
}
