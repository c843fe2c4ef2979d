/*
 * End-to-end tests of IkarusDatabaseUpdater against a local HTTP server. setUp copies the full
 * database and diff files into a temporary folder that UpdateServer serves, points the update URL
 * preference at that server and installs the bundled database as the local copy. Each case starts
 * a check or an update, then waits in await, which idles the main looper until a result callback
 * stores a value. The test is itself the listener, so each callback is recorded in events in the
 * order it arrives and must arrive on the main thread. The cases cover diff patching, falling back
 * to a full download, cancelling and error results.
 */
package com.telnolin.android.databaseupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelnovio.app.R;
import com.sun.net.httpserver.HttpServer;
import com.telnolin.android.internal.utils.updating.MainFileUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import app.util.PrefsUtils;
import config.ProductConfig;
import database.DatabaseUpdateInfo;
import database.DatabaseUpdateListener;
import database.UpdateInfo;
import database.UpdateListener;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdaterTest implements UpdateListener, DatabaseUpdateListener {

    /**
     * The folder is deleted after each test, so a diff file that a case overwrites or deletes does
     * not carry into the next case.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Set by the two result callbacks and cleared by await; null means the test is still waiting.
     */
    private Object result;
    private File served;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Granted up front, since a permission callback would add an event and break the exact
        // event list checked in the first case.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.READ_PHONE_STATE");
        served = temp.newFolder("served");
        // The source files are under stubs/updateserver/files, relative to the working directory,
        // so the tests must run from the module root.
        for (String name : new String[] {"full/androidvdb000000002.vdb", "diff/androidvdb000000002-000000001.diff"}) {
            final Path target = served.toPath().resolve(name);
            Files.createDirectories(target.getParent());
            Files.copy(new File("stubs/updateserver/files", name).toPath(), target);
        }
        // Port 0 lets the system choose a free port; setUrl reads back the port actually bound.
        server = UpdateServer.start(served, 0);
        setUrl("/update");
        // Resets the local database to the bundled raw resource before every case.
        installBundledDatabase();
        // The listener registries are static, so tearDown must remove this instance or later tests
        // would keep recording into it.
        IkarusDatabaseUpdater.addCheckListener(this);
        IkarusDatabaseUpdater.addUpdateListener(this);
    }

    @After
    public void tearDown() {
        IkarusDatabaseUpdater.removeCheckListener(this);
        IkarusDatabaseUpdater.removeUpdateListener(this);
        server.stop(0);
    }

    @Test
    public void checkFindsNewVersionAndUpdateAppliesDiff() throws Exception {
        assertEquals(UpdateCheckResult.NEW_VERSION_AVAILABLE, check());
        // A check reports only its start and its result, with no progress event.
        assertEquals(List.of("check started", "check result"), events);

        assertEquals(UpdateResult.DATABASE_UPDATED, update());
        // The update events follow the two check events, hence index 2.
        assertEquals("update started", events.get(2));
        assertTrue(events.contains("update progress"));
        assertEquals("update result", events.get(events.size() - 1));
        assertEquals(2, IkarusDatabaseUpdater.getDatabaseMetaData(IkarusDatabaseUpdater.getDatabaseFile(app)).getVersion());
        // A patched database carries the time of patching, the full file its own.
        assertNotEquals(firstLine(new File(served, "full/androidvdb000000002.vdb")), firstLine(database()));
        // Checks the content as well as the version: one name must be present and the other gone.
        assertTrue(read(database()).contains("Android.Adware.Hiddad") && !read(database()).contains("Airpush"));

        // A second round against the same server finds nothing newer.
        assertEquals(UpdateCheckResult.NO_NEW_VERSION_AVAILABLE, check());
        assertEquals(UpdateResult.DATABASE_WAS_UP_TO_DATE, update());
    }

    @Test
    public void fullDownloadWhenDiffMissingOrInvalidOrNoLocalDatabase() throws Exception {
        final File full = new File(served, "full/androidvdb000000002.vdb");
        final File diff = new File(served, "diff/androidvdb000000002-000000001.diff");
        // Overwrites the diff with content the updater must reject; the update still succeeds by
        // downloading the full file, which the local copy then equals byte for byte.
        Files.writeString(diff.toPath(), "IKDIFF 0 2\n-0123\n");
        assertEquals(UpdateResult.DATABASE_UPDATED, update());
        assertEquals(read(full), read(database()));

        // Restores the older local database, so the next update again has something to patch.
        installBundledDatabase();
        assertTrue(diff.delete());
        assertEquals(UpdateResult.DATABASE_UPDATED, update());
        assertEquals(read(full), read(database()));

        // Without any local database, the check still reports a newer version and the update
        // fetches the full file.
        assertTrue(database().delete());
        assertEquals(UpdateCheckResult.NEW_VERSION_AVAILABLE, check());
        assertEquals(UpdateResult.DATABASE_UPDATED, update());
        assertEquals(read(full), read(database()));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        assertTrue(IkarusDatabaseUpdater.startUpdate(app, ProductConfig.getProductIdentifier(), null));
        // The cancel comes before await idles the main looper for the first time.
        IkarusDatabaseUpdater.cancelUpdates();
        assertEquals(UpdateResult.CANCELLED, await());
        // A cancelled update leaves the local database at version 1.
        assertEquals(1, CommonDatabaseUpdateTask.getLocalDatabaseVersion(database()).intValue());
    }

    @Test
    public void serverErrorsAreReported() throws Exception {
        // A reachable file that is not a valid update answer yields INTERNAL_ERROR rather than a
        // download error.
        Files.writeString(new File(served, "plain.txt").toPath(), "androidvdb 2\n");
        setUrl("/plain.txt");
        assertEquals(UpdateCheckResult.INTERNAL_ERROR, check());
        assertEquals(UpdateResult.INTERNAL_ERROR, update());

        // With the server stopped, the connection fails and both calls report DOWNLOAD_ERROR.
        server.stop(0);
        assertEquals(UpdateCheckResult.DOWNLOAD_ERROR, check());
        assertEquals(UpdateResult.DOWNLOAD_ERROR, update());
    }

    private Object check() throws InterruptedException {
        assertTrue(IkarusDatabaseUpdater.startCheck(app, "0123456789abcdef", null));
        return await();
    }

    private Object update() throws InterruptedException {
        assertTrue(IkarusDatabaseUpdater.startUpdate(app, ProductConfig.getProductIdentifier(), null));
        return await();
    }

    /**
     * Polls for up to ten seconds. The server and any worker threads need real time, while
     * callbacks posted to the main looper run only when it is idled. On timeout it returns null,
     * so the caller's assertEquals fails.
     */
    private Object await() throws InterruptedException {
        // Cleared so that a result from an earlier call is never returned.
        result = null;
        final long end = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private void setUrl(final String path) {
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private void installBundledDatabase() throws Exception {
        // try-with-resources closes the resource stream, and REPLACE_EXISTING overwrites whatever
        // local file is there.
        try (InputStream bundled = app.getResources().openRawResource(R.raw.android)) {
            Files.copy(bundled, database().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private File database() {
        return IkarusDatabaseUpdater.getDatabaseFile(app);
    }

    private static String read(final File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String firstLine(final File file) throws Exception {
        // Splits on LF only; text without a newline comes back whole.
        return read(file).split("\n")[0];
    }

    private void record(final String event) {
        // Fails the test if any listener is called off the main thread.
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
        events.add(event);
    }

    @Override
    public void onUpdateStarted(UpdateInfo updateInfo) {
        record("check started");
    }

    @Override
    public void onUpdateInfo(UpdateInfo updateInfo) {
        record("check progress");
    }

    @Override
    public void onUpdateCheckResult(UpdateCheckResult updateCheckResult, UpdateInfo updateInfo) {
        record("check result");
        result = updateCheckResult;
    }

    @Override
    public void onDatabaseUpdateStarted(DatabaseUpdateInfo updateInfo) {
        record("update started");
    }

    @Override
    public void onDatabaseUpdateProgress(DatabaseUpdateInfo updateInfo) {
        record("update progress");
        // Every progress event must come with a positive value from getLastResult.
        assertTrue(IkarusDatabaseUpdater.getLastResult().getValue() > 0);
    }

    @Override
    public void onDatabaseUpdateCompleted(UpdateResult updateResult, DatabaseUpdateInfo updateInfo) {
        record("update result");
        result = updateResult;
    }

    @Override
    public void onPermissionNotAvailable(String permission) {
        record("permission " + permission);
    }
}
