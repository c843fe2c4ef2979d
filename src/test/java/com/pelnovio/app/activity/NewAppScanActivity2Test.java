/*
 * Checks what happens after a package is installed, updated or removed, using Robolectric.
 * `install` writes an APK file with chosen bytes and registers com.example.scanned with its
 * sourceDir pointing at that file. It then broadcasts PACKAGE_ADDED and returns the
 * NewAppScanActivity2 intent that the application's receiver started. The first two tests build
 * that screen from the returned intent and check which panels and buttons show. The third test
 * sends an update broadcast and then a removal broadcast for the same package. Every broadcast
 * goes through `broadcast`, which idles the main looper so the receiver has run before any
 * assertion reads the started-activity queue.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pelnovio.app.R;
import com.pelnovio.app.application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Installs and removals reach the receiver the application registers, which opens the result screens.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAppScanActivity2Test {

    /**
     * The standard antivirus test string; the scan reports it as type "EICAR-Test-File", and any
     * other APK content counts as clean.
     */
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private final application app = (application) RuntimeEnvironment.getApplication();

    @Test
    public void malwareShowsTheThreatPanelWhoseButtonUninstallsThePackage() throws Exception {
        // The returned intent carries the verdict as extras, so the screen needs nothing else to
        // decide which panel to show.
        Intent result = install(EICAR);
        assertEquals("EICAR-Test-File", result.getStringExtra("type"));
        Activity screen = Robolectric.buildActivity(NewAppScanActivity2.class, result).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_threat_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_scan_clean_panel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_threat_remove_ads).getVisibility());

        // The uninstall button starts its activity for a result, so only
        // getNextStartedActivityForResult sees it. Its data URI names the package registered by
        // install.
        screen.findViewById(R.id.app_scan_uninstall).performClick();
        Intent uninstall = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.UNINSTALL_PACKAGE", uninstall.getAction());
        assertEquals("package:com.example.scanned", uninstall.getDataString());
    }

    @Test
    public void cleanShowsTheCleanPanelAndAProUserNoAdOffer() throws Exception {
        Intent result = install("a clean app");
        // Pro is turned on after the scan but before the screen is built, and the remove-ads offer
        // on the clean panel is then hidden. This shows the screen reads pro status when it is
        // created, not when the scan ran.
        app.updateToPro(true);
        Activity screen = Robolectric.buildActivity(NewAppScanActivity2.class, result).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_clean_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_scan_threat_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_scan_clean_remove_ads).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_shield).getVisibility());
    }

    @Test
    public void anUpdateOpensNothingAndARemovalTheUninstallScreen() throws Exception {
        // install has already taken the scan screen off the queue. So a null at the next check
        // means the replacing add started nothing at all.
        install("a clean app");
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_REPLACING, true));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A removal without EXTRA_REPLACING opens UninstallAppActivity and passes the package name
        // under the extra "packagename".
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED));
        Intent removed = shadowOf(app).getNextStartedActivity();
        assertEquals(UninstallAppActivity.class.getName(), removed.getComponent().getClassName());
        assertEquals("com.example.scanned", removed.getStringExtra("packagename"));
    }

    /** Installs com.example.scanned with an APK of the given content; returns the screen this opens. */
    private Intent install(String apkContent) throws Exception {
        // Every call writes the same cache path, so each install overwrites the previous APK
        // content.
        File apk = new File(app.getCacheDir(), "scanned.apk");
        Files.write(apk.toPath(), apkContent.getBytes(StandardCharsets.US_ASCII));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.scanned";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // The shadow package manager now reports this PackageInfo, which is how the scan finds the
        // APK path to read.
        shadowOf(app.getPackageManager()).installPackage(info);
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(NewAppScanActivity2.class.getName(), screen.getComponent().getClassName());
        // The result flag is true exactly when the content equals EICAR. For example, "a clean
        // app" must give false.
        assertEquals(apkContent.equals(EICAR), screen.getBooleanExtra("result", false));
        return screen;
    }

    private void broadcast(Intent intent) {
        // setData replaces any data already on the intent, so every broadcast names
        // com.example.scanned. idle runs the queued receiver callback before returning.
        app.sendBroadcast(intent.setData(Uri.parse("package:com.example.scanned")));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
