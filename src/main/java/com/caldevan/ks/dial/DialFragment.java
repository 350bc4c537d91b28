/*
 * Runs the dial pad screen. Keypad taps edit a number field. The call button checks network and
 * registration status, saves a call log entry and starts the call screen. A local broadcast
 * receiver and a message handler keep the status line, header and balance current. Status text
 * flows through updateStatus and showStatus into the statusText field and the readyStatusText
 * view, and placeCall later reads that view to decide whether dialing is allowed. onCreate
 * publishes the static instance and uiHandler, and onCreateView binds the views that nearly every
 * other method uses. Messages sent to uiHandler arrive in handleMessage, which updates status,
 * forwards call states and logs and opens incoming calls.
 */
package com.caldevan.ks.dial;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevan.R;
import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.CallEndTask;
import com.caldevan.ks.Call_activity;
import com.caldevan.ks.ConnectivityChecker;
import com.caldevan.ks.MainActivity;
import com.caldevan.ks.Utililties.CircleButton;
import com.caldevan.ks.Utililties.KeyboardUtils;
import com.caldevan.ks.Utililties.NoKeyboardEditText;
import com.caldevan.ks.callbacks.ApiService;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.model.ContactInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipManager;

import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements Handler.Callback so callbackHandler, built with this, passes every message it
 * receives to handleMessage on the thread whose Looper it was created with.
 */
public class DialFragment extends Fragment implements Handler.Callback {

    /**
     * Static, so it refers to the field of the view most recently built by onCreateView;
     * appendDigit, loadSavedNumber, onResume and onActivityResult all write through it.
     */
    public static NoKeyboardEditText numberInput;
    /**
     * Set in onCreate; handleMessage goes through getInstance() to reach the activity for
     * CallEndTask.
     */
    static DialFragment instance;
    /**
     * Assigned callbackHandler in onCreate; messages with what 1, 2 or 3 sent to it are dispatched
     * by handleMessage.
     */
    public static Handler uiHandler;
    /**
     * Restored into the field by onResume() and cleared by onPause().
     */
    public static String savedNumber;
    /**
     * Holds the CallInfo of the latest incoming call that handleMessage saw with what 1.
     */
    public static CallInfo currentCall;
    /**
     * Created with this as callback, so it runs handleMessage; onCreate exposes it through
     * uiHandler.
     */
    private final Handler callbackHandler = new Handler(this);
    App_Sip_On app;
    SharedPreferences sharedPrefs;
    LinearLayout digit1Button;
    LinearLayout digit2Button;
    LinearLayout digit3Button;
    LinearLayout digit4Button;
    LinearLayout digit5Button;
    LinearLayout digit6Button;
    LinearLayout digit7Button;
    LinearLayout digit8Button;
    LinearLayout digit9Button;
    LinearLayout starButton;
    LinearLayout hashButton;
    LinearLayout digit0Button;
    LinearLayout contactsButton;
    LinearLayout backspaceButton;
    DigitClickListener digitClickListener;
    /**
     * Its text is the dialing gate: placeCall and makeCall compare it with Ready to Call, so
     * whatever updateStatus or handleMessage last wrote decides whether a call can start.
     */
    public static TextView readyStatusText;
    TextView headerText;
    TextView balanceText;
    RelativeLayout rootLayout;
    public CircleButton callButton;
    private RelativeLayout balanceLayout;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    /**
     * Last status picked by showStatus or handleMessage. When showStatus returns early because
     * AppBootstrap has no instance, updateStatus shows this previous value, which at first is the
     * initial text here.
     */
    private String statusText = "Re-register or wait";
    private SharedPreferences prefs;
    private BroadcastReceiver updateReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared animation that the backspace, contacts and call buttons start on themselves when
     * tapped.
     */
    private AlphaAnimation buttonAnimation = new AlphaAnimation(5F, 0.8F);
    String emptyText = "";
    boolean disconnectPending = false;
    /**
     * Created and acquired in onStart; released by either fetchBalance callback or by onStop.
     */
    private PowerManager.WakeLock wakeLock;

    //Load Last Call log
    private CallLogEntry loadLastRecord(){
        // Opens the call log store, reads the newest entry and closes both helper and database
        // before returning it; placeCall treats a null entry or an empty number as no previous
        // call.
        CallLogEntry callLogEntry = null;
        CallLogDao callLogDao = new CallLogDao(getActivity());
        callLogDao.open();
        callLogEntry = callLogDao.getLatestCallLog();
        callLogDao.closeHelper();
        callLogDao.closeDatabase();
        return callLogEntry;
    }

