/*
 * Locks chosen apps by watching which package is in the foreground and showing LockedActivity over
 * a locked one. onStartCommand loads the locked set into lockedApps with every entry true, starts
 * a single-threaded poller that runs every 100 ms and registers UnlockReceiver. Each poll reads
 * the foreground package from usage stats on API 21 and later, or from running tasks before that.
 * It relocks the package that just left the foreground and launches the lock screen if the new one
 * is still marked locked. An unlock broadcast flips one entry to false, so that app stays open
 * until the foreground moves away from it. The poll methods and unlockPackage synchronize on the
 * service instance, and the static reloadPending flag is consumed inside them.
 */
package com.pelnovio.app.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.pelnovio.app.activity.LockedActivity;

import app.blocklist.LockManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AppLockService extends Service
{

    /**
     * Static, so all instances share it; the scheduled task does nothing until onStartCommand sets
     * it true after starting the poller.
     */
    public static boolean polling;

    /**
     * Raised from outside through markReloadPending. The next poll reloads the locked list from
     * LockManager and clears the flag, which also resets every unlocked entry to locked.
     */
    public static boolean reloadPending;
    /**
     * The package seen in the foreground on the previous poll; it starts empty, so the first real
     * package always counts as a change.
     */
    public String currentPackage = "";


    /**
     * Maps each locked package to whether it is currently locked (true) or temporarily unlocked
     * (false); packages not in the map are never locked.
     */
    public Map<String, Boolean> lockedApps;
    public UnlockReceiver unlockReceiver = new UnlockReceiver();
    public ScheduledExecutorService executor;

    public AppLockService() {

    }


    public final synchronized String getLastUsedPackageName() {
        String packageName;

        if (Build.VERSION.SDK_INT >= 21) { // Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();

            // We get usage stats for the last 1000 seconds
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(0, time - (1000 * 1000), time);
            // Sort the stats by the last time used
            if (stats == null || stats.size() <= 0) {
                packageName ="NULL";
            }else {
                // Keyed by last-used time, so the last key is the most recent app; two stats with
                // the same timestamp collapse into one entry, and the later one in the list wins.
                SortedMap<Long,UsageStats> mySortedMap = new TreeMap<Long,UsageStats>();
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();

                }else{
                    packageName = "NULL";
                }
            }
        } else {
            packageName = ((ActivityManager) this.getSystemService(
                    Context.ACTIVITY_SERVICE)).getRunningAppProcesses().get(0).processName;
        }

        // Checks the result against lockedApps without updating currentPackage, so this one-off
        // call at start can show the lock screen but leaves the poll's change tracking untouched.
        checkLocked(packageName);

        return packageName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final synchronized String getUsageStatsPackage() {
        long current = System.currentTimeMillis();
        UsageStatsManager us = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
        // Only stats used within the last 1000 ms are queried. When nothing was used in that
        // second, the method returns the marker without touching currentPackage, so the lock state
        // stays as it was.
        List<UsageStats> stats = us.queryUsageStats(UsageStatsManager.INTERVAL_BEST, current - 1000, current);

        if (stats == null || stats.size() == 0) {
            return "NONE_PKG";
        }

        // LastUsedComparator sorts newest first, so index 0 is the most recently used package.
        Collections.sort(stats, new LastUsedComparator());

        String newPackageName = stats.get(0).getPackageName();

        if (reloadPending) {
            reloadLockedPackages();
            reloadPending = false;
        }

        // the foreground app changed: lock the previous one again
        if (!currentPackage.equals(newPackageName)) {
            setLocked(currentPackage);
            currentPackage = newPackageName;
        }

        // Runs on every poll that finds a package, not only on a change, so a locked package still
        // reported in front keeps triggering the lock screen until it is unlocked.
        checkLocked(currentPackage);

        return currentPackage;
    }

    public final synchronized String getRunningTaskPackage() {
        String packageName = ((ActivityManager) this.getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();

        if (reloadPending) {
            reloadLockedPackages();
            reloadPending = false;
        }

        // the foreground app changed: lock the previous one again
        if (!currentPackage.equals(packageName)) {
            setLocked(currentPackage);
            currentPackage = packageName;
        }

        checkLocked(currentPackage);

        return currentPackage;
    }

    // One poller per service: a repeated start keeps the running one.
    public final void startPolling() {
        if (executor != null) return;
        executor = Executors.newSingleThreadScheduledExecutor();
        // Fixed rate with no initial delay; the first run may come before polling is set true, in
        // which case it does nothing. All lock checks run on the executor's thread, not the main
        // thread.
        executor.scheduleAtFixedRate(new Runnable() {

            public void run() {
                if (polling) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        checkUsagePackage(AppLockService.this);
                    } else {
                        checkTaskPackage(AppLockService.this);
                    }
                }
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }


    public final List<String> loadLockedPackages() {
        LockManager lockManager = new LockManager(this);
        return lockManager.getLockedPackages();
    }

    /**
     * Replaces the map with a fresh one on every start command, so unlocks granted before a
     * restart are forgotten and every listed package starts locked; it always returns true.
     */
    public final synchronized boolean initLockedMap() {
        lockedApps = new HashMap<String, Boolean>();

        reloadLockedPackages();

        return true;
    }

    public final void setLocked(String packageName) {
        if (lockedApps.containsKey(packageName)) {
            lockedApps.put(packageName, true);
        }
    }

    public final void checkLocked(String packageName) {
        if (lockedApps.containsKey(packageName)) {
            showLockIfLocked(packageName);
        }
    }

    public final void showLockIfLocked(String packageName) {
        // Unboxing needs the key to be present; checkLocked only calls this after containsKey.
        boolean locked = lockedApps.get(packageName);

        if (locked) {
            launchLockedActivity(packageName);
        }
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts LockedActivity in a fresh task, and the extra tells
     * it which package is locked.
     */
    public final void launchLockedActivity(String packageShowToLock) {
        Intent i = new Intent(getApplicationContext(), LockedActivity.class);
        i.addCategory(Intent.CATEGORY_HOME);
        i.putExtra("extra_locked_app_package_name", packageShowToLock);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }


    /**
     * Called from UnlockReceiver on the main thread and synchronized so it cannot interleave with
     * a poll. Packages missing from the map are ignored, so an unlock never adds a new entry.
     */
    public synchronized void unlockPackage(String packageUnlock) {
        if (lockedApps.containsKey(packageUnlock)) {
            lockedApps.put(packageUnlock, false);
        }
    }


    public final void reloadLockedPackages() {
        List<String> lockedPkgs = loadLockedPackages();

        // Clears before refilling, so packages dropped from the stored list are no longer locked
        // and every remaining one is reset to true.
        lockedApps.clear();
        for (String lockedPkg : lockedPkgs) {
            lockedApps.put(lockedPkg, true);
        }
    }


    // Orders usage stats by last use, most recent first
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class LastUsedComparator implements Comparator<UsageStats> {

        public int compare(UsageStats a, UsageStats b) {
            // Descending order: a last-used time of 500 against 300 returns -1, so the 500 entry
            // sorts first; equal times return 0.
            return a.getLastTimeUsed() > b.getLastTimeUsed() ? -1 : a.getLastTimeUsed() == b.getLastTimeUsed() ? 0 : 1;
        }
    }


    /**
     * Static bridges that the poller's anonymous Runnable uses to reach the synchronized instance
     * methods.
     */
    public static String checkUsagePackage(AppLockService instance) {
        return instance.getUsageStatsPackage();
    }

    public static String checkTaskPackage(AppLockService instance) {
        return instance.getRunningTaskPackage();
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return new LocalBinder();
    }


    /**
     * Only raises the flag; the reload itself happens on the poller thread at the next poll.
     */
    public static void markReloadPending() {
        reloadPending = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The receiver is registered in onStartCommand right after the poller starts, so an
        // existing executor also means the receiver was registered.
        if (executor != null) {
            executor.shutdownNow();
            unregisterReceiver(unlockReceiver);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean success = initLockedMap();
        if (!success) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }


        // initLockedMap has to run first because every poll reads lockedApps.
        startPolling();
        polling = true;

        // Does one foreground check at once instead of waiting for the first poll.
        getLastUsedPackageName();


        IntentFilter filter = new IntentFilter("android.lockdev.provider.UNLOCKED_APP");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(unlockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding the app's own signature permission reach it.
            registerReceiver(unlockReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        return START_STICKY;
    }

    public class LocalBinder extends Binder {
    }

    public class UnlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("android.lockdev.provider.UNLOCKED_APP")) {
                String packageUnlock = intent.getStringExtra("extra_locked_app_package_name");
                unlockPackage(packageUnlock);
           }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, an alarm restarts this service about 1 ms later through
        // a one-shot pending intent with request code 1. ELAPSED_REALTIME does not wake a sleeping
        // device, so the restart may wait until the device is awake.
        Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1,
                restartServicePI);
        super.onTaskRemoved(rootIntent);
    }


}
