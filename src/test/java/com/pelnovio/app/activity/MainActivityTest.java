package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.widget.GridView;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import app.util.PrefsUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final application app = (application) RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchCopiesDatabaseAsksPermissionsAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(new File(app.getApplicationInfo().dataDir, "android.vdb").length() > 0);
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent asked = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(NewPermissionActivity.class.getName(), asked.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void featuresOpenTheirScreensAndFullScanStaysBehindPurchase() {
        // No update server listens here: the screens' update checks end at once.
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:9/update");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.home_features_gv);
        String[] expected = {ScanActivity.class.getName(), null, CleanCacheActivity.class.getName(),
                VulnerabilitiesActivity.class.getName(), UrlScanActivity.class.getName(), IapActivity.class.getName()};
        for (int i = 0; i < expected.length; i++) {
            grid.performItemClick(null, i, 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (expected[i] != null) {
                assertEquals(expected[i], started.getComponent().getClassName());
            }
        }

        app.updateToPro(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.home_features_gv)).performItemClick(null, 5, 0);
        assertEquals(FullScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
