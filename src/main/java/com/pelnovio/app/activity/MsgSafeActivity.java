/*
 * Shows the list of blacklist entries and lets the user add, edit and delete them. Each entry
 * holds a phone number and a mode bit set: 1 for calls, 2 for SMS, 3 for both. Entries load from
 * BlacklistManager in pages of 20 on a background thread and are appended to the shared entries
 * vector on the UI thread. refreshViews then switches between the list and the empty view. New
 * numbers come from a manual dialog, or from picker activities whose returned phone prefills that
 * dialog. setupOptional creates the store and adapter and starts the first load, so it relies on
 * bindViews having already assigned the views.
 */
package com.pelnovio.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnovio.app.R;

import androidx.appcompat.app.AlertDialog;

import app.blocklist.BlacklistManager;
import app.form.BaseMenuActivity;
import bean.BlacklistEntry;

import java.util.List;
import java.util.Vector;

public class MsgSafeActivity extends BaseMenuActivity {
    private EditText edPhone;
    private ListView listView;
    private MsgAdapter adapter;
    private CheckBox cbCall;
    private CheckBox cbSms;
    private TextView emptyView;

    /**
     * Shared by the inner classes; it returns the live vector, so changes made through it are what
     * the adapter and the paging code see.
     */
    private Vector<BlacklistEntry> getEntries() {
        return this.entries;
    }

