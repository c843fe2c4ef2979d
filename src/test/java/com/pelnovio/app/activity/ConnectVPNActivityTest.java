/*
 * Drives the VPN screen through a full cycle against a local HTTP server that serves the server
 * list from stubs/vpn-list. The list URL is saved in preferences before the activity starts. Each
 * download step takes the service intent the screen started and runs it on the test thread, so the
 * main looper has to be idled afterwards to reach the UI. The test covers a first download, a
 * connection that drops before it is up and sets off a second download, then a successful connect
 * and a disconnect.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnovio.app.R;
import com.pelnovio.app.service.DownloadVpnFilesService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import app.util.PrefsUtils;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.activities.DisconnectVPNB;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import profiles.ProfileStore;
import server.VpnListServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectVPNActivityTest {

    @Test
    public void downloadsTheServerListThenConnectsAndDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpServer server = VpnListServer.start(new File("stubs/vpn-list"), 0);
        ConnectVPNActivity activity;
        try {
            PrefsUtils.setPref(app, DownloadVpnFilesService.KEY_VPN_LIST_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/ovpn.json");
            activity = Robolectric.buildActivity(ConnectVPNActivity.class).setup().get();
            download(app);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ready).getVisibility());
            assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_profile_list)).getCount());
            // The score for us1 must come from the served list, which shows the download was
            // parsed and stored.
            assertEquals("75", ProfileStore.getInstance(app).findByName("us1").score);

            // The connection drops before it is up: the screen downloads the list again, and the
            // connect check no longer switches it to the waiting layout.
            activity.findViewById(R.id.rocket_button).performClick();
            // The requested launcher activity is taken off the queue but never run, so the status
            // update below arrives as though connecting failed.
            shadowOf(activity).getNextStartedActivity();
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            // The check counts the device's wall clock: its 30 s are over.
            ReflectionHelpers.setField(activity, "lastCheckTime", 0L);
            // One second of looper time runs whatever tasks fall due in it, so the screen can
            // react to the dropped state.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_downloading).getVisibility());
            // The second pass stores no server twice and still reports the list ready.
            download(app);
        } finally {
            // Stopping in finally frees the port even if an assertion fails; both downloads have
            // already run by this point.
            server.stop(0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ready).getVisibility());
        assertEquals(2, ProfileStore.getInstance(app).getAll().size());

        activity.findViewById(R.id.rocket_button).performClick();
        // The click only requests LaunchVPN; building that activity from the captured intent is
        // what brings the VPN up here.
        Robolectric.buildActivity(LaunchVPN.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertTrue(VpnStatus.isVPNActive());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_connected).getVisibility());
        // The country text must come from the served list.
        assertEquals("Germany", ((TextView) activity.findViewById(R.id.tv_country_connected)).getText().toString());

        activity.findViewById(R.id.btn_stop_connected).performClick();
        // As with connecting, the stop button only requests DisconnectVPNB, and building it is
        // what ends the VPN.
        Robolectric.buildActivity(DisconnectVPNB.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertFalse(VpnStatus.isVPNActive());
    }

    private static void download(Application app) {
        // Takes the oldest recorded service start and fails unless it targets the download
        // service, so each call consumes exactly one start.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadVpnFilesService.class.getName(), download.getComponent().getClassName());
        // Calling onHandleIntent directly on the created service runs the download synchronously
        // instead of on a worker thread.
        Robolectric.buildIntentService(DownloadVpnFilesService.class, download).create().get().onHandleIntent(download);
    }
}
