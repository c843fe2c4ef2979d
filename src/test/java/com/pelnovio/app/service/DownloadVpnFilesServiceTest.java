package com.pelnovio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.util.PrefsUtils;
import profiles.ProfileStore;
import server.VpnListServer;
import vpn.VpnProfile;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadVpnFilesServiceTest {

    private DownloadVpnFilesService service() {
        return Robolectric.buildIntentService(DownloadVpnFilesService.class).create().get();
    }

    @Test
    public void downloadsTheListAndStoresItsProfiles() throws Exception {
        HttpServer server = VpnListServer.start(new File("stubs/vpn-list"), 0);
        try {
            PrefsUtils.setPref(RuntimeEnvironment.getApplication(), DownloadVpnFilesService.KEY_VPN_LIST_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/ovpn.json");
            service().onHandleIntent(new Intent());
        } finally {
            server.stop(0);
        }
        ProfileStore store = ProfileStore.getInstance(RuntimeEnvironment.getApplication());
        VpnProfile de = store.findByName("de1");
        assertEquals("de", de.country);
        assertEquals("90", de.score);
        assertEquals("de1.vpn.provider.example", de.server);
        VpnProfile us = store.findByName("us1");
        assertEquals("tcp", us.proto);
        assertEquals(443, us.port);
        assertEquals("tap", us.dev);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Activity.RESULT_OK, sent.get(sent.size() - 1).getIntExtra("download_result", 0));
    }

    private VpnProfile parse(String config) {
        DownloadVpnFilesService service = service();
        service.parseStream(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        return service.profile;
    }

    @Test
    public void readsRemoteProtoAndDevAndRefusesBadConfigs() {
        VpnProfile profile = parse("client\nproto tcp\ndev tun0\n<ca>\nremote not.this\n</ca>\n"
                + "# remote nor.this\nremote vpn.example 1195\nremote backup.example\n");
        assertEquals("vpn.example", profile.server);
        assertEquals(1195, profile.port);
        assertEquals("tcp", profile.proto);
        assertEquals("tun", profile.dev);
        assertEquals("udp", parse("proto tcp\nremote vpn.example 1194 udp\n").proto);

        for (String bad : new String[] {"client\ndev tun\n", "remote\n", "remote vpn.example 70000\n",
                "remote vpn.example 1194 icmp\n", "proto sctp\nremote vpn.example\n", "dev eth0\nremote vpn.example\n"}) {
            assertNull(bad, parse(bad));
        }
    }
}
