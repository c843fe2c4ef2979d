/*
 * Covers the app's entry screens: first-launch work on the splash and its hand-off to the
 * permission and main screens, a splash left early, and the targets of the main screen's drawer
 * rows and feature grid. The application instance is shared with the code under test. Pro state
 * and preferences set here therefore change what the screens do.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import app.util.PrefsUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    final application app = (application) RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchCopiesDatabaseAsksPermissionsAndOpensMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Setup must copy the bundled database into the app data directory as a non-empty
        // android.vdb.
        assertTrue(new File(app.getApplicationInfo().dataDir, "android.vdb").length() > 0);
        // Setup is expected to schedule exactly two alarms.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        // Five seconds of looper time let the splash's delayed step run and request permissions.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent asked = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(NewPermissionActivity.class.getName(), asked.getComponent().getClassName());
        // The permissions are granted before RESULT_OK is delivered, so the splash can go on to
        // the main screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashLeftBeforeItsTimeoutOpensNoScreen() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is destroyed before its delay runs out, and advancing the looper afterwards
        // must start no screen.
        splash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void drawerRowsOpenSettingsToolsBlocklistContactAndEngine() {
        // Nothing listens on this local port, as in the feature test below.
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:9/update");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = main.findViewById(R.id.drawer_list_view);
        // Maps drawer titles to the screens they must open; rows whose title is not in the map are
        // skipped.
        Map<String, Class<?>> screens = Map.of(main.getString(R.string.title_settings), SettingActivity.class,
                main.getString(R.string.advanced_tools_title), AdvancedToolsActivity.class,
                main.getString(R.string.title_blacklist), MsgSafeActivity.class,
                main.getString(R.string.title_contact), ContactActivity.class,
                main.getString(R.string.title_certified_engine), CertifiedEngineActivity.class);
        int opened = 0;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, and clicking row_layout inside each one
            // must start that row's screen.
            View row = drawer.getAdapter().getView(i, null, drawer);
            Class<?> screen = screens.get(((TextView) row.findViewById(R.id.drawer_item_title)).getText().toString());
            if (screen != null) {
                row.findViewById(R.id.row_layout).performClick();
                assertEquals(screen.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
                opened++;
            }
        }
        // Five matches means every listed title was present and opened its screen.
        assertEquals(5, opened);
    }

    @Test
    public void featuresOpenTheirScreensAndFullScanStaysBehindPurchase() {
        // No update server listens here: the screens' update checks end at once.
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:9/update");
        // Every data source gets a 200 ms duration and no preparation delay, so a screen that
        // plays media can prepare under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.home_features_gv);
        // Position 1 has no checked target, but its started intent is still read so it cannot
        // carry over to the next position. Position 5 opens the purchase screen while the app is
        // not pro.
        String[] expected = {ScanActivity.class.getName(), null, CleanCacheActivity.class.getName(),
                VulnerabilitiesActivity.class.getName(), UrlScanActivity.class.getName(), IapActivity.class.getName()};
        for (int i = 0; i < expected.length; i++) {
            grid.performItemClick(null, i, 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (expected[i] != null) {
                assertEquals(expected[i], started.getComponent().getClassName());
            }
        }

        // After the switch to pro, a newly built main screen must send position 5 to the full scan
        // instead.
        app.updateToPro(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((GridView) main.findViewById(R.id.home_features_gv)).performItemClick(null, 5, 0);
        assertEquals(FullScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
