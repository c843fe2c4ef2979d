/*
 * Supplies the base list screen with contacts built from SMS data, replacing each blank name with
 * a localized placeholder, and declares READ_SMS as the permission that loading needs.
 */
package com.pelnovio.app.activity;

import android.Manifest;
import android.text.TextUtils;

import com.pelnovio.app.R;

import java.util.List;

import app.form.BaseListActivity;
import model.Contact;
import loader.ContactLoader;

public class SmsContactsActivity extends BaseListActivity {
    @Override
    public List<Contact> loadContacts() {
        List<Contact> contacts = ContactLoader.loadSmsContacts(this);
        for (Contact contact : contacts) {
            // isEmpty is true for both null and "", so either case gets the placeholder name.
            if (TextUtils.isEmpty(contact.getName()))
                contact.setName(getString(R.string.unknow));
        }
        return contacts;
    }

    @Override
    public String[] getRequiredPermissions() {
        // READ_SMS is the only permission this screen declares before it loads.
        return new String[]{Manifest.permission.READ_SMS};
    }
}
