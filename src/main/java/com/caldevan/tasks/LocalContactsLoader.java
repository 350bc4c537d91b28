/*
 * Queries Android's contacts provider for phone rows and turns each row into a ContactInfo.
 * Because there is one entry per phone number, a person with two numbers appears twice. The list
 * goes to onPhonebookContactsLoaded on the main thread.
 */
package com.caldevan.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.caldevan.ks.model.ContactInfo;
import com.caldevan.listeners.ContactsListener;

import java.util.ArrayList;

/**
 * Loads the phone numbers of the device's phonebook, sorted by name, for onPhonebookContactsLoaded;
 * the status is false when there are none.
 */
public class LocalContactsLoader extends AsyncTask<Void, Void, ArrayList<ContactInfo>> {
	private Context context;
	private ContactsListener listener;

	public LocalContactsLoader(Context context, ContactsListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected ArrayList<ContactInfo> doInBackground(Void... params) {
		ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
		// The projection order fixes the column indexes 0, 1 and 2 read below, and the provider
		// sorts by DISPLAY_NAME ascending. Reading this provider needs the READ_CONTACTS
		// permission.
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME + " ASC");
		// A null cursor gives an empty list, which is reported as status false.
		if (c != null) {
			while (c.moveToNext()) {
				ContactInfo contact = new ContactInfo();
				contact.setContactId(c.getString(0));
				contact.setName(c.getString(1));
				contact.setNumber(c.getString(2));
				list.add(contact);
			}
			// The cursor is closed once all rows have been read.
			c.close();
		}
		return list;
	}

	@Override
	protected void onPostExecute(ArrayList<ContactInfo> list) {
		listener.onPhonebookContactsLoaded(context, !list.isEmpty(), list);
	}
}
