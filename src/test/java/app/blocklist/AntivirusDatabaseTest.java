/*
 * Loads the database bundled with the app under Robolectric and checks one lookup that hits by MD5
 * hex string and one that misses.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntivirusDatabaseTest {

    @Test
    public void bundledDatabaseFindsAKnownMd5AndNotAnUnknownOne() {
        AntivirusDatabase database = new AntivirusDatabase(RuntimeEnvironment.getApplication());

        assertEquals("EICAR-Test-File", database.findVirusByMd5("44d88612fea8a8f36de82e1278abb02f").name);
        // A hash absent from the database yields null, not an empty entry.
        assertNull(database.findVirusByMd5("00000000000000000000000000000000"));
    }
}
