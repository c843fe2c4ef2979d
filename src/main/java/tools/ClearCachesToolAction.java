/*
 * Tools entry that opens the same cache cleaning screen as the home screen's clean action, with no
 * extras.
 */
package tools;

import android.app.Activity;
import android.content.Intent;

import com.pelnovio.app.activity.CleanCacheActivity;

/**
 * Clears the apps' caches.
 */
public class ClearCachesToolAction implements ToolAction {
    @Override
    public void execute(Activity activity) {
        activity.startActivity(new Intent(activity, CleanCacheActivity.class));
    }
}
