/*
 * Runs a restore in two stages around an activity result. execute shows a two-item chooser and
 * starts the file picker; restore later reads the chosen file and writes its contents into the
 * contacts or SMS provider. The activity from execute is kept in a field because every later step
 * uses it for the content resolver and toasts, so execute must run first on the same instance.
 * Contacts go in as one batch of raw-contact and data inserts, while messages are inserted one at
 * a time.
 */
package tools;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.Telephony;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelnovio.app.R;
import com.pelnovio.app.activity.RestoreContactsAndSmsActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import util.PermissionChecks;

/**
 * Asks which backup to restore, lets RestoreContactsAndSmsActivity pick a file (request code 1),
 * and puts its contacts or messages back when the activity hands the file to {@link #restore}.
 */
public class RestoreManager implements ToolAction {

    /**
     * Set by execute and read by restore and both restore helpers.
     */
    public Activity activity;

    @Override
    public void execute(final Activity activity) {
        this.activity = activity;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.restore_title)
                .setItems(new CharSequence[]{activity.getString(R.string.restore_contacts), activity.getString(R.string.restore_sms)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int type) {
                                // Index 0 is contacts, which needs WRITE_CONTACTS. When that
                                // permission is missing, the tap only asks for it and the user has
                                // to choose again. SMS (index 1) is not checked here.
                                if (type == 0 && !PermissionChecks.requestIfMissing(activity, 2, Manifest.permission.WRITE_CONTACTS)) {
                                    return;
                                }
                                Intent intent = new Intent(activity, RestoreContactsAndSmsActivity.class);
                                // The tapped index travels as extra_restore_type and matches the
                                // type values that restore accepts.
                                intent.putExtra("extra_restore_type", type);
                                activity.startActivityForResult(intent, 1);
                            }
                        })
                .show();
    }

    /**
     * Restores a backup file: type 0 is contacts (vCard), 1 is SMS (JSON).
     */
    public void restore(File file, int type) {
        try {
            // Any type other than 0 is treated as SMS.
            int count = type == 0 ? restoreContacts(file) : restoreSms(file);
            Toast.makeText(activity, activity.getString(R.string.restore_done, count), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, R.string.restore_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a contact with its name and numbers for each vCard, in one batch; returns how many.
     */
    public int restoreContacts(File file) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        int count = 0;
        // Index within ops of the current raw-contact insert. The name and number inserts that
        // follow back-reference it to get the new raw contact's id.
        int rawContact = 0;
        for (String line : read(file).split("\n")) {
            if (line.equals("BEGIN:VCARD")) {
                // ops.size() before the add is the index the new insert will take. For example,
                // after one card with a name and two numbers (4 ops), the next card's raw insert
                // sits at index 4.
                rawContact = ops.size();
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());
                count++;
            } else if (line.startsWith("FN:")) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.DISPLAY_NAME, line.substring(3))
                        .build());
            } else if (line.startsWith("TEL")) {
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContact)
                        .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                        .withValue(Phone.NUMBER, line.substring(line.indexOf(':') + 1))
                        .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                        .build());
            }
        }
        // All inserts go through one applyBatch; a file with no cards makes no provider call and
        // returns 0.
        if (!ops.isEmpty()) {
            activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        }
        return count;
    }

    /**
     * Inserts each message of the backup into the SMS provider; returns how many.
     */
    public int restoreSms(File file) throws Exception {
        // The whole file must be one JSON array; a parse error throws before anything is inserted.
        JSONArray messages = new JSONArray(read(file));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            ContentValues values = new ContentValues();
            // Each key becomes a provider column with its value as a string, so the keys must be
            // SMS provider column names, such as those in BackupToolAction.SMS_COLUMNS.
            for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, message.getString(key));
            }
            // Each insert is separate, so a failure partway through leaves the earlier messages in
            // place.
            activity.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        }
        // Counts the messages in the file, not the inserts the provider confirmed.
        return messages.length();
    }

    /**
     * Reads the file as UTF-8 line by line and rejoins the lines with '\n'. readLine strips '\r',
     * so exact matches such as BEGIN:VCARD still work on files with CRLF endings, and non-empty
     * text always ends with a newline.
     */
    public static String read(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } finally {
            // Closing in finally releases the file even when a read fails.
            reader.close();
        }
        return text.toString();
    }
}
