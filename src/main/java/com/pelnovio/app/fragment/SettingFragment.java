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
 * The settings screen. Checkboxes are stored under their keys in the default preferences. The scan
 * type goes there as the int the app reads ("SCAN_TYPE": 1 quick, 2 full), and the scan reminder
 * interval to "ALARM_SCHEDULE", where ScheduleScanService reads it; the reminder alarm is then set
 * again to fire one new interval from now.
 */
public class SettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_preferences);
        ListPreference scanType = (ListPreference) findPreference("SCAN_TYPE");
        scanType.setValue(String.valueOf(getPreferenceManager().getSharedPreferences().getInt("SCAN_TYPE", 1)));
        scanType.setOnPreferenceChangeListener(this);
        ListPreference interval = (ListPreference) findPreference("NEXT_SCHEDULED_INTERVAL");
        interval.setValue(String.valueOf(getSchedule().getLong("NEXT_SCHEDULED_INTERVAL", 259200000)));
        interval.setOnPreferenceChangeListener(this);
    }

    private SharedPreferences getSchedule() {
        return getActivity().getApplicationContext().getSharedPreferences("ALARM_SCHEDULE", Context.MODE_PRIVATE);
    }

    /**
     * Stores the two lists in the form their readers expect; the lists themselves persist nothing.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String value = (String) newValue;
        if (preference.getKey().equals("SCAN_TYPE")) {
            getPreferenceManager().getSharedPreferences().edit().putInt("SCAN_TYPE", Integer.parseInt(value)).apply();
        } else {
            long interval = Long.parseLong(value);
            long next = System.currentTimeMillis() + interval;
            getSchedule().edit().putLong("NEXT_SCHEDULED_ALARM", next).putLong("NEXT_SCHEDULED_INTERVAL", interval).apply();
            ScheduleScanService reminder = new ScheduleScanService();
            reminder.context = getActivity().getApplicationContext();
            reminder.rescheduleAlarm(next, interval);
        }
        ((ListPreference) preference).setValue(value);
        return false;
    }
}
