/*
 * Hosts the settings screen by placing a SettingFragment in the layout's fragment container when
 * the views are bound; it sets no listeners or optional setup.
 */
package com.pelnovio.app.activity;

import android.os.Bundle;

import app.form.BaseActivity;

import com.pelnovio.app.fragment.SettingFragment;
import com.pelnovio.app.R;

public class SettingActivity extends BaseActivity {
    public SettingActivity() {
        super(R.string.title_settings);
    }
    @Override
    public void bindViews() {
        setContentView(R.layout.activity_setting);
        // replace swaps out any fragment already in the container, so the container holds only
        // this SettingFragment.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingFragment()).commit();
        //{"screen": "screen_setting_activity"}

        Bundle bundleSettingScreen = new Bundle();
        bundleSettingScreen.putString("screen", "screen_setting_activity");
    }

    @Override
    public void setupOptional() {

    }

    @Override
    public void bindListeners() {

    }
}
