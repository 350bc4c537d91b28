/*
 * Reads a number, name, date, type and zero-prefixed number from the launching intent, then
 * filters the cached call logs to entries matching that zero-prefixed number and date. Adding a
 * contact goes through AddUserActivity for a result, after which UpdateContactTask runs for the
 * shown date. Dialing hands the number to Dial_Activity and switches the tab of the MainActivity
 * that hosts CallLogs_Activity. onCallLogsLoaded can later replace both the header and the list.
 */
package com.caldevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldevan.ks.Utililties.CallLogStore;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.adapters.CallLogAdapter;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.listeners.CallLogListener;
import com.caldevan.tasks.UpdateContactTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the calls for one number on one date, taken from the list cached in CallLogStore.
 * Also offers adding the number as a contact or dialing it.
 */
public class CallLog_ViewActivity extends Activity implements View.OnClickListener, CallLogListener {
    private ListView listView;
    private View backButton;
    private CallLogAdapter adapter;
    private LoadingDialogHelper progressDialog;
    private TextView nameView, numberView, dateView;
    private View addContactLayout,callLayout;
    private SharedPreferences preferences = null;
    private String username = "";
    /**
     * Shared list obtained from CallLogStore in onCreate; filterLogs only reads it.
     */
    private List<CallLogEntry> callLogs;
    /**
     * numberWithZeros is the filter key for the list, while contactNumber is what the header shows
     * and, through numberView, what add and dial use.
     */
    private String contactName, contactNumber, date, numberWithZeros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog_view);
        nameView = (TextView) findViewById(R.id.nametextview);
        numberView = (TextView) findViewById(R.id.numbertextview);
        dateView = (TextView) findViewById(R.id.calldatetextview);
        listView = (ListView) findViewById(R.id.callLog_listview);
        addContactLayout = (RelativeLayout) findViewById(R.id.add_relativelayout);
        callLayout = findViewById(R.id.callImageview);
        preferences = getSharedPreferences("appsettings", MODE_PRIVATE);
        username = preferences.getString("username", "");
        addContactLayout.setOnClickListener(this);
        callLayout.setOnClickListener(this);
        backButton = findViewById(R.id.backbutton);
        backButton.setOnClickListener(new BackClickListener(this));
        callLogs = CallLogStore.getInstance().getCallLogs();
        // getExtras() must be non-null here, so this activity has to be started with these extras.
        contactNumber = getIntent().getExtras().getString("contact_number");
        date = getIntent().getExtras().getString("date");
        contactName = getIntent().getExtras().getString("contact_name");
        String strContactType = getIntent().getExtras().getString("contact_type");
        numberWithZeros = getIntent().getExtras().getString("contact_phnumber_withzeros");
        // The loading dialog is shown and dismissed within onCreate, around the synchronous
        // filtering and adapter setup.
        progressDialog = LoadingDialogHelper.show(this, "", true, true, null);
        showHeader(contactNumber, contactName, date, strContactType);
        List<CallLogEntry> filteredCallLogs = filterLogs(numberWithZeros, date);
        adapter = new CallLogAdapter(this, filteredCallLogs);
        listView.setAdapter(adapter);
        progressDialog.dismiss();
    }

    /**
     * Keeps the entries whose zero-prefixed number and date both equal the arguments, ignoring
     * case, in cache order; both arguments must be non-null, since equalsIgnoreCase is called on
     * them. For "00441234" and date D, an entry for "00441234" on another date is skipped.
     */
    private List<CallLogEntry> filterLogs(String phoneNum, String strDate) {
        List<CallLogEntry> matchingLogs = new ArrayList<>();
        for (int i = 0; i < callLogs.size(); i++) {
            CallLogEntry log = callLogs.get(i);
            if (phoneNum.equalsIgnoreCase(log.getNumberWithZeros())) {
                if (strDate.equalsIgnoreCase(log.getDate())) {
                    matchingLogs.add(log);
                }
            }
        }
        return matchingLogs;
    }

    private void showHeader(String number, String name, String date, String type) {
        // A name equal to the number, ignoring case, is treated like a missing name, so name
        // "5551234" with number "5551234" shows the unknown-contact string; number must be
        // non-null whenever name is.
        if (name != null && !number.equalsIgnoreCase(name)) {
            nameView.setText(name);
        } else {
            nameView.setText(getResources().getString(R.string.unknown_contact));
        }
        // Contacts of type "caldevan" hide the add option; every other type, including null, shows
        // it.
        if (type != null && type.equalsIgnoreCase("caldevan")) {
            addContactLayout.setVisibility(View.GONE);
        } else {
            addContactLayout.setVisibility(View.VISIBLE);
        }
        numberView.setText(number);
        dateView.setText(date);
    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onCallLogsLoaded(Context context, boolean result, List<CallLogEntry> callLogs) {
        // Only a successful, non-empty result replaces the screen. The header takes the first
        // entry's values when it has a number and a name, and the list shows every returned entry
        // without the number and date filter.
        if (result && callLogs != null && !callLogs.isEmpty()) {
            progressDialog = LoadingDialogHelper.show(this, "", true, true, null);
            if (callLogs.get(0) != null && callLogs.get(0).getNumber() != null && callLogs.get(0).getContactName() != null) {
                showHeader(callLogs.get(0).getNumber(), callLogs.get(0).getContactName(), callLogs.get(0).getDate(), callLogs.get(0).getContactType());
            }
            adapter = new CallLogAdapter(this, callLogs);
            listView.setAdapter(adapter);
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            boolean result = intent.getExtras().getBoolean("result");
            // Concatenating the long never gives null or "", and a missing extra gives "0", so
            // only the date check can stop UpdateContactTask here.
            String contactid = "" + intent.getExtras().getLong("contactId");
            if (result) {
                if (contactid != null && !contactid.equalsIgnoreCase("") && date != null && !date.equalsIgnoreCase("")) {
                    new UpdateContactTask(this, contactid, date, username, this).execute();
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_relativelayout:
                String phoneNumber = numberView.getText().toString();
                Intent addContactIntent = new Intent(this, AddUserActivity.class);
                addContactIntent.putExtra("contact_number", phoneNumber);
                addContactIntent.putExtra("from_activity", "from_calllogviewactivity");
                // The number is read from the header view, and the "from_calllogviewactivity" tag
                // makes AddUserActivity broadcast an update after a successful add.
                startActivityForResult(addContactIntent, RESULT_CANCELED);
                break;
            case R.id.callImageview:
                String callNumber = numberView.getText().toString();

                // Stores the number in a static field of Dial_Activity, then switches to tab 0 of
                // the hosting MainActivity. This needs CallLogs_Activity to have been created,
                // since its static instance is read, and its parent must be a MainActivity for the
                // cast to succeed.
                Dial_Activity.pendingNumber = callNumber;
                ((MainActivity) CallLogs_Activity.getInstance().getParent()).tabHost.setCurrentTab(0);
                finish();
                break;
            case R.id.backbutton:
                finish();
                break;
        }

    }
}
