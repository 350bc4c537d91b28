/*
 * Click handler for the replace confirmation. It updates the row in ContactDatabase, closes the
 * database, starts AddContactTask with update_user and clears the add-user form.
 */
package com.caldevan;

import android.app.Dialog;
import android.view.View;

import com.caldevan.database.ContactDatabase;
import com.caldevan.model.ContactEntry;
import com.caldevan.tasks.AddContactTask;

/**
 * OK of the replace question: the contact stored under the number takes the new name and number,
 * then AddContactTask reports back to the add-user screen.
 */
public class ReplaceOkListener implements View.OnClickListener {
	private final AddUserActivity activity;
	private final ContactEntry entry;
	private final Dialog dialog;

	public ReplaceOkListener(AddUserActivity activity, ContactEntry entry, Dialog dialog) {
		this.activity = activity;
		this.entry = entry;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		ContactDatabase database = new ContactDatabase(activity.getApplicationContext());
		database.open();
		// The id of the contact found by number, or by number with zeros, is copied onto the entry
		// so that updateContact changes that row.
		entry.setId(database.findContact(entry.getNumber(), entry.getNumberWithZeros()).getId());
		database.updateContact(entry);
		// The database is closed before the task starts. The task gets the copied id, the
		// activity's username and the number.
		database.closeHelper();
		dialog.dismiss();
		new AddContactTask(activity, activity, "update_user", entry.getId(), activity.username, entry.getNumber()).execute();
		activity.clearFields();
	}
}
