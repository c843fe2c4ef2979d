// Stand-in for ics-openvpn's LaunchVPN: no VPN engine runs here, so it marks the profile named by the extra connected, reports it through VpnStatus and finishes.
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import profiles.ProfileStore;
import vpn.VpnProfile;

public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "com.pelnovio.app.vpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getIntent().getStringExtra(EXTRA_KEY);
        for (VpnProfile profile : ProfileStore.getInstance(this).getAll()) {
            if (profile.getUUID().toString().equals(uuid)) {
                ProfileStore.setActiveProfile(profile);
                VpnStatus.setConnectedVPN(uuid);
                VpnStatus.updateStateString("CONNECTED", "Connected to " + profile.server, 0, ConnectionStatus.LEVEL_CONNECTED);
                break;
            }
        }
        finish();
    }
}
