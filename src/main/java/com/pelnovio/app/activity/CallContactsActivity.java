/*
 * Supplies BaseListActivity with contacts from ContactLoader, giving any contact without a name
 * the localized "unknown" label, and asks for READ_CALL_LOG as the permission this list needs.
 */
package com.pelnovio.app.activity;

import android.Manifest;
import android.text.TextUtils;

import com.pelnovio.app.R;

import java.util.List;

import app.form.BaseListActivity;
import loader.ContactLoader;
import model.Contact;

public class CallContactsActivity extends BaseListActivity {

    @Override
    public List<Contact> loadContacts() {
        List<Contact> contacts = ContactLoader.loadContacts(this);
        for (Contact c : contacts) {
            // isEmpty catches both null and empty names, so no row is left with a blank name.
            if (TextUtils.isEmpty(c.getName())) {
                c.setName(getString(R.string.unknown));
            }
        }
        return contacts;
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.READ_CALL_LOG};
    }
}
