/*
 * List adapter over CallLogEntry objects for the call-logs tab. The date-header flag and the day's
 * count come from each entry, so getView does no grouping. It only formats the entry and sets the
 * row's click handler. The list passed in is used directly.
 */
package com.caldevan.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caldevan.CallLog_ViewActivity;
import com.caldevan.R;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.listeners.CallLogListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Rows of the call-logs tab: name (or number), number, time of the last call and the day's call
 * count, under a header on each day's first row. Tapping a row opens that number's calls of that
 * day.
 */
public class CallLogListAdapter extends BaseAdapter {
	private Context context;
	private List<CallLogEntry> callLogs;
	private LayoutInflater inflater;

	public CallLogListAdapter(Context context, List<CallLogEntry> callLogs, CallLogListener listener, String username) {
		this.context = context;
		this.callLogs = callLogs;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return callLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return callLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change when the list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row keeps the previous entry's contents, so the header visibility, the texts
		// and the click handler are all set again below.
		if (row == null) {
			row = inflater.inflate(R.layout.call_logs_item_layout, parent, false);
		}
		final CallLogEntry callLog = callLogs.get(position);
		// A null or empty contact name counts as unnamed.
		boolean named = callLog.getContactName() != null && !callLog.getContactName().equals("");
		// an unnamed row shows its number, which the call-log view reads as an unknown contact
		final String name = named ? callLog.getContactName() : callLog.getNumber();
		// GONE, unlike INVISIBLE, leaves no space for the header on rows that are not first of
		// their day. The header text is still set on those rows. The time uses the pattern h:mm a
		// in the default locale, so 14:05 shows as 2:05 PM. The count is bracketed, so 3 calls
		// shows "(3)".
		row.findViewById(R.id.datetextview_layout).setVisibility(callLog.isShowDateHeader() ? View.VISIBLE : View.GONE);
		((TextView) row.findViewById(R.id.datetextview1)).setText(ContactDateUtils.formatRelativeDate(context, callLog.getDate()));
		((TextView) row.findViewById(R.id.nameornumberTextView)).setText(name);
		((TextView) row.findViewById(R.id.numberTextView)).setText(callLog.getNumber());
		((TextView) row.findViewById(R.id.timestampTextView)).setText(new SimpleDateFormat("h:mm a").format(new Date(callLog.getTimestamp())));
		((TextView) row.findViewById(R.id.callDurationTextView)).setText("(" + callLog.getCount() + ")");
		// A new listener is set on every getView call, so a recycled row opens the entry it now
		// shows.
		row.findViewById(R.id.relativelayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view gets the number, the day, the name shown on the row, the contact type
				// and the number with zeros.
				Intent intent = new Intent(context, CallLog_ViewActivity.class);
				intent.putExtra("contact_number", callLog.getNumber());
				intent.putExtra("date", callLog.getDate());
				intent.putExtra("contact_name", name);
				intent.putExtra("contact_type", callLog.getContactType());
				intent.putExtra("contact_phnumber_withzeros", callLog.getNumberWithZeros());
				context.startActivity(intent);
			}
		});
		return row;
	}
}
