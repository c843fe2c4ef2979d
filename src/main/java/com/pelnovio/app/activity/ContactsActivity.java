/*
 * Provides BaseListActivity with the contacts from ContactLoader and asks for the READ_CONTACTS
 * permission they need.
 */
package com.pelnovio.app.activity;

import android.Manifest;

import java.util.List;

import app.form.BaseListActivity;
import loader.ContactLoader;
import model.Contact;

public class ContactsActivity extends BaseListActivity {
    @Override
    public List<Contact> loadContacts() {
        return ContactLoader.load(this);
    }

    @Override
    public String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.READ_CONTACTS};
    }
}
