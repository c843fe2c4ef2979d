package enginereset;

import com.telnolin.android.malwaredetection.IkarusMalwareDetection;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

/**
 * Clears the engine stand-in's static state after each test, as a new app process would start
 * with none (Robolectric keeps a sandbox's classes from one test to the next).
 */
public class EngineReset implements ShadowProvider {

    @Override
    public void reset(ClassTracker classTracker) {
        ReflectionHelpers.setStaticField(IkarusMalwareDetection.class, "signatures", null);
        ReflectionHelpers.setStaticField(IkarusMalwareDetection.class, "currentScanProgress", null);
        ReflectionHelpers.<List<?>>getStaticField(IkarusMalwareDetection.class, "infections").clear();
        ReflectionHelpers.<List<?>>getStaticField(IkarusMalwareDetection.class, "listeners").clear();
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
