/*
 * Checks that ProfileStore keeps only committed profiles. One profile is staged, persisted and
 * committed, and a second is staged and persisted but never committed. A store newly built from
 * the same context must find only the first, with its UUID, country and server intact.
 */
package profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpn.VpnProfile;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    @Test
    public void keepsOnlyCommittedProfilesAcrossLoads() {
        Context context = RuntimeEnvironment.getApplication();
        ProfileStore store = ProfileStore.getInstance(context);
        VpnProfile de = new VpnProfile("de1");
        de.country = "de";
        de.server = "de1.example";
        store.stage(de);
        store.persist(context, de);
        store.commit(context);
        VpnProfile staged = new VpnProfile("us1");
        store.stage(staged);
        store.persist(context, staged);

        // Built with the constructor instead of getInstance, so what it finds is loaded from
        // storage.
        ProfileStore reloaded = new ProfileStore(context);
        VpnProfile found = reloaded.findByName("de1");
        assertEquals(de.getUUID(), found.getUUID());
        assertEquals("de", found.getCountry());
        assertEquals("de1.example", found.server);
        // us1 was persisted but never committed, so it must not be loaded.
        assertNull(reloaded.findByName("us1"));
        assertEquals(1, reloaded.getAll().size());
    }
}
