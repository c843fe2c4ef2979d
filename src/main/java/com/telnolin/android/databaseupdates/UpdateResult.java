package com.telnolin.android.databaseupdates;

public enum UpdateResult {

    /**
     * Database was successfully updated
     */
    DATABASE_UPDATED,

    /**
     * The local database was already up to date
     */
    DATABASE_WAS_UP_TO_DATE,

    /**
     * Update was cancelled
     */
    CANCELLED,

    /**
     * Couldn't update the virus definition database due to a network or memory error
     */
    DOWNLOAD_ERROR,

    /**
     * Couldn't safely write the new virus definition database to the local file
     */
    LOCAL_FILE_ERROR,

    /**
     * Some internal error occurred
     */
    INTERNAL_ERROR,

    /**
     * Not returned by DatabaseUpdateTask; memory errors there map to DOWNLOAD_ERROR.
     */
    PERMISSION_NOT_AVAILABLE;

    /**
     * True when the local database is current afterwards: it was updated or already up to date.
     */
    public boolean isSuccess() {
        return this == DATABASE_UPDATED || this == DATABASE_WAS_UP_TO_DATE;
    }
}