    //Get Current Running Activity
    private ComponentName getTopActivity(){

        // Reads the top activity of the first running task; handleMessage compares its class name
        // with Call_activity to avoid opening the call screen twice.
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

        ComponentName topActivity = foregroundTaskInfo.topActivity;

        return topActivity;
    }

    /**
     * A long press on zero inserts '+' at the cursor through appendDigit. Returning true consumes
     * the event, so the plain click that would add a 0 does not follow.
     */
    private void setupZeroLongPress() {
        digit0Button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                int viewId = v.getId();

                if (viewId ==R.id.btn_0) {// ZERO
                    appendDigit("+");
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Only builds the receiver. onStart() registers it and onDestroy() unregisters it, so it must exist before
     * onStart() runs.
     */
    private void createUpdateReceiver(){
        // Local receiver for registration and balance updates
        updateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Updation true means a registration result: known codes in Error become readable
                // text, other codes pass through unchanged, and a missing Error passes an empty
                // status so showStatus works the state out from AppBootstrap.
                String errorText;
                boolean updation = intent.getBooleanExtra("Updation", false);

                if (updation) {

                    if (intent.hasExtra("Error")) {
                        errorText = intent.getStringExtra("Error");
                        // Example: Error 403 becomes the invalid credentials text, while 401 or
                        // any other unlisted code is shown as the bare code and blocks dialing in
                        // placeCall.
                        if (errorText != null && errorText.equalsIgnoreCase("403")) {
                            errorText = "Invalid UserName/Password";
                        } else if (errorText != null && errorText.equalsIgnoreCase("404")) {
                            errorText = "Invalid Username/Password";

                        } else if (errorText != null && errorText.equalsIgnoreCase("408")) {
                            // placeCall checks for this exact text to add the request time out
                            // hint to its snackbar.
                            errorText="408-Re-register";
                        } else if (errorText != null && errorText.equalsIgnoreCase("500")) {
                            errorText = "No Internet Connection";
                        } else if (errorText != null && errorText.equalsIgnoreCase("502")) {
                            errorText = "Bad Gateway, Please contact your switch provider";
                        } else if (errorText != null && errorText.equalsIgnoreCase("503")) {
                            errorText = "Service Unavailable, Please contact your switch provider";
                        }
                        updateStatus(errorText);
                    } else {
                        updateStatus("");
                    }

                    updateHeaderText();
                }

                // Checked apart from Updation, so one broadcast can both update the status and,
                // with Balance set to true, start a new balance request.
                if (intent.hasExtra("Balance")) {
                    Boolean balanceRequested = intent.getBooleanExtra("Balance", false);
                    if (balanceRequested != null && balanceRequested) {
                        fetchBalance();
                    }
                }

            }
        };
    }

    /**
     * Reads the title from sharedPrefs, falling back to a fixed default when the header_text key
     * is absent. It runs at view creation and after every registration update, so a title changed
     * in settings shows without rebuilding the view.
     */
    private void updateHeaderText() {

                prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
                if (sharedPrefs.contains("header_text")) {
                    headerText.setText(sharedPrefs.getString("header_text", "Voxora"));
                } else {
                    headerText.setText("Voxora");
                }

    }

