/*
 * Reads the activity list from the app's own package info and runs each activity through its full
 * setup. Each gets the extras it reads from a map keyed by class name, and screens absent from the
 * map get an empty intent. The looper is idled after each, so posted work runs before the next
 * starts. The count and a service lookup pin the manifest's contents.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelnovio.app.application;
import com.telnolin.android.continuousexecution.IkarusProcessRestarter;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import app.util.PrefsUtils;
import com.telnolin.android.malwaredetection.InfectedWebPageFoundEvent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Every activity in the manifest starts from an intent like the one its caller sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLaunchTest {

    @Test
    public void everyManifestActivityStarts() throws Exception {
        application app = (application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE);
        // No update server listens here: the screens' update checks end at once.
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:9/update");
        // Gives every media source a 200 ms duration, so screens that play sounds can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Map<String, Intent> intents = new HashMap<>();
        intents.put(NewPermissionActivity.class.getName(), new Intent().putExtra("permissionsArray", new String[0]));
        // The app's own package stands in where a screen needs an installed package, since it is
        // always present.
        intents.put(NewAppScanActivity2.class.getName(), new Intent().putExtra("packagename", app.getPackageName()).putExtra("result", true));
        intents.put(UninstallAppActivity.class.getName(), new Intent().putExtra("packagename", "com.example.gone").putExtra("appname", "Gone"));
        intents.put(InfectedPageFoundActivity.class.getName(), new Intent().putExtra("infected_page_parcel", new InfectedWebPageFoundEvent("http://bad.example/")));
        intents.put(LockedActivity.class.getName(), new Intent().putExtra("extra_locked_app_package_name", app.getPackageName()));
        intents.put(RestoreContactsAndSmsActivity.class.getName(), new Intent().putExtra("extra_restore_type", 1));
        intents.put(DatabaseUpdateActivity.class.getName(), new Intent().putExtra("auto_start", true));
        intents.put(IapActivity.class.getName(), new Intent().putExtra("origin", "full_scan"));
        intents.put(FullScanActivity.class.getName(), new Intent().putExtra("scan_complete", true));

        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Intent intent = intents.getOrDefault(info.name, new Intent());
            Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
            // setClassName points each intent, whether from the map or empty, at the activity
            // being built.
            Robolectric.buildActivity(type, intent.setClassName(app, info.name)).setup();
            // Runs what the activity posted during setup before the next one starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pins the manifest at 30 activities, so adding or removing one without updating this
        // number fails here.
        assertEquals(30, activities.length);
        // getServiceInfo throws NameNotFoundException when the restarter service is not declared,
        // failing the test through the throws clause.
        app.getPackageManager().getServiceInfo(new ComponentName(app, IkarusProcessRestarter.Service.class), 0);
    }
}
