/*
 * Reads and writes the contacts table through one SQLiteDatabase that open() obtains, so open()
 * must run before any insert, update or query, and close() or closeHelper() ends that use.
 * Contacts are written with the number in its zeros form and found again by id or by either form
 * of the number. Every query is read into ContactEntry objects, and its cursor is closed before
 * the method returns.
 */
package com.caldevan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caldevan.ks.calllogs.CallLogDbHelper;
import com.caldevan.model.ContactEntry;

import java.util.ArrayList;

/**
 * The app's own contacts, kept in the contacts table that CallLogDbHelper creates. The number
 * column holds the 00 form; contact_id holds the row id once the contact is stored.
 */
public class ContactDatabase {
	private SQLiteDatabase database;
	private CallLogDbHelper dbHelper;
	/**
	 * The order fixes the indexes cursorToContact reads: 0 id, 1 name, 2 number, 3 contact_id.
	 */
	private String[] columns = { "id", "name", "number", "contact_id" };

	public ContactDatabase(Context context) {
		dbHelper = new CallLogDbHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void closeHelper() {
		dbHelper.close();
	}

	public void close() {
		database.close();
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long insertContact(ContactEntry entry) {
		ContentValues values = new ContentValues();
		values.put("name", entry.getName());
		values.put("number", entry.getNumberWithZeros());
		long id = database.insert("contacts", null, values);
		// Only a real row id is copied into contact_id, as text, so a failed insert (-1) writes
		// nothing more; with new id 7 the row's contact_id becomes "7".
		if (id > 0) {
			ContentValues cv = new ContentValues();
			cv.put("contact_id", "" + id);
			database.update("contacts", cv, "id = ?", new String[] { "" + id });
		}
		return id;
	}

	public boolean updateContact(ContactEntry entry) {
		ContentValues values = new ContentValues();
		values.put("name", entry.getName());
		values.put("number", entry.getNumberWithZeros());
		// Rows are matched by the entry's id; the result is true only when at least one row
		// changed, so an id with no row gives false.
		return database.update("contacts", values, "id = ?", new String[] { "" + entry.getId() }) > 0;
	}

	/**
	 * The first contact stored under either form of the number, or null.
	 */
	public ContactEntry findContact(String number, String numberWithZeros) {
		// The "" + prefix turns a null number into the text "null" instead of passing null as an
		// argument; ordering by id makes a number stored twice return the row with the lowest id.
		return first(database.query("contacts", columns, "number = ? OR number = ?",
				new String[] { "" + number, "" + numberWithZeros }, null, null, "id"));
	}

	public ContactEntry getContact(long id) {
		return first(database.query("contacts", columns, "id = ?", new String[] { "" + id }, null, null, null));
	}

	public ArrayList<ContactEntry> getContacts() {
		ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
		// Sorted by name without regard to case, so "alice" comes before "Bob".
		Cursor cursor = database.query("contacts", columns, null, null, null, null, "name COLLATE NOCASE");
		while (cursor.moveToNext()) {
			contacts.add(cursorToContact(cursor));
		}
		cursor.close();
		return contacts;
	}

	private ContactEntry first(Cursor cursor) {
		// moveToFirst is false on an empty result, which gives null; the cursor is closed in both
		// cases.
		ContactEntry entry = cursor.moveToFirst() ? cursorToContact(cursor) : null;
		cursor.close();
		return entry;
	}

	private ContactEntry cursorToContact(Cursor cursor) {
		ContactEntry entry = new ContactEntry();
		entry.setId(cursor.getLong(0));
		entry.setName(cursor.getString(1));
		// Both number fields get the same stored column, which holds the zeros form, so getNumber
		// on a loaded entry returns the same text as getNumberWithZeros.
		entry.setNumber(cursor.getString(2));
		entry.setNumberWithZeros(cursor.getString(2));
		entry.setContactId(cursor.getString(3));
		return entry;
	}
}
