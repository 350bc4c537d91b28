/*
 * Shows the call-log entries for one number on one day and lets the user call that number again.
 * onCreate reads the number, name and date from the intent extras, fills the list by filtering the
 * in-memory logs from CallLogStore, and builds a local broadcast receiver that later re-queries
 * the database when asked. Placing a call saves an outgoing entry through CallLogDao, tells the
 * call-logs list to refresh, and starts Call_activity for a result. When that activity returns,
 * the header is updated if the number now belongs to a named contact. Several checks read static
 * state owned by MainActivity and DialFragment.
 */
package com.caldevan.ks;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.Utililties.CallLogStore;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.adapters.CallLogAdapter;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.callbacks.ContactsCallback;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.model.ContactInfo;
import com.caldevan.ks.sip.AppBootstrap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallLog_ViewActivity extends Activity implements View.OnClickListener, ContactsCallback {
    private TextView nameTextView;
    private TextView numberTextView;
    private ListView callLogListView;
    private ImageView callImageView;
    private CallLogAdapter callLogAdapter;
    private String date;
    private String contactNumber;
    private String contactName;
    /**
     * The number in its normalized 00-prefixed form; both the in-memory filter and the database
     * query match on this value, not on contactNumber.
     */
    private String contactNumberWithZeros;

    private List<CallLogEntry> callLogs;
    private TextView footerText;
    private LoadingDialogHelper progressHelper;
    private ImageView backButton;
    private BroadcastReceiver callLogReceiver;
    /**
     * Backing list of the current adapter; the receiver replaces it rather than refilling it.
     */
    private List<CallLogEntry> refreshedCallLogs;
    App_Sip_On app;

    private SharedPreferences prefs = null;
    private String username = "";
    private CoordinatorLayout coordinatorLayout;
    private LocalBroadcastManager broadcastManager;

    /**
     * Fills in the contact id and label from the device contacts, stamps the current time and
     * date, inserts the entry, and returns what the DAO inserted, which may be null. The entry
     * itself must be non-null: the check below only guards the contact lookup, and setContactId
     * runs regardless.
     */
    private CallLogEntry saveCallLog(CallLogEntry callLogEntry) {
        String contactId = "";

        if (callLogEntry != null && callLogEntry.getNumber() != null && !callLogEntry.getNumber().equalsIgnoreCase("")) {
            ContactInfo contactinfo = ContactDateUtils.lookupContact(this, callLogEntry.getNumber());
            if (contactinfo != null && contactinfo.getContactId() != null && !contactinfo.getContactId().equalsIgnoreCase("")) {
                contactId = contactinfo.getContactId();
            }
            if (contactinfo != null && contactinfo.getLabel() != null) {
                callLogEntry.setLabel(contactinfo.getLabel());
            }
        }
        // An unknown number keeps the empty-string contact id rather than null.
        callLogEntry.setContactId(contactId);
        callLogEntry.setTimestamp((new Date()).getTime());

        // The date is stored as day/month/four-digit year; filterCallLogs and getByNumberAndDate
        // compare it as a whole string, so the date extra given to this screen must use the same
        // form.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String currentDate = simpleDateFormat.format(new Date());
        callLogEntry.setDate(currentDate);

        CallLogEntry insertedEntry = null;

        // A fresh DAO is opened for this single insert, and both its helper and its database are
        // closed right after.
        CallLogDao logDao = new CallLogDao(getApplicationContext());
        logDao.open();

        if (callLogEntry.getNumber() != null || !callLogEntry.getNumber().equals("")) {
            insertedEntry = logDao.insertCallLog(callLogEntry);
            if (insertedEntry != null && insertedEntry.getNumber() != null) {
                // Tells the call-logs list to reload; the empty number extra means no particular
                // number is named. This screen's own receiver listens on a different action, so
                // this broadcast does not refresh it.
                sendCallLogsRefresh(true, "");
            }
        }
        logDao.closeHelper();
        logDao.closeDatabase();

        // Published even when null, so AppBootstrap always holds the result of the latest save
        // attempt.
        AppBootstrap.getInstance().setCallLog(insertedEntry);
        return insertedEntry;
    }

    /**
     * Makes one pass over the cached list and keeps the entries whose normalized number and date
     * equal the given ones, ignoring case; the result is an empty list when none match. number
     * must be non-null, because equalsIgnoreCase is called on it.
     */
    private List<CallLogEntry> filterCallLogs(String number, String date) {
        List<CallLogEntry> refreshedCallLogs = new ArrayList<CallLogEntry>();

        for (int i = 0; i < callLogs.size(); i++) {
            CallLogEntry entry = callLogs.get(i);
            if (number.equalsIgnoreCase(entry.getNumberWithZeros()) && date.equalsIgnoreCase(entry.getDate())) {
                refreshedCallLogs.add(entry);
            }
        }
        return refreshedCallLogs;
    }

    /**
     * The dialer's ready text is checked only when MainActivity.networkState is 0; any other value
     * shows the re-register message. In that branch, the number on screen is copied into
     * DialFragment.savedNumber before any status check.
     */
    private void startCall(View view) {
        String message = "";

        if (MainActivity.networkState == 0) {
            String clickedNumber = DialFragment.savedNumber = numberTextView.getText().toString();
            String data = DialFragment.readyStatusText.getText().toString().trim();

            // A call is placed only when the status reads "Ready to Call" (ignoring case), no call
            // is active and ConnectivityChecker reports a connection; each failed condition picks
            // its own snackbar message.
            if (data.equalsIgnoreCase("Ready to Call")) {
                if (MainActivity.activeCall == null) {
                    if (ConnectivityChecker.getInstance(app).isConnected()) {
                        placeCall(clickedNumber);
                        return;
                    }
                    message = "No Internet Connection";
                } else {
                    message = "Please wait, until the previous call gets disconnected";
                }
            } else if (data != null && data.equalsIgnoreCase("408-Re-register")) {
                message = data + ": Request Time Out";
            } else {
                // Any other status text is shown to the user as it stands.
                message = data;
            }
        } else {
            message = "Please check your Network & Re-register";
        }
        showSnackbar(message);
    }

    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG);

        View sbView = snackbar.getView();
        // The message view is found by the snackbar_text id so its colour can be changed to the
        // app colour.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.appcolor));
        snackbar.show();
    }

    private void updateHeader(String phnumber, String name, String date) {
        // Shows the name unless it is null or equals the number ignoring case; with name "5550100"
        // and number "5550100", the unknown-contact string is shown.
        if (name != null && (phnumber == null || !phnumber.equalsIgnoreCase(name))) {
            nameTextView.setText(name);
        } else {
            nameTextView.setText(getResources().getString(R.string.unknown_contact));
        }
        numberTextView.setText(phnumber);
    }

    /**
     * Asks ActivityManager for the single most recent task and returns the component of its top
     * activity.
     */
    private ComponentName getTopActivity() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return taskInfo.get(0).topActivity;
    }

    private void placeCall(String clickedNumber) {
        // A call is placed only when the SIP registration state string is "REGD"; otherwise the
        // snackbar shows the literal text sip_reg_failed.
        if (AppBootstrap.getInstance().getRegistrationState().equals("REGD")) {
            CallLogEntry callLogEntry = new CallLogEntry();
            callLogEntry.setNumber(clickedNumber);
            // The same call type value is also sent to Call_activity as the call_type extra below.
            callLogEntry.setCallType(0);

            // Normalize the number to a 00-prefixed dial number
            String dialPrefix = "00";
            Pattern patternWithPrefix = Pattern.compile("^[+].*");
            Matcher matcherWithPrefix = patternWithPrefix.matcher(clickedNumber);
            // The class [+|00] matches one first character that is '+', '|' or '0'. Traces:
            // "5550100" matches neither pattern and becomes "005550100"; "00445550100" matches the
            // class but not '+', so it is kept as is; "+445550100" loses the '+' and becomes
            // "00445550100".
            Pattern pattern = Pattern.compile("^[+|00].*");
            Matcher matcher = pattern.matcher(clickedNumber);

            if (!matcher.matches()) {
                dialPrefix += clickedNumber;
                callLogEntry.setNumberWithZeros(dialPrefix);
            } else if (!matcherWithPrefix.matches()) {
                callLogEntry.setNumberWithZeros(clickedNumber);
            } else {
                dialPrefix += clickedNumber.substring(1);
                callLogEntry.setNumberWithZeros(dialPrefix);
            }
            // The entry is marked unread, and the saved result, which is null if the insert
            // failed, replaces the local entry before it is passed to Call_activity.
            callLogEntry.setRead(false);
            callLogEntry = saveCallLog(callLogEntry);

            Intent startCall = new Intent(this, Call_activity.class);
            // SINGLE_TOP together with REORDER_TO_FRONT brings an existing Call_activity forward
            // instead of stacking a second one.
            startCall.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startCall.putExtra("islocalextention", true);
            startCall.putExtra("phno", "" + clickedNumber);
            startCall.putExtra("call_log", callLogEntry);
            startCall.putExtra("call_type", 0);
            startCall.putExtra("call_from", "from_callogview");
            // Uses request code 10; onActivityResult acts on the return when the result is
            // RESULT_OK.
            startActivityForResult(startCall, 10);
        } else {
            showSnackbar("sip_reg_failed");
        }
    }

    /**
     * Built here and registered in onResume. It reloads from the database rather than from
     * CallLogStore, so entries saved after the screen opened appear. Only intents whose
     * update_callLogsViewList extra is true cause a reload.
     */
    private void createUpdateReceiver() {
        callLogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean updatecallLogsView = intent.getBooleanExtra("update_callLogsViewList", false);

                if (updatecallLogsView) {
                    refreshedCallLogs.clear();

                    CallLogDao callLogDao = new CallLogDao(context);
                    callLogDao.open();

                    // The DAO's list replaces the cleared one; the clear only affects the previous
                    // adapter, which still holds the old list.
                    refreshedCallLogs = callLogDao.getByNumberAndDate(contactNumberWithZeros, date);

                    callLogDao.closeHelper();
                    callLogDao.closeDatabase();

                    // A new adapter is set instead of notifying the old one, because the old
                    // adapter still points at the previous list.
                    callLogAdapter = new CallLogAdapter(CallLog_ViewActivity.this, refreshedCallLogs);
                    callLogListView.setAdapter(callLogAdapter);
                    callLogAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoaded(Context context, boolean success, List<CallLogEntry> data) {
        if (success && data != null && !data.isEmpty()) {
            progressHelper = LoadingDialogHelper.show(this, "", true, true, null);
            if (data.get(0) != null && data.get(0).getNumber() != null && !data.get(0).getNumber().equalsIgnoreCase("")) {
                ContactInfo contactinfo = ContactDateUtils.lookupContact(context, data.get(0).getNumber());
                String name = "";

                if (contactinfo != null) {
                    if (contactinfo.getName() != null && !contactinfo.getName().equalsIgnoreCase("")) {
                        name = contactinfo.getName();
                    }
                }
                updateHeader(data.get(0).getNumber(), name, data.get(0).getDate());
            }
            callLogAdapter = new CallLogAdapter(this, data);
            callLogListView.setAdapter(callLogAdapter);
            progressHelper.dismiss();
        }
    }

    /**
     * The local broadcast is delivered only inside this app; receivers registered for the
     * ContactsActivity action read the Updation flag.
     */
    public void sendContactsRefresh(boolean triggerUpdate) {
        Intent intent = new Intent("com.caldevan.ContactsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", triggerUpdate);
        broadcastManager.sendBroadcast(intent);
    }

    public void sendCallLogsRefresh(boolean triggerUpdate, String number) {
        Intent intent = new Intent("com.caldevan.CallLogsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", triggerUpdate);
        intent.putExtra("addednumber", number);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for RESULT_OK or request code 0. When the shown number now resolves to a contact
        // name that differs from the header, the header is updated and both the call-logs and the
        // contacts lists are told to refresh; this covers a contact saved during the call.
        if (resultCode == RESULT_OK || requestCode == 0) {
            String phnumber = numberTextView.getText().toString().trim();
            if (phnumber != null && phnumber.length() > 0) {
                ContactInfo contactinfo = ContactDateUtils.lookupContact(this, phnumber);
                if (contactinfo != null && contactinfo.getName() != null &&
                        !contactinfo.getName().equalsIgnoreCase("") &&
                        !nameTextView.getText().toString().trim().equalsIgnoreCase(contactinfo.getName())) {

                    progressHelper = LoadingDialogHelper.show(this, "", true, true, null);
                    updateHeader(phnumber, contactinfo.getName(), date);
                    sendCallLogsRefresh(true, phnumber);
                    sendContactsRefresh(true);
                    progressHelper.dismiss();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backbutton:
                finish();
                break;
            case R.id.callImageview:
                prefs.getString("bridge_status", "");
                startCall(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calllog_view);

        app = (App_Sip_On) getApplication();
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.callLogsview_coordinatorLayout);
        nameTextView = (TextView) findViewById(R.id.nametextview);
        numberTextView = (TextView) findViewById(R.id.numbertextview);
        callLogListView = (ListView) findViewById(R.id.callLog_listview);
        callImageView = (ImageView) findViewById(R.id.callImageview);
        footerText = (TextView) findViewById(R.id.footer_text);

        prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        username = prefs.getString("username", "");

        callImageView.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.backbutton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must be set before any refresh is sent, because both send methods use it; calls can
        // start only after onCreate, so this holds.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The first list comes from the shared in-memory store, so it shows what CallLogStore held
        // when this screen opened.
        callLogs = CallLogStore.getInstance().getCallLogs();

        // getExtras() must be non-null, and callers have to supply contact_number, date,
        // contact_name and contact_phnumber_withzeros; the last must be non-null for
        // filterCallLogs.
        contactNumber = getIntent().getExtras().getString("contact_number");
        date = getIntent().getExtras().getString("date");
        contactName = getIntent().getExtras().getString("contact_name");
        contactNumberWithZeros = getIntent().getExtras().getString("contact_phnumber_withzeros");

        progressHelper = LoadingDialogHelper.show(this, "", true, true, null);

        updateHeader(contactNumber, contactName, date);
        // Created before onResume runs, so the receiver registered there is never null.
        createUpdateReceiver();
        footerText.setText("Version- 5.0");

        refreshedCallLogs = filterCallLogs(contactNumberWithZeros, date);
        callLogAdapter = new CallLogAdapter(this, refreshedCallLogs);
        callLogListView.setAdapter(callLogAdapter);
        progressHelper.dismiss();

        getTopActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only here, so it also gets updates while the screen is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("CallLog_ViewActivity", "onPause");
        getTopActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unregistering first keeps a single registration when the screen resumes more than once,
        // since onPause does not unregister.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(callLogReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(callLogReceiver, new IntentFilter("com.caldevan.CallLog_ViewActivity.REQUEST_UPDATE"));
    }
}
