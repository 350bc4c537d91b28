/*
 * Rebuilds the call-log view after a contact was added from it. doInBackground reopens the contact
 * by id through ContactDatabase, then loads through CallLogDao that contact's calls on one date
 * and names each after the contact. The result goes to onCallLogsLoaded on the main thread.
 */
package com.caldevan.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.listeners.CallLogListener;
import com.caldevan.model.ContactEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * After a contact was added from the call-log view: loads the user's calls of that contact's
 * number on the date, named after the contact, for onCallLogsLoaded.
 */
public class UpdateContactTask extends AsyncTask<Void, Void, List<CallLogEntry>> {
	private Context context;
	private String contactId;
	private String date;
	private String username;
	private CallLogListener listener;

	public UpdateContactTask(Context context, String contactId, String date, String username, CallLogListener listener) {
		this.context = context;
		this.contactId = contactId;
		this.date = date;
		this.username = username;
		this.listener = listener;
	}

	@Override
	protected List<CallLogEntry> doInBackground(Void... params) {
		List<CallLogEntry> calls = new ArrayList<CallLogEntry>();
		ContactDatabase contacts = new ContactDatabase(context);
		contacts.open();
		// contactId must hold a decimal long, because Long.parseLong throws on anything else.
		ContactEntry contact = contacts.getContact(Long.parseLong(contactId));
		contacts.closeHelper();
		if (contact == null) {
			// A missing contact yields an empty list, which reaches the listener as false.
			return calls;
		}
		CallLogDao callLogDao = new CallLogDao(context);
		callLogDao.open();
		// Matching uses only the 00 form and the exact date string, for example "004940" and the
		// day the view shows.
		for (CallLogEntry call : callLogDao.getByNumberAndDate(contact.getNumberWithZeros(), date)) {
			// Other users' calls to the same number are left out, as CallLogsLoadTask also does.
			if (username.equals(call.getUserName())) {
				call.setContactName(contact.getName());
				// Type "caldevan" marks the name as coming from the app's contacts, the same value
				// CallLogsLoadTask sets.
				call.setContactType("caldevan");
				calls.add(call);
			}
		}
		callLogDao.closeHelper();
		return calls;
	}

	@Override
	protected void onPostExecute(List<CallLogEntry> calls) {
		listener.onCallLogsLoaded(context, !calls.isEmpty(), calls);
	}
}
