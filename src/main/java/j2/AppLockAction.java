/*
 * Home-screen action that sends a tap on app lock through password setup until a password has been
 * saved.
 */
package j2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelnovio.app.activity.AppLockActivity;
import com.pelnovio.app.activity.AppLockSettingPasswordActivity;

import app.util.PrefsUtils;
import h2.ItemClickAction;

/**
 * Opens the app lock, or the password screen first while no password is stored.
 */
public class AppLockAction implements ItemClickAction {
    @Override
    public void onClick(Context context) {
        // A missing preference reads as the default empty string, so both an absent password and
        // an empty one open the setup screen.
        if (TextUtils.isEmpty(PrefsUtils.getPref(context, "app_lock_password", ""))) {
            context.startActivity(new Intent(context, AppLockSettingPasswordActivity.class));
        } else {
            context.startActivity(new Intent(context, AppLockActivity.class));
        }
    }
}
