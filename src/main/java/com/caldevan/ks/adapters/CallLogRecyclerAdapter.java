/*
 * RecyclerView adapter for call-log entries. Each row shows an optional date header, a name
 * resolved from the phone contacts, the number, the time and an HH:MM:SS duration. Tapping the
 * details area opens CallLog_ViewActivity with the number, date, shown name and number-with-zeros
 * as extras. Tapping the call button stores the number in DialFragment.savedNumber and then moves
 * the MainActivity pager to page 1. A long press offers a delete through CallLogDao and then calls
 * ContactsCallback.onLoadStarted. The hosting Activity must be a MainActivity, because the call
 * handler casts it.
 */
package com.caldevan.ks.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevan.R;
import com.caldevan.ks.CallLog_ViewActivity;
import com.caldevan.ks.MainActivity;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.model.ContactInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallLogRecyclerAdapter extends RecyclerView.Adapter {

	private Activity activity;
	private List<CallLogEntry> callLogs = new ArrayList<CallLogEntry>();
	private LayoutInflater inflater;
	/**
	 * After a delete only onLoadStarted is called. The adapter never removes the entry from
	 * callLogs itself, so the row stays until the owner reloads the list.
	 */
	private com.caldevan.ks.callbacks.ContactsCallback callback;

	public CallLogRecyclerAdapter(Activity activity, List<CallLogEntry> callLogs, com.caldevan.ks.callbacks.ContactsCallback contactsCallback) {
		this.activity = activity;
		this.callLogs = callLogs;
		this.callback = contactsCallback;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Formats the timestamp as a 12-hour clock time with the default locale and time zone, for
	 * example 14:05 gives "2:05 PM". Zero or negative timestamps give an empty string.
	 */
	private String formatTime(long callTimestamp) {
		String callTime = "";

		if (callTimestamp > 0) {
			Date date = new Date(callTimestamp);
			SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");
			callTime += timeFormatter.format(date);
		}
		return callTime;
	}

	/**
	 * Turns seconds into zero-padded hours:minutes:seconds, for example 3725 gives "01:02:05".
	 * Hours are not wrapped, so 90000 gives "25:00:00". Zero or negative input gives an empty
	 * string, so the duration view is blank.
	 */
	private String formatDuration(long callDuration) {
		String calldurationString ="";
		if (callDuration > 0) {
			long duration = callDuration * 1000;
			calldurationString = "";

			calldurationString = String.format("%02d:%02d:%02d",

					TimeUnit.MILLISECONDS.toHours(duration),

					TimeUnit.MILLISECONDS.toMinutes(duration) -

							TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),

					TimeUnit.MILLISECONDS.toSeconds(duration) -

							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));



		}
		return calldurationString;
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty, so the RecyclerView shows no rows instead of failing.
		if(callLogs != null && !callLogs.isEmpty()){
			return callLogs.size();
		}else{
			return 0;
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return inflateViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because inflateViewHolder is the only factory and always returns a
		// CallLogViewHolder.
		bindCallLog((CallLogViewHolder) holder, position);

	}


	public void bindCallLog(CallLogViewHolder holder,int position) {
		final CallLogEntry callLog = callLogs.get(position);
		String dateString = callLog.getDate();
		// Only entries flagged to show a header get the relative date ("Today ", "Yesterday" or
		// the date). The raw date is still written to a hidden header so a reused holder never
		// shows stale text.
		if(callLog.isShowDateHeader()){
			holder.dateLayout.setVisibility(View.VISIBLE);
			dateString =  ContactDateUtils.formatRelativeDate(activity, dateString);
		}
		else{
			holder.dateLayout.setVisibility(View.GONE);
		}
		holder.dateText.setText(dateString);

		// Name lookup runs in order: the number as stored, then the number-with-zeros form, then a
		// fallback. lookupContact returns an empty ContactInfo on a miss, so a blank name means
		// not found. If the second lookup also misses, the raw number is shown. If there is no
		// number-with-zeros, "Unknown" is shown, and an empty number gives "UNKNOWN".
		if(callLog.getNumber() != null && !callLog.getNumber().equalsIgnoreCase("")){
			ContactInfo contact = ContactDateUtils.lookupContact(activity, callLog.getNumber());
			if(contact != null && contact.getName() != null  && ! contact.getName().equalsIgnoreCase("")){
				holder.nameText.setText(contact.getName());
			}
			else if(callLog.getNumberWithZeros() != null && !callLog.getNumberWithZeros().equalsIgnoreCase("")){
				contact = ContactDateUtils.lookupContact(activity, callLog.getNumberWithZeros());
				if(contact != null && contact.getName() != null  && ! contact.getName().equalsIgnoreCase("")){
					holder.nameText.setText(contact.getName());
				}
				else{
					holder.nameText.setText(callLog.getNumber());
				}
			}
			else{
				holder.nameText.setText("Unknown");
			}
		}
		else{
			holder.nameText.setText("UNKNOWN");
		}

		// Call type 1 selects details_g_button_bg and any other value selects details_button_bg.
		if (callLog.getCallType() == 1) {
			holder.detailsIcon.setImageResource(R.drawable.details_g_button_bg);
		}
		else{
			holder.detailsIcon.setImageResource(R.drawable.details_button_bg);

		}
		holder.numberText.setText(callLog.getNumber());
		String timeStamp = formatTime(callLog.getTimestamp());
		holder.timeText.setText(timeStamp);

		String duration = formatDuration(callLog.getCallDuration());
		holder.durationText.setText(duration);
		holder.callLog = callLog;
		// The entry and the name text that was just set are stored as tags. The click handler
		// reads them from the view, so it always uses what the latest bind put there, including a
		// fallback such as "Unknown".
		holder.detailsLayout.setTag(R.id.calllogvie_object,callLog);
		holder.detailsLayout.setTag(R.id.calllogview_name,holder.nameText.getText().toString());
		holder.detailsLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				CallLogEntry callLog = (CallLogEntry) view.getTag(R.id.calllogvie_object);
				String name = (String)view.getTag(R.id.calllogview_name);
				Intent intent = new Intent(activity,CallLog_ViewActivity.class);
				intent.putExtra("contact_number",callLog.getNumber());
				intent.putExtra("date",callLog.getDate());
				intent.putExtra("contact_name",name);
				intent.putExtra("contact_phnumber_withzeros",callLog.getNumberWithZeros());
				activity.startActivity(intent);
			}
		});

		// The entry is stored on the button so both the tap and the long-press handler read the
		// entry of the latest bind.
		holder.callButton.setTag(callLog);
		holder.callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				CallLogEntry callLog = (CallLogEntry) view.getTag();
				DialFragment.savedNumber = callLog.getNumber();
				// The Handler uses the looper of the thread running onClick, which is the UI
				// thread. The 10 ms delay lets the click finish before the pager switches.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The cast fails unless the host Activity is a MainActivity. Page 1 is
						// switched to and then the number is loaded, because loadSavedNumber reads
						// the static savedNumber set above.
						if(((MainActivity)activity).pager != null){
							((MainActivity)activity).pager.setCurrentItem(1,true);
							DialFragment.getInstance().loadSavedNumber();
						}
					}
				}, 10);
			}
		});
		
		
		holder.callButton.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View view) {
				// The entry is read from the tag again, because a reused holder may have been
				// bound to another position since the listener was created.
				final CallLogEntry callLog1 = (CallLogEntry) view.getTag();
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View custView = inflater.inflate(R.layout.alertdialog_okcancel_layout, null, false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setContentView(custView);
				// With a transparent background only the inflated layout is drawn.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				TextView messageTextView = (TextView)dialog.findViewById(R.id.dialogmessage_textview);
				messageTextView.setText("Delete?");
				Button okButton = (Button)dialog.findViewById(R.id.dialogok_button);
				okButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						// The DAO is opened, used and closed within this click: deleteCallLog
						// needs open() first, and closeDatabase and closeHelper release it
						// afterwards.
						CallLogDao calllogDAO = new CallLogDao(activity.getApplicationContext());
						calllogDAO.open();
						calllogDAO.deleteCallLog(callLog1);
						calllogDAO.closeDatabase();
						calllogDAO.closeHelper();
						
						// The owner reloads the list from here. Without this call the deleted
						// entry stays on screen.
						callback.onLoadStarted();
						
						Toast.makeText(activity, "Deleted Successfully", Toast.LENGTH_SHORT).show();
						
					}
				});
				
				Button cancelButton = (Button)dialog.findViewById(R.id.dialogcancel_button);
				cancelButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						
					}
				});
				dialog.show();

				
				// Returning true consumes the long press, so the tap listener does not also run on
				// release.
				return true;
			}
		});




	}

	/**
	 * Inflates against the parent with attachToRoot false, so the RecyclerView's layout parameters
	 * apply and the RecyclerView attaches the view itself.
	 */
	public CallLogViewHolder inflateViewHolder(ViewGroup parent, int viewType){
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.call_logs_item_layout, parent, false);

		return new CallLogViewHolder(v);
	}

	/**
	 * Caches one row's child views. It is an inner class, so each instance keeps a reference to
	 * its adapter. callLog holds the entry from the latest bind.
	 */
	public  class CallLogViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public TextView timeText;
		public TextView durationText;
		public TextView dateText;
		public TextView numberText;
		public RelativeLayout dateLayout;
		public RelativeLayout callButton;
		public RelativeLayout detailsLayout;
		public CallLogEntry callLog;
		private AppCompatImageView detailsIcon;

		public CallLogViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView)itemView.findViewById(R.id.nameornumberTextView);
			timeText = (TextView)itemView.findViewById(R.id.timestampTextView);
			durationText = (TextView)itemView.findViewById(R.id.callDurationTextView);
			dateText = (TextView)itemView.findViewById(R.id.datetextview1);
			dateLayout = (RelativeLayout)itemView.findViewById(R.id.datetextview_layout);
			callButton = (RelativeLayout)itemView.findViewById(R.id.relativelayout);
			detailsLayout = (RelativeLayout)itemView.findViewById(R.id.details_relativelayout);
			detailsIcon = (AppCompatImageView)itemView.findViewById(R.id.btnDetails);
			numberText = (TextView)itemView.findViewById(R.id.numberTextView);
		}
	}
}
