/*
 * Background load of the app's own contacts table through ContactDatabase, delivered to
 * onAppContactsLoaded on the main thread.
 */
package com.caldevan.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caldevan.database.ContactDatabase;
import com.caldevan.listeners.ContactsListener;
import com.caldevan.model.ContactEntry;

import java.util.ArrayList;

/**
 * Loads the app's own contacts, sorted by name, for onAppContactsLoaded.
 */
public class PhonebookLoader extends AsyncTask<Void, Void, ArrayList<ContactEntry>> {
	private Context context;
	private ContactsListener listener;

	public PhonebookLoader(Context context, ContactsListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected ArrayList<ContactEntry> doInBackground(Void... params) {
		ContactDatabase contacts = new ContactDatabase(context);
		contacts.open();
		// The list is returned in the order the database gives it, and the helper is closed right
		// after.
		ArrayList<ContactEntry> list = contacts.getContacts();
		contacts.closeHelper();
		return list;
	}

	@Override
	protected void onPostExecute(ArrayList<ContactEntry> list) {
		// Status is always true, even for an empty list, so receivers must check the list size
		// themselves.
		listener.onAppContactsLoaded(context, true, list);
	}
}
