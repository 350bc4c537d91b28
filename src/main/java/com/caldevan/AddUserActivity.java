/*
 * Collects a contact name and number, checks them, and stores the contact in ContactDatabase. It
 * either inserts the contact, or first asks in a dialog whether to replace it when the number is
 * already stored under a contact id. After an insert, AddContactTask runs with the new row id, and
 * onContactAdded returns the result and contact id to the caller and may broadcast an update
 * request. The optional "contact_number" extra pre-fills the number, and "from_activity" decides
 * whether that broadcast is sent.
 */
package com.caldevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import java.util.regex.Pattern;

public class AddUserActivity extends Activity implements View.OnClickListener, ContactAddListener {
    Button addButton, cancelButton;
    EditText nameInput, numberInput;
    Button backButton;
    App_Sip_On app;
    RelativeLayout rootLayout;
    private SharedPreferences preferences = null;
    String username = "";
    /**
     * Set from the "from_activity" extra; only "from_dailactivity" and "from_calllogviewactivity"
     * (any case) make onContactAdded broadcast an update.
     */
    private String fromActivity = "";
    /**
     * Obtained in onCreate and used by sendUpdateBroadcast, so a broadcast can only be sent after
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);
        app = ((App_Sip_On) getApplication());
        rootLayout = (RelativeLayout) findViewById(R.id.root);
        preferences = getSharedPreferences("appsettings", MODE_PRIVATE);
        // The contains check gives the same result as getString with a "" default: username is ""
        // when no user is stored, and that value is what AddContactTask receives.
        if (preferences.contains("username")) {
            username = preferences.getString("username", "");
        } else {
            username = "";
        }
        addButton = (Button) findViewById(R.id.btnAddUser);
        addButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.txtContactsName);
        numberInput = (EditText) findViewById(R.id.txtContactsNumber);
        // Pre-fills the number, trimmed, when the caller passes one, as CallLog_ViewActivity does
        // for a logged number.
        if (getIntent().hasExtra("contact_number")) {
            numberInput.setText(getIntent().getExtras().getString("contact_number").toString().trim());
        }

        if (getIntent().hasExtra("from_activity")) {
            fromActivity = getIntent().getExtras().getString("from_activity");
        }
        this.broadcastManager = LocalBroadcastManager.getInstance(AddUserActivity.this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                hideKeyboard(this);
                finish();
                setResult(RESULT_CANCELED);
                break;
            case R.id.btnAddUser:
                // An empty or whitespace-only name or number stops here with a toast and focus on
                // that field, and nothing is stored.
                if (nameInput.getText().toString().trim().length() == 0) {
                    nameInput.requestFocus();
                    Toast.makeText(AddUserActivity.this, "Enter Contact Name", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (numberInput.getText().toString().trim().length() == 0) {
                    numberInput.requestFocus();
                    Toast.makeText(AddUserActivity.this, "Enter Phone Number", Toast.LENGTH_SHORT).show();
                    break;
                }
                hideKeyboard(this);
                final ContactEntry entry = new ContactEntry();
                entry.setName(nameInput.getText().toString().trim());
                entry.setNumber(numberInput.getText().toString().trim());
                // A leading '+' is stored as the international "00" prefix
                boolean startsWithPlus = Pattern.compile("^[+].*").matcher(numberInput.getText().toString().trim()).matches();
                // For example "+441234567" becomes "00441234567", while "0441234567" is kept
                // unchanged; the plain number set above keeps its '+'.
                if (startsWithPlus) {
                    String numberWithZeros = "00" + numberInput.getText().toString().trim().substring(1);
                    entry.setNumberWithZeros(numberWithZeros);
                } else {
                    entry.setNumberWithZeros(numberInput.getText().toString().trim());
                }
                ContactDatabase database = new ContactDatabase(getApplicationContext());
                database.open();
                // Both the typed number and its zero-prefixed form are passed to the lookup, and
                // the database is closed again before any dialog or insert happens.
                ContactEntry contactEntry1 = database.findContact(numberInput.getText().toString().trim(), entry.getNumberWithZeros());
                database.closeHelper();
                database.close();
                // A match counts as an existing contact only when it has a non-empty id; otherwise
                // the entry is inserted as new.
                if (contactEntry1 != null && contactEntry1.getContactId() != null && !contactEntry1.getContactId().equalsIgnoreCase("")) {
                    final Dialog newDialog = new Dialog(AddUserActivity.this);
                    newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater layoutInflater = (LayoutInflater) AddUserActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                    // Inflating with a null parent and attachToRoot false gives the layout its own
                    // root, which the dialog then takes as its content view.
                    final ViewGroup nullParent = null;
                    View layout = layoutInflater.inflate(R.layout.alertdialog_okcancel_layout, nullParent, false);
                    newDialog.setCanceledOnTouchOutside(false);
                    newDialog.setContentView(layout);
                    TextView dialogTitle = (TextView) newDialog.findViewById(R.id.dialogtitle_textview);
                    dialogTitle.setText("Replace Existing Contact...");
                    TextView dialogMessage = (TextView) newDialog.findViewById(R.id.dialogmessage_textview);
                    dialogMessage.setText("Are you sure you want to Replace the Contact?");
                    Button okButton = (Button) newDialog.findViewById(R.id.dialogok_button);
                    // The OK button's listener gets the entry and the dialog, and the cancel
                    // button's listener gets only the dialog; this branch inserts nothing itself,
                    // so while the dialog is open nothing new has been stored.
                    okButton.setOnClickListener(new ReplaceOkListener(this, entry, newDialog));
                    Button cancelButton = (Button) newDialog.findViewById(R.id.dialogcancel_button);
                    cancelButton.setOnClickListener(new AlertOkListener(this, newDialog));
                    newDialog.show();
                } else {
                    final ContactDatabase database2 = new ContactDatabase(getApplicationContext());
                    database2.open();
                    // The row id from this insert is handed to AddContactTask with the stored
                    // username and trimmed number; the fields are cleared right after the task
                    // starts, before its result is known.
                    long rowId = database2.insertContact(entry);
                    database2.closeHelper();
                    database2.close();
                    new AddContactTask(this, this, "add_user", rowId, username, numberInput.getText().toString().trim()).execute();
                    clearFields();
                }
                break;
            case R.id.backbutton:
                finish();
                setResult(RESULT_CANCELED);
                break;
        }

    }

    /**
     * Hides the soft keyboard for the window of the currently focused view (KeyboardUtils: or of
     * the window when no view has focus).
     */
    public static void hideKeyboard(Activity activity) {
        KeyboardUtils.hideKeyboard(activity);
    }

