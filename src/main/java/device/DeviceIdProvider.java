/*
 * Pairs a splash-screen state enum with a static Android ID lookup. getAndroidId reads the secure
 * setting through StartupInitializer.context, so it must not be called before that field is set.
 */
package device;

import android.provider.Settings;

import startup.StartupInitializer;

/**
 * The device's identity, and the states the splash screen passes through.
 */
public class DeviceIdProvider {

    public enum State {
        STATE_INIT,
        STATE_TIMEOUT,
        STATE_WAIT_FOR_TIMEOUT,
        STATE_AD_CLOSED,
        STATE_AD_FAILED,
        STATE_DATABASE_READY,
        STATE_PERMISSIONS_READY
    }

    /**
     * The Android ID of the context that StartupInitializer stored at process start.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(StartupInitializer.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
