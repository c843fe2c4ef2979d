/*
 * Robolectric tests of the daily database-update alarm receiver. Each case stores the next alarm
 * time in the ALARM_DB_SCHEDULE preferences and delivers a broadcast to a new
 * ScheduleDatabaseUpdateService. It then checks what was armed or started, using the shadow alarm
 * manager and the shadow application. A time still in the future must only be armed again, as one
 * broadcast alarm back to the same receiver. A past time starts DatabaseUpdateService only once
 * the app is pro, and it always arms the next run more than an hour ahead.
 */
package com.pelnovio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelnovio.app.R;
import com.pelnovio.app.application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDatabaseUpdateServiceTest {

    /**
     * JUnit builds a new instance for each test, so each test reads the application of its own
     * fresh Robolectric environment.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Test
    public void earlyAlarmComesBackToThisReceiverAsTheOneDailyAlarm() {
        ScheduleDatabaseUpdateService daily = new ScheduleDatabaseUpdateService();
        daily.context = app;
        // Arms a first alarm, which the broadcast below then replaces: the size check shows that
        // arming again does not add a second alarm.
        daily.scheduleNextDailyAlarm();
        // One hour ahead, so the receiver sees the stored time as not yet due.
        final long next = System.currentTimeMillis() + 3600000;
        receive(next);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(next, alarm.triggerAtTime);
        // The alarm must fire a broadcast pending intent aimed at this receiver, not start a
        // service.
        assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
        assertEquals(ScheduleDatabaseUpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // An early alarm starts no update service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void dueAlarmUpdatesForProUsersOnlyAndSchedulesTomorrow() {
        // Runs the work already posted to the main looper before the first broadcast is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        receive(System.currentTimeMillis() - 1000);
        // Without pro, a due alarm starts no update, yet it still arms the next alarm more than an
        // hour out.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 3600000);

        ((application) app).updateToPro(true);
        receive(System.currentTimeMillis() - 1000);
        assertEquals(DatabaseUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The receiver writes the new time back under the key it read, and the armed alarm must
        // match that stored value.
        long stored = app.getSharedPreferences("ALARM_DB_SCHEDULE", Context.MODE_PRIVATE).getLong("NEXT_SCHEDULED_ALARM", 0);
        assertEquals(stored, alarm.triggerAtTime);
        // The bounds of one hour and two days pin the next run to roughly a day ahead without
        // fixing its exact hour.
        assertTrue(stored > System.currentTimeMillis() + 3600000 && stored < System.currentTimeMillis() + 2 * AlarmManager.INTERVAL_DAY);
        assertEquals(ScheduleDatabaseUpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmReceiverNotifies() {
        new AlarmManagerBroadcastReceiver().onReceive(app, new Intent("com.av.ikarus.ALARM_RECEIVED"));
        // Notification id 0 is read, so the receiver is expected to post under that id.
        assertEquals(app.getString(R.string.alarm_notification_title), shadowOf(shadowOf(
                app.getSystemService(NotificationManager.class)).getNotification(0)).getContentTitle());
    }

    /**
     * Stores nextScheduled as the due time, then delivers an explicit broadcast to a new receiver,
     * as the alarm itself would.
     */
    private ScheduleDatabaseUpdateService receive(long nextScheduled) {
        app.getSharedPreferences("ALARM_DB_SCHEDULE", Context.MODE_PRIVATE).edit()
                .putLong("NEXT_SCHEDULED_ALARM", nextScheduled).apply();
        ScheduleDatabaseUpdateService receiver = new ScheduleDatabaseUpdateService();
        receiver.onReceive(app, new Intent(app, ScheduleDatabaseUpdateService.class));
        return receiver;
    }
}