    /**
     * Runs after the click handler has disabled the button and seen a connection. It needs
     * MainActivity.networkState 0, a status view reading Ready to Call, a non-empty number and no
     * MainActivity.activeCall before it hands the number to makeCall; each failed check shows a
     * snackbar instead.
     */
    private void placeCall(View view) {
        String toastMsg;

        // Enabled up front so each early return below leaves the button usable; only the path into
        // makeCall disables it again.
        callButton.setEnabled(true);

            if (MainActivity.networkState == 0) {
                // The gate is the text on screen, not the registration state, so any other status,
                // such as Registering..., blocks the call and is echoed in the snackbar.
                String status = DialFragment.readyStatusText.getText().toString().trim();
                if (status.equalsIgnoreCase("Ready to Call")) {
                    callButton.setEnabled(true);
                    view.startAnimation(buttonAnimation);
                    String phoneNumber = numberInput.getText().toString().trim();
                    if (phoneNumber.length() == 0) { // If text is empty go to last dialled record
                        // An empty field with a stored last number fills the field and stops
                        // without dialing; a second tap then dials that number.
                        CallLogEntry callLogEntry = loadLastRecord();
                        if ((callLogEntry != null) && (callLogEntry.getNumber() != null) && (!callLogEntry.getNumber().equalsIgnoreCase(""))) {

                            numberInput.setText(callLogEntry.getNumber());
                            numberInput.setSelection(numberInput.getText().toString().trim().length());
                            return;
                        } else {

                            toastMsg = "Please Enter PhoneNumber along with Country code";
                            showSnackbar(toastMsg);
                            return;
                        }


                    }

                    // A non-null activeCall means a call is still in progress, so a second one is
                    // refused until it ends.
                    if (MainActivity.activeCall == null) {

                        ConnectivityChecker connectivityCheck = ConnectivityChecker.getInstance(app);
                        boolean isConnected = connectivityCheck.isConnected();
                        if (isConnected) {
                            // The button stays disabled once a call starts. onActivityResult(int, int, Intent)
                            // and onResume() enable it again; every other branch enables it at once.
                            callButton.setEnabled(false);
                            makeCall(phoneNumber);
                        } else {
                            callButton.setEnabled(true);
                            toastMsg = "No Internet Connection";
                            showSnackbar(toastMsg);
                        }
                    } else {
                        callButton.setEnabled(true);
                        toastMsg = "Please wait, until the previous call gets disconnected";
                        showSnackbar(toastMsg);
                    }
                } else {
                    callButton.setEnabled(true);
                    // Example: status 408-Re-register is shown as "408-Re-register: Request Time
                    // Out"; any other blocking status is shown as it is.
                    if (status != null && status.equalsIgnoreCase("408-Re-register")) {
                        toastMsg = status + ": Request Time Out";
                        showSnackbar(toastMsg);
                    } else {
                        showSnackbar(status);
                    }
                }
            } else {
                toastMsg = "Please check your Network & Re-register..";
                showSnackbar(toastMsg);
            }

    }

    private void showSnackbar(String strMsg) {
        // A new snackbar is built on every call and kept in the field, so the Dismiss action and
        // DigitClickListener close the one currently shown. The duration from the integer resource
        // replaces LENGTH_LONG.
        snackbar = Snackbar.make(coordinatorLayout, strMsg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.appcolor));
        snackbar.setDuration(getResources().getInteger(R.integer.snackbar_time_dialpad));
        snackbar.setAction("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
    }


