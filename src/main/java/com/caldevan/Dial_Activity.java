/*
 * Implements the dialer screen: keypad buttons edit a number field that has no soft keyboard, and
 * the call button places an outgoing SIP call once registration reads "REGD". Before the call
 * screen opens, a call log entry is built and named from the app's contact database or else the
 * device contacts, then saved and kept in the AppBootstrap singleton so saveCallStatus can later
 * write the duration onto the same entry. SIP events arrive through the static uiHandler:
 * registration results update the status text, and call states are forwarded to the call screen
 * and logged on disconnect. The account balance is fetched on creation and after a successful
 * call, and local broadcasts tell other screens to refresh.
 */
package com.caldevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.Utililties.NoKeyboardEditText;
import com.caldevan.ks.callbacks.ApiService;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.model.ContactInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.model.ContactEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;

public class Dial_Activity extends Activity implements Handler.Callback{
    View button1;
    View button2;
    View button3;
    View button4;
    View button5;
    View button6;
    View button7;
    View button8;
    View button9;
    View button0;
    View buttonStar;
    View buttonHash;
    NoKeyboardEditText numberField;
    KeypadListener keypadListener;
    View callButton;
    LinearLayout backspaceButton;
    LinearLayout contactsButton;
    /**
     * Exposes this activity's handler statically so code outside the activity can post
     * registration and call-state messages into handleMessage on the UI thread.
     */
    public static Handler uiHandler ;
    RelativeLayout rootLayout;
    RelativeLayout bottomLayout;
    App_Sip_On app;
    TextView headerText;
    TextView balanceText;
    TextView readyCallText;
    private SharedPreferences appSettings;
    SharedPreferences preferences;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver updateReceiver;
    /**
     * A number to prefill into the field on resume; onPause resets it to an empty string, so the
     * field is cleared on resume unless something sets it again while paused.
     */
    public static String pendingNumber = null;
    private final Handler handler = new Handler(this);
    /**
     * Shown until updateStatus or a registration message replaces it; it stays unchanged when
     * AppBootstrap has no instance.
     */
    private String statusText = "Please Wait..";

    /**
     * Set in onCreate and returned by getInstance, so other classes reach the most recently
     * created dialer.
     */
    static Dial_Activity instance = null;
    String enteredNumber = "";
    /**
     * Only ever cleared here, when a call reaches the disconnected state.
     */
    boolean waitingForCall = false;

    private String userName = "";


    /**
     * Returns the stored entry, or null when the insert yields nothing; that result is also placed
     * in AppBootstrap as the current call log, replacing any earlier one.
     */
    private CallLogEntry saveCallLog(CallLogEntry cl){
        CallLogEntry returnCallLog = null;
        // The lookup uses both number and numberWithZeros, so both must be set before this call.
        ContactEntry contact = findExistingEntry(cl);
        if(contact==null){
            // not in contacts so try to look in device contacts
            ContactInfo info = ContactDateUtils.lookupContact(this, cl.getNumber());
            if (info != null && info.getName()!= null && !info.getName().equalsIgnoreCase("")) {
                cl.setContactName(info.getName());
                cl.setContactType("device");
            } else {
                // not in contacts + not in device list now that is really weired.
                cl.setContactName("");
                cl.setContactType("unknown");
            }
            cl.setContactId("");
            cl.setUserName(userName);
        } else {
            // An app contact takes priority, so the device contacts are not consulted when this
            // lookup succeeds.
            cl.setContactName(contact.getName());
            cl.setContactId("" + contact.getId());
            // The source records where the name came from: "caldevan" for app contacts, "device"
            // for phone contacts, "unknown" otherwise.
            cl.setContactType("caldevan");
            cl.setUserName(userName);
        }
        // The entry gets both a millisecond timestamp and a day/month/year text date taken from
        // the same moment, so lists can sort by one and display the other.
        long dateTime = new Date().getTime();
        cl.setTimestamp(dateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String madeOn = sdf.format(new Date());
        cl.setDate(madeOn);

        Context context = getApplicationContext();
        // A fresh DAO is opened for this one insert and closed right after, so no connection is
        // held between calls.
        CallLogDao store = new CallLogDao(context);
        store.open();
        if (cl.getNumber() != null || !cl.getNumber().equals("")) {
            CallLogEntry callLog = store.insertCallLog(cl);
            if(callLog!=null && callLog.getNumber()!=null)
                sendUpdateBroadcast(true);
            // The stored row has no name column, so the name found above is carried over.
            if(callLog!=null)
                callLog.setContactName(cl.getContactName());
            returnCallLog = callLog;
        }
        store.closeHelper();
        store.closeDatabase();

        AppBootstrap.getInstance().setCallLog(returnCallLog);
        return returnCallLog;
    }

    private void showAlert(Context context, String title,String message) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(layout);
        TextView dialogTitleTextView = (TextView) dialog.findViewById(R.id.dialogtitle_textview);
        dialogTitleTextView.setText(title);
        TextView dialogMessageTextView = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        dialogMessageTextView.setText(message);
        Button okButton = (Button) dialog.findViewById(R.id.dialogok_button);

        okButton.setOnClickListener(new AlertOkListener(this, dialog));
        dialog.show();
    }

