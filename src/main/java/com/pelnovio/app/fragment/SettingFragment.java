/*
 * Loads the preference XML, then shows the interval stored in "ALARM_SCHEDULE" in the interval
 * list. A change is parsed as milliseconds, saved with the next alarm time, and handed to a
 * hand-built ScheduleScanService that resets the alarm.
 */
package com.pelnovio.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.pelnovio.app.R;
import com.pelnovio.app.service.ScheduleScanService;

/**
 * The settings screen. Checkboxes are stored under their keys in the default preferences, and the
 * scan reminder interval to "ALARM_SCHEDULE", where ScheduleScanService reads it; the reminder
 * alarm is then set again to fire one new interval from now.
 */
public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preferences);
        ListPreference interval = (ListPreference) findPreference("NEXT_SCHEDULED_INTERVAL");
        // The list's entry values must be the same decimal strings String.valueOf produces;
        // otherwise the stored interval matches no entry.
        interval.setValue(String.valueOf(getSchedule().getLong("NEXT_SCHEDULED_INTERVAL", 259200000)));
        interval.setOnPreferenceChangeListener(this);
    }

    private SharedPreferences getSchedule() {
        return getActivity().getApplicationContext().getSharedPreferences("ALARM_SCHEDULE", Context.MODE_PRIVATE);
    }

    /**
     * Stores the reminder interval in the form its reader expects; the list itself persists nothing.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = (String) newValue;
        // Entry values must parse as a long, in milliseconds, since the value is added to
        // currentTimeMillis. For example, "3600000" sets the next alarm one hour from now.
        long interval = Long.parseLong(value);
        long next = System.currentTimeMillis() + interval;
        // Both keys go into one edit, and apply saves them asynchronously.
        getSchedule().edit().putLong("NEXT_SCHEDULED_ALARM", next).putLong("NEXT_SCHEDULED_INTERVAL", interval).apply();
        ScheduleScanService reminder = new ScheduleScanService();
        // The context field is the only state this instance gets, and it is set before
        // rescheduleAlarm is called.
        reminder.context = getActivity().getApplicationContext();
        reminder.rescheduleAlarm(next, interval);
        ((ListPreference) preference).setValue(value);
        // false tells the framework not to apply the change itself; the value was already set by
        // hand on the step before.
        return false;
    }
}
