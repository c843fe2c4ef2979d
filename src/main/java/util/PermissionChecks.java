/*
 * Static helpers over the platform's permission check: a single test, a check-then-request for a
 * group, and a listing of the manifest's permissions not yet granted. All of them compare
 * checkCallingOrSelfPermission with PackageManager.PERMISSION_GRANTED.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public final class PermissionChecks {

    private PermissionChecks() {
    }

    /**
     * Returns true if the app holds the given permission.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when all the permissions are granted; else asks for all of them under the request code.
     */
    public static boolean requestIfMissing(final Activity activity, final int requestCode, final String... permissions) {
        // With an empty array the loop never runs and the answer is true.
        for (final String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                // The request carries the whole group, granted ones included. The answer arrives
                // later in the activity's onRequestPermissionsResult under requestCode, so false
                // means wait for it.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * The permissions the manifest asks for that are not granted yet, or null when the app's own
     * package can't be read.
     */
    public static List<String> getMissingPermissions(final Context context) {
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            List<String> missing = new ArrayList<>();
            // requestedPermissions is null when the manifest asks for none, which yields an empty
            // list rather than null.
            if (requested != null) {
                for (String permission : requested) {
                    if (!hasPermission(context, permission)) {
                        missing.add(permission);
                    }
                }
            }
            return missing;
        } catch (PackageManager.NameNotFoundException e) {
            // Null, not an empty list, tells callers the package lookup failed.
            return null;
        }
    }
}
