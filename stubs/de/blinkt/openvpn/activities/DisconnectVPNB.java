// Stand-in for ics-openvpn's disconnect screen: marks the active profile disconnected, reports it through VpnStatus and finishes with RESULT_OK.
package de.blinkt.openvpn.activities;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;
import profiles.ProfileStore;

public class DisconnectVPNB extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileStore.setActiveProfile(null);
        VpnStatus.updateStateString("NOPROCESS", "Disconnected", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        setResult(RESULT_OK);
        finish();
    }
}
