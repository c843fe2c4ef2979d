/*
 * Titles itself applock, inflates a layout with two buttons and a list container, and shows the
 * unlocked list first. Each button press builds a new fragment instead of reusing one, which is
 * what makes a list load afresh. Opening the screen also asks the application to keep the lock
 * service running.
 */
package com.pelnovio.app.activity;

import android.view.View;

import com.pelnovio.app.R;
import com.pelnovio.app.application;

import app.form.BaseActivity;
import applist.AppListFragment;
import applist.LockedAppsFragment;
import applist.UnlockedAppsFragment;

/**
 * Lists the unlocked or the locked apps, one at a time; each list reloads when it is shown.
 */
public class AppLockActivity extends BaseActivity {

    public AppLockActivity() {
        super(R.string.applock);
    }

    @Override
    public void bindViews() {
        setContentView(R.layout.activity_app_lock);
        showList(new UnlockedAppsFragment());
        // The service that shows the lock screen runs while app lock is in use.
        ((application) getApplication()).ensureAppLockRunning(this);
    }

    @Override
    public void bindListeners() {
        findViewById(R.id.btn_unlocked_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(new UnlockedAppsFragment());
            }
        });
        findViewById(R.id.btn_locked_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(new LockedAppsFragment());
            }
        });
    }

    /**
     * replace drops whatever fragment the container holds. commit only schedules the transaction,
     * so the new list appears after the current event finishes. final keeps subclasses from
     * changing how lists are swapped.
     */
    public final void showList(AppListFragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.app_list_container, fragment).commit();
    }
}
