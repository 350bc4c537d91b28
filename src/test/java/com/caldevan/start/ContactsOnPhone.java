/*
 * Serves contacts from an in-memory SQLite database for the app's ContactsContract queries.
 * onCreate builds a contacts table, a data table of numbers, and a phones view that joins them, so
 * each number carries its contact's display name. query maps the URI's first path segment to a
 * lookup, the contacts table or the phones view. add inserts a contact with its numbers, then
 * notifies the contacts authority so that observing cursors reload. The database field is static,
 * so add works only after the provider has been created.
 */
package com.caldevan.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.RuntimeEnvironment;

/**
 * The phone's contacts provider (authority com.android.contacts), which the app reads through
 * ContactsContract: Contacts, CommonDataKinds.Phone (number, type, label, the contact's name) and
 * PhoneLookup, with the selection, arguments and order its callers pass; a change is told to the
 * cursors' observers. Every Phone registers it.
 */
public class ContactsOnPhone extends ContentProvider {

    /**
     * Static, so that the static add reaches the registered provider's database; a second onCreate
     * would replace it with an empty one.
     */
    private static SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create gives an in-memory database (null is the cursor factory), so contacts last only
        // as long as this provider.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        // data1 holds the number, data2 its type and data3 its label, matching the
        // CommonDataKinds.Phone column names.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER, data3 TEXT)");
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, display_name, data1, data2, data3"
                + " FROM data JOIN contacts ON contacts._id = contact_id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The first path segment picks the source: phone_lookup, then contacts, and any other
        // segment (for example data, from data/phones) reads the phones view.
        String path = uri.getPathSegments().get(0);
        Cursor cursor;
        if (path.equals("phone_lookup")) {
            // The lookup matches the last segment exactly against data1; the caller's projection,
            // selection and order are not used here.
            cursor = db.rawQuery("SELECT contact_id AS _id, display_name, NULL AS photo_uri FROM phones WHERE data1 = ?",
                    new String[] {uri.getLastPathSegment()});
        } else {
            cursor = db.query(path.equals("contacts") ? "contacts" : "phones", projection, selection, args, null, null, order);
        }
        // Every cursor watches the whole authority, so add's notifyChange reaches cursors opened
        // on any of the paths.
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    /** A new contact with its numbers, each followed by its CommonDataKinds.Phone type. */
    public static void add(String name, String... numberAndType) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = db.insert("contacts", null, contact);
        // Arguments come in number-and-type pairs. An odd count throws at numberAndType[i + 1],
        // and a type that isn't an integer throws in parseInt; either way the contact row has
        // already been inserted.
        for (int i = 0; i < numberAndType.length; i += 2) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("data1", numberAndType[i]);
            phone.put("data2", Integer.parseInt(numberAndType[i + 1]));
            db.insert("data", null, phone);
        }
        // as a phone's provider does, so that the app's loaders read the contacts again
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
    }

    /**
     * Type lookups answer null and writes through the resolver change nothing; contacts enter only
     * through add.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
