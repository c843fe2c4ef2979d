/*
 * Drives the launch screen as a small state machine. onCreate may start loading an interstitial
 * ad, then runs first-run setup and the database check, then arms a 5-second timeout. transitionTo
 * is the only place that assigns state. The database check and the permission step each set a
 * readiness flag, and whichever arrives second opens MainActivity and finishes the splash. The
 * permission step is reached only after the ad is dismissed or, if no ad has been shown when the
 * timeout fires, through STATE_AD_FAILED. Every launch also resets the ad visibility flags to true
 * and saves them under APP_SETTINGS.
 */
package com.pelnovio.app.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.pelnovio.app.service.ScheduleDatabaseUpdateService;
import com.pelnovio.app.service.ScheduleScanService;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.form.BaseActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import util.PermissionChecks;
import app.util.AppUtils;

/**
 * Its public fields are written from ad callbacks, the timeout runnable and the activity result.
 * Together, state, adShown and the two readiness flags decide when MainActivity opens.
 */
public class SplashActivity extends BaseActivity {

    // Splashscreen
    private static final String SPLASH_PREF = "SPLASHSCREEN";

    /**
     * Key in the SPLASH_PREF file. It is set to true once the permission screen returns, and from
     * then on requestMissingPermissions skips that screen.
     */
    private static final String PERMISSIONS_GRANTED = "PREF_PERMISSIONS_GRANTED";

    // Ads
    private static final String APP_SETTINGS = "APP_SETTINGS";
    /**
     * These are the keys saveAdFlags writes under APP_SETTINGS. Each one pairs by position with
     * one of the show* fields below.
     */
    private static final String SHOW_SPLASH_INTERSITIAL = "SHOW_SPLASH_INTERSTITIAL";
    private static final String SHOW_APPSCAN_INTERSTITIAL = "SHOW_APPSCAN_INTERSTITIAL";
    private static final String SHOW_APP_NATIVE = "SHOW_APP_NATIVE";
    private static final String SHOW_POPUP_NATIVE = "SHOW_POPUP_NATIVE";
    private static final String SHOW_MAIN_NATIVE = "SHOW_MAIN_NATIVE";
    private static final String SHOW_CLEANCACHE_NATIVE = "SHOW_CLEANCACHE_NATIVE";
    private static final String SHOW_SCAN_NATIVE = "SHOW_SCAN_NATIVE";
    private static final String SHOW_ONETAPBOOST_NATIVE = "SHOW_ONETAPBOOST_NATIVE";
    private static final String SHOW_NEWAPPSCAN_NATIVE = "SHOW_NEWAPPSCAN_NATIVE";
    private static final String SHOW_UNINSTALLAPP_NATIVE = "SHOW_UNINSTALLAPP_NATIVE";
    private static final String SHOW_PROCESSMANAGER_NATIVE = "SHOW_PROCESSMANAGER_NATIVE";
    private static final String SHOW_SOFTWAREMANAGER_NATIVE = "SHOW_SOFTWAREMANAGER_NATIVE";
    private static final String SHOW_TRAFFICSTATS_NATIVE = "SHOW_TRAFFICSTATS_NATIVE";
    private static final String SHOW_SCANRESULTS_NATIVE = "SHOW_SCANRESULTS_NATIVE";

    /**
     * These fields mirror the keys above, and resetAdFlags sets every one of them back to true on
     * each onCreate.
     */
    public boolean    showSplashInterstitial = true,
            showAppScanInterstitial = true,
            showAppNative = true,
            showPopupNative = true,
            showMainNative = true,
            showCleanCacheNative = true,
            showScanNative = true,
            showOneTapBoostNative = true,
            showNewAppScanNative = true,
            showUninstallAppNative = true,
            showProcessManagerNative = true,
            showSoftwareManagerNative = true,
            showTrafficStatsNative = true,
            showScanResultsNative = true;

    /**
     * Each of these preference files holds a NEXT_SCHEDULED_ALARM time, one for the scan alarm and
     * one for the database alarm.
     */
    private static final String ALARM_PREF = "ALARM_SCHEDULE";
    private static final String ALARM_DB_PREF = "ALARM_DB_SCHEDULE";

