package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelnovio.app.R;
import com.pelnovio.app.application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewAppScanActivity2Test {

    @Test
    public void malwareShowsTheThreatPanelWhoseButtonUninstallsThePackage() {
        Activity screen = open(true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_threat_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_scan_clean_panel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_threat_remove_ads).getVisibility());

        screen.findViewById(R.id.app_scan_uninstall).performClick();
        Intent uninstall = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.UNINSTALL_PACKAGE", uninstall.getAction());
        assertEquals("package:com.example.scanned", uninstall.getDataString());
    }

    @Test
    public void cleanShowsTheCleanPanelAndAProUserNoAdOffer() {
        ((application) RuntimeEnvironment.getApplication()).updateToPro(true);
        Activity screen = open(false);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_clean_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_scan_threat_panel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.app_scan_clean_remove_ads).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.app_scan_shield).getVisibility());
    }

    Activity open(boolean malware) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewAppScanActivity2.class)
                .putExtra("packagename", "com.example.scanned").putExtra("result", malware);
        return Robolectric.buildActivity(NewAppScanActivity2.class, intent).setup().get();
    }
}
