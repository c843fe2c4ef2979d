/*
 * Tests the blocklist screen: adding a number picked from contacts or typed in, changing its mode,
 * deleting it, and refusing incomplete input. Numbers are added through an AlertDialog whose call
 * and SMS checkboxes set the mode. Rows are read by asking the list adapter for a fresh view of
 * position 0 rather than from laid-out children.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnovio.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgSafeActivityTest {

    /**
     * Works on whatever dialog was shown last, so it must follow the menu click that opened the
     * block dialog; the idle afterwards lets the screen refresh.
     */
    private static void confirm(boolean call, boolean sms) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.blacklist_check_call)).setChecked(call);
        ((CheckBox) dialog.findViewById(R.id.blacklist_check_sms)).setChecked(sms);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(MsgSafeActivity screen) {
        return screen.findViewById(R.id.blacklist_list);
    }

    private static View row(MsgSafeActivity screen) {
        // A new view is built on each call, so it reflects the adapter's current data without a
        // layout pass.
        return list(screen).getAdapter().getView(0, null, list(screen));
    }

    @Test
    public void numberPickedFromContactsIsBlockedEditedAndDeleted() throws Exception {
        // A separate provider holding only Ann's number backs the contacts picker in this test.
        ContactPickerTest.DeviceProvider device = new ContactPickerTest.DeviceProvider();
        device.tables.put("/data/phones", new String[][]{{"Ann", "+43111"}});
        ShadowContentResolver.registerProviderInternal("com.android.contacts", device);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MsgSafeActivity screen = Robolectric.buildActivity(MsgSafeActivity.class).setup().get();
        // The empty view showing on an empty blocklist is the sign that loading has finished.
        ContactPickerTest.idleUntil(() -> screen.findViewById(R.id.blacklist_empty).getVisibility() == View.VISIBLE);

        // Pick Ann in the contacts picker; her number comes back into the block dialog.
        shadowOf(screen).clickMenuItem(R.id.menu_add_from_contacts);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Building ContactsActivity from the captured request intent runs the picker the way the
        // screen launched it.
        ContactsActivity picker = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
        ContactPickerTest.idleUntil(() -> picker.listView.getAdapter() != null);
        picker.listView.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Passing the picker's result intent back gives the screen the picked number, which then
        // appears in the block dialog.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("+43111", ((EditText) dialog.findViewById(R.id.blacklist_edit_phone)).getText().toString());
        confirm(true, false);
        assertEquals(1, list(screen).getAdapter().getCount());
        // Only calls were ticked, so the row's type reads Calls.
        assertEquals("Calls", ((TextView) row(screen).findViewById(R.id.blacklist_item_type)).getText().toString());

        // Blocking the same number again changes its mode instead of adding a row.
        shadowOf(screen).clickMenuItem(R.id.menu_add_manually);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.blacklist_edit_phone)).setText("+43111");
        confirm(true, true);
        assertEquals(1, list(screen).getAdapter().getCount());
        assertEquals("Calls SMS", ((TextView) row(screen).findViewById(R.id.blacklist_item_type)).getText().toString());
        // With both boxes ticked the store keeps mode 3 for this number.
        assertEquals(3, screen.store.findByPhone("+43111").getMode());

        row(screen).findViewById(R.id.blacklist_item_delete).performClick();
        // Deleting asks for confirmation first, and the message names the number being removed.
        assertEquals("Remove from the blocklist: +43111",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the positive button and an idle, the number is gone from the store and the empty
        // view is back.
        assertNull(screen.store.findByPhone("+43111"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.blacklist_empty).getVisibility());
    }

    @Test
    public void blankNumberOrNoModeSavesNothing() throws Exception {
        MsgSafeActivity screen = Robolectric.buildActivity(MsgSafeActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.menu_add_manually);
        // The phone field is left blank, so confirming shows a toast and saves nothing.
        confirm(true, true);
        assertEquals("Enter a phone number", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.menu_add_manually);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.blacklist_edit_phone)).setText("+43111");
        // A number with neither box ticked is refused with its own toast and never stored.
        confirm(false, false);
        assertEquals("Choose calls, SMS or both", ShadowToast.getTextOfLatestToast());
        assertNull(screen.store.findByPhone("+43111"));
    }
}
