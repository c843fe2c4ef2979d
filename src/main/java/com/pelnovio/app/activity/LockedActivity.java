/*
 * Password screen shown over a locked app. The package name of that app comes from the
 * extra_locked_app_package_name extra and is used to show its icon and label, while the expected
 * password hash is read from preferences. A correct entry broadcasts an unlock notice within this
 * app's own package and closes the screen. Pressing Back, or closing system dialogs, sends the
 * user to the home screen instead.
 */
package com.pelnovio.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnovio.app.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.form.BaseActivity;
import app.util.FileUtils;
import app.util.PrefsUtils;

public class LockedActivity extends BaseActivity {

    public EditText etPassword;
    public String appLockPassword;
    public String lockedPackageName;
    public TextView tvAppLabel;
    public ImageView ivAppIcon;
    public AdView mAdView;
    /**
     * Registered in bindListeners and unregistered in onDestroy; both rely on this field.
     */
    public SystemDialogReceiver systemDialogReceiver;

    public LockedActivity() {
        super( R.string.applock);
    }

    /**
     * Without extras it returns early, leaving lockedPackageName and appLockPassword null, so any
     * entered password then fails the comparison in verifyPassword. An unknown package only leaves
     * the icon and label unset.
     */
    @Override
    public void setupOptional() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        lockedPackageName = bundle.getString("extra_locked_app_package_name");

        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(lockedPackageName, PackageManager.GET_META_DATA);
            Drawable icon = applicationInfo.loadIcon(pm);
            ivAppIcon.setImageDrawable(icon);
            CharSequence label = applicationInfo.loadLabel(pm);
            tvAppLabel.setText(label);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        appLockPassword = PrefsUtils.getPref(LockedActivity.this, "app_lock_password", "");
    }

    @Override
    public void bindListeners() {
        // Tapping the view with id tv_forgot_password runs password verification.
        findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword();
            }
        });

        // Register the broadcast receiver that is notified when system dialogs are closed
        IntentFilter closeDialog = new IntentFilter (Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        systemDialogReceiver = new SystemDialogReceiver();
        registerReceiver(systemDialogReceiver, closeDialog);
    }

    @Override
    public void bindViews() {
        setContentView(R.layout.activity_locked);

        etPassword = findViewById(R.id.et_password);
        tvAppLabel = findViewById(R.id.tv_app_label);
        ivAppIcon = findViewById(R.id.iv_app_icon);

        mAdView = findViewById(R.id.adViewLocked);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    /**
     * Starts the launcher with a home intent and finishes, so the user leaves instead of reaching
     * the locked app.
     */
    public final void goToHomeScreen() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_MONKEY);
        startActivity(intent);
        finish();
    }

    public final void verifyPassword() {
        String password = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(LockedActivity.this, R.string.password_cant_be_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Verify the entered password
         if (!FileUtils.hashPassword(password,3).equals(appLockPassword)) {
            Toast.makeText(LockedActivity.this, R.string.password_is_incorrect, Toast.LENGTH_SHORT).show();
            return;
        }

        // We unlock the app and finish this activity to resume the app
        Intent intent = new Intent("android.lockdev.provider.UNLOCKED_APP");
        intent.putExtra("extra_locked_app_package_name", lockedPackageName);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        LockedActivity.this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(systemDialogReceiver); // Unregister receiver
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen rather than returning to the locked app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToHomeScreen();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner class so it can call the enclosing activity's goToHomeScreen. When system dialogs
     * close, as on a home or recents press, the user is sent home.
     */
    public class SystemDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                goToHomeScreen();
            }
        }
    }
}
