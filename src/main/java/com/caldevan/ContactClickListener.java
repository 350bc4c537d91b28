/*
 * Item click handler for the phonebook list. It hands the number to the dial tab through the
 * static Dial_Activity.pendingNumber field, not through an intent.
 */
package com.caldevan;

import android.view.View;
import android.widget.AdapterView;

import com.caldevan.ks.model.ContactInfo;

/**
 * A tapped phonebook contact is called: its number goes to the dial tab, which is opened.
 */
public class ContactClickListener implements AdapterView.OnItemClickListener {
	private final Contacts_Activity activity;

	public ContactClickListener(Contacts_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactInfo contact = (ContactInfo) parent.getItemAtPosition(position);
		// The number is set before the switch to tab 0. The parent is cast to MainActivity, so
		// this activity must be hosted in MainActivity's tabs.
		Dial_Activity.pendingNumber = contact.getNumber();
		((MainActivity) activity.getParent()).tabHost.setCurrentTab(0);
	}
}
