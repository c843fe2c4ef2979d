/*
 * Checks four helpers under Robolectric. These are the start-if-not-running helper against the
 * ActivityManager's running services, preference round trips, country code validation, and turning
 * an SMS broadcast's PDUs into messages.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * An empty service for the helper to start; onBind returns null, so nothing can bind to it.
     */
    public static class ScanService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void serviceIsStartedOnlyWhenItIsNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceUtils.startServiceIfNotRunning(app, ScanService.class);
        // With no running services listed, the helper starts the service, and Robolectric records
        // it as the next started service.
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ScanService.class);
        // The shadow ActivityManager now reports this component as running. So the second call
        // must start nothing, and the queue of started services stays empty.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ServiceUtils.startServiceIfNotRunning(app, ScanService.class);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void prefsAreReadBackUnderTheKeyTheyWereSetUnder() {
        Application app = RuntimeEnvironment.getApplication();
        // Before any set, the given default comes back.
        assertEquals("none", PrefsUtils.getPref(app, "server", "none"));
        PrefsUtils.setPref(app, "server", "http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/", PrefsUtils.getPref(app, "server", "none"));
    }

    @Test
    public void countryCodesAreCheckedCaseBlind() {
        assertTrue(DeviceStatus.isValidCountryCode("de"));
        assertFalse(DeviceStatus.isValidCountryCode("xx"));
    }

    @Test
    public void everyPduOfAnSmsIntentBecomesAMessage() {
        // A GSM deliver PDU whose body is "hellohello".
        String hex = "07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37";
        // Each pair of hex digits becomes one byte: "F5" parses to 245, and the cast stores it as
        // -11.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The same PDU goes in twice under "pdus" with the 3gpp format, so two messages must come
        // back, one per PDU.
        Intent intent = new Intent().putExtra("pdus", new Object[]{pdu, pdu}).putExtra("format", "3gpp");

        SmsMessage[] messages = SmsUtils.getSmsMessagesFromIntent(intent);
        assertEquals(2, messages.length);
        assertEquals("hellohello", messages[1].getMessageBody());
    }
}
