/*
 * Lists installed apps with a cache larger than zero and lets the user clear them. setupOptional
 * scans on a background thread, and populateItems moves the result onto the UI thread, filters it,
 * may insert an ad placeholder row and wires the action button to startClean. Cleaning ends in
 * showCleanedResult or showNothingToClean. Both switch the button to close the screen, play the
 * tick animation and empty the list. populateItems and the finish handlers use the views found in
 * bindViews and the adapter built in populateItems, so those must already exist.
 */
package com.pelnovio.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.OptAnimationLoader;
import com.ontbee.legacyforks.cn.pedant.SweetAlert.SuccessTickView;

import java.util.ArrayList;
import java.util.List;

import app.form.BaseActivity;
import loader.InstalledAppsLoader;
import model.AppInfo;
import app.util.AppUtils;

/**
 * Clean Cache List
 */
public class CleanCacheActivity extends BaseActivity {
    /**
     * Used as the id of the ad placeholder row, which lets the click handler and the adapter tell
     * that row apart from app rows.
     */
    public String nativeAdType = "NATIVE_AD";

    public TextView emptyView;
    public ProgressBar progressBar;
    public ListView listView;
    public Button actionButton;

    public boolean isPremium;
    /**
     * Backing list of the adapter. It is filled in populateItems and cleared after a clean, so the
     * adapter's count follows it.
     */
    public List<AppInfo> cacheItems = new ArrayList<>();
    public CacheAdapter adapter;
    public FrameLayout adContainer;

    public CleanCacheActivity() {
        super(R.string.clean_cache);
    }

    @Override
    public void setupOptional() {
        // The scan runs off the main thread, and its listener may be called on this worker thread,
        // which is why populateItems posts its work to the UI thread.
        new Thread() {
            @Override
            public void run() {
                InstalledAppsLoader.scanCache(CleanCacheActivity.this, new InstalledAppsLoader.InstalledAppsListener() {
                    @Override public void onAppsLoaded(List<AppInfo> items) {
                        populateItems(items);
                    }
                });
            }
        }.start();
    }

