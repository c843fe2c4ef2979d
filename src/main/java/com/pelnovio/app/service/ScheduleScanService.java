/*
 * Handles the scan reminder alarm and posts a notification once the time stored in the
 * ALARM_SCHEDULE preferences is due. These preferences are separate from the database alarm's, so
 * the two NEXT_SCHEDULED_ALARM values stay apart. The stored interval sets both the alarm's repeat
 * and the next due time.
 */
package com.pelnovio.app.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import com.pelnovio.app.R;
import com.pelnovio.app.activity.MainActivity;

import androidx.core.app.NotificationCompat;

public class ScheduleScanService extends BroadcastReceiver {

    public Context context;
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        SharedPreferences storage;
        storage = context.getApplicationContext().getSharedPreferences("ALARM_SCHEDULE",Context.MODE_PRIVATE);

        // Missing values read as 0: no due time means nothing is scheduled, and a missing interval
        // gives a zero repeat.
        Long nextschedulealarm = storage.getLong("NEXT_SCHEDULED_ALARM",0);
        Long schedule_repeat = storage.getLong("NEXT_SCHEDULED_INTERVAL",0);

        Log.d("ScheduleScanService","scheduled alarm in milis: "+nextschedulealarm);

        if(nextschedulealarm == 0) return;

        // When the stored time is more than one second ahead, the alarm is re-registered at that
        // time with the stored interval.
        if((nextschedulealarm - System.currentTimeMillis()) > 1000){
            //reschedule alarm

            rescheduleAlarm(nextschedulealarm,schedule_repeat);
        }else{
            // When due, the next time moves to now plus the interval, for example 3600000 ms later
            // for an hourly interval. The repeating alarm already registered then arrives within
            // the one-second window and counts as due.
            SharedPreferences.Editor editor = storage.edit();
            editor.putLong("NEXT_SCHEDULED_ALARM", System.currentTimeMillis()+schedule_repeat);
            editor.putLong("NEXT_SCHEDULED_INTERVAL", schedule_repeat);
            editor.apply();

            showScanNotification();

        }

    }

    public final void rescheduleAlarm(Long nextalarm, Long schedule){
        Log.d("ScheduleScanService","Rescheduling!");
        Intent notificationIntent = new Intent(context, ScheduleScanService.class);
        // Request code 280192 with this receiver's intent identifies the scan alarm, so
        // registering again replaces it rather than adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(context, 280192, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.setRepeating(AlarmManager.RTC, nextalarm,
                schedule, pi);

    }

    public final void showScanNotification(){

        String title = context.getString(R.string.mex_notification_title);
        String body = context.getString(R.string.mex_notification_body);


        // Tapping opens MainActivity and clears activities above an existing instance, and the
        // PendingIntent is one-shot.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags;

        flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, flags);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // The vibration pattern waits 500 ms, then vibrates for 500 ms.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentTitle(title)
                .setChannelId("schedulescanservice")
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pIntent)
                .setVibrate(new long[] { 500, 500});

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification id 0 means each new reminder replaces one still shown.
        notificationManager.notify(0, mBuilder.build());


    }
}