    /**
     * Opens the add-user screen with the given number.
     * @param number the number passed on to the add-user screen
     */
    void openAddUser(String number) {
        Intent intent = new Intent(this, AddUserActivity.class);
        intent.putExtra("contact_number", number);
        intent.putExtra("from_activity", "from_dailactivity");
        startActivity(intent);
    }


    public static Dial_Activity getInstance(){
        return instance;
    }

    /**
     * Opens the contact database for a single lookup and closes it before returning; a null result
     * means no app contact matches either form of the number.
     */
    private ContactEntry findExistingEntry(CallLogEntry cl){
        ContactDatabase contacts = new ContactDatabase(getApplicationContext());
        contacts.open();
        ContactEntry contactEntry = contacts.findContact(cl.getNumber(), cl.getNumberWithZeros());
        contacts.closeHelper();
        contacts.close();
        return contactEntry;
    }

    /**
     * Inserts c after the cursor position, or, when c is "-1", removes the character before the
     * cursor. For example, with "123" and the cursor at 2, inserting "4" gives "1243" with the
     * cursor at 3, and "-1" gives "13" with the cursor at 1.
     */
    void insertDigit(String c) {
        String baseString = "";
        String finalString = "";
        int selectionStart = numberField.getSelectionStart();
        baseString = numberField.getText().toString();
        char[] baseCharArr;
        // index counts characters from 1, so index == selectionStart matches the character just
        // left of the cursor.
        int index = 1;
        baseCharArr = baseString.toCharArray();
        if ((baseString.length() > 0)) {
            for (char baseChar : baseCharArr) {
                // With the cursor at the very start there is no character to its left, so the new
                // digit goes before the first character.
                if ((index == 1) && (selectionStart == 0)) {
                    if ((c + "").equals("-1")) {
                        finalString = finalString + "";
                    }else{
                        finalString = finalString + c + baseChar;
                    }
                } else if (index == selectionStart) {
                    if ((c + "").equals("-1")) {
                        finalString = finalString + "";
                    } else {
                        finalString = finalString + baseChar + c;
                    }
                } else {
                    finalString = finalString + baseChar;
                }
                index++;
            }
        } else {
            finalString = c;
        }
        // The cursor moves one place right after an insert and one place left after a delete.
        if (finalString.length() > 0) {
            if ((c + "").equals("-1")) {
                selectionStart = selectionStart - 1;
            } else {
                selectionStart = selectionStart + 1;
            }

        } else {
            selectionStart = 0;
        }
        numberField.setText(finalString);
        numberField.requestFocus();

        // For text up to 15 characters the computed cursor is used; longer text puts the cursor
        // just before its last character.
        if(finalString.length()<=15)
            numberField.setSelection(selectionStart);
        else
            numberField.setSelection(finalString.length()-1);
    }

    /**
     * Reads registration from AppBootstrap and mirrors it into the "Ready to Call" or "Not
     * Allowed" status line.
     */
    final void updateStatus() {
        if (AppBootstrap.getInstance() != null) {
            if (AppBootstrap.getInstance().getRegistrationState().equals("REGD")) {
                statusText = "Ready to Call";
            } else {
                statusText = "Not Allowed";
            }
        }
        readyCallText.setText(statusText);

    }

    /** Show error based on the code */
    final void showError(String code) {

        // Codes not listed here show no dialog, but the call button is still re-enabled below.
        switch (code) {
            case "sip_reg_failed": {
                showAlert(this, getResources().getString(R.string.app_name), "Currently you are not allowed to make or recive calls. ");
                break;
            }

            case "not_an_isd_number": {
                showAlert(this, getResources().getString(R.string.app_name),"Please prefix 00 or + with Country code you want to Dial.");
                break;
            }

            case "billing_failed": {
                showAlert(this, getResources().getString(R.string.app_name),"Problem with server please try again!");
                break;
            }

            case "Please Enter PhNumber": {
                showAlert(this, getResources().getString(R.string.app_name),"Please enter PhNumber!");
                break;
            }

            case "add_00": {
                showAlert(this, getResources().getString(R.string.app_name),"Please prefix 00 or + with Country code you want to Dial.");
                break;
            }
        }
        // Re-enabling the call button after any error lets the user try again.
        callButton.setEnabled(true);
    }

