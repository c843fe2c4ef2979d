package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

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
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.util.PrefsUtils;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<DatabaseUpdateActivity> controller;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.READ_PHONE_STATE");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = UpdateServer.start(new File("stubs/updateserver/files"), 0);
        PrefsUtils.setPref(app, MainFileUrl.KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/update");
        try (InputStream bundled = app.getResources().openRawResource(R.raw.android)) {
            Files.copy(bundled, IkarusDatabaseUpdater.getDatabaseFile(app).toPath());
        }
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void checksThenDownloadsOnTap() throws Exception {
        controller = Robolectric.buildActivity(DatabaseUpdateActivity.class).setup();
        DatabaseUpdateActivity activity = controller.get();
        await(() -> activity.updateAvailableLayout.getVisibility() == View.VISIBLE);

        ((ViewGroup) activity.updateAvailableLayout).getChildAt(1).performClick();
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        await(() -> activity.upToDateLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.completedText.getVisibility());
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

    private static void await(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
