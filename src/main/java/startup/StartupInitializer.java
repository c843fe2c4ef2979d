/*
 * Static holder filled by initialize; until that call, context is null for every reader.
 */
package startup;

import android.content.Context;

/**
 * Holds the application context from process start, for code that has no context of its own.
 */
public class StartupInitializer {

    public static Context context;

    public static void initialize(Context context) {
        StartupInitializer.context = context;
    }
}
