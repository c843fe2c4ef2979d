/*
 * Lists the contact or SMS backup files kept in a folder on external storage, picked by the
 * restore type in the launching intent, and shows each file by a date taken from its name. A tap
 * returns the chosen file and the type to the caller and closes the screen. A long press starts a
 * multi-select mode whose delete action removes the checked files and rebuilds the list.
 * fileNames, fileDates and checkedPositions are shared by these paths and indexed by list
 * position.
 */
package com.pelnovio.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.form.BaseActivity;

import com.pelnovio.app.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RestoreContactsAndSmsActivity extends BaseActivity {
    public RestoreContactsAndSmsActivity() {
        super(R.string.title_restore);
    }

    public ListView listView;
    public ArrayAdapter<String> adapter;

    /**
     * Holds list positions in the order they were checked, so it must be cleared whenever the list
     * is rebuilt or the positions go stale.
     */
    public List<Integer> checkedPositions = new ArrayList<>();
    /**
     * Parallel lists: index i of fileDates is the label shown for the file at index i of
     * fileNames.
     */
    public List<String> fileNames, fileDates;

    /**
     * Only 0 (contacts) and 1 (SMS) have a folder; any other value leaves the list empty.
     */
    public int restoreType;

    public File backupDir;

    @Override
    public void bindViews() {
        setContentView(R.layout.activity_restore);
        listView = findViewById(R.id.listview);
    }

    @Override
    public void setupOptional() {
        Intent intent = getIntent();
        restoreType = intent.getIntExtra("extra_restore_type", 0);

        loadBackups(restoreType);
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fileName = fileNames.get(position);
                Intent data = new Intent();
                // File is Serializable, so the caller reads this extra back as a Serializable.
                data.putExtra("extra_restore_file_name", new File(backupDir, fileName));
                data.putExtra("extra_restore_type", restoreType);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        // multi-choice
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                System.out.println("position:" + position + " checked:" + checked);
                if (checked) {
                    checkedPositions.add(new Integer(position));
                } else {
                    // Boxing selects List.remove(Object), so the matching position value is
                    // removed rather than the element at that index.
                    checkedPositions.remove(new Integer(position));
                }

            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.function_for_app, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework that the menu built in onCreateActionMode
                // needs no update.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        deleteSelectedFiles();
                        mode.finish();
                        return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The list clears its checks when the mode ends, with no callback per item
                checkedPositions.clear();
            }
        });
    }

    public final void deleteSelectedFiles() {
        if (checkedPositions.size() == 0) {
            return;
        }

        // Positions index fileNames, which matches the adapter order because both come from the
        // same directory listing.
        for (int position : checkedPositions) {
            String file = fileNames.get(position);
            new File(backupDir, file).delete();
        }

        // Rereading the directory drops the deleted names and resets the checked positions.
        refreshList();
        Toast.makeText(this, R.string.msg_operation_success, Toast.LENGTH_SHORT).show();
    }

    public final void loadBackups(int restoreType) {
        String subFolder;

        switch (restoreType) {
            case 0:
                subFolder = "/contacts";
                break;
            case 1:
                subFolder = "/sms";
                break;
            default:
                Toast.makeText(this, R.string.msg_backup_not_exists, Toast.LENGTH_SHORT).show();
                return;
        }

        // The folder is the external storage root, then the app name, then the subfolder, e.g.
        // root/AppName/sms.
        backupDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getString(R.string.app_name) + subFolder);

        // The short-circuit calls list() only on a directory; an empty folder is treated the same
        // as a missing one.
        if (!backupDir.isDirectory() || backupDir.list().length == 0) {
            Toast.makeText(this, R.string.msg_backup_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] files = backupDir.list();
        fileNames = new ArrayList<>(files.length);
        fileDates = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            // Each name must be a millisecond count before its last dot: 1234.bak gives 1234. A
            // name with no dot or a non-numeric stem throws here.
            String adjustFileName = fileName.substring(0, fileName.lastIndexOf('.'));
            // The date is formatted in the device's default time zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fileDate = dateFormatter.format(new Date(Long.parseLong(adjustFileName)));
            fileNames.add(fileName);
            fileDates.add(fileDate);
        }
        // The adapter shows the date strings, not the raw file names.
        adapter = new ArrayAdapter<>(this,
                R.layout.listview_entry_as, fileDates);
        listView.setAdapter(adapter);
    }

    public final void refreshList() {
        checkedPositions.clear();
        fileDates.clear();
        fileNames.clear();
        // If the folder is now empty, the list is shown empty without the "backup not exists"
        // toast that loadBackups gives.
        String[] files = backupDir.list();
        fileNames = new ArrayList<>(files.length);
        fileDates = new ArrayList<>(files.length);
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            String adjustFileName = fileName.substring(0, fileName.lastIndexOf('.'));
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fileDate = dateFormatter.format(new Date(Long.parseLong(adjustFileName)));
            fileNames.add(fileName);
            fileDates.add(fileDate);
            System.out.println(fileName);
        }
        adapter = new ArrayAdapter<String>(this,
                R.layout.listview_entry_as, fileDates);
        listView.setAdapter(adapter);
    }
}