    /**
     * Shows a title-less dialog on a transparent background that touching outside does not close.
     * Both buttons dismiss it and start a contact insert for the number; they differ only in
     * whether the app name is set as the phone type.
     */
    private void showContactDialog(final String number) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = inflater.inflate(R.layout.alertdialog_contacttype_layout, null, false);

        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(promptView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button addNumberContactButton = (Button) dialog.findViewById(R.id.dialogappcontact_button);
        addNumberContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                addNumberToContacts(number);
            }
        });

        Button addNumberPhoneButton = (Button) dialog.findViewById(R.id.dialogphonecontact_button);
        addNumberPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                addPhoneToContacts(number);
            }
        });

        dialog.show();
    }

    private void addNumberToContacts(String number) {
        // Opens the system insert-contact screen with an empty name, the number and the app name
        // as phone type. Request code 2 is the code onActivityResult handles as a contact insert
        // whatever the result code.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, "" + number);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, getActivity().getString(R.string.app_name));
        getActivity().startActivityForResult(intent, 2);
    }

    private void addPhoneToContacts(String number) {

        // Same insert as addNumberToContacts but without a phone type, so the contacts app uses
        // its own default type.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, "" + number);
        getActivity().startActivityForResult(intent, 2);
    }

    private void updateStatus(String statusText) {
        // Shows the given text only while connected, otherwise the no internet text. showStatus
        // stores the outcome in statusText, which is then copied into the status view and passed
        // to App_Sip_On.setSipDomain. An empty string asks showStatus to derive the status from
        // AppBootstrap.
        Boolean isConnected = ConnectivityChecker.getInstance(getActivity()).isConnected();
        showStatus(isConnected ? statusText : "No Internet Connection");
        // showStatus may have shown the balance row; it is hidden again whenever the final status
        // is not Ready to Call, e.g. for Registering...
        if (!this.statusText.equalsIgnoreCase("Ready to Call") && balanceText != null) {
            balanceLayout.setVisibility(View.GONE);
        }
        readyStatusText.setText(this.statusText);
        App_Sip_On.getInstance().setSipDomain(this.statusText);
    }

    private void showStatus(String statusText) {

        // Among the chained comparisons only the Registering... branch changes the text, by
        // normalising its letter case; every other non-empty text is stored as given and hides the
        // balance row.
        if (statusText != null && !statusText.equalsIgnoreCase("")) {
            if (statusText.equalsIgnoreCase("No Internet Connection")) {
                statusText = statusText;
            } else if (statusText != null && statusText.equalsIgnoreCase("Registering...")) {
                statusText = "Registering...";
            } else if (statusText != null && statusText.equalsIgnoreCase("Registering please wait")) {
                statusText = statusText;
            } else if (statusText != null && statusText.equalsIgnoreCase("Authentication Failed")) {
                statusText = statusText;
            } else if (statusText != null && statusText.equalsIgnoreCase("Invalid operator")) {
                statusText = statusText;
            } else if (statusText != null && statusText.equalsIgnoreCase("No response from server")) {
                statusText = statusText;
            }

            this.statusText = statusText;

            // Skips the visibility change while the balance views are not bound.
            if (balanceText == null) {
                return;
            }
            balanceLayout.setVisibility(View.GONE);
            return;
        }

        // With no AppBootstrap instance, statusText keeps its previous value and the balance row
        // is left as it is.
        if (AppBootstrap.getInstance() == null) {
            return;
        }

        // An empty text becomes Ready to Call when the state is REGD and an account exists,
        // otherwise Registering...; in both cases the balance row is made visible.
        if (AppBootstrap.getInstance().getRegistrationState().equalsIgnoreCase("REGD") && AppBootstrap.getInstance().getAccount() != null) {
            statusText = "Ready to Call";
        } else if (AppBootstrap.getInstance().getAccount() != null && statusText != null && !statusText.equalsIgnoreCase("")) {
            statusText = statusText;
        } else {
            statusText = "Registering...";
        }

        this.statusText = statusText;

        if (balanceText == null) {
            return;
        }
        balanceLayout.setVisibility(View.VISIBLE);

        return;
    }

    private void makeCall(String num) {
        // Dials only when AppBootstrap reports REGD. The entry is saved first so the call screen
        // receives the stored record, and the field is cleared before the call activity starts.
        if (AppBootstrap.getInstance().getRegistrationState().equalsIgnoreCase("REGD")) {

            CallLogEntry callLogEntry = new CallLogEntry();
            callLogEntry.setNumber(num);
            Pattern pattern = Pattern.compile("^[+].*");
            Matcher matcher = pattern.matcher(num);
            callLogEntry.setCallType(0);
            // The class [+|00] matches one leading '+', '|' or '0'. Examples: 919876 is stored as
            // 00919876, +919876 also as 00919876, and 0919876 unchanged.
            if (!Pattern.compile("^[+|00].*").matcher(num).matches()) {

                callLogEntry.setNumberWithZeros("00" + num);//e.g:0091<10 digit mobile number>
            } else {
                if (!matcher.matches()) {
                    callLogEntry.setNumberWithZeros(num);
                } else {
                    callLogEntry.setNumberWithZeros("00" + num.substring(1));

                }

            }
            callLogEntry.setIncoming(false);
            CallLogEntry savedCallLog = saveCallLog(callLogEntry);
            Intent callIntent = new Intent(getActivity(), Call_activity.class);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.putExtra("islocalextention", true);
            callIntent.putExtra("phno", "" + num);
            callIntent.putExtra("call_type", 0);
            callIntent.putExtra("call_log", savedCallLog);
            numberInput.setText("");
            // Request code 10 is matched in onActivityResult(int, int, Intent) to refresh the balance after the
            // call screen returns.
            getActivity().startActivityForResult(callIntent, 10);


        } else {

            String msg;
            // Registration is lost while the view still reads Ready to Call, so the status is
            // refreshed from AppBootstrap before asking the user to re-register.
            if (readyStatusText != null && readyStatusText.getText().toString().trim().equalsIgnoreCase("Ready to Call")) {
                updateStatus("");
                callButton.setEnabled(true);
                msg = "Please check your internet or Re-register";
            } else {
                callButton.setEnabled(true);
                msg = "Call not allowed";
            }
            showSnackbar(msg);
        }

    }

    /**
     * Fills in the contact name (empty when no contact matches), contact id, time in milliseconds
     * and date as dd/MM/yyyy, then inserts the entry. The saved entry is kept in AppBootstrap so
     * saveCallDuration can update it later.
     */
    private CallLogEntry saveCallLog(CallLogEntry callLogEntry) {

        //To set Time , Current Date, Contact Name info and AccountID
        String stringContactName = "";
        // The contact lookup runs only for a non-empty number; without a match the name stays
        // empty and no contact id is set.
        if (callLogEntry != null && callLogEntry.getNumber() != null && !callLogEntry.getNumber().equalsIgnoreCase("")) {
            ContactInfo contactInfo = ContactDateUtils.lookupContact(getActivity(), callLogEntry.getNumber());
            if (contactInfo != null && contactInfo.getName() != null && !contactInfo.getName().equalsIgnoreCase("")) {  // to get contact name
                stringContactName = contactInfo.getName();
            }
            if (contactInfo != null && contactInfo.getContactId() != null) { // to get contact id
                callLogEntry.setContactId(contactInfo.getContactId());
            }
        }
        callLogEntry.setContactName(stringContactName);
        callLogEntry.setTimestamp(new Date().getTime()); //Time
        callLogEntry.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date())); // Today Date

        //To save Last DialLog
        CallLogDao callLogDao = new CallLogDao(getActivity().getApplicationContext());
        callLogDao.open();
        CallLogEntry savedEntry = null;
        // Inserts whenever the number is non-null; a stored entry that has a number sends a call
        // log refresh broadcast with an empty added number.
        if (callLogEntry.getNumber() != null || !callLogEntry.getNumber().equals("")) {
            savedEntry = callLogDao.insertCallLog(callLogEntry);
            if (savedEntry != null && savedEntry.getNumber() != null) {
                sendCallLogUpdate(true, "");
            }

        }
        callLogDao.closeHelper();
        callLogDao.closeDatabase();
        AppBootstrap.getInstance().setCallLog(savedEntry);
        return savedEntry;
    }

    private void appendDigit(String inputDigit) {
        // Rebuilds the text one char at a time, count being the 1-based index of the current char,
        // and inserts inputDigit after the char at the cursor. "-1" works as a delete marker that
        // drops the char before the cursor. Example: text 123, cursor 1, digit 9: at count 1 "19"
        // is written, giving 1923 with the cursor moved to 2.
        int position = numberInput.getSelectionStart();
        String input = numberInput.getText().toString();
        char[] no = input.toCharArray();
        int count = 1;
        int length = input.length();
        if (length > 0) {
            input = "";
            for (char digit : no) {
                // Cursor at the start: the digit goes before the first char, e.g. 9 into 123 gives
                // 9123 with the cursor at 1.
                if (count == 1 && position == 0) {
                    if (inputDigit.equals("-1")) {
                        input = input + "";
                    } else {
                        input = input + inputDigit + digit;
                    }
                } else if (count != position) {
                    input = input + digit;
                } else if (inputDigit.equals("-1")) {
                    input = input + "";
                } else {
                    input = input + digit + inputDigit;
                }
                count++;
            }
        } else {
            // Empty field: the digit becomes the whole text, and since position is 0 the cursor
            // moves to 1.
            input = inputDigit;
        }
        int currentPosition = 0;
        if (input.length() > 0) {
            currentPosition = inputDigit.equals("-1") ? position - 1 : position + 1;
        }
        numberInput.setText(input);
        numberInput.requestFocus();
        if (null != input) {
            // Up to 15 chars the cursor follows the edit; a longer text puts it before the last
            // char, e.g. 16 chars gives position 15.
            if (input.length() <= 15)
                numberInput.setSelection(currentPosition);
            else {
                numberInput.setSelection(input.length() - 1);
            }
        }
    }

    public static DialFragment getInstance() {
        // Returns the fragment last set in onCreate, or null before any onCreate ran.
        return instance;
    }

    /**
     * Puts the number a list row kept in savedNumber into the field, cursor at its end.
     */
    public void loadSavedNumber() {
        if (savedNumber != null && numberInput != null) {
            numberInput.setText(savedNumber);
            numberInput.setSelection(numberInput.getText().toString().trim().length());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dial_activity, container, false);

        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinatorLayout);
        app = (App_Sip_On) getActivity().getApplication();
        rootLayout = (RelativeLayout) v.findViewById(R.id.root);
        prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        sharedPrefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        digitClickListener = new DigitClickListener();
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // Input Number & Suggestions
        numberInput = (NoKeyboardEditText) v.findViewById(R.id.edit_num);
        numberInput.setText("");
        // The field keeps focus and cursor but never opens the soft keyboard; digits come from the
        // on-screen keypad.
        numberInput.setShowSoftInputOnFocus(false);
        numberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            KeyboardUtils.hideKeyboard(getActivity());
            }
        });
        numberInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        numberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        headerText = (TextView) v.findViewById(R.id.header_textview);

        if (sharedPrefs.contains("header_text")) {
            headerText.setText(sharedPrefs.getString("header_text", "Voxora"));
        } else {
            headerText.setText("Voxora");
        }


        // Balance
        balanceLayout=(RelativeLayout) v.findViewById(R.id.balance_layout);
        balanceText = (TextView) v.findViewById(R.id.balance_text);

        // Ready to Call Status
        readyStatusText = (TextView) v.findViewById(R.id.text_readycall);
        readyStatusText.setSelected(true);

        // Digit Buttons
        digit1Button = (LinearLayout) v.findViewById(R.id.btn_1);
        digit2Button = (LinearLayout) v.findViewById(R.id.btn_2);
        digit3Button = (LinearLayout) v.findViewById(R.id.btn_3);

        digit4Button = (LinearLayout) v.findViewById(R.id.btn_4);
        digit5Button = (LinearLayout) v.findViewById(R.id.btn_5);
        digit6Button = (LinearLayout) v.findViewById(R.id.btn_6);

        digit7Button = (LinearLayout) v.findViewById(R.id.btn_7);
        digit8Button = (LinearLayout) v.findViewById(R.id.btn_8);
        digit9Button = (LinearLayout) v.findViewById(R.id.btn_9);

        digit0Button = (LinearLayout) v.findViewById(R.id.btn_0);
        starButton = (LinearLayout) v.findViewById(R.id.btn_star);
        hashButton = (LinearLayout) v.findViewById(R.id.btn_hash);
        backspaceButton = (LinearLayout) v.findViewById(R.id.btn_backspace);
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonAnimation);
                // Sends a delete key event so the field itself removes the char before the cursor,
                // without going through appendDigit.
                numberInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }
        });
        backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press clears the whole field; returning false leaves the event
                // unconsumed.
                numberInput.setText("");
                return false;
            }
        });
        contactsButton = (LinearLayout) v.findViewById(R.id.btn_contacts);
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(buttonAnimation);
                String enteredNumber = numberInput.getText().toString().trim();
                // Adding a contact needs a number; the trimmed text is what the dialog passes on.
                if (enteredNumber.length() == 0) {
                    showSnackbar("Please Enter Number");
                } else {
                    showContactDialog(enteredNumber);
                }
            }
        });

        digit1Button.setOnClickListener(digitClickListener);
        digit2Button.setOnClickListener(digitClickListener);
        digit3Button.setOnClickListener(digitClickListener);

        digit4Button.setOnClickListener(digitClickListener);
        digit5Button.setOnClickListener(digitClickListener);
        digit6Button.setOnClickListener(digitClickListener);

        digit7Button.setOnClickListener(digitClickListener);
        digit8Button.setOnClickListener(digitClickListener);
        digit9Button.setOnClickListener(digitClickListener);

        digit0Button.setOnClickListener(digitClickListener);
        starButton.setOnClickListener(digitClickListener);
        hashButton.setOnClickListener(digitClickListener);

        setupZeroLongPress();

        // Call Button
        callButton = (CircleButton) v.findViewById(R.id.btn_call);
        callButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabled at once to block repeated taps; placeCall or the no connection branch
                // decides when it is enabled again.
                callButton.setEnabled(false);
                ConnectivityChecker connectivityCheck = ConnectivityChecker.getInstance(app);
                boolean isConnected = connectivityCheck.isConnected();
                if (isConnected) {
                    placeCall(view);
                } else {
                    callButton.setEnabled(true);
                    String errorMsg = "No Internet Connection";
                    showSnackbar(errorMsg);
                }

            }
        });

        setSoftInputAlwaysHidden();

        updateHeaderText();
        // An empty status makes showStatus derive the first status from AppBootstrap's
        // registration state.
        updateStatus("");
        createUpdateReceiver();


        // Top Balance
        fetchBalance();

        return v;
    }

    private void setSoftInputAlwaysHidden() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            fetchBalance();
        } else if (requestCode != 10 && (resultCode == Activity.RESULT_OK || requestCode == 2)) {
            String number = numberInput.getText().toString().trim();
            if (number != null && number.length() > 0) {
                sendCallLogUpdate(true, number);
                sendContactsUpdate(true);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            Toast.makeText(getActivity(), "Incoming call onActivityResult", Toast.LENGTH_LONG).show();
        }
        numberInput.setText("");
        callButton.setEnabled(true);
    }

    public void sendCallLogUpdate(boolean updation, String addedNumber) {
        // Local broadcast carrying the Updation flag and the added number; saved calls send an
        // empty number, contact inserts send the entered one.
        Intent intent = new Intent("com.caldevan.CallLogsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        intent.putExtra("addednumber", addedNumber);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the request URL by appending the stored username to the stored balance link and skips
     * the request when the app, its Retrofit instance or the URL is missing or malformed. The
     * reply arrives asynchronously through the callbacks below.
     */
    public void fetchBalance() {
        String baseURL = prefs.getString("ballink", "");
        String baseURLParams = baseURL + prefs.getString("username", "");
        if (app == null || app.getRetrofit() == null || !isValidUrl(baseURLParams)) {
            return;
        }

        ApiService service = app.getRetrofit().create(ApiService.class);

        // Create Call object
        Call<String> call = service.fetchUrl(baseURLParams);
        //Enqueue request for async with retrofit
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    if (response.body() != null && response.body() != null && !response.body().equalsIgnoreCase("")) {
                        String baln = response.body();
                        prefs = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
                        String gradientStart = "";
                        if (prefs.contains("bg_gradient_start")) {    // Active Gradient Index
                            gradientStart = prefs.getString("bg_gradient_start", "");
                        }
                        Pattern pattern = Pattern.compile("[a-zA-Z0-9]");
                        // With gradient index 1 the reply is reduced to digits, dots, backslashes
                        // and lowercase d, e.g. "USD 12.50" becomes "12.50"; otherwise a reply
                        // holding any letter or digit is shown as it is.
                        if (gradientStart != null && gradientStart.equalsIgnoreCase("1")) {
                            baln = baln.replaceAll("[^0-9\\\\d.]", "");
                        } else if (pattern.matcher(baln).find()) {
                            balanceText.setText("Bal:" + baln);
                        } else if (baln.matches(".*\\d+.*") || baln.matches("[0-9]+")) {
                            // Reformat the balance with at most four decimals
                            Double bal = Double.parseDouble(baln);
                            // Example: 12.345678 formats as 12.3457 and is parsed back into a
                            // Double, so trailing zeros are dropped (5.10 shows as 5.1).
                            String formattedValue = new DecimalFormat("##.####").format(bal);
                            Double floatDataVal = Double.parseDouble(formattedValue);
                            baln = "" + floatDataVal;
                        }
                        balanceText.setText("Bal:" + baln);
                    } else if (response.body() != null && response.body() != null && !response.body().equalsIgnoreCase("")) {
                        balanceText.setText("Bal:" + response.body());
                    } else {
                        // An empty or missing body leaves just the label with no amount.
                        balanceText.setText("Bal:");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Both callbacks release the partial wake lock taken in onStart(), whether or not the
                // reply was usable.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Logs only the request; the balance text keeps its previous value.
                Log.v("error", call.toString());
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });

    }

    public boolean isValidUrl(String StringToCheck) {
        // Valid only when java.net.URL accepts the text and toURI also succeeds: text with no
        // protocol fails at the constructor, and chars a URI does not allow, such as spaces, fail
        // at toURI.
        try {
            URL u = new URL(StringToCheck);
            u.toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void sendContactsUpdate(boolean updation) {
        // Local broadcast asking a contacts screen listening on this action to reload.
        Intent intent = new Intent("com.caldevan.ContactsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", updation);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void saveCallDuration(int callDuration) {
        // Sets the duration on the entry that saveCallLog stored in AppBootstrap, writes it
        // through updateDuration and broadcasts a call log refresh.
        CallLogEntry entry = null;
        if (AppBootstrap.getInstance() != null) {
            entry = AppBootstrap.getInstance().getCallLog();
            entry.setCallDuration(callDuration);
        }
        Context ctx = getActivity().getApplicationContext();
        CallLogDao callLogDao = new CallLogDao(ctx);
        callLogDao.open();
        callLogDao.updateDuration(entry);
        callLogDao.closeHelper();
        callLogDao.closeDatabase();
        sendCallLogUpdate(true, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Publishes this fragment and callbackHandler in the static fields, so messages can reach
        // handleMessage as soon as the fragment exists.
        super.onCreate(savedInstanceState);
        instance = this;
        uiHandler = callbackHandler;
        app = (App_Sip_On) getActivity().getApplication();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 3 carries a registration result string, what 2 a call state CallInfo and what 1 an
        // incoming call CallInfo; every message is reported handled by returning true.
        if (msg.what == 3) {
            String statusText = (String) msg.obj;
            // Any text other than Registration successful shows the invalid credentials text and
            // marks AppBootstrap unregistered.
            if (statusText.equalsIgnoreCase("Registration successful")) {
                statusText = "Ready to Call";

                if (AppBootstrap.getInstance() != null) {
                    AppBootstrap.getInstance().setRegistered(true);
                }
            } else {
                statusText = "Invalid Username/Password";

                if (AppBootstrap.getInstance() != null) {
                    AppBootstrap.getInstance().setRegistered(false);
                }
            }

            this.statusText = statusText;
            // Writes the view directly, bypassing updateStatus, so the balance row and App_Sip_On
            // are left unchanged here.
            readyStatusText.setText(this.statusText);
        }
        else if (msg.what == 2) {
            CallInfo ci = (CallInfo) msg.obj;

            // The call screen gets each state first when its handler is set; a disconnected state
            // then starts CallEndTask with the same CallInfo.
            if (Call_activity.activeHandler != null) {
                Message.obtain(Call_activity.activeHandler, 2, ci).sendToTarget();
            }

            if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                new CallEndTask(getInstance().getActivity()).execute(ci);

                if (disconnectPending) {
                    disconnectPending = false;
                }
            }
        } else if (msg.what == 1) {
            CallInfo callinfo = (CallInfo) msg.obj;
            currentCall = callinfo;
            CallOpParam param = new CallOpParam();
            param.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            String pNum = "";
            // Skipped when the call screen is already on top, so an incoming call at that moment
            // is neither logged nor opened here.
            if (!getTopActivity().getClassName().equals(Call_activity.class.getName())) {
                String callinfofrom = callinfo.getRemoteUri();
                int colonIndex;
                // The caller comes from the quoted part when the whole remote URI is one quoted
                // string; otherwise it is the text between the first ':' and the first '@', e.g.
                // "Caller" <sip:1234@host> gives 1234.
                String fromdetails = "\"([^\"]*)\"";
                Pattern p = Pattern.compile(fromdetails);
                Matcher m = p.matcher(callinfofrom);
                if (m.matches()) {
                    m.reset();
                    while (m.find()) {
                        pNum = m.group(1);
                    }
                } else {
                    colonIndex = callinfofrom.indexOf(":");
                    pNum = callinfofrom.substring(colonIndex + 1, callinfofrom.indexOf("@"));
                }

                String num = pNum;
                CallLogEntry callLogEntry = new CallLogEntry();
                callLogEntry.setNumber(num);
                callLogEntry.setCallType(1);
                Pattern pattern = Pattern.compile("^[+].*");
                Matcher matcher = pattern.matcher(num);
                // Same number normalisation as makeCall, e.g. +4412 is stored with zeros as
                // 004412.
                if (!Pattern.compile("^[+|00].*").matcher(num).matches()) {

                    callLogEntry.setNumberWithZeros("00" + num);//e.g:0091<10 digit mobile number>
                } else {
                    if (!matcher.matches()) {
                        callLogEntry.setNumberWithZeros(num);
                    } else {
                        callLogEntry.setNumberWithZeros("00" + num.substring(1));

                    }

                }
                callLogEntry.setIncoming(true);
                CallLogEntry savedCallLog = saveCallLog(callLogEntry);
                AppBootstrap.getInstance().setCallInfo(callinfo); // To update CallInfo
                Intent intent = new Intent(getActivity(), Call_activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("islocalextention", true);
                intent.putExtra("phno", "" + num);
                intent.putExtra("call_log", savedCallLog);
                intent.putExtra("call_type", 1);
                intent.putExtra("call_from", "from_callogview");
                // Registers the current thread with SipManager before the call screen starts.
                SipManager.registerThread();
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Partial wake lock, released once the balance request finishes
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "no:sleep");
        // Partial wake lock, tag "no:sleep". It is released in the fetchBalance callbacks or in onStop().
        wakeLock.acquire();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.caldevan.DialActivity.REQUEST_UPDATE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (savedNumber != null) {
            if (numberInput != null) {
                numberInput.setText(savedNumber);
                numberInput.setSelection(numberInput.getText().toString().trim().length());
            }
        }
        if (numberInput != null) {
            numberInput.setFocusableInTouchMode(true);
            numberInput.requestFocus();
        }

        if (callButton != null) {
            callButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        // Cleared so the next onResume() does not bring back an old number.
        savedNumber = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        // Releases the lock if neither balance callback has done so; the isHeld check stops a
        // second release.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver that onStart() registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    //Separate Inner class Call listener for keypad
    public class DigitClickListener implements View.OnClickListener {

        /**
         * Each key view carries its char as a String tag, which is inserted at the cursor after
         * any open snackbar is closed.
         */
        @Override
        public void onClick(View v) {
            if (snackbar != null) {
                snackbar.dismiss();
            }
            String num = (String) v.getTag();
            appendDigit(num);
        }
    }
}
