/*
 * Hides the activity's support action bar, and does nothing if the activity has none.
 */
package app.util;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ScanUtils {

    public static void stopScan(AppCompatActivity scanHolder) {
        ActionBar scanner = scanHolder.getSupportActionBar();
        if (scanner != null) {
            scanner.hide();
        }
    }

}
