package app.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Class that collects ServiceUtils used application-wide
 */
public class ServiceUtils {

    /**
     * Start a background service if it isn't already running
     *
     * @param context                   The context
     * @param backgroundServiceClass    The class associated with the background service
     *                                  which is to be available application-wide
     */
    public static void startServiceIfNotRunning(Context context,
                                                Class<? extends Service> backgroundServiceClass) {

        // Start the service if it isn't running
        if (!isServiceRunning(context, backgroundServiceClass.getName())) {
            // Checked first because startService on a running service delivers onStartCommand to
            // it again instead of doing nothing.
            Intent serviceIntent = new Intent(context,
                    backgroundServiceClass);
            context.startService(serviceIntent);
        }
    }

    /**
     * Check if a service is running based on its class name
     *
     * @param className The name of the service's class
     * @return          Whether the service is running
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 1024 running services are scanned; on Android 8.0 and later the list
        // holds just this app's own services.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(1024)) {
            // Matches on the fully qualified name, as produced by Class.getName().
            if (service.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
