/*
 * Mirror of LockedAppsFragment. Its filter is the exact negation, so every package falls into one
 * list or the other, and it passes the lock icon with flag true to bindRemoveAction.
 */
package applist;

import android.view.View;
import android.widget.ImageView;

import app.blocklist.LockManager;

import com.pelnovio.app.R;

/**
 * Apps not locked yet; the lock badge locks one and slides its row out to the right.
 */
public class UnlockedAppsFragment extends AppListFragment {

    @Override
    public void onBindAppItem(ImageView badgeView, String packageName, int position, View listItemView) {
        bindRemoveAction(badgeView, packageName, position, R.drawable.ic_lock, true, listItemView);
    }

    @Override
    public boolean matchesFilter(LockManager secure, String packageName) {
        return !secure.isLocked(packageName);
    }
}
