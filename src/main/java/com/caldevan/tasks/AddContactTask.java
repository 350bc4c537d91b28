/*
 * Background step after the add or update screen has saved a contact. It reopens the contact by id
 * through ContactDatabase, then uses CallLogDao to write the contact's name and id into the call
 * logs of its number. onPostExecute reports whether the contact was found.
 */
package com.caldevan.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.listeners.ContactAddListener;
import com.caldevan.model.ContactEntry;

/**
 * Reads back the contact just stored or updated and links the call logs of its number to it
 * (in the typed and the 00 form); the outcome goes to onContactAdded.
 */
public class AddContactTask extends AsyncTask<Void, Void, Boolean> {
	private Context context;
	private ContactAddListener listener;
	private long contactId;
	private String number;

	public AddContactTask(Context context, ContactAddListener listener, String mode, long contactId, String username, String number) {
		this.context = context;
		this.listener = listener;
		this.contactId = contactId;
		this.number = number;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ContactDatabase contacts = new ContactDatabase(context);
		contacts.open();
		// Reads the row fresh, so a name changed just before is the one written into the logs; a
		// missing row ends the task with false and no log is touched.
		ContactEntry entry = contacts.getContact(contactId);
		contacts.closeHelper();
		if (entry == null) {
			return false;
		}
		CallLogDao callLogs = new CallLogDao(context);
		callLogs.open();
		// Both the number as passed, for example "+4412", and the stored 00 form "004412" are
		// linked, so logs saved under either string get the name; the first is skipped when no
		// number was passed.
		if (number != null) {
			callLogs.updateContactByNumber(entry.getName(), number, "" + contactId);
		}
		callLogs.updateContactByNumber(entry.getName(), entry.getNumberWithZeros(), "" + contactId);
		callLogs.closeHelper();
		// True means the contact existed, not that any log row changed.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread with the id given to the constructor.
		listener.onContactAdded(context, result, contactId);
	}
}
