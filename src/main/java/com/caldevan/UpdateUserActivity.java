package com.caldevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.Utililties.KeyboardUtils;
import com.caldevan.listeners.ContactAddListener;
import com.caldevan.model.ContactEntry;
import com.caldevan.tasks.AddContactTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that contains the input fields to update the user details in the
 * {@link ContactDatabase}. The user entered details are validated, and in case of everything is 
 * correct and then the details are updated in the {@link ContactDatabase}
 **/
public class UpdateUserActivity extends Activity implements View.OnClickListener, ContactAddListener{
	Button addButton;
	Button cancelButton;
	Button backButton;
	EditText nameInput;
	EditText numberInput;
	RelativeLayout rootLayout;
	private TextView titleView;
	private long 	contactId;
	App_Sip_On app;
	private LocalBroadcastManager broadcastManager;
	private SharedPreferences prefs				=	null;
	private String username = "";
	private String contact_number = "";
	private String fromActivity =	"";

	/**
	 * Method make the input fields to clear
	 */
	private void clearFields() {
		this.nameInput.setText("");
		this.numberInput.setText("");
	}

	/**
	 * Method to hide the on-screen key board when it is in display
	 * @param act
	 *      Activity object
	 */
	public static void hideKeyboard(Activity act) {
		// KeyboardUtils also copes with no focused view.
		KeyboardUtils.hideKeyboard(act);
	}
	
