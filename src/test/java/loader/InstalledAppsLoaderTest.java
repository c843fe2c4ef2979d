/*
 * Exercises InstalledAppsLoader's cache handling on Robolectric's external storage. A 300-byte
 * file is written under the app's cache folder, and scanCache must report that size for the first
 * app. cleanCache must then delete the folder's contents but keep the folder itself, and a second
 * call on the empty cache must report through onNothingToClean.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import model.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsLoaderTest {

    /** An app's cache on external storage counts and is emptied; once empty, nothing to clean is told at once. */
    @Test
    public void externalCacheIsMeasuredAndEmptiedThenNothingIsLeft() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the path by hand as Android/data/<package>/cache on external storage.
        File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache");
        File file = new File(cache, "thumbs/a.bin");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[300]);
        out.close();

        // One-element arrays let the anonymous callbacks store values that the test reads
        // afterwards.
        final long[] size = new long[1];
        InstalledAppsLoader.scanCache(context, new InstalledAppsLoader.InstalledAppsListener() {
            @Override
            public void onAppsLoaded(List<AppInfo> apps) {
                size[0] = apps.get(0).getSize();
            }
        });
        // Checked right after scanCache, so the listener must have been called before scanCache
        // returns.
        assertEquals(300, size[0]);

        final CountDownLatch cleaned = new CountDownLatch(1);
        final boolean[] nothing = new boolean[1];
        InstalledAppsLoader.CleanCallback callback = new InstalledAppsLoader.CleanCallback() {
            @Override
            public void onNothingToClean() {
                nothing[0] = true;
            }

            @Override
            public void onCleaned() {
                cleaned.countDown();
            }
        };
        InstalledAppsLoader.cleanCache(context, callback);
        // Cleaning completes asynchronously, so the test waits up to five seconds for onCleaned.
        assertTrue(cleaned.await(5, TimeUnit.SECONDS));
        assertFalse(file.getParentFile().exists());
        assertTrue(cache.isDirectory());

        InstalledAppsLoader.cleanCache(context, callback);
        // Checked without waiting, so onNothingToClean must be called before cleanCache returns.
        assertTrue(nothing[0]);
    }
}