    @Override
    public void bindListeners() {
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Load more once scrolling stops on the last item
                if (scrollState == 0 && view.getLastVisiblePosition() == MsgSafeActivity.this.getEntries().size() - 1) {
                    MsgSafeActivity.this.loadNextPage();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Reads rows straight from the entries vector by position; getItem and getItemId return
     * placeholder values, so nothing can rely on them.
     */
    public class MsgAdapter extends BaseAdapter {
        public int getCount() {
            return MsgSafeActivity.this.getEntries().size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycles rows through the ViewHolder kept as the row tag, so findViewById runs only when
         * a row is first inflated; every call then rebinds the number, the mode label and the
         * delete handler for this position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(MsgSafeActivity.this, R.layout.item_blacklist, null);
                holder.setNumberView(convertView.findViewById(R.id.blacklist_item_number));
                holder.setTypeView(convertView.findViewById(R.id.blacklist_item_type));
                holder.setDeleteButton(convertView.findViewById(R.id.blacklist_item_delete));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final BlacklistEntry entry = MsgSafeActivity.this.getEntries().get(position);
            holder.getNumberView().setText(entry.getPhone());
            // Mode 1 shows the call label, 2 the SMS label and 3 both labels joined by a space;
            // any other value leaves the TextView with whatever text it already holds.
            switch (entry.getMode()) {
                case 1:
                    holder.getTypeView().setText(R.string.blacklist_mode_call);
                    break;
                case 2:
                    holder.getTypeView().setText(R.string.blacklist_mode_sms);
                    break;
                case 3:
                    holder.getTypeView().setText(MsgSafeActivity.this.getString(R.string.blacklist_mode_call) + " " + MsgSafeActivity.this.getString(R.string.blacklist_mode_sms));
                    break;
            }
            // The listener captures this row's entry and position at bind time, and each getView
            // call replaces it with a new one.
            holder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(MsgSafeActivity.this).setTitle(R.string.blacklist_delete_title).setMessage(MsgSafeActivity.this.getString(R.string.blacklist_delete_message) + entry.getPhone()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The in-memory list changes only when the store reports a successful
                            // removal; on failure the list is left as it was and a failure toast
                            // is shown.
                            if (MsgSafeActivity.this.store.removeEntry(entry.getPhone())) {
                                Toast.makeText(MsgSafeActivity.this, R.string.blacklist_deleted, Toast.LENGTH_SHORT).show();
                                MsgSafeActivity.this.getEntries().remove(position);
                                MsgSafeActivity.this.refreshViews();
                                // If the deletion leaves exactly 10 entries, another page is
                                // requested, which asks the store for up to 20 rows starting at
                                // offset 10.
                                if (MsgSafeActivity.this.getEntries().size() == 10) {
                                    MsgSafeActivity.this.loadNextPage();
                                    return;
                                }
                                return;
                            }
                            Toast.makeText(MsgSafeActivity.this, R.string.blacklist_delete_failed, Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
                }
            });
            return convertView;
        }
    }

    /**
     * Caches the three child views of one list row; each setter stores its argument and also
     * returns it.
     */
    static class ViewHolder {
        private ImageView deleteButton;
        private TextView numberView;
        private TextView typeView;

        ViewHolder() {
        }

        ImageView getDeleteButton() {
            return this.deleteButton;
        }

        public ImageView setDeleteButton(ImageView deleteButton) {
            this.deleteButton = deleteButton;
            return deleteButton;
        }

        TextView getNumberView() {
            return this.numberView;
        }

        public TextView setNumberView(TextView numberView) {
            this.numberView = numberView;
            return numberView;
        }

        TextView getTypeView() {
            return this.typeView;
        }

        public TextView setTypeView(TextView typeView) {
            this.typeView = typeView;
            return typeView;
        }
    }

    private ProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * The list, progress bar and empty view found here are used by bindListeners, setupOptional
     * and refreshViews.
     */
    @Override
    public void bindViews() {
        setContentView(R.layout.activity_blacklist);
        this.progressBar = findViewById(R.id.blacklist_progress);
        this.emptyView = findViewById(R.id.blacklist_empty);
        this.listView = findViewById(R.id.blacklist_list);
    }

    /**
     * Created in setupOptional; every page query, lookup, insert, update and delete goes through
     * it.
     */
    public BlacklistManager store;
    /**
     * Rows loaded so far, with saved or updated entries placed at index 0; its size doubles as the
     * offset for the next page query.
     */
    private Vector<BlacklistEntry> entries = new Vector(0);

    /**
     * Opens the edit dialog for any returned Intent without checking the request or result code; a
     * missing contact_phone extra gives null, and the dialog then opens with a blank number.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String phone = data.getStringExtra("contact_phone");
            showEditDialog(phone);
        }
    }

    /**
     * All three pickers use request code 0, so onActivityResult handles their results alike; super
     * still runs after each item is handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_from_contacts:
                openContacts();
                break;
            case R.id.menu_add_from_call_log:
                openCallContacts();
                break;
            case R.id.menu_add_from_sms:
                openSmsContacts();
                break;
            case R.id.menu_add_manually:
                showAddDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openContacts() {
        startActivityForResult(new Intent(this, ContactsActivity.class), 0);
    }

    private void openCallContacts() {
        startActivityForResult(new Intent(this, CallContactsActivity.class), 0);
    }

    private void openSmsContacts() {
        startActivityForResult(new Intent(this, SmsContactsActivity.class), 0);
    }

    private ProgressBar progressBar;
    /**
     * Holds the most recent loader; a new one starts only when none is alive, so two loads never
     * query the store at the same time.
     */
    private Thread loadThread;

    // Loads the next page of 20 entries in the background unless a load is already running
    private void loadNextPage() {
        // The progress bar is shown even when a load is already running; the running thread's UI
        // callback hides it again.
        this.progressBar.setVisibility(View.VISIBLE);
        if (this.loadThread == null || !this.loadThread.isAlive()) {
            this.loadThread = new Thread() {
                public void run() {
                    // The offset is the list size read on the worker thread; with 40 rows loaded,
                    // this asks for rows 40 through 59.
                    final List<BlacklistEntry> entries = MsgSafeActivity.this.store.getEntriesPage(MsgSafeActivity.this.getEntries().size(), 20);
                    // An empty page ends paging: with nothing loaded at all, refreshViews shows
                    // the empty view; otherwise a toast says there is nothing more.
                    if (entries.size() == 0) {
                        MsgSafeActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                MsgSafeActivity.this.getProgressBar().setVisibility(View.GONE);
                                if (MsgSafeActivity.this.getEntries().size() == 0) {
                                    MsgSafeActivity.this.refreshViews();
                                } else {
                                    Toast.makeText(MsgSafeActivity.this, R.string.blacklist_no_more, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        MsgSafeActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // Appending on the UI thread keeps the vector's growth in step
                                // with the notifyDataSetChanged call in refreshViews.
                                MsgSafeActivity.this.getEntries().addAll(entries);
                                MsgSafeActivity.this.getProgressBar().setVisibility(View.GONE);
                                MsgSafeActivity.this.refreshViews();
                            }
                        });
                    }
                }
            };
            this.loadThread.start();
        }
    }

