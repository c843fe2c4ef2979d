// Stand-in for the database updater's native engine library (a Robolectric shadow of its native methods).
package updateengine;

import com.telnolin.android.databaseupdates.DatabaseUpdateTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Stand-in for the native engine library: checks a database diff and patches a database with it.
 */
@Implements(DatabaseUpdateTask.class)
public class ShadowDatabaseUpdateTask {

    @Implementation
    protected static boolean isValidDatabaseDiffFileImpl(final int localDatabaseFileVersion,
            final int databaseFileVersion, final String diffFile) {
        final Matcher header = Vdb.diffHeader(Vdb.lines(diffFile));
        return header != null
                && Integer.parseInt(header.group(1)) == localDatabaseFileVersion
                && Integer.parseInt(header.group(2)) == databaseFileVersion;
    }

    /**
     * Writes the old database's signatures without the removed ones, plus the added ones, under a
     * header with the diff's target version and the time of patching.
     */
    @Implementation
    protected static boolean patchDatabaseImpl(final String oldDatabaseFile,
            final String patchedDatabaseFile, final String diffFile) {
        final List<String> database = Vdb.lines(oldDatabaseFile);
        final List<String> diff = Vdb.lines(diffFile);
        final Matcher header = Vdb.header(database);
        final Matcher diffHeader = Vdb.diffHeader(diff);
        if (header == null || diffHeader == null || !header.group(1).equals(diffHeader.group(1))) {
            return false;
        }
        final List<String> patched = new ArrayList<>();
        patched.add("IKVDB " + diffHeader.group(2) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        final List<String> removed = new ArrayList<>();
        for (final String line : diff.subList(1, diff.size())) {
            if (line.startsWith("-")) {
                removed.add(line.substring(1));
            }
        }
        for (final String line : database.subList(1, database.size())) {
            if (!removed.contains(line.substring(0, 32))) {
                patched.add(line);
            }
        }
        for (final String line : diff.subList(1, diff.size())) {
            if (line.startsWith("+")) {
                patched.add(line.substring(1));
            }
        }
        try {
            Files.write(new File(patchedDatabaseFile).toPath(),
                    (String.join("\n", patched) + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
