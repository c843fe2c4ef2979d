/*
 * Answers whether a newer database is available, without downloading it. It reuses the base
 * class's main-file parsing and local version reading. processResult compares the server version
 * with the local one, and a missing or unreadable local file counts as needing an update. The
 * other overrides map failure kinds to check results and build the event and progress objects the
 * base task asks for.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import database.DatabaseNaming;
import database.UpdateCheckManager;
import database.UpdateCheckProgress;
import database.UpdateInfo;
import database.UpdateListener;

public final class UpdateCheckTask
        extends
        CommonDatabaseUpdateTask<UpdateListener, UpdateInfo, UpdateCheckProgress, UpdateCheckResult> {

    public UpdateCheckTask(
            final UpdateCheckManager updateManager,
            final Context context, final Handler handler, final String clientProductId,
            final Object clientExtra, final File databaseFile) {
        super(updateManager, context, handler, clientProductId, clientExtra, databaseFile);
    }

    @Override
    public UpdateInfo getEvent() {
        return new UpdateInfo(getTag());
    }

    @Override
    public UpdateCheckProgress createProgress(final int value,
            final int maximum) {
        return new UpdateCheckProgress(value, maximum);
    }

    @Override
    public UpdateCheckResult onUnknownError() {
        return UpdateCheckResult.INTERNAL_ERROR;
    }

    @Override
    public UpdateCheckResult onUserCancelled() {
        return UpdateCheckResult.CANCELLED;
    }

    /**
     * Memory and network failures both report DOWNLOAD_ERROR.
     */
    @Override
    public UpdateCheckResult onMemoryError() {
        return UpdateCheckResult.DOWNLOAD_ERROR;
    }

    @Override
    public UpdateCheckResult onNetworkError() {
        return UpdateCheckResult.DOWNLOAD_ERROR;
    }

    @Override
    public UpdateCheckResult onParseError() {
        return UpdateCheckResult.INTERNAL_ERROR;
    }

    @Override
    public UpdateCheckResult onStorageError() {
        return UpdateCheckResult.LOCAL_FILE_ERROR;
    }

    @Override
    public UpdateCheckResult processResult(final DatabaseVersionRequest.Response response) {
        Integer foundLocalVersion = null;
        if (getDatabaseFile().exists()) {
            foundLocalVersion = CommonDatabaseUpdateTask.getLocalDatabaseVersion(getDatabaseFile());
        }

        // Stores the product id on every check, just as the update task does.
        DatabaseNaming.setProductId(getContext(), getProductId());

        // Null covers both a missing file and an unreadable one. Local 41 with server 42 gives
        // NEW_VERSION_AVAILABLE, and local 42 with server 42 gives NO_NEW_VERSION_AVAILABLE.
        if (null == foundLocalVersion
                || response.getVersion() > foundLocalVersion) {
            return UpdateCheckResult.NEW_VERSION_AVAILABLE;
        }
        return UpdateCheckResult.NO_NEW_VERSION_AVAILABLE;
    }
}