	/**
	 * Method to load the contact details of the particular user selected
	 * @param contactId
	 *   ID of the particular contact
	 */
	public void loadContact(long contactId) {        
		// The database is opened and closed for each load. The helper is closed before the
		// database.
		ContactDatabase contactDb = new ContactDatabase(getApplicationContext());
		contactDb.open();
		ContactEntry contactEntryLoad = contactDb.getContact(contactId);
		contactDb.closeHelper();
		contactDb.close();
		if(contactEntryLoad != null){
			this.nameInput.setText(contactEntryLoad.getName());
			this.numberInput.setText(contactEntryLoad.getNumber());
		} else {
			Toast.makeText(this, "Invalid contact", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onContactAdded(Context context, boolean result, long id) {
		if(result) {
			clearFields();
			// A missing or unknown source sends no broadcast. Both methods send the same action,
			// so receivers cannot tell the sources apart.
			if(fromActivity != null && fromActivity.equalsIgnoreCase("from_gabhosecontactsactivity")){
				sendUpdateBroadcast(true);
			}else if(fromActivity != null && fromActivity.equalsIgnoreCase("from_calllogactivity")){
				sendCallLogUpdate(true);
			}
			Intent intent = new Intent();
			intent.putExtra("result", result);
			intent.putExtra("contactId", id);
			// This is the trimmed raw input, still with any leading "+".
			intent.putExtra("contactNumber", contact_number);
			setResult(RESULT_OK, intent);
			finish();
			Toast.makeText(this, "Contact was updated successfully", Toast.LENGTH_LONG).show();
		}
		else {	
			Toast.makeText(this, "Failed, Please try again", Toast.LENGTH_SHORT).show();
		}
		
	}
	

	/**
	 * Method to perform the update in the list
	 * @param result
	 *     Flag to perform the update, true value will perform update
	 */
	public void sendUpdateBroadcast(boolean result) {
		final Intent intent = new Intent("com.caldevan.AddUserActivity.REQUEST_UPDATE");
		intent.putExtra("Updation", result);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Method request for call log update
	 * @param result
	 */
	public void sendCallLogUpdate(boolean result) {
		final Intent intent = new Intent("com.caldevan.AddUserActivity.REQUEST_UPDATE");
		intent.putExtra("Updation", result);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onBackPressed() {
		this.finish();

	}
/**
 * Method to handle the click events of the buttons in this activity
 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddUser:
			// The length is checked trimmed, so whitespace-only input stops here, before either
			// update runs.
			if(this.nameInput.getText().toString().trim().length() == 0){
				nameInput.requestFocus();
				Toast.makeText(this, "Enter Contact Name", Toast.LENGTH_SHORT).show();
			}
			else if(this.numberInput.getText().toString().trim().length()==0){
				numberInput.requestFocus();
				Toast.makeText(this, "Enter Phone Number", Toast.LENGTH_SHORT).show();
			}
			else
			{
				this.hideKeyboard(this);
				ContactEntry contactEntryUpdate = new ContactEntry();
				contactEntryUpdate.setId(contactId);
				contactEntryUpdate.setName(nameInput.getText().toString().trim());
				contact_number = numberInput.getText().toString().trim();
				// The raw number keeps the user's form. The number used for dialling may differ
				// from it.
				contactEntryUpdate.setNumber(contact_number);
				String numberToCall = numberInput.getText().toString().trim();
				// A leading "+" is replaced by the "00" international prefix
				Pattern p = Pattern.compile("^[+].*");
				Matcher m = p.matcher(numberToCall);
				if(m.matches()){
					String withoutPlus = numberToCall.substring(1);
					numberToCall = "00" + withoutPlus;
					contactEntryUpdate.setNumberWithZeros(numberToCall);
				}else{
					contactEntryUpdate.setNumberWithZeros(numberToCall);
				}
				ContactDatabase contactDb = new ContactDatabase(getApplicationContext());
				contactDb.open();
				// The local update needs a non-empty name and number. AddContactTask below runs
				// either way.
				if(contactEntryUpdate.getName() != null && !contactEntryUpdate.getName().equals("")&& contactEntryUpdate.getNumber() != null && !contactEntryUpdate.getNumber().equals("")){
					contactDb.updateContact(contactEntryUpdate);
					Toast.makeText(this, "Contact was updated successfully", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "Name and Number shall not be Empty", Toast.LENGTH_SHORT).show();
				}
				contactDb.closeHelper();
				contactDb.close();

				// The task gets the stored username and the unconverted trimmed number. Its result
				// arrives in onContactAdded.
				AddContactTask task = new AddContactTask(this,UpdateUserActivity.this, "update_user",contactEntryUpdate.getId(),username,numberInput.getText().toString().trim());
				task.execute();
				// The fields are cleared as soon as the task starts. onContactAdded clears them
				// again on success.
				this.clearFields();
			}

			break;
		case R.id.btnCancel:
			clearFields();
			this.finish();
			this.setResult(RESULT_CANCELED);
			break;
		case R.id.backbutton:
			clearFields();
			this.finish();
			this.setResult(RESULT_CANCELED);
			break;
		default:
			break;
		}
	}

	/**{@inheritDoc}*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_add_user);
		
		app	 = (App_Sip_On) this.getApplication();
		prefs 		= getSharedPreferences("appsettings", Context.MODE_PRIVATE);
		// The username is "" when appsettings has no username key.
		if(prefs.contains("username")){
			username = prefs.getString("username", "");
		}else{
			username = "";
		}
		this.rootLayout = (RelativeLayout) findViewById(R.id.root);
		this.titleView = (TextView) findViewById(R.id.titletextview);
		this.titleView.setText("Update");
		this.addButton = (Button) findViewById(R.id.btnAddUser);
		this.addButton.setText("Update");
		this.addButton.setOnClickListener(this);
		this.cancelButton = (Button) findViewById(R.id.btnCancel);
		this.cancelButton.setOnClickListener(this);
		this.backButton = (Button) findViewById(R.id.backbutton);
		this.backButton.setOnClickListener(this);
		this.nameInput = (EditText) findViewById(R.id.txtContactsName);
		this.numberInput = (EditText) findViewById(R.id.txtContactsNumber);
		
		if(getIntent().hasExtra("from_activity"))
		{
			fromActivity = getIntent().getExtras().getString("from_activity");			
		}
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The launching intent must carry extras. getLong returns 0 when contact_id is absent.
		contactId = getIntent().getExtras().getLong("contact_id");
		this.loadContact(contactId);
	}
}
