/*
 * Shows a static screen whose heading is the aes and certified_engines strings joined by a space.
 * The three setup hooks that BaseActivity requires are left empty because the screen has nothing
 * to bind.
 */
package com.pelnovio.app.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.pelnovio.app.R;

import app.form.BaseActivity;

public class CertifiedEngineActivity extends BaseActivity {

    public CertifiedEngineActivity() {
        super(R.string.title_certified_engine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certified_engine);
        TextView title = findViewById(R.id.certified_engine_title);
        title.setText(getString(R.string.aes) + " " + getString(R.string.certified_engines));
    }

    @Override public void setupOptional() {}

    @Override public void bindListeners() {}

    @Override public void bindViews() {}

}
