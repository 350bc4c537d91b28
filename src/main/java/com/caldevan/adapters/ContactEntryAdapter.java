/*
 * List adapter over ContactEntry objects for the app's contacts, including the filtered lists
 * SearchTextWatcher builds. Rows reuse the call-log view's item layout: the name goes in its time
 * field and the number in its contact field. Only the details icon has a click handler here.
 */
package com.caldevan.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.UpdateUserActivity;
import com.caldevan.listeners.ContactAddListener;
import com.caldevan.model.ContactEntry;

import java.util.ArrayList;

/**
 * Rows of the app's own contacts: name and stored number; the details icon opens the contact in
 * the update screen, whose result comes back to the activity.
 */
public class ContactEntryAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<ContactEntry> contacts;
	private LayoutInflater inflater;

	public ContactEntryAdapter(Activity activity, ArrayList<ContactEntry> contacts, ContactAddListener listener) {
		this.activity = activity;
		this.contacts = contacts;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the contacts' own ids, so a contact keeps its id when the list is filtered.
		return contacts.get(position).getId();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row keeps old contents, so the icon, both texts and the listener are set
		// again for each position.
		if (row == null) {
			row = inflater.inflate(R.layout.calllogview_listitem_layout, parent, false);
		}
		final ContactEntry contact = contacts.get(position);
		ImageView details = (ImageView) row.findViewById(R.id.arrowImageView);
		details.setImageResource(R.drawable.details_button_bg);
		((TextView) row.findViewById(R.id.timetextView)).setText(contact.getName());
		((TextView) row.findViewById(R.id.contacttextView)).setText(contact.getNumber());
		// The listener sits on the icon alone, so only the icon opens the update screen.
		details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, UpdateUserActivity.class);
				// UpdateUserActivity gets the contact id and the fixed from_activity value.
				// Request code 1 is the same as in PhonebookClickListener.
				intent.putExtra("contact_id", contact.getId());
				intent.putExtra("from_activity", "from_gabhosecontactsactivity");
				activity.startActivityForResult(intent, 1);
			}
		});
		return row;
	}
}
