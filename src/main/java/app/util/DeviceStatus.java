package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Class that collects device status as informative for application-wide operations
 */
public class DeviceStatus {

    /**
     * Check if battery optimizations are not ignored for this app
     *
     * @param context The context in which the check is performed
     * @return        Whether battery optimizations still apply to the app
     */
    @TargetApi(23)
    public static boolean isBatteryOptimizationIgnored(Context context) {
        // Returns true when the app is not exempt from battery optimizations; the call needs API
        // 23.
        return !((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Check if a country code is valid
     *
     * @param countryCode The ISO 3166-1 alpha-2 country code being examined
     * @return          Whether the country code is valid
     */
    public static boolean isValidCountryCode(String countryCode) {
        String[] isoCountries = Locale.getISOCountries();
        List<String> db = new ArrayList<>(isoCountries.length);
        // Codes come from the platform's ISO list, and input is upper-cased, so "de" matches "DE".
        // countryCode must be non-null.
        for (String s : isoCountries) {
            Locale l = new Locale("", s);
            db.add(l.getCountry());
        }
        return db.contains(countryCode.toUpperCase());
    }

    /**
     * Check if the bandwidth saver is enabled
     *
     * @return Whether bandwidth saver is enabled
     */
    @TargetApi(24)
    public static boolean isBackgroundDataRestricted(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only ENABLED counts. DISABLED returns false, as does WHITELISTED, where this app is
        // exempt. The call needs API 24.
        if (cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            return true;
        }
        return false;
    }

    /**
     * Check whether network is available
     */
    public static boolean isNetworkConnected(Context context){

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both yield false.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;

        return networkInfo != null && networkInfo.isConnected();
    }
}
