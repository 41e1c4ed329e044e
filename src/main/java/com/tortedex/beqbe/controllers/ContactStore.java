/*
 * Keeps a cached list of contact names and email addresses in a JSON file in the app's files
 * directory. The first time, that list is seeded from the device address book. The constructor
 * either loads the existing file or, when none exists, imports from the contacts provider; the
 * import saves the file and fills the cache. Reads go through getContacts, which reloads whenever
 * the cache is null or empty. saveContacts writes the file and adopts the given list as the cache.
 */
package com.tortedex.beqbe.controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Contact;
import com.tortedex.beqbe.model.Contacts;
import com.tortedex.beqbe.utils.JsonFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ContactStore {

    private File contactsFile;
    private Contacts contacts;

    /**
     * Single instance; the Context from the first getInstance call fixes both the file location
     * and the resolver used for the first import.
     */
    private static ContactStore instance = null;


    private ContactStore(Context context){
        if (contactsFile == null) {
            contactsFile = new File(context.getFilesDir(), "contacts.json");
        }

        if(contactsFile.exists()) {
            contacts = getContacts();
        } else {
            // First run only: the import writes the file, so later runs load it instead of
            // querying the provider.
            importContacts(context.getContentResolver());
        }
    }

    public static ContactStore getInstance(Context context) {
        if (instance == null)
            instance = new ContactStore(context);

        return instance;
    }


    /**
     * Returns null when the file is missing. On malformed JSON it falls back to the cached list.
     */
    private Contacts loadContacts(){
        Contacts result = new Contacts();
        boolean error = false;

        FileReader reader = null;
        try {
            reader = new FileReader(contactsFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        JsonReader jReader = new JsonReader(reader);
        jReader.setLenient(true); // Eliminate some errors

        try {
            result = new Gson().fromJson(jReader, Contacts.class);
        }
        catch (JsonSyntaxException ex) {
            error = true;
            ex.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (error) result = contacts;

        return result;

    }
    /**
     * Collects every non-empty address in list order. A person imported with two addresses
     * contributes both.
     */
    public ArrayList<String> getEmails() {
        ArrayList<Contact> contacts = getContacts();
        ArrayList<String> emails = new ArrayList<>();
        for (Contact contact : contacts) {
            if (!TextUtils.isEmpty(contact.email)) {
                emails.add(contact.email);
            }
        }
        return emails;
    }

    public Contacts getContacts() {
        // An empty cache counts as unloaded, so it triggers a file read on each call.
        if (this.contacts == null || this.contacts.isEmpty()) {
            this.contacts = loadContacts();
        }
        return this.contacts;
    }


    public void saveContacts(Contacts contacts) {
        if (!contactsFile.exists()) {
            try {
                contactsFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        JsonFileUtils.writeJson(contactsFile, contacts);
        // The caller's list object becomes the cache.
        this.contacts = contacts;
    }

    /**
     * Runs one email query per device contact and creates one Contact per email row, skipping rows
     * with no address. A person with two addresses therefore yields two entries with the same
     * name. The result overwrites the file even when empty, but a null top-level cursor returns
     * before anything is saved.
     */
    public void importContacts(ContentResolver cr) {
        Contacts contacts = new Contacts();

        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur == null) {
            return;
        }
        if (cur.getCount() > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor emailCur = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{id}, null);
                if (emailCur == null) {
                    continue;
                }
                while (emailCur.moveToNext()) {
                    Contact contact = new Contact();
                    String name = emailCur.getString(emailCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (email != null) {
                        contact.name = name;
                        contact.email = email;
                        contacts.add(contact);
                    }
                }
                // Each per-contact cursor is closed before the next query, so at most two cursors
                // are open at once.
                emailCur.close();
            }
        }
        cur.close();
        saveContacts(contacts);
    }
}
