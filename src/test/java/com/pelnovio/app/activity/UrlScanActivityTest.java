/*
 * Checks the URL scan screen against a local reputation server that serves a list of bad URLs from
 * a temp file. setUp starts the server on a free port, points the "url_scan_url" preference at it,
 * and opens the screen. check types a URL, presses scan, asserts the progress panel appears at
 * once, and then waits until the expected panel shows. The failure test stops the server, and then
 * removes the active network, to check that no verdict is shown and a SweetAlertDialog reports the
 * problem.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.pelnovio.app.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.util.PrefsUtils;
import server.UrlReputationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrlScanActivityTest {

    private HttpServer server;

    private UrlScanActivity screen;

    @Before
    public void setUp() throws Exception {
        File list = File.createTempFile("bad-urls", ".txt");
        // The list holds a comment line, a host and a host with a path. The tests show that a
        // subdomain of a listed host and a longer path under a listed path are both flagged.
        Files.write(list.toPath(), "# phishing\nevil.example\nshop.example/fake-login\n".getBytes());
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // preference.
        server = UrlReputationServer.start(list, 0);
        // The preference must be set before the screen is built so its requests go to the local
        // server. The key is left empty.
        PrefsUtils.setPref(RuntimeEnvironment.getApplication(), "url_scan_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/v4/threatMatches:find?key=");
        screen = Robolectric.buildActivity(UrlScanActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void check(String url, View expected) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.url_input)).setText(url);
        screen.findViewById(R.id.scan_button).performClick();
        // Progress shows right after the click, before any reply. So passing progressLayout as the
        // expected panel makes check return without waiting.
        assertEquals(View.VISIBLE, screen.progressLayout.getVisibility());
        ContactPickerTest.idleUntil(() -> expected.getVisibility() == View.VISIBLE);
    }

    @Test
    public void listedUrlIsFlaggedAndOtherPasses() throws Exception {
        check("http://login.evil.example/account", screen.warningLayout);
        assertEquals(View.GONE, screen.progressLayout.getVisibility());
        assertEquals(View.GONE, screen.successLayout.getVisibility());

        // Only shop.example/fake-login is listed, so the bare host passes. A deeper path under the
        // listed one is flagged on the next check.
        check("https://shop.example/", screen.successLayout);
        assertEquals(View.GONE, screen.warningLayout.getVisibility());
        check("https://shop.example/fake-login/step2", screen.warningLayout);
    }

    @Test
    public void unreachableServerOrNoNetworkGiveNoVerdict() throws Exception {
        server.stop(0);
        check("http://login.evil.example/", screen.progressLayout);
        BooleanSupplier failed = () -> ShadowLog.getLogsForTag("UrlScanActivity").stream()
                .anyMatch(log -> log.msg.startsWith("failure: "));
        // Both the failure log under the screen's tag and the dialog appear asynchronously, so the
        // wait covers both.
        ContactPickerTest.idleUntil(() -> failed.getAsBoolean() && ShadowDialog.getLatestDialog() != null);
        assertTrue(failed.getAsBoolean());
        // The failed request takes the progress panel away and says so.
        Dialog failure = ShadowDialog.getLatestDialog();
        assertTrue(failure instanceof SweetAlertDialog);
        assertEquals(View.GONE, screen.progressLayout.getVisibility());
        assertEquals(View.GONE, screen.warningLayout.getVisibility());
        assertEquals(View.GONE, screen.successLayout.getVisibility());

        // With no active network, the click shows a new dialog at once without sending a request.
        // assertNotSame proves this dialog is not the earlier failure dialog.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.scan_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertNotSame(failure, ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, screen.progressLayout.getVisibility());
    }
}
