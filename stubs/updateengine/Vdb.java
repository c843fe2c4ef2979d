// Stand-in for the engine libraries' shared database code: the vdb and diff format that the updater's
// shadows and the malware engine stand-in read.
package updateengine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native engine library's database code: reads virus databases ("IKVDB" header,
 * then one "md5, infection type, name" line per signature) and diffs ("IKDIFF from to" header,
 * then "+signature line" or "-md5" lines), as the Robolectric shadows in this package and the
 * malware engine stand-in need.
 */
public final class Vdb {

    static final Pattern HEADER = Pattern.compile("IKVDB ([1-9]\\d*) (\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2})");
    static final Pattern SIGNATURE = Pattern.compile("[0-9a-f]{32}\t[A-Z_]+\t\\S.*");
    static final Pattern DIFF_HEADER = Pattern.compile("IKDIFF ([1-9]\\d*) ([1-9]\\d*)");

    private Vdb() {
    }

    /**
     * The file's lines, or null when it cannot be read.
     */
    public static List<String> lines(final String path) {
        try {
            return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The header of a well-formed database, or null.
     */
    public static Matcher header(final List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        final Matcher header = HEADER.matcher(lines.get(0));
        if (!header.matches()) {
            return null;
        }
        for (final String line : lines.subList(1, lines.size())) {
            if (!SIGNATURE.matcher(line).matches()) {
                return null;
            }
        }
        return header;
    }

    /**
     * The header of a well-formed diff, or null.
     */
    static Matcher diffHeader(final List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return null;
        }
        final Matcher header = DIFF_HEADER.matcher(lines.get(0));
        if (!header.matches()) {
            return null;
        }
        for (final String line : lines.subList(1, lines.size())) {
            final boolean added = line.startsWith("+") && SIGNATURE.matcher(line.substring(1)).matches();
            final boolean removed = line.matches("-[0-9a-f]{32}");
            if (!added && !removed) {
                return null;
            }
        }
        return header;
    }
}
