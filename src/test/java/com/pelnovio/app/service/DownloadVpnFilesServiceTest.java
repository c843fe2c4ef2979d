/*
 * Checks how DownloadVpnFilesService turns an OpenVPN-style config into a VpnProfile. parse
 * creates the service, feeds the text to parseStream, and returns the profile field. That field
 * holds the parsed server, port, protocol and device, or null when the config is refused.
 */
package com.pelnovio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import vpn.VpnProfile;

@RunWith(RobolectricTestRunner.class)
public class DownloadVpnFilesServiceTest {

    private DownloadVpnFilesService service() {
        // The service is only created. parseStream is called directly rather than through an
        // intent.
        return Robolectric.buildIntentService(DownloadVpnFilesService.class).create().get();
    }

    private VpnProfile parse(String config) {
        DownloadVpnFilesService service = service();
        service.parseStream(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        return service.profile;
    }

    @Test
    public void readsRemoteProtoAndDevAndRefusesBadConfigs() {
        // The remote inside the ca block and the commented remote are both skipped. The first real
        // remote wins, giving vpn.example and 1195, and backup.example is ignored. The device tun0
        // is read as "tun".
        VpnProfile profile = parse("client\nproto tcp\ndev tun0\n<ca>\nremote not.this\n</ca>\n"
                + "# remote nor.this\nremote vpn.example 1195\nremote backup.example\n");
        assertEquals("vpn.example", profile.server);
        assertEquals(1195, profile.port);
        assertEquals("tcp", profile.proto);
        assertEquals("tun", profile.dev);
        // A protocol given on the remote line overrides the proto line, giving "udp".
        assertEquals("udp", parse("proto tcp\nremote vpn.example 1194 udp\n").proto);

        // Each of these is refused with a null profile: no remote, a remote without a host, port
        // 70000 (above 65535), protocol icmp, protocol sctp, and device eth0.
        for (String bad : new String[] {"client\ndev tun\n", "remote\n", "remote vpn.example 70000\n",
                "remote vpn.example 1194 icmp\n", "proto sctp\nremote vpn.example\n", "dev eth0\nremote vpn.example\n"}) {
            assertNull(bad, parse(bad));
        }
    }
}
