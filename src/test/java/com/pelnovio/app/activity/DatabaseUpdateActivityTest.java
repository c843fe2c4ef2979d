/*
 * Exercises the database update screen against a local update server that serves
 * stubs/updateserver/files. Setup grants permissions, reports a connected Wi-Fi network, points
 * the update URL preference at the server and copies the bundled raw database into place, so every
 * test starts from the bundled version. Layouts change from background work, so tests wait on them
 * by idling the main looper in a loop. Extra server contexts hold a response on a latch to freeze
 * an update at a known point.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnovio.app.R;
import com.sun.net.httpserver.HttpServer;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.util.PrefsUtils;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Each test assigns this controller, and tearDown destroys it, so a test that never assigns it
     * fails in tearDown.
     */
    private ActivityController<DatabaseUpdateActivity> controller;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.READ_PHONE_STATE");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The connectivity shadow reports an active, connected Wi-Fi network so the screen sees
        // the device as online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = UpdateServer.start(new File("stubs/updateserver/files"), 0);
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/update");
        try (InputStream bundled = app.getResources().openRawResource(R.raw.android)) {
            // Files.copy without a replace option throws if the target exists, so this needs each
            // test to begin with no database file.
            Files.copy(bundled, IkarusDatabaseUpdater.getDatabaseFile(app).toPath());
        }
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges.
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void checksThenDownloadsOnTap() throws Exception {
        controller = Robolectric.buildActivity(DatabaseUpdateActivity.class).setup();
        DatabaseUpdateActivity activity = controller.get();
        await(() -> activity.updateAvailableLayout.getVisibility() == View.VISIBLE);

        ((ViewGroup) activity.updateAvailableLayout).getChildAt(1).performClick();
        // The progress layout is checked before any idling, so the click must switch layouts
        // synchronously.
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        await(() -> activity.upToDateLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.completedText.getVisibility());
        // Version 2 is the result of applying the served update to the bundled database.
        assertEquals(2, IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDatabaseFile(app)).getVersion());
    }

    @Test
    public void autoStartUpdatesThenOpensTheScan() throws Exception {
        controller = Robolectric.buildActivity(DatabaseUpdateActivity.class,
                new Intent(app, DatabaseUpdateActivity.class).putExtra("auto_start", true)).setup();
        await(() -> controller.get().isFinishing());
        assertEquals(2, IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDatabaseFile(app)).getVersion());
        assertEquals(ScanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelHalfWayShowsTheNextCheckOnceTheUpdateHasEnded() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Sends the requested diff in two halves and blocks after the first until release counts
        // down or 10 s pass, which keeps the download in progress while the test cancels it.
        server.createContext("/diff/", exchange -> {
            byte[] diff = Files.readAllBytes(new File("stubs/updateserver/files" + exchange.getRequestURI().getPath()).toPath());
            exchange.sendResponseHeaders(200, diff.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(diff, 0, diff.length / 2);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(diff, diff.length / 2, diff.length - diff.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        controller = Robolectric.buildActivity(DatabaseUpdateActivity.class).setup();
        DatabaseUpdateActivity activity = controller.get();
        await(() -> activity.updateAvailableLayout.getVisibility() == View.VISIBLE);
        ((ViewGroup) activity.updateAvailableLayout).getChildAt(1).performClick();
        // Progress above zero shows that the first half has arrived and the handler is now
        // blocked.
        await(() -> activity.downloadProgress.getProgress() > 0);

        ((ViewGroup) activity.progressLayout).getChildAt(1).performClick();
        // No check starts beside the cancelled update, whose end removes the temp files.
        assertNull(IkarusDatabaseUpdater.instance.checkUpdates.getProgress());
        // Releasing the handler lets the cancelled download's connection finish, after which the
        // update can end.
        release.countDown();
        // The update has ended (no progress left) and the check after it found the new version.
        await(() -> IkarusDatabaseUpdater.getLastResult() == null && activity.updateAvailableLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.upToDateLayout.getVisibility());
        // The database is still at version 1, so the cancelled diff was not applied, and no scan
        // screen was started.
        assertEquals(1, IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDatabaseFile(app)).getVersion());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadWithoutLocalDatabaseShowsNoSuccess() throws Exception {
        // With no local database the test expects the download to hit the /full/ handler
        // registered below.
        IkarusDatabaseUpdater.getDatabaseFile(app).delete();
        CountDownLatch shown = new CountDownLatch(1);
        server.createContext("/full/", exchange -> {
            try {
                // The response is held until the test has seen the progress layout, so that state
                // is observed before the failure.
                shown.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A 404 with length -1 sends no body, so the download fails.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        controller = Robolectric.buildActivity(DatabaseUpdateActivity.class,
                new Intent(app, DatabaseUpdateActivity.class).putExtra("auto_start", true)).setup();
        DatabaseUpdateActivity activity = controller.get();
        await(() -> activity.progressLayout.getVisibility() == View.VISIBLE);
        shown.countDown();
        await(() -> IkarusDatabaseUpdater.getLastResult() == null && activity.progressLayout.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.lastUpdateLayout.getVisibility());
        assertEquals(View.GONE, activity.upToDateLayout.getVisibility());
        // With no database and a failed download, the last-update text stays at Never rather than
        // reporting success.
        assertEquals("Never", ((TextView) activity.findViewById(R.id.last_update_text)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Idles the looper every 5 ms for up to 10 s of wall time, then asserts the condition. A
     * timeout therefore fails the test instead of passing silently.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
