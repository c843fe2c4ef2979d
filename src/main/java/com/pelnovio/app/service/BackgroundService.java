/*
 * Runs malware scans in a foreground service and reports on them through notifications.
 * onStartCommand reads the scan_type extra (1 quick, 2 full), starts the matching scan if none is
 * running and moves the service to the foreground. The scan library then calls the listener
 * methods here. Progress events rebuild a single progress notification, found infections post one
 * notification per app, and completion turns the progress notification into a tappable result,
 * opens the matching scan screen and stops the service. The scan type number also travels as the
 * scan's client data, which is how onScanCompleted picks the activity. The context field must be
 * set, by onCreate or the one-argument constructor, before any notification method runs.
 */
package com.pelnovio.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnovio.app.R;
import com.pelnovio.app.activity.FullScanActivity;
import com.pelnovio.app.activity.ScanActivity;
import com.telnolin.android.malwaredetection.IkarusMalwareDetection;
import com.telnolin.android.malwaredetection.IkarusScanListener;
import com.telnolin.android.malwaredetection.Infection;
import com.telnolin.android.malwaredetection.InfectionType;
import com.telnolin.android.malwaredetection.ScanEvent;
import com.telnolin.android.malwaredetection.ScanProgress;
import com.telnolin.android.malwaredetection.ScanScope;

import java.math.BigDecimal;

import androidx.core.app.NotificationCompat;

public class BackgroundService extends Service implements IkarusScanListener {
    public static String TAG = BackgroundService.class.getSimpleName();
    /**
     * The foreground notification and the progress notification share this id, so each progress
     * update replaces the notification the service went foreground with.
     */
    public static int NOTIFICATION_ID = 13375;

    public Context context;
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;

    /**
     * One request code serves every pending intent here. The ScanActivity intents differ only in
     * extras and flags, so FLAG_UPDATE_CURRENT makes them one pending intent. The latest call's
     * extras, such as scan_complete, then apply to every notification that holds it.
     */
    public Integer requestCode = 90;
    public Integer scanType;
    /**
     * Set true in onCreate and false when a scan completes. onStartCommand starts nothing while it
     * is false, so a start command that reaches this instance after completion is ignored until
     * the service is created again.
     */
    public boolean scanning = false;


    @Override
    public void onInfectionFound(ScanEvent event) {
        Infection infection = (Infection) event.getScanData();
        String pack_name = null;
        // Only infections tied to an app package produce a notification; others are passed over.
        if (infection.getAppPackageName() != null) {
            pack_name = infection.getAppPackageName();
        }
        if (pack_name != null) {
            showInfectionNotification(infection.getInfectionType(),infection.getAppPackageName());
        }


    }

    @Override
    public void onInfectionRemoved(ScanEvent event) {

    }

    @Override
    public void onIgnoreListModified(ScanEvent event) {

    }

