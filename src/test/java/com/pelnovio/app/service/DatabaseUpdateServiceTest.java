/*
 * Checks DatabaseUpdateService against a local update server serving files from
 * stubs/updateserver/files. setUp grants permissions, sets a fixed device id, points
 * MainFileUrl.KEY at the server, and copies the bundled database into the updater's file. Each
 * test starts the service and then polls, sleeping 5 ms and idling the main looper, for up to 10 s
 * until the expected outcome. A run on Wi-Fi updates to version 2 and notifies; a failed download
 * stops without notifying; off Wi-Fi it stops without starting a check.
 */
package com.pelnovio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.pelnovio.app.R;
import com.sun.net.httpserver.HttpServer;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.UpdateCheckResult;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import app.util.PrefsUtils;
import database.UpdateInfo;
import database.UpdateListener;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.READ_PHONE_STATE");
        // A fixed device id is needed because the updater reads it from the secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        server = UpdateServer.start(new File("stubs/updateserver/files"), 0);
        // Port 0 lets the system pick a free port, and this preference sends the updater's
        // requests to that local server.
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/update");
        try (InputStream bundled = app.getResources().openRawResource(R.raw.android)) {
            // Files.copy without REPLACE_EXISTING fails if the target already exists, so each test
            // starts without a database file. The bundled copy becomes the starting version.
            Files.copy(bundled, IkarusDatabaseUpdater.getDatabaseFile(app).toPath());
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void onWifiChecksUpdatesAndNotifies() throws Exception {
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // A network id of 1 makes the service see a Wi-Fi connection. offWifiStopsWithoutChecking
        // leaves this unset.
        shadowOf(connection).setNetworkId(1);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(connection);

        ServiceController<DatabaseUpdateService> service = Robolectric.buildService(DatabaseUpdateService.class).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        final long end = System.currentTimeMillis() + 10000;
        while (shadowOf(notifications).getNotification(DatabaseUpdateService.UPDATE_NOTIFICATION_ID) == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Notification done = shadowOf(notifications).getNotification(DatabaseUpdateService.UPDATE_NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notification_update_done_title), shadowOf(done).getContentTitle());
        // The served update raises the stored database to version 2.
        assertEquals(2, IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDatabaseFile(app)).getVersion());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void failedDownloadStopsWithoutNotifying() throws Exception {
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setNetworkId(1);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(connection);
        // With the database deleted, the updater needs the full download. HttpServer routes a
        // request to the longest matching context, so /full/ now always answers 404.
        IkarusDatabaseUpdater.getDatabaseFile(app).delete();
        server.createContext("/full/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });

        ServiceController<DatabaseUpdateService> service = Robolectric.buildService(DatabaseUpdateService.class).create().startCommand(0, 1);
        final long end = System.currentTimeMillis() + 10000;
        // Stopping is not enough: the loop also waits until no result is recorded before
        // concluding the failure.
        while (!(shadowOf(service.get()).isStoppedBySelf() && IkarusDatabaseUpdater.getLastResult() == null) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(DatabaseUpdateService.UPDATE_NOTIFICATION_ID));
    }

    @Test
    public void offWifiStopsWithoutChecking() throws Exception {
        CheckCounter checks = new CheckCounter();
        // The updater's listener list is static, so the counter is removed afterwards to keep it
        // out of other tests.
        IkarusDatabaseUpdater.addCheckListener(checks);
        ServiceController<DatabaseUpdateService> service = Robolectric.buildService(DatabaseUpdateService.class).create().startCommand(0, 1);
        final long end = System.currentTimeMillis() + 10000;
        // This loop only sleeps; the looper is idled once after the stop so any posted listener
        // callbacks run before the count is read.
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        IkarusDatabaseUpdater.removeCheckListener(checks);
        assertEquals(0, checks.started);
    }

    /** Counts the update checks that start. */
    private static class CheckCounter implements UpdateListener {
        /**
         * Incremented by onUpdateStarted; zero proves no check began.
         */
        int started;

        @Override
        public void onUpdateStarted(UpdateInfo updateInfo) {
            started++;
        }

        @Override
        public void onUpdateInfo(UpdateInfo updateInfo) {
        }

        @Override
        public void onUpdateCheckResult(UpdateCheckResult updateCheckResult, UpdateInfo updateInfo) {
        }

        @Override
        public void onPermissionNotAvailable(String permission) {
        }
    }
}
