/*
 * Brings the local virus database up to the version the server reports. processResult reads the
 * local version and downloads the full file when no readable local copy exists. It returns early
 * when the server version is not newer, and otherwise tries a diff first: download it, check it
 * natively, patch into a temp file, then swap the result in. A network error, an invalid diff or a
 * failed patch falls back to a full download. The constructor also registers a main-file URL
 * parameter that reports the local version, guarded by a static flag.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import java.io.File;
import java.util.Locale;

import database.DatabaseNaming;
import database.DatabasePreferences;
import database.DatabaseUpdateInfo;
import database.DatabaseUpdateListener;
import database.DatabaseUpdateManager;
import database.DatabaseUpdateProgress;

import settings.UpdateSettings;

import update.CancelledException;
import update.MemoryException;
import update.NetworkException;
import update.StorageException;
import update.UpdateFiles;

public final class DatabaseUpdateTask
        extends
        CommonDatabaseUpdateTask<DatabaseUpdateListener, DatabaseUpdateInfo, DatabaseUpdateProgress, UpdateResult> {

    public DatabaseUpdateTask(
            final DatabaseUpdateManager updateManager,
            final Context context, final Handler handler, final String clientProductId,
            final Object clientExtra, final File databaseFile) {
        super(updateManager, context, handler, clientProductId, clientExtra, databaseFile);

        // The provider is added only when no earlier task has set the static flag and the settings
        // ask for the local version to be reported. The flag is set afterwards in every case, so
        // later tasks skip this step even if reporting was off the first time.
        if (!registered && UpdateSettings.isLocalVersionReported()) {
            MainFileUrl.addParameter("C",
                                                  new MainFileUrl.ParameterProvider() {

                                                      @Override
                                                      public String computeValue(Context context) {
                                                          // A missing database is reported as version "0".
                                                          if (!getDatabaseFile().exists()) {
                                                              return "0";
                                                          }
                                                          // If the file exists but its version can't be read,
                                                          // getLocalDatabaseVersion returns null and
                                                          // String.valueOf turns it into the text "null".
                                                          return String.valueOf(CommonDatabaseUpdateTask.getLocalDatabaseVersion(getDatabaseFile()));
                                                      }

                                                  });
        }
        setRegistered(true);
    }

    public final synchronized void setRegistered(boolean value) {
        registered = value;
    }

    /**
     * The server version comes first and the local version second, each padded to nine digits.
     * With local 41 and server 42, and no variant selected, this gives
     * androidvdb000000042-000000041.diff.
     */
    public static String getDiffFileName(final int localDatabaseVersion, final int databaseVersion, Context context) {
        if (DatabasePreferences.useVariant.get(context)) {
            return String.format(Locale.US, "androidvdbudb%09d-%09d.diff", databaseVersion, localDatabaseVersion);
        } else {
            return String.format(Locale.US, "androidvdb%09d-%09d.diff", databaseVersion, localDatabaseVersion);
        }
    }

    /**
     * For version 42 with the variant selected, this gives androidvdbudb000000042.vdb.
     */
    public static String getFullFileName(final int databaseVersion, Context context) {
        if (DatabasePreferences.useVariant.get(context)) {
            return String.format(Locale.US, "androidvdbudb%09d.vdb", databaseVersion);
        } else {
            return String.format(Locale.US, "androidvdb%09d.vdb", databaseVersion);
        }
    }

    public static native boolean isValidDatabaseDiffFileImpl(
            int localDatabaseFileVersion,
            int databaseFileVersion,
            String diffFile);

    /**
     * Hands absolute paths to the native checker together with both versions, and returns its
     * verdict.
     */
    public static boolean isValidDiffFile(
            final int localDatabaseFileVersion,
            final int databaseFileVersion,
            final File diffFile) {
        return isValidDatabaseDiffFileImpl(localDatabaseFileVersion,
                                           databaseFileVersion,
                                           diffFile.getAbsolutePath());
    }

    public static native boolean patchDatabaseImpl(
            String oldDatabaseFile,
            String patchedDatabaseFile,
            String diffFile);

    /**
     * The patched output goes to a separate path, and the live file is replaced only after the
     * native call reports success.
     */
    public static boolean patchDatabase(final File oldDatabaseFile,
            final File patchedDatabase,
            final File diffFile) {
        return patchDatabaseImpl(oldDatabaseFile.getAbsolutePath(),
                                 patchedDatabase.getAbsolutePath(),
                                 diffFile.getAbsolutePath());
    }

    /**
     * Returns true only when the diff was downloaded, checked, applied and swapped in. False tells
     * processResult to fall back to a full download. Storage and memory errors are rethrown so the
     * update aborts instead of retrying, and cancellation is not caught here.
     */
    public final boolean tryDiffUpdate(final int foundLocalVersion, final DatabaseVersionRequest.Response response)
            throws StorageException, MemoryException, CancelledException {
        Log.i("Attempting to download diff and patch database");

        // The response's first URL is the base address for diff files.
        final String diffFileUrl = response.getFirst()
                + getDiffFileName(foundLocalVersion, response.getVersion(), getContext());

        try {
            final File diffFile = downloadWithProgress(diffFileUrl);

            // An invalid diff is dropped without any attempt to patch.
            if (!isValidDiffFile(foundLocalVersion,
                                 response.getVersion(),
                                 diffFile)) {
                Log.e("Diff could be downloaded but is not valid, will try full download");
                return false;
            }

            // Patch into a fresh temp file rather than over the database in use.
            final File patchedDatabaseTempFile = UpdateFiles.createTempFile(getContext());
            if (patchLocalDatabase(patchedDatabaseTempFile, diffFile)) {
                Log.i("Diff download and patching succeeded");
                // A StorageException thrown here is caught below, logged and rethrown.
                replaceDatabaseFile(patchedDatabaseTempFile);
                return true;
            }

            // A failed patch falls through to return false.
            Log.e("Diff download succeeded but local patching failed, will try full download");

        } catch (NetworkException e) {
            // Failing to download the diff is not fatal, because the full download is tried next.
            Log.i("Could not download diff, will try full download");
        } catch (StorageException e) {
            Log.e("Could not write diff into local file, aborting", e);
            throw e;
        } catch (MemoryException e) {
            Log.e("Out of memory, aborting", e);
            throw e;
        }
        return false;
    }

    /**
     * The error hooks map each failure kind to a result: cancel gives CANCELLED, memory and
     * network give DOWNLOAD_ERROR, parse and unknown give INTERNAL_ERROR, and storage gives
     * LOCAL_FILE_ERROR.
     */
    @Override
    public UpdateResult onUserCancelled() {
        return UpdateResult.CANCELLED;
    }

    @Override
    public UpdateResult onUnknownError() {
        return UpdateResult.INTERNAL_ERROR;
    }

    @Override
    public UpdateResult onMemoryError() {
        return UpdateResult.DOWNLOAD_ERROR;
    }

    @Override
    public UpdateResult onNetworkError() {
        return UpdateResult.DOWNLOAD_ERROR;
    }

    @Override
    public UpdateResult onParseError() {
        return UpdateResult.INTERNAL_ERROR;
    }

    @Override
    public DatabaseUpdateInfo getEvent() {
        return new DatabaseUpdateInfo(getTag());
    }

    @Override
    public DatabaseUpdateProgress createProgress(final int value,
            final int maximum) {
        return new DatabaseUpdateProgress(value, maximum);
    }

    @Override
    public UpdateResult onStorageError() {
        return UpdateResult.LOCAL_FILE_ERROR;
    }

    /**
     * The task's own database file is always the old input for the patch.
     */
    public final boolean patchLocalDatabase(final File patchedDatabaseTempFile,
            final File diffFile) {
        return patchDatabase(getDatabaseFile(),
                patchedDatabaseTempFile,
                diffFile);
    }

    public final void downloadFullDatabase(final DatabaseVersionRequest.Response response)
            throws StorageException, NetworkException, MemoryException, CancelledException {
        Log.i("Attempting to download full database and replace local file");
        // The response's second URL is the base address for full database files.
        final String fullFileUrl = response.getSecond()
                + getFullFileName(response.getVersion(), getContext());
        replaceDatabaseFile(downloadWithProgress(fullFileUrl));
    }

    /**
     * Deletes the current file first, then renames the new one into place. If the rename fails
     * after the delete, no database is left at the path and StorageException is thrown.
     */
    public final void replaceDatabaseFile(final File newDatabaseFile)
            throws StorageException {
        if (getDatabaseFile().exists()) {
            if (!getDatabaseFile().delete()) {
                Log.e("Could not delete " + getDatabaseFile().getAbsolutePath());
                throw new StorageException();
            }
        }

        // renameTo reports failure by returning false instead of throwing, so that result is
        // turned into a StorageException here.
        if (!newDatabaseFile.renameTo(getDatabaseFile())) {
            Log.e("Could not rename "
                    + newDatabaseFile.getAbsolutePath()
                    + " to " + getDatabaseFile().getAbsolutePath());
            throw new StorageException();
        }
    }

    /**
     * For example, with local 41 and server 42 a diff is tried, while local 42 and server 42 gives
     * DATABASE_WAS_UP_TO_DATE. Download and storage failures propagate to the base task.
     */
    @Override
            public UpdateResult processResult(final DatabaseVersionRequest.Response response)
            throws StorageException, NetworkException, MemoryException, CancelledException {
        Integer foundLocalVersion = null;
        if (getDatabaseFile().exists()) {
            foundLocalVersion = CommonDatabaseUpdateTask.getLocalDatabaseVersion(getDatabaseFile());
        }

        // The product id is stored before any download, even when the database turns out to be
        // current.
        DatabaseNaming.setProductId(getContext(), getProductId());

        // With no local file, the full database is the only option.
        if (!getDatabaseFile().exists()) {
            downloadFullDatabase(response);
            return UpdateResult.DATABASE_UPDATED;

        } else if (foundLocalVersion == null) {
            // An unreadable local file is deleted before the full download. A failed delete is
            // only logged, because replaceDatabaseFile deletes again and throws StorageException
            // if that fails too.
            if (!getDatabaseFile().delete()) {
                Log.w("Database couldn't be deleted");
            }
            downloadFullDatabase(response);
            return UpdateResult.DATABASE_UPDATED;
        }

        // A local version equal to or newer than the server's counts as current, for example
        // server 40 or 42 against local 42.
        if (response.getVersion() <= foundLocalVersion) {
            return UpdateResult.DATABASE_WAS_UP_TO_DATE;
        }

        // try differential update
        if (!tryDiffUpdate(foundLocalVersion, response)) {
            // if that fails or is not possible, just download full database
            downloadFullDatabase(response);
        }

        // Reached after a successful diff or a full download, since every failure path throws
        // before this point.
        return UpdateResult.DATABASE_UPDATED;
    }

    /**
     * Shared by all instances. Once it is true, later constructors skip registering the URL
     * parameter.
     */
    public static volatile boolean registered = false;
}
