/*
 * Text watcher for the contacts search box. Only afterTextChanged does work: it builds a new
 * adapter over matches from whichever full list Contacts_Activity holds, chosen by isSipMode.
 */
package com.caldevan;

import android.text.Editable;
import android.text.TextWatcher;

import com.caldevan.adapters.ContactEntryAdapter;
import com.caldevan.adapters.ContactListAdapter;
import com.caldevan.ks.model.ContactInfo;
import com.caldevan.model.ContactEntry;

import java.util.ArrayList;

/**
 * Search box of the contacts tab: shows the contacts of the open list whose name or number
 * contains the text, ignoring case; empty text shows the whole list.
 */
public class SearchTextWatcher implements TextWatcher {
	private final Contacts_Activity activity;

	public SearchTextWatcher(Contacts_Activity activity) {
		this.activity = activity;
	}

	/**
	 * The search text arrives lower-cased, so names are lower-cased to match. Numbers are compared
	 * as stored; for example, "44" matches "+4420".
	 */
	private static boolean matches(String name, String number, String text) {
		return (name != null && name.toLowerCase().contains(text)) || (number != null && number.contains(text));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// An empty trimmed text is contained in every string, so every contact matches and the
		// whole list comes back.
		String text = s.toString().trim().toLowerCase();
		if (activity.isSipMode()) {
			// Before the app contacts are loaded, typing changes nothing.
			if (activity.appContacts == null) {
				return;
			}
			ArrayList<ContactEntry> found = new ArrayList<ContactEntry>();
			for (ContactEntry contact : activity.appContacts) {
				if (matches(contact.getName(), contact.getNumber(), text)) {
					found.add(contact);
				}
			}
			activity.appContactsList.setAdapter(new ContactEntryAdapter(activity, found, activity));
		} else {
			ArrayList<ContactInfo> found = new ArrayList<ContactInfo>();
			for (ContactInfo contact : activity.phonebookContacts) {
				if (matches(contact.getName(), contact.getNumber(), text)) {
					found.add(contact);
				}
			}
			// A new adapter is made on each change, and the full lists are never altered, so
			// clearing the text restores every contact.
			activity.phonebookList.setAdapter(new ContactListAdapter(activity, found));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
