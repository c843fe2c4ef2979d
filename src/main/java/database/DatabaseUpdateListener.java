/*
 * DatabaseUpdateManager maps its start, progress, result and missing-permission hooks one to one
 * onto these methods. A progress call carries only the event, with no numbers.
 */
package database;

import com.telnolin.android.databaseupdates.UpdateResult;

/**
 * Told about database updates, on the main thread. The download's progress is read from
 * the updater's getLastResult().
 */
public interface DatabaseUpdateListener {

    void onDatabaseUpdateStarted(DatabaseUpdateInfo updateInfo);

    void onDatabaseUpdateProgress(DatabaseUpdateInfo updateInfo);

    void onDatabaseUpdateCompleted(UpdateResult updateResult, DatabaseUpdateInfo updateInfo);

    void onPermissionNotAvailable(String permission);
}
