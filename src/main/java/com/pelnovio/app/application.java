/*
 * Sets up process-wide services when the app starts and tracks whether the user has the paid tier.
 * onCreate initializes mobile ads, creates notification channels, runs the startup initializer,
 * starts billing, starts malware detection when the vdb file exists, registers a package
 * add/remove receiver and reloads the saved pro flag. Billing connects asynchronously; after a
 * successful setup and after each successful purchase update it queries subscriptions. updateToPro
 * then writes the result to both the HAS_PRO preference and the in-memory field. Helper methods
 * start, stop or restart the background scan and app lock services, and the app lock service is
 * started only below API 29.
 */
package com.pelnovio.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pelnovio.app.service.AppLockService;
import com.pelnovio.app.service.BackgroundService;
import com.pelnovio.app.service.PackageChangeReceiver;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;

import app.util.AppUtils;

import java.util.Arrays;
import java.util.List;

import startup.StartupInitializer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import androidx.core.app.NotificationCompat;

/**
 * Process-wide state for pro status, billing and the two services. It implements
 * PurchasesResponseListener and PurchasesUpdatedListener, and the two overrides below come from those.
 */
public class application extends Application implements PurchasesResponseListener, PurchasesUpdatedListener {
    /**
     * In-memory pro flag. onCreate loads it from HAS_PRO in USER_PREFS, and updateToPro writes the
     * preference and this field together.
     */
    public boolean hasPro = false;
    public BillingClient billingClient;

    public boolean billingReady = false;

    // background scan service
    public Intent backgroundIntent;
    /**
     * Set only by startBackgroundService; stopBackgroundService does nothing while it is null.
     */
    public BackgroundService backgroundService;

    // app lock service
    public Intent appLockIntent;
    /**
     * Set only by startAppLockService, and only below API 29.
     */
    public AppLockService appLockService;

    /**
     * Receives onInitialized once the ads SDK reports completion; while it is null, nothing is
     * notified.
     */
    public InitCallback initCallback;

