/*
 * Builds name and number lists from three content providers: the address book, the call log and
 * the SMS inbox. All three public loaders use one private query. It projects a name column and a
 * number column, keeps the order the provider sorts in, and drops blank or repeated numbers. The
 * inbox gives no names, so SMS senders get theirs afterwards from one phone lookup per sender.
 */
package loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.Contact;

/**
 * Reads the numbers the contact pickers offer from the device's providers. Each number is listed
 * once, in the provider's order; blank numbers are skipped.
 */
public class ContactLoader {

    /**
     * Phone numbers of the address book, by name.
     */
    public static List<Contact> load(Context context) {
        // The list is sorted by display name, so a number that two contacts share appears once,
        // under the name that sorts first.
        return query(context, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
    }

    /**
     * Numbers of the call log, latest call first, with the name the log cached for them.
     */
    public static List<Contact> loadContacts(Context context) {
        // Newest calls come first, so a number that was called more than once keeps the cached
        // name and the position of its latest call.
        return query(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.NUMBER, CallLog.Calls.DATE + " DESC");
    }

    /**
     * Senders of received SMS, latest first, named from the address book where it holds them.
     */
    public static List<Contact> loadSmsContacts(Context context) {
        // Passing no name column projects only the address, so every contact starts out with a
        // null name.
        List<Contact> contacts = query(context, Telephony.Sms.Inbox.CONTENT_URI, null,
                Telephony.Sms.ADDRESS, Telephony.Sms.DATE + " DESC");
        for (Contact contact : contacts) {
            // The code runs one lookup query per distinct sender. The number is URI-encoded so
            // that characters such as '+' or '#' stay part of the path.
            List<Contact> known = query(context, Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contact.getPhone())),
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER, null);
            // A sender the address book does not know keeps its null name. When several entries
            // match, the name from the first row is used.
            if (!known.isEmpty()) {
                contact.setName(known.get(0).getName());
            }
        }
        return contacts;
    }

    private static List<Contact> query(Context context, Uri uri, String nameColumn,
            String phoneColumn, String sortOrder) {
        List<Contact> contacts = new ArrayList<Contact>();
        Set<String> seen = new HashSet<String>();
        // The number is always the last column, so index projection.length - 1 finds it with or
        // without a name column: 0 for {address}, 1 for {name, number}.
        String[] projection = nameColumn == null ? new String[]{phoneColumn}
                : new String[]{nameColumn, phoneColumn};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, projection, null, null, sortOrder);
        // The resolver may return null instead of a cursor; the caller then gets an empty list.
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(projection.length - 1);
                // seen.add returns false for a string that is already listed, so only the first
                // row for each exact number is kept. Different formats of the same number count as
                // different numbers.
                if (TextUtils.isEmpty(phone) || !seen.add(phone)) {
                    continue;
                }
                contacts.add(new Contact(nameColumn == null ? null : cursor.getString(0), phone));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
        return contacts;
    }
}
