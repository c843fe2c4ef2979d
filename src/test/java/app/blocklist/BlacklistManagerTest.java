/*
 * Exercises the blacklist store on a Robolectric application: paging by offset and limit, mode
 * updates looked up by phone number, and removal.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bean.BlacklistEntry;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlacklistManagerTest {

    @Test
    public void pagesAreReadNewestFirst() {
        BlacklistManager store = new BlacklistManager(RuntimeEnvironment.getApplication());
        // Numbers 5550001 to 5550003 go in in that order, each with id 0 and mode 1, and addEntry
        // must return true for each.
        for (int i = 1; i <= 3; i++) {
            assertTrue(store.addEntry(new BlacklistEntry(0, "555000" + i, 1)));
        }

        List<BlacklistEntry> first = store.getEntriesPage(0, 2);
        assertEquals(2, first.size());
        assertEquals("5550003", first.get(0).getPhone());
        assertEquals("5550002", first.get(1).getPhone());
        // Offset 2 with limit 2 leaves only the oldest row, so a short last page holds fewer
        // entries than the limit.
        List<BlacklistEntry> second = store.getEntriesPage(2, 2);
        assertEquals(1, second.size());
        assertEquals("5550001", second.get(0).getPhone());
    }

    /** The screen changes a mode through a fresh lookup and then replaces its list's copy of it. */
    @Test
    public void modeIsUpdatedOnTheNumbersRowAndTheEntryReplacesTheListedOne() {
        BlacklistManager store = new BlacklistManager(RuntimeEnvironment.getApplication());
        store.addEntry(new BlacklistEntry(0, "5550001", 1));
        store.addEntry(new BlacklistEntry(0, "5550002", 1));
        List<BlacklistEntry> listed = store.getEntriesPage(0, 20);

        BlacklistEntry entry = store.findByPhone("5550001");
        entry.setMode(3);
        assertTrue(store.updateMode(entry));
        // The list's copy, read before setMode, must count as equal to the freshly looked-up and
        // already modified entry, or this removal fails.
        assertTrue(listed.remove(entry));
        assertEquals(3, store.findByPhone("5550001").getMode());
        assertEquals(1, store.findByPhone("5550002").getMode());

        // A second removal of the same number returns false, and the lookup afterwards returns
        // null.
        assertTrue(store.removeEntry("5550001"));
        assertFalse(store.removeEntry("5550001"));
        assertNull(store.findByPhone("5550001"));
    }
}