    @Override
    public void onScanCompleted(ScanEvent event) {
        // A scan that ended before any progress event still gets its notification
        if (notificationBuilder == null) {
            updateScanProgressNotification(100);
        }
        // Client data that is null or any other number skips the completion notification and
        // screen, but the service still stops below.
        if (event.getClientData() != null && event.getClientData().equals(1)) { //1 For quickScan
            Intent scanCompleteIntent = new Intent(context, ScanActivity.class);
            scanCompleteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            scanCompleteIntent.putExtra("scan_complete", true);
            PendingIntent scanCompletePendingIntent = PendingIntent.getActivity(context, requestCode, scanCompleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // setProgress(0, 0, false) removes the progress bar, and auto-cancel lets a tap
            // dismiss the notification, which now opens the result screen.
            notificationBuilder.setContentText(context.getString(R.string.notification_scan_complete)).setContentIntent(scanCompletePendingIntent).setAutoCancel(true).setChannelId("backgroundservice").setProgress(0, 0, false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            try {
                Intent scanCompleteScreen = new Intent(context, ScanActivity.class);
                scanCompleteScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                scanCompleteScreen.putExtra("scan_complete", true);
                // Started from a service, so NEW_TASK is needed; if the start fails, the failure
                // is only logged and the service still stops.
                context.startActivity(scanCompleteScreen);
            } catch (Exception e) {
                Log.d(TAG, "Exception e: " + e);
            }
        }else if(event.getClientData() != null && event.getClientData().equals(2)){//2 For fullScan
            Intent scanCompleteIntent = new Intent(context, FullScanActivity.class);
            scanCompleteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            scanCompleteIntent.putExtra("scan_complete", true);
            PendingIntent scanCompletePendingIntent = PendingIntent.getActivity(context, requestCode, scanCompleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            notificationBuilder.setContentText(context.getString(R.string.notification_scan_complete)).setContentIntent(scanCompletePendingIntent).setAutoCancel(true).setChannelId("backgroundservice").setProgress(0, 0, false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            try {
                Intent scanCompleteScreen = new Intent(context, FullScanActivity.class);
                scanCompleteScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                scanCompleteScreen.putExtra("scan_complete", true);
                context.startActivity(scanCompleteScreen);
            } catch (Exception e) {
                Log.d(TAG, "Exception e: " + e);
            }
        }
        scanning = false;

        try {
            // The completion notification shares the foreground id: leave the foreground but keep it
            stopForeground(false);
        } catch (Exception e) {
            Log.d(TAG, "stopForeground exception: " + e);
        }
        try {
            stopSelf();
        } catch (Exception e) {
            Log.d(TAG, "stopSelf exception: " + e);
        }
        // The system calls onDestroy once the service has stopped; the listener goes now
        IkarusMalwareDetection.unregisterScanListener(this);
    }

    @Override
    public void onScanProgress(ScanEvent event) {

        ScanProgress progress = IkarusMalwareDetection.getCurrentScanProgress();


        if (progress != null && progress.getMax() > 0) {
            int currentFile = progress.getScannedCount();
            int allFiles = progress.getMax();
            String filePath = progress.getFilePath().getAbsolutePath();
            Log.i(TAG, "" + currentFile + " / " + allFiles + ": " + filePath);
        }


        // Returns before dividing when max is zero or less, so there is no division by zero and no
        // notification for an unknown total.
        if (progress == null || progress.getMax() <= 0) {
            return;
        }
        // Worked example: 37 of 120 files gives about 0.30833 as a float, or about 30.83 percent.
        // The BigDecimal built from that decimal string is rounded HALF_UP to scale 0, giving 31.
        float v = (float) progress.getScannedCount() / progress.getMax();
        double percent = v * 100;
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(percent));
        bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        Log.d(TAG, String.valueOf(bigDecimal));

        updateScanProgressNotification(bigDecimal.intValue());
    }

    @Override
    public void onScanStarted(ScanEvent event) {
        Log.d(TAG, "Scan started...");
    }


    /**
     * Registers as a scan listener at construction and uses the given context for notifications
     * and activities; the no-argument constructor leaves both to onCreate.
     */
    public BackgroundService(Context context) {
        IkarusMalwareDetection.registerScanListener(this);
        this.context = context;
    }

    public BackgroundService() {

    }

    public final void showInfectionNotification(InfectionType infectionType, String package_name) {


        Intent infectionIntent = new Intent(context, ScanActivity.class);
        PendingIntent infectionPendingIntent = PendingIntent.getActivity(context, requestCode, infectionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Builder infectionBuidler = new NotificationCompat.Builder(context);


        // falls back to the package name when the app label cannot be resolved
        String applicationName = package_name;
        try {
            final PackageManager pm = context.getPackageManager();
            // Looks up the app label. A package that is not installed throws
            // NameNotFoundException, and the package name stays as the label.
            applicationName = (String) pm.getApplicationLabel(pm.getApplicationInfo(package_name, PackageManager.GET_META_DATA));
        }   catch (final PackageManager.NameNotFoundException e) {
        }


        infectionBuidler.setAutoCancel(true).
                setChannelId("veryimportant").
                setDefaults(Notification.DEFAULT_ALL).
                setWhen(System.currentTimeMillis()).setSmallIcon(R.mipmap.ic_notification).
                setTicker("Scan").
                setContentTitle(infectionType.name() + " "+ context.getString(R.string.notification_infection_found)).setContentText(applicationName + " " +context.getString(R.string.notification_infection_detail)).setDefaults(7).
                setContentIntent(infectionPendingIntent).setContentInfo("Scan");

        NotificationManager notificationManager2 = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // One notification per infected app
        notificationManager2.notify(package_name.hashCode(), infectionBuidler.build());
    }


    public final void updateScanProgressNotification(final int progressPercentage) {
        try {

            // Builds a new builder on every call rather than updating one, and stores it in the
            // field that onScanCompleted later reuses for the completion text. Any failure here is
            // printed and the scan goes on.
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            Intent clickIntent = new Intent(context, ScanActivity.class);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, requestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder
                    .setContentTitle(context.getString(R.string.notification_scan_title))
                    .setChannelId("backgroundservice")
                    .setContentIntent(resultPendingIntent)
                    .setContentText(context.getString(R.string.notification_scan_running))
                    .setSmallIcon(R.mipmap.ic_notification);

            notificationBuilder.setProgress(100, progressPercentage, false);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void startQuickScan() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit_pref = preferences.edit();
        // The scan type is saved before the in-progress check, so it changes even when no new scan
        // starts.
        edit_pref.putInt("SCAN_TYPE", 1);
        edit_pref.apply();
        ScanProgress progress = IkarusMalwareDetection.getCurrentScanProgress();

        // A scan counts as running when progress reports a positive max. A new scan starts only
        // when none is running and the library reports it is ready; otherwise the call does
        // nothing.
        if (progress == null || progress.getMax() <= 0) {
            if (IkarusMalwareDetection.isReadyToScan()) {
                // The second argument comes back as the client data in scan events; 1 selects the
                // quick-scan branch of onScanCompleted.
                IkarusMalwareDetection.startScan(ScanScope.d, 1);
            }
        }
    }

    public void startFullScan() {
        SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit_pref2 = preferences2.edit();
        edit_pref2.putInt("SCAN_TYPE", 2);
        edit_pref2.apply();


        ScanProgress progress2  = IkarusMalwareDetection.getCurrentScanProgress();
        if (progress2  == null || progress2 .getMax() <= 0 ) {
            if (IkarusMalwareDetection.isReadyToScan()) {
                // Client data 2 selects the full-scan branch of onScanCompleted.
                IkarusMalwareDetection.startScan(ScanScope.e, 2);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        scanning = true;
        // The service the system creates registers itself, so the scan events reach it.
        context = this;
        IkarusMalwareDetection.registerScanListener(this);
    }

    @Override
    public void onDestroy() {
        IkarusMalwareDetection.unregisterScanListener(this);
        super.onDestroy();

        // The listener is already removed at this point; a scan that still reports progress means
        // the service is going away mid-scan, so it sends the restart broadcast.
        ScanProgress progress = IkarusMalwareDetection.getCurrentScanProgress();
        if (progress != null && progress.getMax() > 0) {
            Log.d(TAG, "calling RestartService!");
            Intent intent = new Intent("com.bsafeantivirussecurityboostandroid.googleplay.ActivityRecognition.RestartService");
            sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Returning here skips startForeground, so no foreground notification is posted for this
        // command.
        if (!scanning) {
            return START_STICKY;
        }

        if(intent != null) {
            // A missing extra or a null intent, as on a sticky restart, gives 0, which starts no
            // scan but still puts the service in the foreground.
            scanType = intent.getIntExtra("scan_type", 0);
        } else {
            scanType = 0;
        }

        switch (scanType) {
            case 1:
                startQuickScan();
                break;
            case 2:
                startFullScan();
                break;
            default:
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The builder is empty; on O and later it goes on the backgroundservice channel, and
        // progress updates fill it in later under the same id.
        builder.setOngoing(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(
                    "backgroundservice");
        }
        Notification note = builder.build();

        startForeground(NOTIFICATION_ID, note); // use notification ID of the StatusBar notification for foreground service
        return START_STICKY;
    }




}
