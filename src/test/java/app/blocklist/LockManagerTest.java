/*
 * Runs one lock through its life on a Robolectric application: add, list, check and remove.
 */
package app.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    @Test
    public void lockIsAddedListedCheckedAndRemoved() {
        LockManager locks = new LockManager(RuntimeEnvironment.getApplication());
        assertTrue(locks.addLock("com.example.mail"));
        assertTrue(locks.addLock("com.example.bank"));

        // getLockedPackages must return packages in the order they were added, so a store that
        // reorders them breaks this equality.
        assertEquals(Arrays.asList("com.example.mail", "com.example.bank"), locks.getLockedPackages());
        assertTrue(locks.isLocked("com.example.bank"));
        assertFalse(locks.isLocked("com.example.game"));

        assertTrue(locks.removeLock("com.example.mail"));
        // Removing a package that is no longer locked returns false, and the other lock stays
        // listed.
        assertFalse(locks.removeLock("com.example.mail"));
        assertEquals(Arrays.asList("com.example.bank"), locks.getLockedPackages());
    }
}
