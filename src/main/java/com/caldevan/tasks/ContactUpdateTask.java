/*
 * Does the same work as AddContactTask, reached through a constructor with the argument order the
 * update screen uses; the mode passed up is always "update_user".
 */
package com.caldevan.tasks;

import android.content.Context;

import com.caldevan.listeners.ContactAddListener;

/**
 * Links the call logs of a contact's number (the new one when given) to the contact once the
 * add or update screen has returned; the outcome goes to onContactAdded.
 */
public class ContactUpdateTask extends AddContactTask {

	public ContactUpdateTask(Context context, ContactAddListener listener, long contactId, String username, int mode, String number) {
		super(context, listener, "update_user", contactId, username, number);
	}
}
