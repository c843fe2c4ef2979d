/*
 * Runs the quick scan and the full scan end to end: scan screen, background service, scan engine,
 * and finally the result list. setUp installs an app whose APK holds SAMPLE and writes the same
 * bytes to a file on external storage. installVdb writes a virus database that names SAMPLE's MD5,
 * so both copies are flagged. scanAndShowResult opens a scan screen, runs the service it started,
 * checks the completion notification, and lays out the result screen. runScanService drives the
 * service and pumps the main looper until the engine reports no scan in progress. Other tests
 * cover a missing database, denied storage, a destroyed screen and stray progress events.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.pelnovio.app.service.BackgroundService;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.Infection;
import com.telnolin.android.malwaredetection.ScanEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The quick and the full scan, from the scan screen through the background service and the engine
 * to the result list, and the removal of what they find.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    static final String PACKAGE = "com.example.infected";
    /**
     * These same bytes back both the installed APK and the downloaded file, so a single database
     * entry flags both.
     */
    static final byte[] SAMPLE = "a harmless file the vdb names".getBytes(StandardCharsets.UTF_8);

    application app;
    File infectedFile;

    @Before
    public void setUp() throws Exception {
        app = (application) RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "infected.apk");
        write(apk, SAMPLE);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.sourceDir = apk.getPath();
        // The label becomes the row title, and the type from the database is added in parentheses.
        info.applicationInfo.nonLocalizedLabel = "Infected";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only the full scan looks at this external-storage file; the quick scan lists the app
        // alone.
        infectedFile = new File(Environment.getExternalStorageDirectory(), "Download/sample.bin");
        write(infectedFile, SAMPLE);
        // Granted here so the full scan screen proceeds. deniedStorageReturnsToTheMainScreen
        // revokes it for its own case.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void quickScanListsTheInfectedAppUntilItIsUninstalled() throws Exception {
        // The database must exist before the screen opens. Without it the screen asks for an
        // update instead of scanning, as
        // withoutADatabaseTheQuickScanAsksForAnUpdateThatReturnsToIt shows.
        installVdb();
        // Scan type 1 is the quick scan, and 2 is the full scan used below.
        FullScanActivity result = scanAndShowResult(ScanActivity.class, 1);
        ListView list = result.listView;
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Infected (TROJAN)", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.findViewById(R.id.delete_btn).performClick();
        // The delete button only asks the system to uninstall. The shadow removes nothing, so the
        // test deletes the package itself and then has the list checked again.
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(PACKAGE, uninstall.getData().getSchemeSpecificPart());

        shadowOf(app.getPackageManager()).deletePackage(PACKAGE);
        result.refreshInfections();
        // refreshInfections drops the infection whose package is no longer installed, which leaves
        // an empty list.
        assertEquals(0, list.getCount());
    }

    @Test
    public void fullScanAlsoListsInfectedFilesAndDeletesThem() throws Exception {
        installVdb();
        ListView list = scanAndShowResult(FullScanActivity.class, 2).listView;
        assertEquals(2, list.getCount());
        // The order of the two infections is not fixed. The file infection has no app package
        // name, so the row is chosen by that null.
        View fileRow = list.getChildAt(((Infection) list.getItemAtPosition(0)).getAppPackageName() == null ? 0 : 1);
        assertEquals("sample.bin (TROJAN)", ((TextView) fileRow.findViewById(R.id.title)).getText().toString());

        fileRow.findViewById(R.id.delete_btn).performClick();
        // Unlike an app, a file infection is removed directly, and its row leaves the list at
        // once.
        assertFalse(infectedFile.exists());
        assertEquals(1, list.getCount());
    }

    @Test
    public void withoutADatabaseTheQuickScanAsksForAnUpdateThatReturnsToIt() {
        // No database is written in this test, so no service starts and a dialog asks whether to
        // update.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(null, shadowOf(app).peekNextStartedService());
        ArrayList<View> yes = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(yes, app.getString(R.string.yes), View.FIND_VIEWS_WITH_TEXT);
        ((Button) yes.get(0)).performClick();
        Intent update = shadowOf(scan).getNextStartedActivity();
        assertEquals(DatabaseUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("auto_start", false));
        assertFalse(update.getBooleanExtra("auto_start_full", false));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void deniedStorageReturnsToTheMainScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FullScanActivity scan = Robolectric.buildActivity(FullScanActivity.class).setup().get();
        // The result is delivered by hand, because the denied grant alone triggers no callback
        // here.
        scan.onRequestPermissionsResult(FullScanActivity.STORAGE_PERMISSION_RESULT,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(MainActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aClosedScanScreenNoLongerPollsTheEngine() throws Exception {
        installVdb();
        ActivityController<FullScanActivity> screen = Robolectric.buildActivity(FullScanActivity.class).setup();
        ListView list = screen.get().listView;
        // The screen is fully destroyed before the service even runs. Three seconds of looper time
        // later its list is still empty, so a closed screen takes no more results.
        screen.pause().stop().destroy();
        runScanService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, list.getCount());
    }

    @Test
    public void progressWithoutAScanInProgressIsIgnored() {
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // The service is created but given no start command, so no scan is in progress. The
        // progress event therefore builds no notification.
        service.onScanProgress(new ScanEvent(null, 1));
        assertNull(service.notificationBuilder);
    }

    /**
     * Opens the scan screen, runs the background service it starts as the system would, waits for
     * the engine to finish, and opens the result screen the service asks for, laid out.
     */
    FullScanActivity scanAndShowResult(Class<? extends FullScanActivity> screen, int scanType) throws Exception {
        // setup starts the service through startService. The shadow only records the intent, which
        // is read on the next line.
        Robolectric.buildActivity(screen).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(scanType, service.getIntExtra("scan_type", 0));
        // The service ends its foreground run itself once the scan is over.
        assertTrue(shadowOf(runScanService(service)).isStoppedBySelf());
        // After the scan, the service posts the completion notification under NOTIFICATION_ID. Its
        // tap intent reopens the same screen class with scan_complete set.
        Notification complete = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(BackgroundService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notification_scan_complete), shadowOf(complete).getContentText());
        Intent opened = shadowOf(complete.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("scan_complete", false));
        // Besides the notification, the service starts the result screen directly with the same
        // flag.
        Intent done = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), done.getComponent().getClassName());
        assertTrue(done.getBooleanExtra("scan_complete", false));
        FullScanActivity result = Robolectric.buildActivity(screen, done).setup().get();
        // A ListView creates row views only during layout. Measuring and laying it out at 480 by
        // 800 lets getChildAt return the rows.
        result.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        result.listView.layout(0, 0, 480, 800);
        return result;
    }

    /** Runs the background service as the system would and waits for the engine to finish. */
    BackgroundService runScanService(Intent intent) throws Exception {
        // Flags 0 and start id 1 stand for a first, plain start by the system.
        BackgroundService service = Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
        // The engine scans on its own thread. The loop ends once the progress max drops to 0, or
        // after 500 rounds of 10 ms, about 5 s. Each idle delivers callbacks the engine posted to
        // the main thread.
        for (int i = 0; i < 500 && IkarusMalwareDetection.getCurrentScanProgress().getMax() > 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    void installVdb() throws Exception {
        // Signum 1 reads the digest as a positive number. %032x restores the leading zeros that
        // BigInteger drops, always giving 32 lowercase hex digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(SAMPLE)));
        // The database is a header line followed by one line per entry of MD5, type and name
        // separated by tabs. It goes into the app's data directory, where the scan looks for
        // android.vdb.
        write(new File(app.getApplicationInfo().dataDir, "android.vdb"),
                ("IKVDB 1 2024-01-01 00:00\n" + md5 + "\tTROJAN\tTest.Sample\n").getBytes(StandardCharsets.UTF_8));
    }

    static void write(File file, byte[] bytes) throws Exception {
        // The mkdirs call creates Download under external storage for infectedFile; its result is
        // not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
