// Stand-in for the database updater's native engine library (a Robolectric shadow of its native methods).
package updateengine;

import com.telnolin.android.databaseupdates.CommonDatabaseUpdateTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.regex.Matcher;

/**
 * Stand-in for the native engine library: the version of a local database file.
 */
@Implements(CommonDatabaseUpdateTask.class)
public class ShadowCommonDatabaseUpdateTask {

    @Implementation
    protected static int getLocalDatabaseVersionImpl(final String pathToLocalDatabaseFile) {
        final Matcher header = Vdb.header(Vdb.lines(pathToLocalDatabaseFile));
        return header == null ? -1 : Integer.parseInt(header.group(1));
    }
}
