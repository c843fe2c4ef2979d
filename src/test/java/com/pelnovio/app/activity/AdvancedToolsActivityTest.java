/*
 * Drives the tools screen through an SMS backup and restore against a fake content provider. It
 * also checks that deleting backups in the restore picker acts only on the current selection. The
 * picker is built from the intent the tools screen started, and its result goes back through
 * receiveResult.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.ListView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdvancedToolsActivityTest {

    @Test
    public void smsBackedUpAreRestoredFromThePickedFile() {
        ContactPickerTest.DeviceProvider device = new ContactPickerTest.DeviceProvider();
        device.tables.put("", new String[][]{{"+43111", "hello", "1700000000000", "1", "1"}});
        // One provider instance answers both the contacts and the sms authorities, so what the
        // backup reads and what the restore writes meet in the same object.
        ShadowContentResolver.registerProviderInternal("com.android.contacts", device);
        ShadowContentResolver.registerProviderInternal("sms", device);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        AdvancedToolsActivity tools = Robolectric.buildActivity(AdvancedToolsActivity.class).setup().get();
        // Row 1 is the backup tool, and its toast reports zero contacts and the one message row.
        tools.toolsList.performItemClick(null, 1, 0);
        assertEquals("Backed up 0 contacts and 1 messages", ShadowToast.getTextOfLatestToast());

        // Restore, SMS, then the backup file the picker lists.
        tools.toolsList.performItemClick(null, 2, 0);
        // Item 1 of the restore dialog picks SMS, and idling lets the screen start the picker for
        // a result.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(tools).getNextStartedActivityForResult().intent;
        RestoreContactsAndSmsActivity picker = Robolectric.buildActivity(RestoreContactsAndSmsActivity.class, pick).setup().get();
        ((ListView) picker.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        // Forwards the picker's result code and data to the tools screen, which then restores from
        // the chosen file.
        shadowOf(tools).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Restored 1", ShadowToast.getTextOfLatestToast());
        // inserted records what the restore wrote, so the message must come back with its original
        // body and address.
        assertEquals("hello", device.inserted.get(0).getAsString("body"));
        assertEquals("+43111", device.inserted.get(0).getAsString("address"));
    }

    @Test
    public void deletingBackupsRemovesOnlyThoseCheckedInTheLastSelection() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/sms");
        dir.mkdirs();
        File older = new File(dir, "1700000000000.xml");
        File newer = new File(dir, "1700000001000.xml");
        assertTrue(older.createNewFile() && newer.createNewFile());
        RestoreContactsAndSmsActivity picker = Robolectric.buildActivity(RestoreContactsAndSmsActivity.class,
                new Intent().putExtra("extra_restore_type", 1)).setup().get();
        // The test doesn't fix the picker's row order, so it looks up the older file's row and
        // takes 1 - olderRow as the other of the two.
        int olderRow = picker.fileNames.indexOf(older.getName());

        // One selection is left without deleting, the next deletes the other file.
        picker.listView.setItemChecked(olderRow, true);
        // Checking a row opens the list's multi-choice action mode, read from a private field;
        // finishing it ends that selection without deleting.
        ReflectionHelpers.<ActionMode>getField(picker.listView, "mChoiceActionMode").finish();
        picker.listView.setItemChecked(1 - olderRow, true);
        // A new selection holding only the newer file runs the delete item straight from the
        // action mode's menu.
        ReflectionHelpers.<ActionMode>getField(picker.listView, "mChoiceActionMode").getMenu().performIdentifierAction(R.id.delete, 0);
        assertTrue(older.exists());
        assertFalse(newer.exists());
    }
}
