/*
 * ListView adapter that shows each ContactInfo's number and label beside a grey phone icon.
 * getView inflates a row only when no convertView is offered and caches its child views in a
 * ViewHolder kept in the row's tag. The contact list is held by reference.
 */
package com.caldevan.ks.adapters;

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
import java.util.List;

/**
 * ListView adapter for ContactInfo rows. It reuses the call-log row layout, putting the number in
 * the time view and its type label in the contact view.
 */
public class ContactAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private List<ContactInfo>contacts = new ArrayList<ContactInfo>();
	
	public ContactAdapter(Context context, List<ContactInfo> contacts) {
		this.context = context;
		this.contacts= contacts;
		inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int arg0) {
		return contacts.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position is used as the id, so ids follow positions rather than contacts.
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		ContactInfo contactInfo = contacts.get(arg0);
		ViewHolder viewHolder = null;
		 // No row to reuse: inflate one with a null parent and cache its views. Otherwise the
		 // holder stored in the row's tag is reused.
		 if (arg1 == null) {
			 viewHolder = new ViewHolder();
	            arg1 = inflater.inflate(R.layout.calllogview_listitem_layout,null);
	            viewHolder.numberText = (TextView)arg1.findViewById(R.id.timetextView);
	            viewHolder.labelText = (TextView)arg1.findViewById(R.id.contacttextView);
	            viewHolder.arrowImage = (ImageView) arg1
						.findViewById(R.id.arrowImageView);
	            arg1.setTag(viewHolder);
	     } else {
	        viewHolder = (ViewHolder) arg1.getTag();
	     }
		
		// The icon, number and label are set on every bind, so reused rows never show values from
		// an earlier position.
		viewHolder.arrowImage.setImageResource(R.drawable.ic_phone_call_grey);
		viewHolder.numberText.setText(contactInfo.getNumber());
		viewHolder.labelText.setText(contactInfo.getLabel());
	
		return arg1;
	}

	public static class ViewHolder{
		public TextView numberText;
		public TextView labelText;
		private ImageView arrowImage;
	}
	
}
