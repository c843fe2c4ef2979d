/*
 * Checks for a new detection database and downloads it on Wi-Fi, then reports that the update is
 * done. Each start command posts a message to a private HandlerThread, whose handler calls
 * startUpdate, and that method asks the updater for a version check. onUpdateCheckResult starts
 * the download when a new version exists, and onDatabaseUpdateCompleted posts the completion
 * notification on success. Every failure or finish goes through stopUpdateService, which leaves
 * the foreground, stops this start id and removes both updater listeners. The listeners are
 * registered in onCreate, so results reach the service only while it is alive.
 */
package com.pelnovio.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelnovio.app.R;
import com.pelnovio.app.activity.MainActivity;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater;
import com.telnolin.android.databaseupdates.UpdateCheckResult;
import com.telnolin.android.databaseupdates.UpdateResult;

import app.util.AppUtils;

import database.DatabaseUpdateInfo;
import database.DatabaseUpdateListener;
import database.UpdateInfo;
import database.UpdateListener;

import device.DeviceIdProvider;

import androidx.core.app.NotificationCompat;

public class DatabaseUpdateService extends Service implements UpdateListener, DatabaseUpdateListener {

    public static String TAG = DatabaseUpdateService.class.getSimpleName();
    public static int FOREGROUND_NOTIFICATION_ID = 13376;
    /**
     * Kept apart from the foreground ids, so stopForeground(true), which removes the foreground
     * notification, leaves the completion notification in place.
     */
    public static int UPDATE_NOTIFICATION_ID = 13377;

    public Context context;
    public Context appContext;
    /**
     * Set in onCreate; when it is false, onStartCommand stops the service instead of posting work,
     * which guards an instance whose onCreate did not run.
     */
    public boolean initialized = false;

    public Looper looper;
    public ServiceHandler serviceHandler;
    /**
     * The latest start id from onStartCommand. stopSelf with it stops the service only if no later
     * start has arrived, so a newer start keeps the service running.
     */
    public int startId;


    public final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread, so the Wi-Fi check and the check request stay off the
            // main thread; the message content is not read.
            handleUpdateMessage(DatabaseUpdateService.this);
        }
    }

    public static void handleUpdateMessage(DatabaseUpdateService service) {
        service.startUpdate();
    }

    public final void showUpdateCompletedNotification() {

        try {

            String title = getString(R.string.notification_update_done_title);
            String body = getString(R.string.notification_update_done_body);

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 with FLAG_ONE_SHOT means a tap opens MainActivity once, and CLEAR_TOP
            // reuses an existing MainActivity.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    1,
                    notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext())
                            .setChannelId("databaseupdateservice")
                            .setSmallIcon(R.mipmap.ic_notification)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent);

            NotificationManager mgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(UPDATE_NOTIFICATION_ID, builder.build());
        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs even when posting the notification failed, so the service still stops.
        stopUpdateService();
    }

    public final void startUpdate() {

        // Without Wi-Fi there is no check this time and the service simply stops.
        if (!AppUtils.isWifiConnected(appContext)) {
            stopUpdateService();
            return;
        }

        // ask the updater to check for a new database version
        String androidId = DeviceIdProvider.getAndroidId();
        if (androidId == null) {
            stopUpdateService();
        } else {
            // The result arrives later through onUpdateCheckResult; without an Android id there is
            // nothing to check with, so the service stops.
            IkarusDatabaseUpdater.startCheck(getBaseContext(), androidId,null);
        }

    }

    public final void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName() + "DatabaseUpdateService";
            String channelName = "DatabaseUpdateService";
            // Creates the channel, named from the package name plus a suffix, with high importance
            // on each start. The foreground notification here uses id 2, not
            // FOREGROUND_NOTIFICATION_ID.
            AppUtils.createNotificationChannel2(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH ,getApplicationContext());
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setOngoing(false).setChannelId(getApplicationContext().getPackageName() + "DatabaseUpdateService");
            Notification notification = notificationBuilder.build();
            startForeground(2, notification); // use notification ID of the StatusBar notification for foreground service
        }
    }

    public final void stopUpdateService() {
        try {
            // Passing true removes the foreground notification together with the foreground state.
            stopForeground(true);
        } catch (Exception e) {
            Log.d(TAG, "stopForeground exception: " + e);
        }
        try {
            stopSelf(startId);
        } catch (Exception e) {
            Log.d(TAG, "stopSelf exception: " + e);
        }
        // The system calls onDestroy once the service has stopped; the listeners go now
        IkarusDatabaseUpdater.removeUpdateListener(this);
        IkarusDatabaseUpdater.removeCheckListener(this);
    }

    @Override
    public void onDatabaseUpdateStarted(DatabaseUpdateInfo p0) {

    }

    @Override
    public void onDatabaseUpdateProgress(DatabaseUpdateInfo p0) {
        Log.d(TAG, "onDatabaseUpdateProgress");
    }

    @Override
    public void onDatabaseUpdateCompleted(UpdateResult result, DatabaseUpdateInfo progress) {
        Log.d(TAG, "onDatabaseUpdateCompleted");
        if (result.isSuccess()) {
            showUpdateCompletedNotification();
        } else {
            stopUpdateService();
        }
    }


    @Override
    public void onUpdateCheckResult(UpdateCheckResult updateCheckResult, UpdateInfo updateInfo) {

        // A new version starts the download with the stored context, and an exception from that
        // call ends the service. Every other check result also ends it.
        if (updateCheckResult == UpdateCheckResult.NEW_VERSION_AVAILABLE) {
            final String androidId = DeviceIdProvider.getAndroidId();
            if (androidId == null) {
                stopUpdateService();
            } else {

                try {
                    IkarusDatabaseUpdater.startUpdate(context, androidId,null);
                } catch (Exception e) {
                    e.printStackTrace();
                    stopUpdateService();
                }
            }
        } else {
            stopUpdateService();
        }
    }

    @Override
    public void onUpdateStarted(UpdateInfo updateInfo) {

    }

    @Override
    public void onUpdateInfo(UpdateInfo updateInfo) {

    }

    public DatabaseUpdateService(Context context) {
        this.context = context;
        IkarusDatabaseUpdater.addUpdateListener(this);
        IkarusDatabaseUpdater.addCheckListener(this);
    }

    public DatabaseUpdateService() {

    }

    @Override
    public void onPermissionNotAvailable(String s) {
        // Without the permission the updater needs, the service stops at once.
        stopUpdateService();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        initialized = true;
        // The service the system creates registers itself, so the check and update results reach it.
        context = this;
        IkarusDatabaseUpdater.addUpdateListener(this);
        IkarusDatabaseUpdater.addCheckListener(this);

        // start background worker thread
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Thread.MAX_PRIORITY);
        thread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        IkarusDatabaseUpdater.removeUpdateListener(this);
        IkarusDatabaseUpdater.removeCheckListener(this);
        looper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        appContext = this.getApplicationContext();

        if (!initialized) {
            stopUpdateService();
            return Service.START_NOT_STICKY;
        }

        // send start ID and update task to background worker thread
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        // Stored so that stopUpdateService stops only this start.
        this.startId = startId;

        serviceHandler.sendMessage(msg);
        // go foreground with empty notification


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setOngoing(false);
            Notification note = builder.build();
            startForeground(FOREGROUND_NOTIFICATION_ID, note); // use notification ID of the StatusBar notification for foreground service
        }

        // Not sticky, so the system does not recreate the service after the process is killed; the
        // next update needs a new start command.
        return Service.START_NOT_STICKY;
    }
}
