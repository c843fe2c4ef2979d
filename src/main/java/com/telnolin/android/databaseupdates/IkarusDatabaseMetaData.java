/*
 * Holds a database's version and its creation time. The separate date fields are converted once,
 * at construction, into epoch milliseconds in the device's default time zone.
 */
package com.telnolin.android.databaseupdates;

import java.util.Calendar;
import java.util.Date;

public final class IkarusDatabaseMetaData {

    private IkarusDatabaseMetaData(final int version, final int year, final int month, final int day,
            final int hours, final int minutes) {
        creationTimeMillis = getCreationDate(year, month, day, hours, minutes);
        this.version = version;
    }

    private static long getCreationDate(final int year, final int month, final int day,
            final int hours, final int minutes) {
        final Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so month 3 is stored as 2. Seconds and milliseconds keep
        // the current time's values, because set does not clear them.
        calendar.set(year, month - 1, day, hours, minutes);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the version of the virus scanner database
     */
    public int getVersion() {
        return version;
    }

    /**
     * Returns the creation date of this database.
     */
    public Date getCreationDate() {
        // A new Date is built on each call, so callers cannot change the stored time.
        return new Date(creationTimeMillis);
    }

    public final int version;
    public final long creationTimeMillis;
}
