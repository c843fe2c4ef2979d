/*
 * Supplies the locked side of the app list. It keeps rows whose package LockManager reports
 * locked, and gives each row's badge the unlock icon and the false direction flag through
 * bindRemoveAction.
 */
package applist;

import android.view.View;
import android.widget.ImageView;

import app.blocklist.LockManager;

import com.pelnovio.app.R;

/**
 * Locked apps; the unlock badge removes the lock and slides the row out to the left.
 */
public class LockedAppsFragment extends AppListFragment {

    @Override
    public void onBindAppItem(ImageView badgeView, String packageName, int position, View listItemView) {
        bindRemoveAction(badgeView, packageName, position, R.drawable.ic_unlock, false, listItemView);
    }

    @Override
    public boolean matchesFilter(LockManager secure, String packageName) {
        return secure.isLocked(packageName);
    }
}
