/*
 * Result callback for the contact save tasks: result is false when the stored contact could not be
 * read back, and contactId is the id the task was given.
 */
package com.caldevan.listeners;

import android.content.Context;

/**
 * Outcome of storing a contact (AddContactTask) or of linking its call logs (ContactUpdateTask).
 */
public interface ContactAddListener {
	public void onContactAdded(Context context, boolean result, long contactId);
}
