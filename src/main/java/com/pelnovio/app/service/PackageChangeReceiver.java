/*
 * For an added package, hashes the installed APK and looks the md5 up in AntivirusDatabase, then
 * opens NewAppScanActivity2 with "result" true and the virus name as "type" on a match. Any other
 * action opens UninstallAppActivity. Both screens get the package name as "packagename" and start
 * in a new task.
 */
package com.pelnovio.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelnovio.app.activity.NewAppScanActivity2;
import com.pelnovio.app.activity.UninstallAppActivity;

import java.io.File;

import app.blocklist.AntivirusDatabase;
import app.util.FileUtils;
import bean.InfectedAppInfo;

/**
 * Shows the result screen for an app just installed (its APK looked up by md5 in the antivirus
 * database) or just removed. An update of an installed app opens neither. The application
 * registers it at run time, as Android 8+ delivers these broadcasts only to such receivers.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    public static String TAG = PackageChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the removal and the re-add broadcast of an update carry EXTRA_REPLACING true, so
        // returning here skips both.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // The data URI has the form package:<name>, so the scheme-specific part is the bare
        // package name.
        String packageName = intent.getData().getSchemeSpecificPart();
        Intent screen;
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            InfectedAppInfo virus = null;
            try {
                String md5 = FileUtils.md5(new File(context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir));
                // A null md5, from an unreadable file, skips the lookup and leaves virus null.
                virus = md5 == null ? null : new AntivirusDatabase(context).findVirusByMd5(md5);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "Package not found: " + packageName);
            }
            screen = new Intent(context, NewAppScanActivity2.class).putExtra("result", virus != null);
            if (virus != null) {
                screen.putExtra("type", virus.name);
            }
        } else {
            // The removed app's name and size can no longer be read: the screen's defaults stand.
            screen = new Intent(context, UninstallAppActivity.class);
        }
        screen.putExtra("packagename", packageName);
        // A receiver's context has no activity task, so starting an activity from it needs this
        // flag.
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(screen);
    }
}
