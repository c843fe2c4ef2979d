/*
 * Robolectric tests of the scan reminder alarm. Each case writes a due time and a repeat interval
 * into the ALARM_SCHEDULE preferences, delivers a broadcast to ScheduleScanService and inspects
 * the shadow notification and alarm managers. A due time posts the reminder and moves the stored
 * time one interval ahead. A future time arms an alarm again at that same time, with the stored
 * interval, and posts nothing.
 */
package com.pelnovio.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnovio.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleScanServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences schedule = app.getSharedPreferences("ALARM_SCHEDULE", Context.MODE_PRIVATE);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void aDueAlarmRemindsToScanAndMovesTheNextOneAnInterval() {
        // Three days, so the moved time shows that the stored interval was used.
        long interval = 3 * AlarmManager.INTERVAL_DAY;
        // Stores the current time, so the alarm counts as due when the receiver reads it.
        schedule.edit().putLong("NEXT_SCHEDULED_ALARM", System.currentTimeMillis()).putLong("NEXT_SCHEDULED_INTERVAL", interval).commit();
        new ScheduleScanService().onReceive(app, new Intent());

        Notification reminder = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.mex_notification_title), shadowOf(reminder).getContentTitle());
        long next = schedule.getLong("NEXT_SCHEDULED_ALARM", 0) - System.currentTimeMillis();
        // Allows one second between the receiver's clock reading and the test's.
        assertEquals(interval, next, 1000);
    }

    @Test
    public void anEarlyAlarmIsSetAgainAtItsTimeWithoutAReminder() {
        long at = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR;
        schedule.edit().putLong("NEXT_SCHEDULED_ALARM", at).putLong("NEXT_SCHEDULED_INTERVAL", AlarmManager.INTERVAL_DAY).commit();
        new ScheduleScanService().onReceive(app, new Intent());

        // No notification under id 0 means no reminder was posted.
        assertNull(shadowOf(notifications).getNotification(0));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // The repeating interval of the alarm armed again comes from the stored interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
    }
}
