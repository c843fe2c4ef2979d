/*
 * Checks that the vulnerability screen lists the flaws that apply to the running Android version
 * and that fixing them is remembered. open builds the screen and idles the looper so the list is
 * filled. fixFirst presses the fix button on the top row and advances the looper so the fix's
 * delayed work runs. The test fixes entries one by one and reopens the screen to check that the
 * shared preferences "VULNERABILITY" keep each fix. After the last fix it checks the completion
 * dialog and the rating prompt.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;
import com.pelnovio.app.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VulnerabilitiesActivityTest {

    private static VulnerabilitiesActivity open() {
        VulnerabilitiesActivity screen = Robolectric.buildActivity(VulnerabilitiesActivity.class).setup().get();
        // Work posted while the screen is set up must run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void fixFirst(VulnerabilitiesActivity screen) {
        screen.listView.getChildAt(0).findViewById(R.id.fix_button).performClick();
        // The screen, touched after key navigation while the fix is shown, lays the list out again.
        screen.listView.onTouchModeChanged(true);
        // The 1500 ms of looper time lets the delayed steps after a fix finish, such as removing
        // the row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void entriesForThisAndroidVersionAreListedUntilFixed() {
        VulnerabilitiesActivity screen = open();
        // SDK 35: USB debugging, unknown apps and screen lock; the older versions' flaws are left out.
        assertEquals(3, screen.listView.getAdapter().getCount());
        assertTrue(((TextView) screen.listView.getChildAt(0).findViewById(R.id.name_view)).getText()
                .toString().startsWith("USB debugging lets"));

        fixFirst(screen);
        assertEquals(2, screen.listView.getAdapter().getCount());
        // The USB debugging entry is stored under id 6. A freshly opened screen then lists 2, so
        // the fix survives in preferences rather than only in this screen's adapter.
        assertTrue(screen.getSharedPreferences("VULNERABILITY", Context.MODE_PRIVATE)
                .getBoolean("PREF_VULNERABILITY_ID_6", false));
        assertEquals(2, open().vulnerabilities.size());

        fixFirst(screen);
        fixFirst(screen);
        // The combined flag is set only once every listed entry has been fixed.
        assertTrue(screen.getSharedPreferences("VULNERABILITY", Context.MODE_PRIVATE)
                .getBoolean("PREF_FIX_VULNERABILITIES", false));
        assertEquals(0, open().vulnerabilities.size());

        // Confirming the last fix shows the all-fixed tick and asks for a rating.
        SweetAlertDialog done = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> ok = new ArrayList<View>();
        // The dialog's confirm button is found by its "OK" text, since the test holds no reference
        // to it.
        done.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rating_container).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
