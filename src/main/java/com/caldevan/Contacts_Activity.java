/*
 * Shows two contact tabs, the device phonebook and the app's own contact list, and keeps the
 * buttons, lists and empty text in step with the chosen tab. Loader tasks started from onCreate,
 * onClick and onActivityResult report back through onPhonebookContactsLoaded and
 * onAppContactsLoaded, which swap in fresh adapters. Successful adds or number changes trigger
 * ContactUpdateTask and reloads. sendUpdateBroadcast posts the same local action that
 * updateReceiver listens for from onStart. sipMode records the chosen tab for onResume.
 */
package com.caldevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevan.ks.Utililties.KeyboardUtils;
import com.caldevan.ks.model.ContactInfo;
import com.caldevan.listeners.ContactAddListener;
import com.caldevan.listeners.ContactsListener;
import com.caldevan.model.ContactEntry;
import com.caldevan.tasks.ContactUpdateTask;
import com.caldevan.tasks.PhonebookLoader;

import java.util.ArrayList;
import java.util.List;

public class Contacts_Activity extends Activity implements View.OnClickListener,
		ContactsListener, ContactAddListener {
	private Button sipButton, phonebookButton;
	/**
	 * Static, so it outlives this instance. It is true after choosing the phonebook tab or
	 * resuming, and false after choosing the app tab or getting a successful add result.
	 */
	static boolean isPhonebookTab = false;
	private TextView emptyText;
	ListView phonebookList, appContactsList;
	/**
	 * Set in onCreate, so getInstance returns null until then.
	 */
	private static Contacts_Activity instance;
	ArrayList<ContactInfo> phonebookContacts;
	ArrayList<ContactEntry> appContacts;
	com.caldevan.adapters.ContactListAdapter phonebookAdapter;
	com.caldevan.adapters.ContactEntryAdapter appAdapter;
	private SharedPreferences prefs = null;
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver updateReceiver;
	/**
	 * Read once in onCreate with an empty default and passed to each ContactUpdateTask.
	 */
	private String username = "";
	/**
	 * True for the app-contacts tab. onResume uses it to restore the tab styling.
	 */
	private boolean sipMode;
	EditText searchBox;

	public static Contacts_Activity getInstance() {
		return instance;
	}

	/**
	 * appAdapter is null whenever the last app-contacts load returned nothing. Its presence
	 * decides between showing the list and the empty text.
	 */
	final void updateTabs(boolean sipflag) {
		if (sipflag) {

			// The chosen tab gets the highlight colours and the other one the muted ones. The same
			// pairs are repeated inline in onCreate and onActivityResult.
			sipButton.setTextColor(Color.parseColor("#00A99D"));
			sipButton.setBackgroundColor(getResources().getColor(
					R.color.appcolor_light));
			phonebookButton.setTextColor(Color.parseColor("#B3CECC"));
			phonebookButton.setBackgroundColor(getResources().getColor(
					R.color.white));
			phonebookList.setVisibility(View.GONE);
			if (appAdapter != null) {
				appContactsList.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
			} else {
				appContactsList.setVisibility(View.GONE);
				emptyText.setVisibility(View.VISIBLE);
			}
		} else {
			phonebookButton.setTextColor(Color.parseColor("#00A99D"));
			phonebookButton.setBackgroundColor(getResources().getColor(
					R.color.appcolor_light));
			sipButton.setTextColor(Color.parseColor("#B3CECC"));
			sipButton.setBackgroundColor(getResources().getColor(R.color.white));
			phonebookList.setVisibility(View.VISIBLE);
			appContactsList.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);

		}
	}

	/**
	 * Passes this activity both as context and as the listener that receives the result.
	 */
	final void loadContacts() {
		new PhonebookLoader(this, this).execute();
	}

	private void initReceiver() {
		updateReceiver = new ContactsUpdateReceiver(this);
	}

	/**
	 * KeyboardUtils also hides it when no view has focus yet (getCurrentFocus() is null until the
	 * user touches a field).
	 */
	public void hideKeyboard(Activity activity) {
		KeyboardUtils.hideKeyboard(activity);
	}

	/**
	 * Only a successful add sends the update broadcast with true; a failure does nothing.
	 */
	@Override
	public void onContactAdded(Context context, boolean status, long contactId) {
		if (status) {
			sendUpdateBroadcast(true);

		}

	}

	/**
	 * On success starts an update with code 2 and the new number (onActivityResult uses code 1),
	 * then reloads. The two tasks are started back to back without waiting for each other.
	 */
	@Override
	public void onContactNumberChanged(Context context, boolean status,
			long oldContactId, String newNumber) {
		if (status) {
			new ContactUpdateTask(context, this, oldContactId, username,
					2, newNumber).execute();
			new PhonebookLoader(this, this).execute();
		}

	}

	@Override
	public void onPhonebookContactsLoaded(Context context, boolean status, ArrayList<ContactInfo> phonebookContacts) {
		// Each load starts the field as a fresh empty list. On success the field is replaced by
		// the loaded list itself, and a new adapter wraps it.
		this.phonebookContacts = new ArrayList<ContactInfo>();
		this.phonebookContacts.clear();
		if (status) {
			this.phonebookContacts = phonebookContacts;
			phonebookAdapter = new com.caldevan.adapters.ContactListAdapter(this, this.phonebookContacts);
			phonebookList.setAdapter(phonebookAdapter);
			// A successful load shows the phonebook list whichever tab is currently selected.
			phonebookList.setVisibility(View.VISIBLE);
			appContactsList.setVisibility(View.GONE);
			emptyText.setVisibility(View.GONE);
			phonebookAdapter.notifyDataSetChanged();
		} else {
			phonebookList.setVisibility(View.GONE);
			appContactsList.setVisibility(View.GONE);
			if (phonebookAdapter != null) {
				phonebookAdapter.notifyDataSetChanged();
			}
			emptyText.setVisibility(View.VISIBLE);

		}

	}

	@Override
	public void onAppContactsLoaded(Context context, boolean status, List<ContactEntry> appContacts) {
		this.appContacts = new ArrayList<ContactEntry>();
		this.appContacts.clear();
		// status is ignored, and only a non-empty list counts as a result. That list must be an
		// ArrayList for the cast below.
		if (appContacts != null && appContacts.size() > 0) {
			this.appContacts = (ArrayList<ContactEntry>) appContacts;

			appAdapter = new com.caldevan.adapters.ContactEntryAdapter(this, this.appContacts, this);

			appContactsList.setAdapter(appAdapter);
			phonebookList.setVisibility(View.GONE);
			appContactsList.setVisibility(View.VISIBLE);
			emptyText.setVisibility(View.GONE);
			appAdapter.notifyDataSetChanged();

		} else {
			// Example: an empty or null list nulls appAdapter, so a later updateTabs(true) shows
			// the empty text.
			this.appAdapter = null;
			emptyText.setVisibility(View.VISIBLE);
			phonebookList.setVisibility(View.GONE);
			appContactsList.setVisibility(View.GONE);
		}

	}

	public void setSipMode(boolean sipMode) {
		this.sipMode = sipMode;
	}

	/**
	 * Relies on broadcastManager from onCreate. The flag travels in the "Updation" extra, and this
	 * activity's own updateReceiver listens for this action.
	 */
	public void sendUpdateBroadcast(boolean update) {
		Intent intent = new Intent(
				"com.caldevan.AddUserActivity.REQUEST_UPDATE");
		intent.putExtra("Updation", update);
		broadcastManager.sendBroadcast(intent);
	}

	public boolean isSipMode() {
		return sipMode;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Extras must be non-null whenever the result is RESULT_OK, and the request code is not
		// checked.
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (data.getExtras().getBoolean("result")) {
				long contactId = data.getExtras().getLong(
						"contactId");
				// A positive id triggers update code 1 with the returned number. Either way the
				// screen then switches to the app tab.
				if (contactId > 0) {
					String contactNumber = data.getExtras().getString(
							"contactNumber");
					new ContactUpdateTask(this,
							this, contactId, username, 1, contactNumber).execute();

				}

				hideKeyboard(this);
				searchBox.setText("");
				isPhonebookTab = false;
				sipMode = true;
				loadContacts();
				// Same styling as updateTabs(true), but list visibility is left to the load
				// callback.
				sipButton.setTextColor(Color.parseColor("#00A99D"));
				sipButton.setBackgroundColor(getResources().getColor(
						R.color.appcolor_light));
				phonebookButton.setTextColor(Color.parseColor("#B3CECC"));
				phonebookButton.setBackgroundColor(getResources().getColor(
						R.color.white));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back never closes this screen, and with no MainActivity instance it does nothing.
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().showSignOutDialog();
		}
	}

	@Override
	public void onClick(View v) {
		// Hidden first so a stale empty message is not shown until updateTabs or a load callback
		// decides again.
		emptyText.setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.btnSiponContacts:
			hideKeyboard(this);
			setSipMode(true);
			sipMode = true;
			searchBox.setText("");
			isPhonebookTab = false;
			loadContacts();
			// Styles the tab before loadContacts reports back. Visibility therefore first reflects
			// the previous appAdapter, and the callback corrects it.
			updateTabs(true);
			break;
		case R.id.btnPhonebook:
			hideKeyboard(this);
			setSipMode(false);
			sipMode = false;
			searchBox.setText("");
			isPhonebookTab = true;
			updateTabs(false);

			// Replaces the ContactClickListener that onCreate set on the phonebook list.
			phonebookList.setOnItemClickListener(new PhonebookClickListener(this));

			new com.caldevan.tasks.LocalContactsLoader(this, this).execute();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_activity);
		instance = this;
		emptyText = (TextView) findViewById(R.id.contacts_empty_tv);
		prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);

		username = prefs.getString("username", "");

		sipButton = (Button) findViewById(R.id.btnSiponContacts);
		sipButton.setOnClickListener(this);
		phonebookButton = (Button) findViewById(R.id.btnPhonebook);
		phonebookButton.setOnClickListener(this);
		phonebookContacts = new ArrayList<ContactInfo>();
		phonebookList = (ListView) findViewById(R.id.contacts_listview);
		appContactsList = (ListView) findViewById(R.id.gcontacts_listview);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		searchBox = (EditText) findViewById(R.id.editTextView1);
		searchBox.setText("");
		searchBox.addTextChangedListener(new SearchTextWatcher(this));
		// Starts on the phonebook tab with its styling set inline. isPhonebookTab is not touched
		// here.
		phonebookButton.setTextColor(Color.parseColor("#00A99D"));
		phonebookButton.setBackgroundColor(getResources().getColor(
				R.color.appcolor_light));
		sipButton.setTextColor(Color.parseColor("#B3CECC"));
		sipButton.setBackgroundColor(getResources().getColor(R.color.white));
		initReceiver();
		phonebookList.setOnItemClickListener(new ContactClickListener(this));

		phonebookList.setVisibility(View.VISIBLE);
		appContactsList.setVisibility(View.GONE);
		setSipMode(false);
		sipMode = false;
		new com.caldevan.tasks.LocalContactsLoader(this, this).execute();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard for MainActivity's instance, not this one, and passes a null instance
		// through unchanged.
		hideKeyboard(MainActivity.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
		searchBox.setText("");
		// Set to true even when sipMode is true, while the styling follows sipMode.
		isPhonebookTab = true;
		updateTabs(isSipMode());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Unregistering before registering keeps a second onStart from adding the receiver twice.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(
				updateReceiver,
				new IntentFilter(
						"com.caldevan.AddUserActivity.REQUEST_UPDATE"));
	}
}
