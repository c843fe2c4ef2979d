/*
 * Shows a list of installed apps, narrowed by a rule each subclass supplies, with a per-row button
 * that locks or unlocks an app and slides its row off the screen. startLoading reads the installed
 * apps on a background thread, then filterAppsOnUiThread rebuilds the shared apps list on the UI
 * thread and refreshes AppAdapter, which reads that same list. Rows are built by getView, which
 * hands each row to the subclass's onBindAppItem. The views set in onCreateView must exist before
 * a load finishes, because the filtering step hides progressBar.
 */
package applist;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.blocklist.LockManager;

import model.AppInfo;

import loader.InstalledAppsLoader;

import com.pelnovio.app.R;
import com.pelnovio.app.service.AppLockService;

import java.util.ArrayList;
import java.util.List;

abstract public class AppListFragment extends Fragment {
    public List<AppInfo> apps = new ArrayList<AppInfo>();
    public ListView listView;
    public ProgressBar progressBar;
    /**
     * Kept so that startLoading can tell whether a load is still running.
     */
    public Thread loadThread;
    /**
     * Called by getView for every row, with the row's badge view, its index in apps and the row
     * view itself.
     */
    public abstract void onBindAppItem(ImageView badgeView, String packageName, int position, View listItemView);
    /**
     * Decides which loaded apps are kept; it is asked once per app, and every app in a load shares
     * one LockManager.
     */
    public abstract boolean matchesFilter(LockManager secure, String packageName);
    public AppAdapter adapter = new AppAdapter();

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each onResume call. startLoading ignores the call while an earlier load is still
        // running.
        startLoading();
    }

    /**
     * With slideRight true the app gets a lock and the row slides right; with false its lock is
     * removed and the row slides left.
     */
    public void bindRemoveAction(ImageView moveRightButton, String packageName, final int position, int iconId, final boolean slideRight, final View listItemView) {
        moveRightButton.setImageResource(iconId);

        moveRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With RELATIVE_TO_SELF, a toX of 1 or -1 moves the row by its own full width, so
                // it ends just off the screen.
                final int multiplier = slideRight ? 1 : -1;

                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, multiplier,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0);
                anim.setDuration(200);
                // The row's app, not its position: another removal may shift the list while it slides.
                final AppInfo app = apps.get(position);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The row stays in apps for the whole 200 ms slide and drops out of the
                        // list only here.
                        apps.remove(app);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });


                LockManager secure = new LockManager(getActivity());
                boolean updated;

                if (slideRight) {
                    updated = secure.addLock(packageName);
                } else {
                    updated = secure.removeLock(packageName);
                }

                // If LockManager reports no change, nothing slides, the row stays, and the service
                // is not flagged.
                if (updated) {
                    listItemView.startAnimation(anim);
                    Log.d("AppLockService", "updated apps list");
                    AppLockService.markReloadPending();
                }
            }
        });
    }

    /**
     * Runs on the UI thread because the adapter's list and progressBar must only be changed there.
     * It replaces the whole list, so matching apps are not added twice across reloads.
     */
    public final void filterAppsOnUiThread(final FragmentActivity activity, final List<AppInfo> newApps) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                apps.clear();

                LockManager secure = new LockManager(activity);
                for (AppInfo app : newApps) {
                    if (matchesFilter(secure, app.getPackageName())) {
                        apps.add(app);
                    }
                }
                adapter.notifyDataSetChanged();
                // Hidden after each finished load; nothing here shows it again.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public final void startLoading() {
        // skip loading if loader is active
        if (loadThread != null && loadThread.isAlive()) return;

        final FragmentActivity activity = getActivity();

        // getActivity is null while the fragment is detached, and then no load starts.
        if (activity == null) return;

        loadThread = new Thread() {
            @Override
            public void run() {
                // This local list shadows the field; only its filtered subset reaches the field.
                List<AppInfo> apps = InstalledAppsLoader.load(activity, null);
                filterAppsOnUiThread(activity, apps);
            }
        };
        loadThread.start();
    }

    public final void attachAdapter() {
        listView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        listView = view.findViewById(R.id.listView);
        progressBar = view.findViewById(R.id.progressBar);
        // The same adapter object is reattached whenever the view is recreated, so its rows keep
        // the current apps list.
        attachAdapter();
        return view;
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public ImageView badgeView;
    }

    public class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public AppInfo getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FragmentActivity activity = getActivity();
            ViewHolder h;
            View listItemView;
            // A recycled row already carries its ViewHolder in its tag, so the findViewById
            // lookups only run for newly inflated rows.
            if(convertView == null){
                listItemView = View.inflate(activity, R.layout.item_app_list_row, null);

                h = new ViewHolder();

                listItemView.setTag(h);
                h.icon = listItemView.findViewById(R.id.imageView);
                h.badgeView = listItemView.findViewById(R.id.badgeView);
                h.title = listItemView.findViewById(R.id.textView);
            }else{
                listItemView = convertView;
                h = (ViewHolder) listItemView.getTag();
            }
            final AppInfo app = getItem(position);
            h.title.setText(app.getLabel());
            h.icon.setImageDrawable(app.getIcon());

            // The row's index is passed along so that bindRemoveAction can later look up this
            // row's app in apps.
            onBindAppItem(h.badgeView, app.getPackageName(), position, listItemView);

            return listItemView;
        }
    }
}
