package util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecks {

    private PermissionChecks() {
    }

    /**
     * Returns true if the app holds the given permission.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
