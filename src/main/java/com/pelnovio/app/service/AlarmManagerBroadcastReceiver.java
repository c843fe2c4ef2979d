/*
 * Posts a fixed notification whenever an alarm broadcast arrives. onReceive stores the context it
 * is given in the public field and holds a partial wake lock while it runs. It logs the alarm
 * action when that action matches, then calls showAlarmNotification, which reads that field.
 * Calling showAlarmNotification before any onReceive would find the field still null.
 */
package com.pelnovio.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;

import com.pelnovio.app.R;
import com.pelnovio.app.activity.MainActivity;

import androidx.core.app.NotificationCompat;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

    public Context context;


    public final void showAlarmNotification() {

        String title = this.context.getString(R.string.alarm_notification_title);
        String body = this.context.getString(R.string.alarm_notification_body);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT means the pending intent opens MainActivity once and
        // is then dropped, while CLEAR_TOP reuses an existing MainActivity by clearing the
        // activities above it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(sound)
                        .setContentIntent(resultPendingIntent);

        NotificationManager mgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 0, so each alarm replaces the previous alarm notification instead of
        // adding another.
        mgr.notify(0, builder.build());
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Alarm Antivirus, AlarmManagerBroadcastReceiver");
        // Acquired without a timeout and held until the release at the end of onReceive, so the
        // CPU stays awake while the notification is built and posted.
        wakeLock.acquire();

        String action = intent.getAction();
        if (action.equals("com.av.ikarus.ALARM_RECEIVED")) {
            System.err.println("alarm received: " + action);
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            bundle.getBoolean("onetime", false);
        }

        showAlarmNotification();

        wakeLock.release();
    }



}
