package k5;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Mobile Ads request builder that collects mediation extras: keeps each
 * adapter's and custom event's extras by class name, and each NetworkExtras by its class.
 */
public final class zv {
    public final Bundle a = new Bundle();
    public final Bundle b = new Bundle();
    public final Map<Class<? extends NetworkExtras>, NetworkExtras> c = new HashMap<>();

    /** Adds the extras for a mediation adapter. */
    public void o(Class<? extends MediationAdapter> adapterClass, Bundle extras) {
        a.putBundle(adapterClass.getName(), extras);
    }

    /** Adds the extras for a custom event. */
    public void p(Class<? extends CustomEvent> customEventClass, Bundle extras) {
        b.putBundle(customEventClass.getName(), extras);
    }

    /** Adds a network's extras object. */
    public void n(NetworkExtras networkExtras) {
        c.put(networkExtras.getClass(), networkExtras);
    }
}