    private void showAddDialog() {
        showEditDialog(null);
    }

    /**
     * Validates the dialog input and builds the mode bits. It then either updates the stored entry
     * for that number or inserts a new one, and moves the saved entry to the top of the list.
     */
    private void saveEntry() {
        String phone = this.edPhone.getText().toString().trim();
        // The number is trimmed first, so input made only of spaces counts as empty.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.blacklist_phone_empty, Toast.LENGTH_SHORT).show();
        } else if (this.cbCall.isChecked() || this.cbSms.isChecked()) {
            // Both boxes checked gives 1 | 2 = 3; SMS alone gives 2.
            int mode = 0;
            if (this.cbCall.isChecked()) {
                mode = 1;
            }
            if (this.cbSms.isChecked()) {
                mode |= 2;
            }
            // An existing number gets its mode updated rather than a second entry; that object is
            // taken out of the list and reinserted at index 0.
            BlacklistEntry entry = this.store.findByPhone(phone);
            if (entry != null) {
                BlacklistEntry entry1 = entry;
                entry1.setMode(mode);
                if (this.store.updateMode(entry)) {
                    this.entries.remove(entry);
                    this.entries.add(0, entry);
                    Toast.makeText(this, R.string.blacklist_saved, Toast.LENGTH_SHORT).show();
                    refreshViews();
                    return;
                }
                Toast.makeText(this, R.string.blacklist_save_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            BlacklistEntry entry2 = new BlacklistEntry(0, phone, mode);
            // A new entry joins the front of the list only after the store accepts it.
            if (this.store.addEntry(entry2)) {
                Toast.makeText(this, R.string.blacklist_saved, Toast.LENGTH_SHORT).show();
                this.entries.add(0, entry2);
                refreshViews();
                return;
            }
            Toast.makeText(this, R.string.blacklist_save_failed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.blacklist_mode_empty, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses between the empty view and the list by list size; the adapter is notified only when
     * the list is shown.
     */
    private void refreshViews() {
        if (this.entries.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.listView.setVisibility(View.GONE);
            return;
        }
        this.listView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Each call inflates a fresh dialog and points edPhone, cbCall and cbSms at its views, which
     * saveEntry reads when OK is pressed.
     */
    private void showEditDialog(String phone) {
        View content = View.inflate(this, R.layout.dialog_blacklist_edit, null);
        this.edPhone = content.findViewById(R.id.blacklist_edit_phone);
        this.cbCall = content.findViewById(R.id.blacklist_check_call);
        this.cbSms = content.findViewById(R.id.blacklist_check_sms);
        if (!TextUtils.isEmpty(phone)) {
            this.edPhone.setText(phone);
        }
        new AlertDialog.Builder(this).setTitle(R.string.blacklist_edit_title).setView(content).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MsgSafeActivity.this.saveEntry();
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Needs listView and progressBar already bound, since it attaches the adapter and starts the
     * first page load.
     */
    @Override
    public void setupOptional() {
        this.store = new BlacklistManager(this);
        this.adapter = new MsgAdapter();
        this.listView.setAdapter(this.adapter);
        loadNextPage();
    }

    /**
     * Hands the title and options-menu resources to BaseMenuActivity.
     */
    public MsgSafeActivity() {
        super(R.string.title_blacklist, R.menu.menu_blacklist);
    }
}
