/*
 * Shows the contact screen under the title_contact title by inflating activity_contact; the
 * view-binding, listener and optional setup hooks from BaseActivity are left empty.
 */
package com.pelnovio.app.activity;

import android.os.Bundle;

import com.pelnovio.app.R;

import app.form.BaseActivity;

public class ContactActivity extends BaseActivity {
    public ContactActivity() {
        super(R.string.title_contact);
    }
    @Override
    public void bindViews() {
    }
    @Override
    public void bindListeners() {
    }
    @Override
    public void setupOptional() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
    }
}