    private static final String FIRST_RUN = "PREF_FIRST_TIME_RUNNING";
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. scheduleScan uses this value as both the first
     * delay and the repeat interval.
     */
    private static final long   alarmTimeOut = 259200000; //3 days

    /**
     * Because state starts at STATE_INIT, the transitionTo(STATE_INIT) call in onCreate hits the
     * same-state guard and returns at once.
     */
    public device.DeviceIdProvider.State state = device.DeviceIdProvider.State.STATE_INIT;

    // Interstitial
    public InterstitialAd interstitialAd;

    /**
     * Read only when an ad finishes loading, to decide whether to show it right away.
     */
    public boolean isResumed = true;
    /**
     * Set only in onAdShowedFullScreenContent. Once it is true, the timeout leaves the flow to the
     * ad's dismissal callback.
     */
    public boolean adShown = false; // Whether the interstitial has been shown
    public Handler handler;

    public boolean noAds;

    /**
     * Nothing is requested until the application reports, through setInitCallback, that its
     * initialisation is done. The load itself then runs asynchronously and ends in one of the two
     * load callbacks.
     */
    public final void loadInterstitialAd() {
        ((application) getApplication()).setInitCallback(new application.InitCallback() {
            @Override
            public void onInitialized() {
                Log.d("MEX", "rx init complete");
                Log.d("MEX", "onInitializationComplete");
                Log.i("MEX", "loadandShowInterstitial start");

                AdRequest adRequest = new AdRequest.Builder().build();
                // For non-personalised ads, the request carries an AdMob network extras bundle
                // with "npa" set to "1" in place of the plain request built above.
                if (((application) getApplication()).isNonPersonalized()) {
                    Bundle extras =
                            new Bundle();
                    extras.putString("npa", "1");

                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }

                Log.i("MEX", "loadandShowInterstitial");
                InterstitialAd.load(SplashActivity.this, getString(R.string.interstitial_splashscreen), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                // The interstitialAd reference will be null until
                                // an ad is loaded.
                                interstitialAd = ad;
                                Log.i("MEX", "onAdLoaded");

                                // The content callback is attached before show, so that shown and
                                // dismissed events reach this activity.
                                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("MEX", "The ad was dismissed.");
                                        // Dismissal leads to the permission step by way of
                                        // STATE_AD_CLOSED.
                                        transitionTo(device.DeviceIdProvider.State.STATE_AD_CLOSED);
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.d("MEX", "The ad failed to show.");
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when fullscreen content is shown.
                                        // Make sure to set your reference to null so you don't
                                        // show it a second time.
                                        adShown = true;
                                        // Clearing the reference and setting adShown together keep
                                        // the check below from showing this ad a second time.
                                        interstitialAd = null;
                                        Log.d("MEX", "The ad was shown.");
                                    }
                                });

                                // The ad is shown only if the activity is in the foreground when
                                // loading finishes. If it is paused, the ad is kept but not shown,
                                // and the timeout later moves on through STATE_AD_FAILED.
                                if (adShown == false && interstitialAd != null) {
                                    Log.i("MEX", "loadandShowInterstitial onforeground " + isResumed);
                                    if (isResumed) {
                                        interstitialAd.show(SplashActivity.this);
                                    }
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error
                                Log.i("MEX", "loaderror" + loadAdError.getMessage());
                                // With adShown still false, the 5-second timeout will move on
                                // through STATE_AD_FAILED.
                                interstitialAd = null;
                            }
                        });
            }
        });
    }

    /**
     * Runs on every launch, not only the first. The copy thread is joined, so STATE_DATABASE_READY
     * is only sent after copyDatabase has returned. A copy that fails part-way leaves no file, and
     * the state is sent all the same.
     */
    public final void checkDatabase() {
        // Check if database exists
        if (AppUtils.vdbFileExists(SplashActivity.this)) {
            Log.d("SplashActivity", "Database file exists");
            // On a fresh launch permissionsReady is still false, so this step only sets
            // databaseReady and records the state.
            transitionTo(device.DeviceIdProvider.State.STATE_DATABASE_READY);
        } else {
            Log.d("SplashActivity", "Database file does not exist");
            // The copy needs a Context, so the activity is captured for the worker thread.
            Activity activity = this;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    copyDatabase(activity);
                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                }
            });
            thread.start();
            Log.d("SplashActivity", "thread start");
            try {
                Log.d("SplashActivity", "thread join");
                // The caller blocks here until copyDatabase returns, so the copy effectively runs
                // in sequence with onCreate.
                thread.join();
            } catch (InterruptedException e) {
                // If the wait is interrupted, it ends early and STATE_DATABASE_READY is still sent
                // below.
                e.printStackTrace();
            }
            Log.d("SplashActivity", "thread after join");
            transitionTo(device.DeviceIdProvider.State.STATE_DATABASE_READY);
        }
    }

    /**
     * Needs handler, which onCreate creates before calling this.
     */
    public final void startConnectTimeoutCheckTask() {
        Log.d("SplashActivity", "startConnectTimeoutCheckTask");
        System.currentTimeMillis();
        // 5000 ms is 5 seconds. onDestroy removes this callback if the splash goes away first.
        handler.postDelayed(timeoutTask, 5000);
    }

    /**
     * Runs once on the main looper and hands over to transitionTo, which decides between waiting
     * for the ad and failing over.
     */
    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.d("SplashActivity", "RIP, timeout");
            transitionTo(device.DeviceIdProvider.State.STATE_TIMEOUT);
        }
    };

    /**
     * A second call with request code 280192 and FLAG_UPDATE_CURRENT reuses the same
     * PendingIntent, so setRepeating replaces the earlier alarm instead of adding another.
     */
    public final void scheduleScan() {
        Intent intent = new Intent(this, ScheduleScanService.class);
        PendingIntent pintent = PendingIntent.getBroadcast(this,
                280192, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Start alarm
        SharedPreferences sp = getApplicationContext().getSharedPreferences(ALARM_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // For example, now = T gives T + 259,200,000 ms, which is exactly three days ahead.
        long nextScheduledAlarm = System.currentTimeMillis() + alarmTimeOut;
        editor.putLong("NEXT_SCHEDULED_ALARM", nextScheduledAlarm);
        editor.putLong("NEXT_SCHEDULED_INTERVAL", alarmTimeOut);
        editor.apply();
        // RTC alarms do not wake the device. A due alarm is delivered when the device next wakes.
        alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + alarmTimeOut, alarmTimeOut, pintent);
    }

    /**
     * Schedules a daily alarm for a whole hour between 1 and 23 on the next day, under its own
     * request code, 334213.
     */
    public final void scheduleDatabaseUpdate() {
        Intent intent = new Intent(this, ScheduleDatabaseUpdateService.class);
        PendingIntent pintent = PendingIntent.getBroadcast(this,
                334213, intent,PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        long interval = AlarmManager.INTERVAL_DAY;

        // Start alarm
        int randomHour = AppUtils.randomInt(1, 23);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, randomHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Example: if the random hour is 5, the alarm lands tomorrow at 05:00:00, even when 05:00
        // today is still ahead. Milliseconds keep the value they have now.
        calendar.add(Calendar.DATE, 1);
        long dbNextUpdateAlarm = calendar.getTimeInMillis();
        Log.d("SplashActivity", "System.currentTimeMillis(): " + System.currentTimeMillis());
        Log.d("SplashActivity", "Set calendar in Millis: " + dbNextUpdateAlarm);
        SharedPreferences sp = getApplicationContext().getSharedPreferences(ALARM_DB_PREF, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("NEXT_SCHEDULED_ALARM", dbNextUpdateAlarm);

        editor.apply();
        // The first time is stored above, and after that the alarm repeats every
        // AlarmManager.INTERVAL_DAY.
        alarm.setRepeating(AlarmManager.RTC, dbNextUpdateAlarm, interval, pintent);
    }

    /**
     * Guarded per name by a "PREF_KEY_SHORTCUT_ADDED" + name flag in SPLASH_PREF, so each name is
     * installed at most once.
     */
    public final void createShortcut(String name, Class classname, Integer icon) {
        SharedPreferences sp = getApplicationContext().getSharedPreferences(SPLASH_PREF, MODE_PRIVATE);
        boolean shortcutAdded = sp.getBoolean("PREF_KEY_SHORTCUT_ADDED" + name, false);
        if (shortcutAdded) return;

        Intent shortcutIntent = new Intent(getApplicationContext(), classname);

        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                        icon));

        // On any SDK above 14, an uninstall broadcast with the same extras goes out first, and
        // then the action is switched to install.
        if (Build.VERSION.SDK_INT > 14) { //uninstall older shortcut first
            addIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            getApplicationContext().sendBroadcast(addIntent);
        }

        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(addIntent);

        // Mark shortcut as added in shared preferences
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("PREF_KEY_SHORTCUT_ADDED" + name, true);
        // commit is synchronous, so the flag is on disk before this method returns.
        editor.commit();
    }

    /**
     * The first-run block runs until FIRST_RUN is saved as false. The database check runs on every
     * launch.
     */
    public final void initTasks() {
        Log.d("SplashActivity", "initTasks");
        // Check if app is first time running
        SharedPreferences sp = getApplicationContext().getSharedPreferences(SPLASH_PREF, MODE_PRIVATE);
        boolean firstRun = sp.getBoolean(FIRST_RUN, true);
        if (firstRun) {

            // Record the current date as the last database update
            Date myDate = new Date();
            DateFormat dFormat = DateFormat.getDateInstance();
            // The date is stored as a locale-formatted string, not as milliseconds.
            String formattedDate = dFormat.format(myDate);
            SharedPreferences dbPref = getApplicationContext().getSharedPreferences("DB_UPDATE_PREF", MODE_PRIVATE);
            SharedPreferences.Editor dbEditor = dbPref.edit();
            dbEditor.putString("LAST_UPDATE", formattedDate);
            dbEditor.apply();

            // Schedule alarm for scanning
            scheduleScan();

            // Enable alarm for database update
            scheduleDatabaseUpdate();

            // Add shortcut icon to homescreen
            createShortcut(getResources().getString(R.string.label_smart_boost), ScanActivity.class, R.drawable.ic_shortcut);

            // Mark app as first run
            SharedPreferences.Editor editor = sp.edit();
            // The flag is written only after the date, both alarms and the shortcut have been
            // handled.
            editor.putBoolean(FIRST_RUN, false);
            editor.apply();
        }

        // Check if database exists
        Log.d("SplashActivity", "checkForDatabase");
        // Ends in STATE_DATABASE_READY, whether or not a copy was needed.
        checkDatabase();
    }

    /**
     * Copies the database from the raw resources into the app's data directory.
     */
    public final void copyDatabase(Context context) {
        try {
            // Streams the raw resource into dataDir + "/android.vdb".
            InputStream ins = context.getResources().openRawResource(R.raw.android);
            FileOutputStream os = new FileOutputStream(context.getApplicationInfo().dataDir + "/android.vdb");
            byte[] buffer = new byte[1024];
            int length;
            try {
                Log.d("SplashActivity", "Copying db...");
                // Reads 1024-byte chunks until read returns -1. For example, a 2500-byte file is
                // written as 1024, 1024 and 452 bytes.
                while ((length = ins.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("SplashActivity", "IOException: " + e.toString());
                // A part copy is no database: without it a later launch copies again.
                AppUtils.deleteVdbFile(context);
            } finally {
                try {
                    ins.close();
                    os.close();
                    Log.d("SplashActivity", "Finished copying db");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("SplashActivity", "IOException: " + e.toString());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e("SplashActivity", "FileNotFoundException: " + e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("SplashActivity", "onCreateSplash");
        setContentView(R.layout.activity_splash);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //ads
        noAds = ((application) getApplication()).isPro();
        // The interstitial is loaded only when the user is neither pro nor ad-free. Otherwise
        // adShown stays false and the timeout goes straight to STATE_AD_FAILED.
        if (!noAds && (!AppUtils.isAdFree(this))) {
            loadInterstitialAd();
        }

        transitionTo(device.DeviceIdProvider.State.STATE_INIT);
        // Every launch sets all fourteen ad flags back to true and saves them.
        resetAdFlags();

        Log.d("SplashActivity", "AfterAsync");
        // The handler must exist before startConnectTimeoutCheckTask, and onDestroy uses it too.
        handler = new Handler(Looper.getMainLooper());
        // On a launch that must copy the database, this call blocks until the copy is done.
        initTasks();
        startConnectTimeoutCheckTask();
        // databaseReady is already set at this point, so only the permission step is left to open
        // MainActivity.
        transitionTo(device.DeviceIdProvider.State.STATE_WAIT_FOR_TIMEOUT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 11 matches the request made in requestMissingPermissions. Any result code counts as
        // granted, and this is remembered for later launches.
        if (requestCode == 11) { //Permission activity has returned
            SharedPreferences sp = getApplicationContext().getSharedPreferences(SPLASH_PREF, MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(PERMISSIONS_GRANTED, true);
            editor.apply();
            transitionTo(device.DeviceIdProvider.State.STATE_PERMISSIONS_READY);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A splash left before the timeout opens no screen after it is gone.
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public void onPause() {
        super.onPause();
        // An ad that finishes loading while the activity is paused is not shown.
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
    }

    /**
     * The same-state guard drops repeated events, for example a second STATE_WAIT_FOR_TIMEOUT. A
     * state that opens MainActivity returns before it is recorded.
     */
    public final void transitionTo(device.DeviceIdProvider.State provided) {
        if (provided == state) {
            return;
        }

        switch (provided) {
            case STATE_INIT:
                Log.d("DEBUGX", "STATE_INIT");
                break;
            case STATE_TIMEOUT:
                Log.d("DEBUGX", "STATE_TIMEOUT");
                Log.d("MEX", "STATE_TIMEOUT mInterstitialAd " + interstitialAd);

                // Once the ad has been shown, its dismissal callback starts the permission step
                // instead.
                if (adShown) {
                    break;
                }
                // The ad has not been shown yet.
                transitionTo(device.DeviceIdProvider.State.STATE_AD_FAILED);

                // After the nested call returns, the assignment at the end still records
                // STATE_TIMEOUT as the state.
                break;

            case STATE_WAIT_FOR_TIMEOUT:
                Log.d("DEBUGX", "STATE_WAIT_FOR_TIMEOUT");
                state = device.DeviceIdProvider.State.STATE_WAIT_FOR_TIMEOUT;
                break;

            case STATE_AD_CLOSED:
                Log.d("DEBUGX", "STATE_AD_CLOSED");
                // A closed ad and a failed one both lead to the same permission request.
                requestMissingPermissions();
                break;
            case STATE_AD_FAILED:
                Log.d("DEBUGX", "STATE_AD_FAILED");
                requestMissingPermissions();
                break;
            case STATE_DATABASE_READY:
                databaseReady=true;
                Log.d("DEBUGX", "STATE_DATABASE_READY");
                // The readiness flags join the two paths. Usually the database arrives first, from
                // onCreate, and a later STATE_PERMISSIONS_READY then opens MainActivity.
                if (permissionsReady && databaseReady) {
                    Log.d("DEBUGX", "JUMP startMainActivity STATE_DATABASE_READY");
                    startMainActivity();
                    // The return skips the state assignment, since the splash is finishing.
                    return;
                }
                break;
            case STATE_PERMISSIONS_READY:
                permissionsReady=true;
                Log.d("DEBUGX", "STATE_PERMISSIONS_READY");
                if (permissionsReady && databaseReady) {
                    Log.d("DEBUGX", "JUMP startMainActivity STATE_PERMISSIONS_READY");
                    startMainActivity();
                    return;
                }
                break;
            default:
                break;
        }
        state = provided;
    }
    /**
     * Both flags are set only in transitionTo and never cleared.
     */
    public boolean permissionsReady = false;
    public boolean databaseReady = false;
    public final void startMainActivity() {
        Log.d("SplashActivity", "startMainActivity");
        Intent mainIntent = new Intent(this, MainActivity.class);
        // finish() below removes the splash, so Back from MainActivity does not return to it.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        Log.d("SplashActivity", "start mainactivity");
        finish();
    }

    public final void requestMissingPermissions() {
        List<String> missingPermissions = PermissionChecks.getMissingPermissions(this);
        // A null list ends the step with no transition, so MainActivity is not opened from here.
        if (missingPermissions == null) {
            return;
        }
        String[] missingPermissionsArray = missingPermissions.toArray(new String[0]);
        Log.d("Missing permissions", String.valueOf(missingPermissions));
        Log.d("MEX", "Missing permissions " + missingPermissions);

        SharedPreferences sp = getApplicationContext().getSharedPreferences(SPLASH_PREF, MODE_PRIVATE);
        boolean permissionsGranted = sp.getBoolean(PERMISSIONS_GRANTED, false);
        // Below M, or once the permission screen has returned before, permissions count as ready
        // without asking. A non-null empty list still opens the screen on M and later when the
        // flag is unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsGranted) {
            Intent i = new Intent(this, NewPermissionActivity.class);
            i.putExtra("permissionsArray", missingPermissionsArray);
            // Request code 11 pairs with onActivityResult.
            startActivityForResult(i, 11);

        } else {
            transitionTo(device.DeviceIdProvider.State.STATE_PERMISSIONS_READY);
        }
    }

    /**
     * Sets all fourteen flags to true and then persists them.
     */
    public final void resetAdFlags() {
        showSplashInterstitial = true;
        showAppScanInterstitial = true;
        showAppNative = true;
        showPopupNative = true;
        showMainNative = true;
        showCleanCacheNative = true;
        showScanNative = true;
        showOneTapBoostNative = true;
        showNewAppScanNative = true;
        showUninstallAppNative = true;
        showProcessManagerNative = true;
        showSoftwareManagerNative = true;
        showTrafficStatsNative = true;
        showScanResultsNative = true;

        saveAdFlags();
    }

    public final void saveAdFlags() {
        // keys and values are parallel arrays of fourteen entries each, so their order must match
        // index by index.
        String[] keys = new String[]{
                SHOW_SPLASH_INTERSITIAL,
                SHOW_APPSCAN_INTERSTITIAL,
                SHOW_APP_NATIVE,
                SHOW_POPUP_NATIVE,
                SHOW_MAIN_NATIVE,
                SHOW_CLEANCACHE_NATIVE,
                SHOW_SCAN_NATIVE,
                SHOW_ONETAPBOOST_NATIVE,
                SHOW_NEWAPPSCAN_NATIVE,
                SHOW_UNINSTALLAPP_NATIVE,
                SHOW_PROCESSMANAGER_NATIVE,
                SHOW_SOFTWAREMANAGER_NATIVE,
                SHOW_TRAFFICSTATS_NATIVE,
                SHOW_SCANRESULTS_NATIVE,
        };

        boolean[] values = new boolean[]{
                showSplashInterstitial,
                showAppScanInterstitial,
                showAppNative,
                showPopupNative,
                showMainNative,
                showCleanCacheNative,
                showScanNative,
                showOneTapBoostNative,
                showNewAppScanNative,
                showUninstallAppNative,
                showProcessManagerNative,
                showSoftwareManagerNative,
                showTrafficStatsNative,
                showScanResultsNative,
        };

        SharedPreferences sp = getApplicationContext().getSharedPreferences(APP_SETTINGS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (int i=0; i<keys.length; i++) {
            editor.putBoolean(keys[i], values[i]);
        }
        // apply writes asynchronously, so readers in the same process see the values at once.
        editor.apply();
    }

}
