package com.telnolin.android.databaseupdates;

public enum UpdateCheckResult {

    /**
     * There is a new database version available to download
     */
    NEW_VERSION_AVAILABLE,

    /**
     * There is no new database version available to download. The current
     * database version is up to date.
     */
    NO_NEW_VERSION_AVAILABLE,

    /**
     * Check was cancelled
     */
    CANCELLED,

    /**
     * Couldn't check for new database version due to a network or memory error
     */
    DOWNLOAD_ERROR,

    /**
     * A local storage error occurred
     */
    LOCAL_FILE_ERROR,

    /**
     * Some internal error occurred
     */
    INTERNAL_ERROR,

    /**
     * Not returned by UpdateCheckTask; memory errors there map to DOWNLOAD_ERROR.
     */
    PERMISSION_NOT_AVAILABLE,

}
