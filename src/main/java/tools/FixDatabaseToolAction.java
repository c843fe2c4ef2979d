/*
 * Tools entry that opens DatabaseUpdateActivity with the boolean extra auto_start set to true;
 * reading that extra is left to the screen.
 */
package tools;

import android.app.Activity;
import android.content.Intent;

import com.pelnovio.app.activity.DatabaseUpdateActivity;

/**
 * Fixes the virus database: the update screen downloads a fresh one as soon as it finds it.
 */
public class FixDatabaseToolAction implements ToolAction {
    @Override
    public void execute(Activity activity) {
        Intent intent = new Intent(activity, DatabaseUpdateActivity.class);
        intent.putExtra("auto_start", true);
        activity.startActivity(intent);
    }
}
