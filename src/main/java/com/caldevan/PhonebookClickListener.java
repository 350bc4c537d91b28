/*
 * Item click handler for the phonebook list. It starts AddUserActivity for a result and puts the
 * tapped contact's number in the contact_number extra.
 */
package com.caldevan;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.caldevan.ks.model.ContactInfo;

/**
 * On the phonebook tab a tapped contact is offered to the add-user screen; its result comes back
 * to the contacts tab.
 */
public class PhonebookClickListener implements AdapterView.OnItemClickListener {
	private final Contacts_Activity activity;

	public PhonebookClickListener(Contacts_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContactInfo contact = (ContactInfo) parent.getItemAtPosition(position);
		Intent intent = new Intent(activity, AddUserActivity.class);
		intent.putExtra("contact_number", contact.getNumber());
		// The item at the position must be a ContactInfo. Request code 1 is the code the contacts
		// tab gets back with the result.
		activity.startActivityForResult(intent, 1);
	}
}
