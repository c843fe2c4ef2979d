/*
 * Handles the daily database-update alarm: when it is due, it starts DatabaseUpdateService if the
 * application reports isPro, and it keeps the alarm registered at a time stored in the
 * ALARM_DB_SCHEDULE preferences. onReceive either re-registers the stored time while it is still
 * ahead or, once it is due, runs the update and then has scheduleNextDailyAlarm store and register
 * a new time. Both scheduling methods read the context field, so onReceive must set it first.
 */
package com.pelnovio.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnovio.app.application;

import java.util.Calendar;

import app.util.AppUtils;

public class ScheduleDatabaseUpdateService extends BroadcastReceiver {
    public Intent serviceIntent;
    public boolean updateAllowed = false;
    public Context context;

    public DatabaseUpdateService updateService;

    /**
     * Starts the update service only when AppUtils reports it is not running already, so a
     * repeated alarm does not start a second one.
     */
    public void startServiceIfNotRunning(Context context){

        if(!AppUtils.isServiceRunning(DatabaseUpdateService.class,context.getApplicationContext()))  startUpdateService(context);


    }

    /**
     * Registers the alarm at the stored time, repeating every 86400000 ms (one day), under RTC,
     * which does not wake the device.
     */
    public final void scheduleDaily(Long nextalarm){
        Intent notificationIntent = new Intent(context, ScheduleDatabaseUpdateService.class);
        // Targets this receiver, so the alarm comes back to onReceive at the stored time. Code
        // 334213 is the daily alarm's own, so this replaces it rather than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 334213, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.setRepeating(AlarmManager.RTC, nextalarm,
                86400000, pi);

    }

    /**
     * Sets today's date to the chosen hour at :00:00, then adds a day; fired at 14:30 with hour 5,
     * the next run is 05:00:00 on the following day. The time is stored so a later onReceive can
     * compare against it.
     */
    public final void scheduleNextDailyAlarm(){

        Intent notificationIntent = new Intent(context, ScheduleDatabaseUpdateService.class);
        // Same intent and request code as scheduleDaily, so this registration replaces that alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 334213, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE );

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        int nhour = AppUtils.randomInt(1,23);

        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.HOUR_OF_DAY, nhour);
        calendar.set(calendar.MINUTE, 0);
        calendar.set(calendar.SECOND, 0);
        calendar.add(Calendar.DATE, 1);

        long nextscheduled = calendar.getTimeInMillis();

        SharedPreferences storage;
        storage = context.getApplicationContext().getSharedPreferences("ALARM_DB_SCHEDULE",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();
        editor.putLong("NEXT_SCHEDULED_ALARM", nextscheduled);
        editor.apply();

        alarmManager.setRepeating(AlarmManager.RTC, nextscheduled,
                86400000, pi);

    }

    public void startUpdateService(Context context) {
        // The system creates the running service, which registers its own listeners
        updateService = new DatabaseUpdateService();
        serviceIntent = new Intent(context, updateService.getClass());
        context.startService(serviceIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        SharedPreferences storage;
        storage = context.getApplicationContext().getSharedPreferences("ALARM_DB_SCHEDULE",Context.MODE_PRIVATE);

        // 0 means no schedule was ever stored, so nothing runs and no alarm is set.
        long nextschedulealarm = storage.getLong("NEXT_SCHEDULED_ALARM",0);

        if(nextschedulealarm == 0) return;

        // A stored time more than one second ahead means this delivery came early, so only the
        // alarm is re-registered.
        if((nextschedulealarm - System.currentTimeMillis()) > 1000){
            //reschedule alarm
           scheduleDaily(nextschedulealarm);
        }else{

            updateAllowed =((application) context.getApplicationContext()).isPro();

                if(updateAllowed){

                    startServiceIfNotRunning(context);
                }

            // The new schedule is stored and registered whether or not the update started.
            scheduleNextDailyAlarm();

        }

    }


}
