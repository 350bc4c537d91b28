/*
 * Broadcast receiver bound to one Contacts_Activity. An intent whose Updation extra is missing or
 * false is ignored; otherwise loadContacts does the reload.
 */
package com.caldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the app's contacts when a contact was added or updated ("Updation" true).
 */
public class ContactsUpdateReceiver extends BroadcastReceiver {
	private final Contacts_Activity activity;

	public ContactsUpdateReceiver(Contacts_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getBooleanExtra("Updation", false)) {
			activity.loadContacts();
		}
	}
}