    @Override
    public void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo cacheItem = (AppInfo) listView.getItemAtPosition(position);
                // A reference comparison matches the placeholder, because its id was set from this
                // same field object. Taps on the ad row are ignored.
                if (cacheItem.getId() == nativeAdType) {
                    return;
                }
                // Opens the system app-details page for the tapped package, where that app's cache
                // can be cleared by hand.
                Intent intent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + cacheItem.getPackageName()));
                startActivity(intent);
            }
        });
    }

    @Override
    public void bindViews() {
        setContentView(R.layout.activity_clean_cache);

        isPremium = ((application) getApplication()).isPro();
        emptyView = findViewById(R.id.empty_view);
        progressBar = findViewById(R.id.progress_bar);
        listView = findViewById(R.id.list_view);
        actionButton = findViewById(R.id.action_button);
        // The result views stay hidden until the scan reports back, and the progress bar shows in
        // the meantime.
        emptyView.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    public final void populateItems(final List<AppInfo> items) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Entries of size zero or less are dropped. An entry whose getSize throws is
                // logged and skipped, so one bad entry does not stop the list.
                for (AppInfo info : items) {
                    try {
                        if (info.getSize() > 0) {
                            cacheItems.add(info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progressBar.setVisibility(View.GONE);
                // With nothing to list, the button only closes the screen, and its text is left
                // unchanged here.
                if (cacheItems.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            finish();
                        }
                    });
                    return;
                }
                // Inserting at index 1 is valid because the list has at least one app here. For
                // example, [A, B] becomes [A, ad, B], and [A] becomes [A, ad].
                if (!isPremium && !AppUtils.isAdFree(CleanCacheActivity.this)) {
                    AppInfo menuItem = new AppInfo(); // Add blank item corresponding to a native ad item.
                    menuItem.setId(nativeAdType);
                    cacheItems.add(1, menuItem);
                }
                // The adapter is created only on this non-empty path, and both finish handlers
                // call adapter.notifyDataSetChanged on it.
                adapter = new CacheAdapter();
                listView.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.clean);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        startClean();
                    }
                });
            }
        });
    }

    public final void startClean() {
        // onNothingToClean calls its handler directly, but onCleaned posts its handler to the UI
        // thread first.
        InstalledAppsLoader.cleanCache(this, new InstalledAppsLoader.CleanCallback() {
            @Override
            public void onNothingToClean() {
                showNothingToClean();
            }

            @Override
            public void onCleaned() {
                CleanCacheActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCleanedResult();
                    }
                });
            }
        });
    }

    public final void showCleanedResult() {
        actionButton.setText(R.string.continue_text);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close current activity on continue
                finish();
            }
        });
        // The freed total is summed from the listed sizes. For example, entries of 1,000 and 2,500
        // bytes give 3,500, which Formatter turns into a readable size for the toast.
        long cleanedSize = 0;
        for (AppInfo info : cacheItems) {
            cleanedSize += info.getSize();
        }
        Toast.makeText(CleanCacheActivity.this, getString(R.string.cleaned_message_description) + " " +
                        Formatter.formatFileSize(CleanCacheActivity.this, cleanedSize) + " " + getString(R.string.cleaned_message_description_ext),
                Toast.LENGTH_SHORT).show();

        playSuccessAnimation();
        // The list is cleared only after the total has been read from it. The adapter is then told
        // so that the rows disappear.
        cacheItems.clear();
        adapter.notifyDataSetChanged();
    }

    public final void showNothingToClean() {
        Toast.makeText(this, R.string.nothing_to_clean, Toast.LENGTH_SHORT).show();
        actionButton.setText(R.string.continue_text);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close current activity on continue
                finish();
            }
        });
        playSuccessAnimation();
        cacheItems.clear();
        adapter.notifyDataSetChanged();
    }

    public final void onAdShown() {
    }

    public final void playSuccessAnimation() {
        // Reveals the result card, then starts the tick drawing and the rotation on the right mask
        // together.
        RelativeLayout cleanedCard = findViewById(R.id.cleaned_card);
        cleanedCard.setVisibility(View.VISIBLE);
        FrameLayout mFrameLayout = findViewById(R.id.success_frame);
        mFrameLayout.findViewById(R.id.mask_left);
        View mProgressWheel = mFrameLayout.findViewById(R.id.mask_right);
        SuccessTickView mSuccessTick = mFrameLayout.findViewById(R.id.success_tick);
        Animation rotate = OptAnimationLoader.loadAnimation(this, R.anim.success_bow_roate);
        mSuccessTick.startTickAnim();
        mProgressWheel.startAnimation(rotate);
    }

    public class CacheAdapter extends BaseAdapter {

        @Override public int getCount() {
            return cacheItems.size();
        }

        @Override public AppInfo getItem(int position) {
            return cacheItems.get(position);
        }

        @Override public long getItemId(int i) {
            return 0;
        }

        // The ad row and the app rows are recycled apart
        @Override public int getViewTypeCount() {
            return 2;
        }

        /**
         * Ad rows are type 1 and app rows are type 0, so ListView only recycles an ad view into an
         * ad row and an app view into an app row.
         */
        @Override public int getItemViewType(int position) {
            return getItem(position).getId().equals(nativeAdType) ? 1 : 0;
        }

        @Override public View getView(int position, View view, ViewGroup parent) {
            final AppInfo menuItem = getItem(position);
            if (menuItem.getId().equals(nativeAdType)) {
                // An ad view is inflated only when none is recycled. adContainer keeps the most
                // recently inflated container, and onAdShown runs at that moment.
                if (view == null) {
                    view = View.inflate(CleanCacheActivity.this, R.layout.native_ad_list_item, null);
                    adContainer = view.findViewById(R.id.ad_container);
                    onAdShown();
                }
                return view;
            }
            // The ViewHolder kept in the view's tag saves repeating the findViewById lookups when
            // a row view is reused.
            ViewHolder holder = null;
            if (view == null) {
                view = View.inflate(CleanCacheActivity.this, R.layout.item_clean_cache_list, null);
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.icon);
                holder.title = view.findViewById(R.id.title);
                holder.size = view.findViewById(R.id.size);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (holder != null) {
                holder.icon.setImageDrawable(menuItem.getIcon());
                // The title shows the entry's id rather than a separate label.
                holder.title.setText(menuItem.getId());
                holder.size.setText(Formatter.formatFileSize(CleanCacheActivity.this, menuItem.getSize()));
            }
            return view;
        }
    }

    /**
     * Caches the icon, title and size views of one app row.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView title, size;
    }
}
