/*
 * Puts a ListView on screen in bindViews, checks permissions in setupOptional and wires row taps
 * in bindListeners, so listView must exist before the other two use it. Loading starts at once
 * when the check returns true, and otherwise from onRequestPermissionsResult once every requested
 * permission is granted. startLoading reads contacts off the UI thread, then posts back to it to
 * swap in the contacts field and a new adapter. The adapter and the tap handler both read that
 * shared field.
 */
package app.form;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import model.Contact;
import util.PermissionChecks;

/**
 * A contact picker. It asks for the permissions the screen names, loads the screen's contacts on a
 * worker thread and lists them; a tap returns the number as the "contact_phone" extra. A denied
 * permission closes the screen with no result.
 */
abstract public class BaseListActivity extends BaseActivity {

    public ListView listView;

    /**
     * Replaced as a whole on the UI thread when a load finishes. The adapter and the tap handler
     * read this field on each call, so they see the new list.
     */
    public List<Contact> contacts = new ArrayList<Contact>();

    /**
     * Reads the contacts to offer. Runs on a worker thread.
     */
    public abstract List<Contact> loadContacts();

    /**
     * The permissions loadContacts needs.
     */
    public abstract String[] getRequiredPermissions();

    @Override
    public void bindViews() {
        listView = new ListView(this);
        setContentView(listView);
    }

    @Override
    public void setupOptional() {
        // Request code 0 is not checked in onRequestPermissionsResult, which handles every result
        // alike. When this returns false, loading waits for that callback.
        if (PermissionChecks.requestIfMissing(this, 0, getRequiredPermissions())) {
            startLoading();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, which counts as a denial.
        boolean granted = grantResults.length > 0;
        // One denial clears granted. For example, results {GRANTED, DENIED} give true & true, then
        // true & false = false, and the screen closes.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            startLoading();
        } else {
            finish();
        }
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position indexes contacts directly because the adapter shows this same list in
                // the same order.
                data.putExtra("contact_phone", contacts.get(position).getPhone());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void startLoading() {
        // loadContacts runs on the new thread. Only the posted runnable touches contacts and
        // listView, since views must be changed on the UI thread.
        new Thread() {
            public void run() {
                final List<Contact> loaded = loadContacts();
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Assigning the list and setting a fresh adapter in the same UI step keeps
                        // getCount in step with the rows shown.
                        contacts = loaded;
                        listView.setAdapter(new ContactAdapter());
                    }
                });
            }
        }.start();
    }

    /**
     * Shows each contact's name above its number.
     */
    class ContactAdapter extends BaseAdapter {
        public int getCount() {
            return contacts.size();
        }

        public Contact getItem(int position) {
            return contacts.get(position);
        }

        public long getItemId(int position) {
            // The row position serves as the id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, and only otherwise inflates the
            // two-line platform layout.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Contact contact = getItem(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.getName());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(contact.getPhone());
            return convertView;
        }
    }
}
