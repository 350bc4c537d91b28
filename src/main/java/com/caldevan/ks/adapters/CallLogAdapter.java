/*
 * ListView adapter that draws each CallLogEntry as a row with a formatted call date-time, a
 * spelled-out duration and an arrow icon. getView reuses rows through a ViewHolder kept in the
 * row's tag, so findViewById runs only when a new row is inflated. The list is held by reference,
 * so getCount and getView always see the caller's current contents.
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
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.model.CallLogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallLogAdapter extends BaseAdapter {

	private Context context;
	private List<CallLogEntry> callLogs = new ArrayList<CallLogEntry>();
	private LayoutInflater inflater;
	
	public CallLogAdapter(Context cntxt,List<CallLogEntry> callLogs){
		this.context = cntxt;
		this.callLogs = callLogs;
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	

	@Override
	public int getCount() {
		return callLogs.size();
	}

	@Override
	public Object getItem(int arg0) {
		return callLogs.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The row position is used as the id, so an id follows the position rather than the entry
		// when the list changes.
		return arg0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		final CallLogEntry callLog = callLogs.get(arg0);
		ViewHolder viewHolder = null;
		// A null convertView means there is no row to reuse, so one is inflated and its child
		// views are cached in a new ViewHolder. Otherwise the holder stored on that row is reused.
		if (arg1 == null) {
			viewHolder = new ViewHolder();
			// With a null parent, the root layout parameters written in the XML are ignored.
			arg1 = inflater.inflate(R.layout.calllogview_listitem_layout, null);
			viewHolder.timeText = (TextView) arg1
					.findViewById(R.id.timetextView);
			viewHolder.durationText = (TextView) arg1
					.findViewById(R.id.contacttextView);
			viewHolder.arrowImage = (ImageView) arg1
					.findViewById(R.id.arrowImageView);

			arg1.setTag(viewHolder);
		} else {
			viewHolder = (CallLogAdapter.ViewHolder) arg1.getTag();
		}

		// The icon is set on every bind, so a reused row never keeps an icon left by another
		// position.
		viewHolder.arrowImage.setImageResource(R.drawable.ic_call_outgoing);
		
		String timeStamp = ContactDateUtils.formatDateTime(context, callLog.getTimestamp());
		viewHolder.timeText.setText(timeStamp);
		
		String duration = formatDuration(callLog.getCallDuration());
		viewHolder.durationText.setText(duration);
		return arg1;
		
	}

	/**
	 * Converts seconds to milliseconds and splits the value into hours, minutes and seconds. Zero
	 * hours and zero minutes are left out, and zero seconds becomes "0 secs". For 3725: hours 1,
	 * minutes 62-60=2, seconds 3725-3720=5, giving "01 hour 02 minutes 05 secs". 120 gives "02
	 * minutes 0 secs". Zero or negative input gives "0 secs".
	 */
	private String formatDuration(long callDuration) {
		String calldurationString = "0 secs";
		if(callDuration > 0){
			long duration = callDuration * 1000;
			calldurationString = "";
			long hours = TimeUnit.MILLISECONDS.toHours(duration);
			if(hours != 0){
				calldurationString = calldurationString + String.format("%02d",hours) + " hour ";
			}
			long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
			if(minutes != 0){
				calldurationString = calldurationString + String.format("%02d",minutes) + " minutes ";
			}
			long seconds = 	TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
			if(seconds != 0){
				calldurationString = calldurationString + String.format("%02d",seconds)+" secs";
			}else{
				calldurationString = calldurationString + "0 secs";
			}
		}
		return calldurationString;
	}

	/**
	 * Caches a row's child views. arrowImage is private but the outer adapter can still use it,
	 * because Java lets an enclosing class reach a nested class's private members.
	 */
	public static class ViewHolder {
		public TextView timeText;
		public TextView durationText;
		private ImageView arrowImage;
	}
}