    /**
     * Recomputes pro status from the whole list, and only when the response code is 0. Any
     * purchase in state 1 makes it true. An empty list stores false, so pro is dropped.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        Log.d("MEX", "application onQueryPurchasesResponse " + list);
        // Response code 0 is BillingResponseCode.OK; on any other code the stored flag is left
        // unchanged.
        if (billingResult.getResponseCode() == 0) {
            boolean hasPurchase = false;
            for (Purchase purchase : list) {
                // Purchase state 1 is PURCHASED, so pending purchases, state 2, do not grant pro.
                if(purchase.getPurchaseState() == 1){
                    hasPurchase = true;
                    break;
                }
            }
            updateToPro(hasPurchase);

        } else {
            billingResult.getResponseCode();
        }
    }


    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void querySubscriptions() {
        // Runs asynchronously, and its results arrive in onQueryPurchasesResponse. It needs
        // billingClient from initBilling, otherwise it throws NullPointerException.
        billingClient.queryPurchasesAsync("subs", this);
    }

    public final void createNotificationChannels() {

        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "vpn";
            String description = "vpn";
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel ids created in this method are vpn, backgroundservice, boundservice,
            // databaseupdateservice, schedulescanservice, fullscanactivity and veryimportant; on
            // API 26 and up a notification must name a created channel to be shown.
            NotificationChannel vpnchannel = new NotificationChannel("vpn", name, importance);
            vpnchannel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(vpnchannel);

            name = "backgroundservice";
            description = "backgroundservice";
            importance = NotificationManager.IMPORTANCE_LOW;
            // From here on, each channel uses its name as both its id and its visible name.
            NotificationChannel backgroundserviceChannel = new NotificationChannel(name, name, importance);
            backgroundserviceChannel.setDescription(description);
            notificationManager.createNotificationChannel(backgroundserviceChannel);

            name = "boundservice";
            description = "boundservice";
            // importance still holds IMPORTANCE_LOW from the previous channel, since it is not
            // reassigned here or for the next channel.
            NotificationChannel vpnChannel = new NotificationChannel(name, name, importance);
            vpnChannel.setDescription(description);
            notificationManager.createNotificationChannel(vpnChannel);

            name = "databaseupdateservice";
            description = "databaseupdateservice";
            NotificationChannel databaseUpdateChannel = new NotificationChannel(name, name, importance);
            databaseUpdateChannel.setDescription(description);
            notificationManager.createNotificationChannel(databaseUpdateChannel);

            name = "schedulescanservice";
            description = "schedulescanservice";
            NotificationChannel scheduleScanChannel = new NotificationChannel(name, name, importance);
            scheduleScanChannel.setDescription(description);
            notificationManager.createNotificationChannel(scheduleScanChannel);


            name = "fullscanactivity";
            description = "fullscanactivity";
            // IMPORTANCE_MIN keeps this channel's notifications out of the status bar.
            importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel fullscanChannel = new NotificationChannel(name, name, importance);
            fullscanChannel.setDescription(description);
            notificationManager.createNotificationChannel(fullscanChannel);

            name = "veryimportant";
            description = "veryimportant";
            // IMPORTANCE_HIGH lets this channel make sound and show heads-up notifications.
            importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel alarmChannel = new NotificationChannel(name, name, importance);
            alarmChannel.setDescription(description);
            notificationManager.createNotificationChannel(alarmChannel);


        }
    }

    public void notifyInitCallback() {
        if(initCallback != null) initCallback.onInitialized();
    }

    /**
     * Ignores the list passed in and queries again, so pro status is always derived in
     * onQueryPurchasesResponse from
     * the full query.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.d("MEX", "application onPurchasesUpdated " + list);
        if (billingResult.getResponseCode() == 0) {
            querySubscriptions();
        }
    }

    /**
     * Detection starts only if the vdb file exists and it is not ready yet. Deleting the file on
     * failure makes later launches skip this step.
     */
    public void initialize() {
        if (AppUtils.vdbFileExists(this) && !IkarusMalwareDetection.isReadyToScan()) {
            try {
                startMalwareDetection();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.deleteVdbFile(this);
            }
        }
    }

    /**
     * The settings screen's choice of non-personalized ads.
     */
    public boolean isNonPersonalized() {
        // Reads the default shared preferences, not USER_PREFS, and returns false when the key is
        // unset.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("non_personalized_ads", false);
    }

    public boolean isPro() { return hasPro; }

    public void ensureAppLockRunning(Context context) {
        // The API check comes first, so the running-service lookup is skipped on API 29 and up;
        // startAppLockService repeats the same check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            if (!AppUtils.isServiceRunning(AppLockService.class, getApplicationContext()))
                startAppLockService(context);

    }

    // adjust the service as needed
    public void restartBackgroundService(Context context, Integer scanType) {
        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(this);
        // The stored SCAN_TYPE defaults to the requested type, so with nothing stored the two
        // match. Example: stored 2, requested 1 and service running gives a stop and then a start
        // with 1; stored 1 and requested 1 gives only a start. scanType is unboxed here, so a null
        // value throws NullPointerException.
        int scanTypeFromPrefs = prefs.getInt("SCAN_TYPE", scanType);
        if (AppUtils.isServiceRunning(BackgroundService.class, getApplicationContext()) && scanTypeFromPrefs != scanType) {
            stopBackgroundService();
            startBackgroundService(context, scanType);
        } else
            startBackgroundService(context, scanType);
    }

