/*
 * Callback for the contacts tab's loaders, with one method per source. Status is false for an
 * empty phonebook, while the app-contacts loader always reports true. onContactNumberChanged
 * carries the old contact id and the new number.
 */
package com.caldevan.listeners;

import android.content.Context;

import com.caldevan.ks.model.ContactInfo;
import com.caldevan.model.ContactEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists for the contacts tab: the phonebook's contacts (LocalContactsLoader) and the app's own
 * contacts (PhonebookLoader).
 */
public interface ContactsListener {
	public void onPhonebookContactsLoaded(Context context, boolean status, ArrayList<ContactInfo> contacts);
	public void onAppContactsLoaded(Context context, boolean status, List<ContactEntry> contacts);
	public void onContactNumberChanged(Context context, boolean status, long oldContactId, String newNumber);
}
