/*
 * Checks that changes made on the settings screen land where their readers look. A scan interval
 * chosen in SettingFragment is stored as a long in the "ALARM_SCHEDULE" preferences and
 * reschedules a repeating alarm for ScheduleScanService. The non-personalized-ads checkbox updates
 * the application's flag.
 */
package com.pelnovio.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.CheckBoxPreference;

import com.pelnovio.app.R;
import com.pelnovio.app.application;
import com.pelnovio.app.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void settingsAreStoredWhereTheirReadersLook() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingFragment fragment = (SettingFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);

        // The preference delivers its value as a string of milliseconds: "86400000" is 24 hours.
        // The fragment stores it as a long and schedules a repeating alarm with the same interval.
        fragment.onPreferenceChange(fragment.findPreference("NEXT_SCHEDULED_INTERVAL"), "86400000");
        assertEquals(86400000L, activity.getSharedPreferences("ALARM_SCHEDULE", Context.MODE_PRIVATE)
                .getLong("NEXT_SCHEDULED_INTERVAL", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(86400000L, alarm.getIntervalMs());
        assertEquals("com.pelnovio.app.service.ScheduleScanService",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ((CheckBoxPreference) fragment.findPreference("non_personalized_ads")).setChecked(true);
        assertTrue(((application) activity.getApplication()).isNonPersonalized());
    }
}
