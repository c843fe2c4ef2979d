/*
 * Takes a password entered twice and, only when both entries are non-empty and equal, stores its
 * hash under "app_lock_password", turns on the "cb_pref_app_lock" flag, opens AppLockActivity and
 * closes this screen. Empty or mismatched entries only show a toast and leave the screen open for
 * another try.
 */
package com.pelnovio.app.activity;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnovio.app.R;

import app.form.DualInputActivity;
import app.util.FileUtils;
import app.util.PrefsUtils;

public class AppLockSettingPasswordActivity extends DualInputActivity {

    @Override
    public void handleInputs(String input1, String input2) {
        if (TextUtils.isEmpty(input1) || TextUtils.isEmpty(input2)) {
            Toast.makeText(AppLockSettingPasswordActivity.this, R.string.fill_all_required_fields, Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (!input1.equals(input2)) {
                Toast.makeText(AppLockSettingPasswordActivity.this, R.string.error_passwords_dont_match,
                        Toast.LENGTH_SHORT).show();
            } else {
                PrefsUtils.setPref(AppLockSettingPasswordActivity.this, "app_lock_password",
                        FileUtils.hashPassword(input1, 3));

                // commit() writes synchronously, so the flag is already saved when AppLockActivity
                // starts.
                PreferenceManager.getDefaultSharedPreferences(AppLockSettingPasswordActivity.this).edit()
                        .putBoolean("cb_pref_app_lock", true).commit();
                startActivity(new Intent(AppLockSettingPasswordActivity.this, AppLockActivity.class));

                finish();
            }
        }
    }
}