    /****************************Placing the call************************/

    final void placeCall() {
        // Calls are only placed while AppBootstrap reports registration as "REGD"; otherwise the
        // registration error dialog is shown.
        if (AppBootstrap.getInstance().getRegistrationState().equals("REGD")) {
            // trim surrounding whitespace from the number
            enteredNumber = numberField.getText().toString().trim();
            CallLogEntry callLog = new CallLogEntry();
            callLog.setNumber(enteredNumber);
            // a leading + becomes the 00 international prefix
            boolean matched = Pattern.compile("^[+].*").matcher(enteredNumber).matches();
            if (matched) {
                // For example "+44123" is stored as "0044123", while numbers without a leading
                // plus sign keep the same form in both fields.
                callLog.setNumberWithZeros("00" + enteredNumber.substring(1));
            } else {
                callLog.setNumberWithZeros(enteredNumber);
            }
            // The log is saved before the call screen starts, so the log passed in the intent and
            // held in AppBootstrap already has its stored row.
            CallLogEntry savedCallLog=saveCallLog(callLog);
            Intent intent = new Intent(this,Call_activity.class);
            intent.putExtra("isincoming", false);
            intent.putExtra("islocalextention", true);
            intent.putExtra("phno",enteredNumber);
            intent.putExtra("call_log",savedCallLog);
            // The field is cleared before the call screen starts; onActivityResult clears it again
            // when that screen returns.
            numberField.setText("");
            // Request code 1 is checked in onActivityResult to refresh the balance after the call.
            startActivityForResult(intent,1);

        } else {
            showError("sip_reg_failed");
        }
    }


    private void setupZeroLongClick(){
        button0.setOnLongClickListener(new ZeroLongClickListener(this));
    }

    private void createReceiver() {
        updateReceiver = new DialUpdateReceiver(this);
    }

    /**
     * The request URL is the "ballink" preference with the username appended; without a stored
     * username the bare link is requested, and BalanceCallback receives the result.
     */
    public void fetchBalance() {
        ApiService balanceService = app.getRetrofit().create(ApiService.class);
        String username = "";
        String opcode = "";
        if (preferences.contains("username")) {
            username = preferences.getString("username", "");
            opcode = preferences.getString("opcode", "");
        }
        balanceService.fetchUrl(preferences.getString("ballink", "") + username).enqueue(new BalanceCallback(this));
    }

    // update call db
    public void saveCallStatus(int duration){
        CallLogEntry callLog = null;
        AppBootstrap bootstrap = AppBootstrap.getInstance();
        if (null != bootstrap) {
            callLog = bootstrap.getCallLog();
            callLog.setCallDuration(duration);
        }
        Context context = getApplicationContext();
        CallLogDao store = new CallLogDao(context);
        store.open();
        store.updateDuration(callLog);
        store.closeHelper();
        store.closeDatabase();
        sendUpdateBroadcast(true);
    }

    /**
     * Uses the AddUserActivity action, not the DialActivity action this screen's own receiver
     * listens for, so it reaches other receivers only.
     */
    public void sendUpdateBroadcast(boolean status) {
        Intent intent = new Intent("com.caldevan.AddUserActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", status);
        broadcastManager.sendBroadcast(intent);
    }


    /***************LifeCycle and activity CallBack*****************/