    public void initBilling() {

        // The listener is this object, so purchase updates land in onPurchasesUpdated. The billing
        // library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d("MEX", "application onBillingSetupFinished " + billingResult.getResponseCode());
                // Only a successful setup triggers the first subscription query; after a failed
                // setup, hasPro keeps the value loaded from preferences.
                if (billingResult.getResponseCode() == 0) {
                    querySubscriptions();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {


            }
        });
    }

    public boolean isBillingReady() { return billingReady; }

    public void setInitCallback(InitCallback callback) { this.initCallback = callback; }

    public void setPro(boolean hasPro) { this.hasPro = hasPro; }

    public void startAppLockService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The instance is used only for its class: the intent names that class, and the system
            // creates the running service.
            appLockService = new AppLockService();
            appLockIntent = new Intent(context, appLockService.getClass());
            startService(appLockIntent);
        }

    }

    public void startMalwareDetection() {
        // The app's own launch intent, wrapped below so that tapping the ongoing notification
        // brings the app forward.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        // FLAG_MUTABLE states mutability explicitly, which API 31 and up require.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the launch activity instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);


        // The notification uses channel id permanent_notif, the same id passed to initialize below
        // together with the channel name.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "permanent_notif")
                .setContentTitle(getPackageName())
                .setContentText("File monitoring")
                .setSmallIcon(R.drawable.icon)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setCategory("service");

        IkarusDatabaseUpdater.setDatabaseVariant(this, false);
        IkarusMalwareDetection.initialize(this, builder.build(), 5907, "permanent_notif", "App notification");
        Log.d("IkarusMalwareDetection", "IkarusMalwareDetection initialized");


    }

    public void startBackgroundService(Context context, Integer scanType) {
        // As in startAppLockService, the system creates the real service, which listens to the
        // scan itself. This field only marks that this object started it.
        backgroundService = new BackgroundService();
        backgroundIntent = new Intent(context, backgroundService.getClass());
        // The scan type travels as the scan_type extra.
        backgroundIntent.putExtra("scan_type", scanType);
        startService(backgroundIntent);


    }

    @Override
    public void onCreate() {
        super.onCreate();
        billingReady = false;
        // Ad initialization completes asynchronously, so notifyInitCallback runs after onCreate
        // returns; a callback set after completion is never called.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("MEX", "onInitializationComplete");
                // Adds three test device ids to the current request configuration before
                // signalling readiness.
                RequestConfiguration requestConfiguration
                        = MobileAds.getRequestConfiguration()
                        .toBuilder()
                        .setTestDeviceIds(Arrays.asList("97883F2DA726A7BA8B04B3AB2812752F", "F2C3C0E37B5299E6DCC761188114B6D9", "39A3504441DB0762F8F511D39E1E5480"))
                        .build();
                MobileAds.setRequestConfiguration(requestConfiguration);
                notifyInitCallback();
            }
        });
        // Channels are created before billing, detection or any service started later in onCreate
        // can post to them.
        createNotificationChannels();
        StartupInitializer.initialize(this.getApplicationContext());

        AudienceNetworkAds.isInAdsProcess(this);
        AppEventsLogger.activateApp(this);

        this.getPackageName();

        // The connection is asynchronous, so the pro status changes later through
        // onQueryPurchasesResponse.
        initBilling();


        initialize();

        // Installs and removals reach only a receiver registered at run time.
        IntentFilter packageChanges = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageChanges.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageChanges.addDataScheme("package");
        registerReceiver(new PackageChangeReceiver(), packageChanges);

        // check pro version status
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("USER_PREFS", MODE_PRIVATE);
        // The cached flag from the last updateToPro, so pro features apply before billing answers.
        boolean hasPro = prefs.getBoolean("HAS_PRO", false);
        setPro(hasPro);
        // Only pro users get the app lock service started at launch.
        if (hasPro) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ensureAppLockRunning(this);
            }
        }
    }

    public void stopBackgroundService() {
        // Stops only a service this object started, and only while that service is still running.
        if (backgroundService != null) {
            if (AppUtils.isServiceRunning(BackgroundService.class, getApplicationContext()))
                stopService(backgroundIntent);
        }
    }

    public void updateToPro(boolean hasPro) {
        Log.d("MEX", "updateToPro flag " + hasPro);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("USER_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("HAS_PRO", hasPro);
        // apply writes to disk asynchronously; the in-memory flag is set right after, so isPro
        // reflects the change at once.
        editor.apply();
        setPro(hasPro);
    }

    /**
     * Implemented by any caller waiting for ad initialization, and registered through
     * setInitCallback.
     */
    public interface InitCallback {
        void onInitialized();
    }
}
