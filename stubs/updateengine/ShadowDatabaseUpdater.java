// Stand-in for the database updater's native engine library (a Robolectric shadow of its native methods).
package updateengine;

import com.telnolin.android.databaseupdates.IkarusDatabaseMetaData;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.util.regex.Matcher;

/**
 * Stand-in for the native engine library: the version and creation time of a database file.
 */
@Implements(IkarusDatabaseUpdater.class)
public class ShadowDatabaseUpdater {

    @Implementation
    protected static IkarusDatabaseMetaData getDatabaseMetaDataImpl(final String pathToDatabaseFile) {
        final Matcher header = Vdb.header(Vdb.lines(pathToDatabaseFile));
        if (header == null) {
            return null;
        }
        try {
            final Constructor<IkarusDatabaseMetaData> constructor = IkarusDatabaseMetaData.class
                    .getDeclaredConstructor(int.class, int.class, int.class, int.class, int.class, int.class);
            constructor.setAccessible(true);
            final Object[] values = new Object[6];
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(header.group(i + 1));
            }
            return constructor.newInstance(values);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
