/*
 * Fills a list with one row per ContactInfo, reusing the call-log row layout: the icon slot gets a
 * phone image, the time text shows the name and the contact text shows the number. The adapter
 * keeps a reference to the caller's list, so changes to that list appear once the view refreshes.
 */
package com.caldevan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.model.ContactInfo;

import java.util.ArrayList;

/**
 * Rows of the phonebook list: name and number.
 */
public class ContactListAdapter extends BaseAdapter {
	private ArrayList<ContactInfo> contacts;
	private LayoutInflater inflater;

	public ContactListAdapter(Context context, ArrayList<ContactInfo> contacts) {
		this.contacts = contacts;
		inflater = LayoutInflater.from(context);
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
		// The position is the row id, so ids are not stable once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row is reused as it is, and all three views are set again below, so no
		// earlier contact's text or icon stays on it.
		if (row == null) {
			row = inflater.inflate(R.layout.calllogview_listitem_layout, parent, false);
		}
		ContactInfo contact = contacts.get(position);
		((ImageView) row.findViewById(R.id.arrowImageView)).setImageResource(R.drawable.ic_phone_call_grey);
		((TextView) row.findViewById(R.id.timetextView)).setText(contact.getName());
		((TextView) row.findViewById(R.id.contacttextView)).setText(contact.getNumber());
		return row;
	}
}
