/*
 * Reads the address book and the SMS provider and writes each to a timestamped file, counting the
 * entries for the result toast. execute first checks both read permissions. It then runs
 * backupContacts and backupSms in that order with one shared timestamp, so both files from a run
 * share a name stem. RestoreManager reads these same two formats back.
 */
package tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.widget.Toast;

import com.pelnovio.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import app.util.FileUtils;
import util.PermissionChecks;

/**
 * Backs up the contacts (vCard) and the SMS (JSON) to
 * {@code <external storage>/<app name>/contacts|sms/<millis>.vcf|json}.
 */
public class BackupToolAction implements ToolAction {

    /**
     * Order matters: backupSms stores cursor column i under key SMS_COLUMNS[i], and restoreSms
     * turns each key back into a provider column.
     */
    public static final String[] SMS_COLUMNS = {Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
            Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ};

    @Override
    public void execute(Activity activity) {
        // Without the permissions it asks for them, and the user taps again.
        if (!PermissionChecks.requestIfMissing(activity, 2, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS)) {
            return;
        }
        // The same millisecond value names both files, which ties a contacts backup to its SMS
        // backup.
        long now = System.currentTimeMillis();
        try {
            int contacts = backupContacts(activity, new File(backupDir(activity, "contacts"), now + ".vcf"));
            // If the contacts step throws, the SMS step is never attempted. A failure in the SMS
            // step leaves the contacts file already written.
            int messages = backupSms(activity, new File(backupDir(activity, "sms"), now + ".json"));
            Toast.makeText(activity, activity.getString(R.string.backup_done, contacts, messages), Toast.LENGTH_LONG).show();
        } catch (IOException | JSONException e) {
            Toast.makeText(activity, R.string.backup_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The folder RestoreContactsAndSmsActivity lists for a kind of backup.
     */
    public static File backupDir(Context context, String kind) {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/" + kind);
    }

    /**
     * Writes a vCard for each contact with its phone numbers; returns how many.
     */
    public static int backupContacts(Context context, File file) throws IOException {
        // Rows are sorted by contact id so that all numbers of one contact are next to each other;
        // the loop relies on that order to group them into one card.
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.CONTACT_ID);
        int count = 0;
        StringBuilder out = new StringBuilder();
        long lastId = -1;
        while (cursor != null && cursor.moveToNext()) {
            // A new card starts on the first row or when the contact id changes. Rows with ids 7,
            // 7, 9 give two cards, the first with two TEL lines, and a count of 2.
            if (count == 0 || cursor.getLong(0) != lastId) {
                if (count > 0) {
                    out.append("END:VCARD\n");
                }
                String name = cursor.getString(1);
                // Newlines in the name become spaces because the card is read line by line and a
                // break would end the FN line. A null name gives an empty FN.
                out.append("BEGIN:VCARD\nVERSION:3.0\nFN:").append(name == null ? "" : name.replace('\n', ' ')).append('\n');
                lastId = cursor.getLong(0);
                count++;
            }
            out.append("TEL:").append(cursor.getString(2)).append('\n');
        }
        // Closes the last card. With no rows, whether because the cursor is empty or null, an
        // empty file is still written.
        if (count > 0) {
            out.append("END:VCARD\n");
        }
        if (cursor != null) {
            cursor.close();
        }
        write(file, out.toString());
        return count;
    }

    /**
     * Writes the messages as a JSON array of objects keyed by the SMS provider's columns;
     * returns how many.
     */
    public static int backupSms(Context context, File file) throws IOException, JSONException {
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, SMS_COLUMNS, null, null, null);
        JSONArray messages = new JSONArray();
        while (cursor != null && cursor.moveToNext()) {
            JSONObject message = new JSONObject();
            for (int i = 0; i < SMS_COLUMNS.length; i++) {
                // Every value is read as a string, so date, type and read are stored as text in
                // the JSON.
                message.put(SMS_COLUMNS[i], cursor.getString(i));
            }
            messages.put(message);
        }
        if (cursor != null) {
            cursor.close();
        }
        write(file, messages.toString());
        return messages.length();
    }

    public static void write(File file, String text) throws IOException {
        // mkdirs creates both the app folder and the kind folder in one call when they do not
        // exist.
        file.getParentFile().mkdirs();
        // The text is encoded as UTF-8, the same charset RestoreManager.read decodes with.
        FileUtils.copyToFile(file, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
