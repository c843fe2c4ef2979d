package com.telnolin.android.databaseupdates;

import android.content.Context;

import java.io.File;
import java.util.Objects;

import database.DatabaseNaming;
import database.DatabaseNotFoundException;
import database.DatabasePreferences;
import database.DatabaseUpdateListener;
import database.DatabaseUpdateManager;
import database.DatabaseUpdateProgress;
import database.InvalidDatabaseException;
import database.UpdateCheckManager;
import database.UpdateListener;

/**
 * Provides access to the virus definition database.
 */
public final class IkarusDatabaseUpdater {

    /**
     * Creating the static instance loads the library during class initialisation. That happens
     * before any static native method of this class can run.
     */
    public IkarusDatabaseUpdater() {
        System.loadLibrary("ikarus_android_databaseupdates");
    }

    /**
     * All static methods delegate to this single instance and its two managers.
     */
    public static final IkarusDatabaseUpdater instance = new IkarusDatabaseUpdater();

    public final DatabaseUpdateManager databaseUpdates = new DatabaseUpdateManager();
    public final UpdateCheckManager checkUpdates = new UpdateCheckManager();

    public static native IkarusDatabaseMetaData getDatabaseMetaDataImpl(String pathToDatabaseFile);

    /**
     * Extract some basic information about the given database. This method
     * throws an exception if the database doesn't exist or probe failed.
     */
    public static IkarusDatabaseMetaData getDatabaseMetaData(final File databaseFile) {
        // A missing file throws DatabaseNotFoundException. A null result from the native probe
        // throws InvalidDatabaseException. This method never returns null.
        Objects.requireNonNull(databaseFile, "database cannot be null");

        if (!databaseFile.exists()) {
            throw new DatabaseNotFoundException();
        }

        final IkarusDatabaseMetaData metaData = getDatabaseMetaDataImpl(databaseFile.getAbsolutePath());

        if (null == metaData) {
            throw new InvalidDatabaseException();
        }

        return metaData;
    }

    /**
     * Returns a File object referencing the current database.
     *
     * @param context
     *            used for retrieving the directory where the database resides.
     */
    public static File getDatabaseFile(final Context context) {
        // Resolves to the app data directory plus "/android.vdb"; the same path is used by both
        // updates and checks.
        return instance.databaseUpdates.getLocalContent(context);
    }

    /**
     * Returns the name of the current database.
     */
    public static String getDatabaseName(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        return DatabaseNaming.getDatabaseName(context);
    }

    /**
     * Returns true if the database variant is selected.
     */
    public static boolean isDatabaseVariant(final Context context) {
        Objects.requireNonNull(context, "context cannot be null");
        // The flag changes the downloaded file names and the key the remote version is read from.
        return DatabasePreferences.useVariant.get(context);
    }

    /**
     * Sets a boolean flag that selects the database variant.
     */
    public static void setDatabaseVariant(final Context context, final boolean useVariant) {
        Objects.requireNonNull(context, "context cannot be null");
        DatabasePreferences.useVariant.set(context, useVariant);
    }

    /**
     * Use this method to add an {@link UpdateListener} that will be notified
     * when an update check finishes.
     */
    public static void addCheckListener(final UpdateListener checkListener) {
        instance.checkUpdates.addListener(checkListener);
    }

    /**
     * Add a {@link DatabaseUpdateListener} which will be notified about
     * database updates.
     */
    public static void addUpdateListener(final DatabaseUpdateListener listener) {
        instance.databaseUpdates.addListener(listener);
    }

    /**
     * Cancels any database updates that are in progress.
     */
    public static void cancelUpdates() {
        // Only database updates are cancelled; running update checks continue.
        instance.databaseUpdates.cancel();
    }

    /**
     * Returns the progress state of the database updater.
     */
    public static DatabaseUpdateProgress getLastResult() {
        // Returns the update manager's current progress, not a result value.
        return instance.databaseUpdates.getProgress();
    }

    /**
     * Removes the listener so it doesn't longer get called when updates are
     * checked.
     *
     * @param listener
     *            The listener to be removed.
     */
    public static void removeCheckListener(final UpdateListener listener) {
        instance.checkUpdates.removeListener(listener);
    }

    /**
     * Removes the listener so it doesn't longer get called when updates have
     * finished.
     *
     * @param listener
     *            The listener to be removed.
     */
    public static void removeUpdateListener(final DatabaseUpdateListener listener) {
        instance.databaseUpdates.removeListener(listener);
    }

    /**
     * Fires off a check for new updates. Listeners registered via
     * {@link #addCheckListener(UpdateListener)} receive the result.
     *
     * @param context
     *            A valid context object.
     * @param clientProductId
     *            A String denoting the product using this SDK.
     * @param clientExtra
     *            An optional Object passed along with the check.
     * @return whether check has been initiated.
     */
    public static boolean startCheck(final Context context,
            final String clientProductId, final Object clientExtra) {
        // A false return means no check was started, so the listeners will not be called for this
        // request.
        return instance.checkUpdates.start(context, clientProductId, clientExtra);
    }

    /**
     * Fires off an attempt to update the database. Listeners registered via
     * {@link #addUpdateListener(DatabaseUpdateListener)} receive the result.
     *
     * @param context
     *            A valid context object.
     * @param clientProductId
     *            A String denoting the product using this SDK.
     * @param clientExtra
     *            An optional Object passed along with the update.
     * @return whether the update has been started.
     */
    public static boolean startUpdate(final Context context,
            final String clientProductId, final Object clientExtra) {
        // A false return means no update was started, so the listeners will not be called for this
        // request.
        return instance.databaseUpdates.start(context, clientProductId, clientExtra);
    }

}