    final void clearFields() {
        nameInput.setText("");
        numberInput.setText("");
    }

    @Override
    public void onContactAdded(Context context, boolean result, long contactId) {
        // On success the caller gets RESULT_OK with the extras "result" and "contactId".
        // CallLog_ViewActivity reads both to start UpdateContactTask for its date, and
        // CallLogs_Activity reloads its logs when "result" is true. On failure the activity stays
        // open.
        if (result) {
            clearFields();
            if (fromActivity != null && (fromActivity.equalsIgnoreCase("from_dailactivity") || fromActivity.equalsIgnoreCase("from_calllogviewactivity"))) {
                sendUpdateBroadcast(true);
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", result);
            returnIntent.putExtra("contactId", contactId);
            setResult(RESULT_OK, returnIntent);
            AddUserActivity.this.finish();
            Toast.makeText(AddUserActivity.this, "New contact Was added successfully", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(AddUserActivity.this, "Failed, Please try again", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendUpdateBroadcast(boolean update) {
        // The action string matches the IntentFilter CallLogs_Activity registers in onStart, so
        // the broadcast reaches its CallLogReceiver while that receiver is registered.
        Intent intent = new Intent("com.caldevan.AddUserActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", update);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller sees RESULT_CANCELED.
        finish();
    }
}
