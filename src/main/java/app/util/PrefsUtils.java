/*
 * Reads and writes string values in the private "config" preferences file. setPref uses commit, so
 * the write finishes synchronously before the method returns.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static String getPref(Context context, String key, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }

    public static void setPref(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }
}
