/*
 * Hooks into Robolectric's reset between tests by implementing ShadowProvider with no packages or
 * shadows, so reset is its only effect. reset uses reflection to null the engine's signatures and
 * progress fields and to empty its infection and listener lists. For both update managers of
 * IkarusDatabaseUpdater.instance, it cancels any task still running, runs the end-of-task step and
 * empties the listener set.
 */
package processreset;

import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import update.UpdateManager;

/**
 * Clears the malware engine's and the database updater's static state after each test, as a new
 * app process would start with none (Robolectric keeps a sandbox's classes from one test to the next).
 */
public class ProcessReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ReflectionHelpers.setStaticField(IkarusMalwareDetection.class, "signatures", null);
        ReflectionHelpers.setStaticField(IkarusMalwareDetection.class, "currentScanProgress", null);
        // Cleared in place rather than set to null, so later code keeps working with the same list
        // objects.
        ReflectionHelpers.<List<?>>getStaticField(IkarusMalwareDetection.class, "infections").clear();
        ReflectionHelpers.<List<?>>getStaticField(IkarusMalwareDetection.class, "listeners").clear();
        for (UpdateManager<?, ?, ?, ?, ?, ?, ?> manager : new UpdateManager<?, ?, ?, ?, ?, ?, ?>[] {
                IkarusDatabaseUpdater.instance.checkUpdates, IkarusDatabaseUpdater.instance.databaseUpdates}) {
            // Cancels work a test left running, then runs the end-of-task step that a finished
            // task would have run.
            manager.cancel();
            manager.onTaskEnded();
            // The set is reached by reflection inside manager.listeners, so listeners a test did
            // not remove are not called in the next test.
            ReflectionHelpers.<Set<?>>getField(manager.listeners, "listeners").clear();
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
