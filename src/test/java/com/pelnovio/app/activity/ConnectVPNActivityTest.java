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

import java.io.File;

import app.util.PrefsUtils;
import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.activities.DisconnectVPNB;
import de.blinkt.openvpn.core.VpnStatus;
import profiles.ProfileStore;
import server.VpnListServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectVPNActivityTest {

    @Test
    public void downloadsTheServerListThenConnectsAndDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = VpnListServer.start(new File("stubs/vpn-list"), 0);
        ConnectVPNActivity activity;
        try {
            PrefsUtils.setPref(app, DownloadVpnFilesService.KEY_VPN_LIST_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/ovpn.json");
            activity = Robolectric.buildActivity(ConnectVPNActivity.class).setup().get();
            Intent download = shadowOf(app).getNextStartedService();
            assertEquals(DownloadVpnFilesService.class.getName(), download.getComponent().getClassName());
            Robolectric.buildIntentService(DownloadVpnFilesService.class, download).create().get().onHandleIntent(download);
        } finally {
            server.stop(0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_ready).getVisibility());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_profile_list)).getCount());
        assertEquals("75", ProfileStore.getInstance(app).findByName("us1").score);

        activity.findViewById(R.id.rocket_button).performClick();
        Robolectric.buildActivity(LaunchVPN.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertTrue(VpnStatus.isVPNActive());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_connected).getVisibility());
        assertEquals("Germany", ((TextView) activity.findViewById(R.id.tv_country_connected)).getText().toString());

        activity.findViewById(R.id.btn_stop_connected).performClick();
        Robolectric.buildActivity(DisconnectVPNB.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertFalse(VpnStatus.isVPNActive());
    }
}
