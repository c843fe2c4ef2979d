/*
 * UpdateCheckManager forwards start, progress, result and missing-permission events one to one;
 * onUpdateInfo is the progress call.
 */
package database;

import com.telnolin.android.databaseupdates.UpdateCheckResult;

/**
 * Told about update checks, on the main thread.
 */
public interface UpdateListener {

    void onUpdateStarted(UpdateInfo updateInfo);

    void onUpdateInfo(UpdateInfo updateInfo);

    void onUpdateCheckResult(UpdateCheckResult updateCheckResult, UpdateInfo updateInfo);

    void onPermissionNotAvailable(String permission);
}