    @Override
    public boolean handleMessage(Message m) {

        // What 3 carries a registration result text; only an exact "Registration successful" (case
        // ignored) counts as registered, and any other text marks the account unregistered.
        if (m.what == 3) {
            String msg_str = (String)m.obj;
            if (msg_str.equalsIgnoreCase("Registration successful")) {
                if (AppBootstrap.getInstance() != null) {
                    AppBootstrap.getInstance().setRegistered(true);
                }
                statusText = "Ready to Call";
                readyCallText.setText(statusText);

            } else {
                if (AppBootstrap.getInstance() != null) {
                    AppBootstrap.getInstance().setRegistered(false);
                }
                statusText = "Not Allowed";
                readyCallText.setText(statusText);
            }
        } else if (m.what == 2) {
            // What 2 carries a pjsua2 CallInfo, which is passed on to the call screen's handler
            // when that screen has one.
            CallInfo ci = (CallInfo)m.obj;
            if(Call_activity.callHandler!=null)
               Message.obtain(Call_activity.callHandler, 2, ci).sendToTarget();
            if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED){
                // A disconnected call is logged through CallLogTask on a background task, using
                // the shared dialer instance.
                new CallLogTask(Dial_Activity.getInstance()).execute(ci);
                if(waitingForCall)
                    waitingForCall=false;
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The balance is fetched again only after the call screen started by placeCall returns
        // RESULT_OK; the field reset and button re-enable happen on any result.
        if(requestCode==1 && resultCode==RESULT_OK){
            fetchBalance();
        }
        numberField.setText("");
        callButton.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // The default back action is never invoked, so back never closes the dialer; it shows the
        // main screen's sign-out dialog when that screen exists and otherwise does nothing.
        if(MainActivity.getInstance()!=null)
            MainActivity.getInstance().showSignOutDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so getInstance and uiHandler point to this activity as soon as
        // it is created.
        instance = this;
        setContentView(R.layout.dial_activity);
        uiHandler = handler;
        app = (App_Sip_On) getApplication();


        rootLayout = (RelativeLayout) findViewById(R.id.root);
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        // appSettings and preferences both open the same "appsettings" file.
        appSettings = this.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        if (appSettings.contains("username")) {
            userName = appSettings.getString("username", "");
        } else {
            userName = "";
        }
        preferences = this.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        keypadListener = new KeypadListener(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        numberField = (NoKeyboardEditText)findViewById(R.id.edit_num);
        numberField.setText("");
        numberField.setOnEditorActionListener(new DialEditorActionListener(this));
        headerText = (TextView) findViewById(R.id.header_textview);
        if (preferences.contains("header_text")) {
            // The header shows the stored text, with "Acmetel" as the fallback when no header is
            // stored.
            headerText.setText(preferences.getString("header_text", "Acmetel"));
        } else {
            headerText.setText("Acmetel");
        }
        balanceText =  (TextView) findViewById(R.id.balance_text);
        readyCallText = (TextView) findViewById(R.id.text_readycall);
        button1 = findViewById(R.id.btn_1);
        button2 = findViewById(R.id.btn_2);
        button3 = findViewById(R.id.btn_3);
        button4 = findViewById(R.id.btn_4);
        button5 = findViewById(R.id.btn_5);
        button6 = findViewById(R.id.btn_6);
        button7 = findViewById(R.id.btn_7);
        button8 = findViewById(R.id.btn_8);
        button9 = findViewById(R.id.btn_9);
        button0 = findViewById(R.id.btn_0);
        buttonStar = findViewById(R.id.btn_star);
        buttonHash = findViewById(R.id.btn_hash);
        backspaceButton = (LinearLayout)findViewById(R.id.btn_backspace);
        backspaceButton.setOnClickListener(new BackspaceClickListener(this));
        contactsButton = (LinearLayout)findViewById(R.id.btn_contacts);
        contactsButton.setOnClickListener(new ContactsClickListener(this));

        // One shared KeypadListener serves all twelve keypad buttons.
        button1.setOnClickListener(keypadListener);
        button2.setOnClickListener(keypadListener);
        button3.setOnClickListener(keypadListener);
        button4.setOnClickListener(keypadListener);
        button5.setOnClickListener(keypadListener);
        button6.setOnClickListener(keypadListener);
        button7.setOnClickListener(keypadListener);
        button8.setOnClickListener(keypadListener);
        button9.setOnClickListener(keypadListener);
        button0.setOnClickListener(keypadListener);
        buttonStar.setOnClickListener(keypadListener);
        buttonHash.setOnClickListener(keypadListener);

        setupZeroLongClick();

        // NoKeyboardTouchListener takes the field's touch events in place of the default handler.
        numberField.setOnTouchListener(new NoKeyboardTouchListener(this));

        callButton = findViewById(R.id.btn_call);
        callButton.setOnClickListener(new CallClickListener(this));

        updateStatus();

        // The receiver must exist here because onStart, which runs after onCreate, registers it.
        createReceiver();
        fetchBalance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onPause() {
        // Reset on every pause so a number is not shown again on a later resume unless set anew.
        pendingNumber="";
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(pendingNumber!=null)
         numberField.setText(pendingNumber);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered on every start, after dropping the last registration, and
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.caldevan.DialActivity.REQUEST_UPDATE"));
    }
}
