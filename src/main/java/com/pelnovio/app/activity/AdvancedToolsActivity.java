/*
 * Lists four maintenance tools in a ListView and runs the chosen tool's action when a row is
 * tapped. bindViews inflates the layout, finds the list and loads a banner ad. setupOptional fills
 * the tools list and attaches the adapter, and bindListeners maps a tapped row back to its
 * ToolItem. The adapter reads the same list through getTools, so the row order is the order in
 * which the tools were added. Results with request code 1 are passed to the RestoreManager kept
 * from setupOptional.
 */
package com.pelnovio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnovio.app.R;

import app.form.BaseActivity;

import model.ToolItem;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import tools.BackupToolAction;
import tools.ClearCachesToolAction;
import tools.FixDatabaseToolAction;
import tools.RestoreManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * setupOptional and bindListeners use toolsList, which only bindViews assigns, so bindViews must run before both.
 */
public class AdvancedToolsActivity extends BaseActivity {

    /**
     * Backing list shared by the adapter and the click listener; an index in this list is a row
     * position.
     */
    public List<ToolItem> tools = new ArrayList<ToolItem>();
    public AdvancedToolsAdapter adapter = new AdvancedToolsAdapter();
    /**
     * Kept as a field, unlike the other actions, so onActivityResult reaches the same instance
     * that sits in the list.
     */
    public RestoreManager restoreManager;

    public AdView adView;

    public ListView toolsList;

    public AdvancedToolsActivity(){
        super(R.string.advanced_tools_title);
    }

    /**
     * Returns a raw List, so callers cast each element to ToolItem.
     */
    public static List getTools(AdvancedToolsActivity activity) { return activity.tools; }

    @Override
    public void setupOptional() {
        // Each call appends, so running setupOptional a second time would list every tool twice.
        tools.add(new ToolItem(R.drawable.ic_dashboard_black_24dp, R.string.clear_caches_title, R.string.clear_caches_summary, new ClearCachesToolAction()));
        tools.add(new ToolItem(R.drawable.ic_file_upload_black_24dp, R.string.backup_title, R.string.backup_summary, new BackupToolAction() ));
        restoreManager = new RestoreManager();
        tools.add(new ToolItem(R.drawable.ic_file_download_black_24dp, R.string.restore_title, R.string.restore_summary, restoreManager));
        tools.add(new ToolItem(R.drawable.ic_backup_black_24dp, R.string.fix_database_title, R.string.fix_database_summary, new FixDatabaseToolAction()));

        // The adapter is set after all four adds, so the first layout pass already sees every row.
        toolsList.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        toolsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into tools because the adapter draws the rows in
                // the same order.
                ToolItem item = (ToolItem) getTools(AdvancedToolsActivity.this).get(position);
                item.getAction().execute(AdvancedToolsActivity.this);
            }
        });
    }


    @Override
    public void bindViews() {
        // The layout is set here and not in onCreate, so the findViewById calls after it must stay
        // in this method.
        setContentView(R.layout.at_advanved_tools);

        toolsList = findViewById(R.id.toolsList);

        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled; a null Intent returns with nothing restored.
        if (requestCode == 1) {
            if(data == null) {
                return;
            }
            Bundle bundle = data.getExtras();
            // The extras carry the File under extra_restore_file_name and an int type under
            // extra_restore_type; getInt yields 0 when the type is absent.
            File file = (File) bundle.get("extra_restore_file_name");
            int typeOfFile = bundle.getInt("extra_restore_type");
            restoreManager.restore(file, typeOfFile);
        }
    }

    public class AdvancedToolsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getTools(AdvancedToolsActivity.this).size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; the convertView passed in is overwritten,
            // not reused.
            convertView = View.inflate(AdvancedToolsActivity.this, R.layout.advanced_tools_list_item, null);

            TextView title = convertView.findViewById(R.id.advanced_tools_list_item_title);
            TextView summary = convertView.findViewById(R.id.advanced_tools_list_item_desc);
            ImageView imageView = convertView.findViewById(R.id.advanced_tools_list_item_icon);


            // The same raw list the click listener reads, cast to ToolItem for its title, summary
            // and icon resources.
            ToolItem item = (ToolItem) getTools(AdvancedToolsActivity.this).get(position);

            title.setText(item.getTitle());
            summary.setText(item.getSummary());
            imageView.setImageResource(item.getIconRes());

            return convertView;
        }
    }
}
