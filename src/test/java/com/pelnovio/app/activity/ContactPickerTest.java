/*
 * Tests the call-log and SMS contact pickers against one in-memory provider registered under the
 * contacts, call log and SMS authorities. Each table holds {name, phone} rows keyed by URI path,
 * and every query is answered from these arrays. CleanCacheActivityTest and MsgSafeActivityTest
 * also use the provider class and the idleUntil helper.
 */
package com.pelnovio.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.form.BaseListActivity;
import model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerTest {

    /** The device's contacts, call log and SMS: {name, phone} rows by path. */
    public static class DeviceProvider extends ContentProvider {
        /**
         * A path with no entry yields an empty cursor, not an error.
         */
        final Map<String, String[][]> tables = new HashMap<String, String[][]>();
        /**
         * Every insert is recorded here for inspection, but queries never return these values.
         */
        final List<ContentValues> inserted = new ArrayList<ContentValues>();

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Phone-lookup URIs all read /data/phones and keep only rows whose phone equals the
            // URI's last path segment.
            boolean lookup = uri.getPath().startsWith("/phone_lookup/");
            String[][] rows = tables.get(lookup ? "/data/phones" : uri.getPath());
            for (String[] row : rows == null ? new String[0][] : rows) {
                if (!lookup || row[1].equals(uri.getLastPathSegment())) {
                    // A one-column projection gets just the phone. Any other projection must have
                    // exactly two columns in name, phone order, or MatrixCursor rejects the row.
                    cursor.addRow(projection.length == 1 ? new Object[]{row[1]} : row);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { inserted.add(v); return u; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private final DeviceProvider device = new DeviceProvider();

    @Before
    public void setUp() {
        for (String authority : new String[]{"com.android.contacts", "call_log", "sms"}) {
            // All three authorities share one instance, so the tables set below are visible to
            // every picker.
            ShadowContentResolver.registerProviderInternal(authority, device);
        }
        device.tables.put("/data/phones", new String[][]{{"Bob", "+43222"}});
        // The call log repeats +43999 and has a blank number. The test expects just two entries
        // from these four rows.
        device.tables.put("/calls", new String[][]{{"", "+43999"}, {"Bob", "+43222"}, {"", "+43999"}, {"", ""}});
        // SMS rows carry no name, so names must come from the phone lookup: +43222 resolves to Bob
        // and +43777 to nothing.
        device.tables.put("/inbox", new String[][]{{null, "+43222"}, {null, "+43777"}});
    }

    /**
     * Idles the main looper and sleeps 10 ms per try, for at most 300 tries. It returns silently
     * on timeout, so callers must assert the outcome themselves.
     */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * A non-null adapter on the activity's list is taken as the sign that loading has finished.
     */
    private static <T extends BaseListActivity> T loaded(T activity) throws InterruptedException {
        idleUntil(() -> activity.listView.getAdapter() != null);
        return activity;
    }

    @Test
    public void callLogAndSmsListEachNumberOnceAndNameThem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        List<Contact> calls = loaded(Robolectric.buildActivity(CallContactsActivity.class).setup().get()).contacts;
        // Two of four call rows remain. The unnamed +43999 comes first and is labelled Unknown,
        // and Bob follows, which matches the table order.
        assertEquals(2, calls.size());
        assertEquals("+43999", calls.get(0).getPhone());
        assertEquals("Unknown", calls.get(0).getName());
        assertEquals("Bob", calls.get(1).getName());

        List<Contact> senders = loaded(Robolectric.buildActivity(SmsContactsActivity.class).setup().get()).contacts;
        assertEquals(2, senders.size());
        assertEquals("Bob", senders.get(0).getName());
        assertEquals("+43777", senders.get(1).getPhone());
    }

    @Test
    public void pickerAsksForItsPermissionAndClosesWhenDenied() throws Exception {
        SmsContactsActivity picker = Robolectric.buildActivity(SmsContactsActivity.class).setup().get();
        // No permission was granted in this test, so setup has to request READ_SMS and leave the
        // list without an adapter.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(picker.listView.getAdapter());

        // The denial is delivered directly with request code 0, and the picker is expected to
        // finish.
        picker.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_SMS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(picker.isFinishing());
    }
}
