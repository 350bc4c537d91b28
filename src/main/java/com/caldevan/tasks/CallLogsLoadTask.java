/*
 * Reads every recent call through CallLogDao and closes it before opening ContactDatabase, so only
 * one database is open at a time. Each of the user's calls is then named and grouped in a single
 * pass. Each row is the first call object met for its key; with the input newest first, a row
 * therefore shows its group's latest call. The named calls go to CallLogStore, and the rows go to
 * the listener on the main thread.
 */
package com.caldevan.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.Utililties.CallLogStore;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.model.ContactInfo;
import com.caldevan.listeners.CallLogListener;
import com.caldevan.model.ContactEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the user's call logs (newest first): every call goes to CallLogStore, the list gets one
 * row per day and number with its call count, a date header on each day's first row. Names come
 * from the app's contacts first ("caldevan"), then the phonebook ("device"), else "unknown".
 */
public class CallLogsLoadTask extends AsyncTask<Void, Void, List<CallLogEntry>> {
	private Context context;
	private String username;
	private CallLogListener listener;

	public CallLogsLoadTask(Context context, String username, CallLogListener listener) {
		this.context = context;
		this.username = username;
		this.listener = listener;
	}

	@Override
	protected List<CallLogEntry> doInBackground(Void... params) {
		CallLogDao callLogDao = new CallLogDao(context);
		callLogDao.open();
		List<CallLogEntry> all = callLogDao.getRecentCallLogs();
		callLogDao.closeHelper();
		ContactDatabase contacts = new ContactDatabase(context);
		contacts.open();
		List<CallLogEntry> calls = new ArrayList<CallLogEntry>();
		List<CallLogEntry> rows = new ArrayList<CallLogEntry>();
		Map<String, CallLogEntry> groups = new HashMap<String, CallLogEntry>();
		for (CallLogEntry call : all) {
			// Calls of other users are skipped entirely, so they reach neither the rows nor
			// CallLogStore; username must not be null.
			if (!username.equals(call.getUserName())) {
				continue;
			}
			// The app's contacts are matched on both the typed and the 00 form; the phonebook is
			// queried only when that fails.
			ContactEntry contact = contacts.findContact(call.getNumber(), call.getNumberWithZeros());
			ContactInfo info = contact == null ? ContactDateUtils.lookupContact(context, call.getNumber()) : null;
			if (contact != null) {
				call.setContactName(contact.getName());
				call.setContactType("caldevan");
			} else if (info.getName() != null && !info.getName().equals("")) {
				call.setContactName(info.getName());
				call.setContactType("device");
			} else {
				call.setContactName("");
				call.setContactType("unknown");
			}
			calls.add(call);
			// The key is the date string, a space and the 00 number. Two calls to 004930123 on one
			// day share it, so the second only raises the first row's count to 2.
			String key = call.getDate() + " " + call.getNumberWithZeros();
			CallLogEntry row = groups.get(key);
			if (row == null) {
				call.setCount(1);
				// A header appears when this row's date differs from the previous row's. With the
				// input in date order, each day's rows stay together and only a day's first row
				// gets a header.
				call.setShowDateHeader(rows.isEmpty() || !rows.get(rows.size() - 1).getDate().equals(call.getDate()));
				// The row is the same object that was added to calls, so its count and header flag
				// also show on the entry CallLogStore holds.
				groups.put(key, call);
				rows.add(call);
			} else {
				row.setCount(row.getCount() + 1);
			}
		}
		contacts.closeHelper();
		// Only the filtered, named calls reach the store.
		CallLogStore.getInstance().setCallLogs(calls);
		return rows;
	}

	@Override
	protected void onPostExecute(List<CallLogEntry> rows) {
		listener.onCallLogsLoaded(context, !rows.isEmpty(), rows);
	}
}
