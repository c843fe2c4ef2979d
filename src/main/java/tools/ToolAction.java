package tools;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * What a tap on an advanced tool does.
 */
public interface ToolAction {
    void execute(Activity activity);

    /**
     * True when all the permissions are granted; else asks for them, and the user taps again.
     */
    static boolean hasPermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, 2);
                return false;
            }
        }
        return true;
    }
}
