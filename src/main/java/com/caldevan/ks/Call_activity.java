/*
 * Runs the screen for one outgoing SIP call: onCreate reads the dialed number and call log entry
 * from the intent, shows the contact name, places the call through pjsua2, posts an ongoing
 * notification and takes a proximity wake lock. The SIP layer posts CallInfo messages to the
 * static activeHandler, and handleMessage passes them to updateCallState, which updates the status
 * text, starts the timer on answer and closes the screen on disconnect. Hold, mute, speaker and
 * add-contact buttons go through onClick, and hold can also be toggled by a local broadcast. The
 * end button, the back-key dialog and the completion callback each reset the screen, hang up the
 * shared MainActivity.activeCall and hand it to App_Sip_On as a pending call. State is shared with
 * other classes through static fields, MainActivity.activeCall and the "OnCALL" preference.
 */
package com.caldevan.ks;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.balysv.materialripple.MaterialRippleLayout;
import com.caldevan.R;
import com.caldevan.ks.callbacks.CompletionCallback;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.model.ContactInfo;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipCall;
import com.caldevan.ks.sip.SipManager;
import com.caldevan.ks.Utililties.KeyboardUtils;
import com.google.firebase.crash.FirebaseCrash;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * Acts as the Handler callback for call state messages, the click listener for the control
 * buttons, and the completion callback that MainActivity uses to end the call.
 */
public class Call_activity extends Activity implements Handler.Callback, View.OnClickListener, CompletionCallback {
    TextView statusText;
    private boolean muted = false;
    App_Sip_On sipApp;
    /**
     * Set true when the call reaches CONFIRMED and false on disconnect or release; hold and mute
     * are refused, and the hold broadcast is ignored, while it is false.
     */
    public static boolean callAnswered;
    /**
     * Points at the live screen from onCreate until onDestroy clears it.
     */
    private static Call_activity activeInstance;
    /**
     * Built in a field initializer, so it runs handleMessage on the thread that creates the
     * activity; onCreate publishes it as activeHandler.
     */
    private final Handler handler = new Handler(this);
    public AudioManager audioManager;
    private TextView usernameText;
    private CoordinatorLayout coordinatorLayout;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private NotificationManager notificationManager;
    private MaterialRippleLayout endCallButton;
    private TextView numberText;
    private CallLogEntry callLogEntry = null;
    private LinearLayout holdButtonLayout,endCallLayout,speakerButtonLayout,addUserLayout,muteButtonLayout;
    private ImageView speakerIcon,holdIcon,muteIcon;
    private Chronometer callTimer;
    private boolean onHold = false,  speakerOn = false;
    private SipCall sipCall = null;
    /**
     * extension holds the ":port" suffix that placeCall appends to the SIP URI, or is empty when
     * the port is "0".
     */
    private String phoneNumber,extension="";
    /**
     * Static, so the last CallInfo from a state message stays reachable after this screen is gone.
     */
    private static CallInfo lastCallInfo;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private String callFrom;
    KeyboardUtils utilities;
    /**
     * Milliseconds since the call was answered, written on every chronometer tick; a value above
     * zero at hang-up means the call was timed, which triggers the balance update broadcast.
     */
    private long callDuration = 0;
    /**
     * Audio mode in effect before onCreate switched to MODE_IN_COMMUNICATION, put back when the
     * call is released.
     */
    private int originalAudioMode;
    /**
     * Gain factors given to pjsua2 level adjustment; 1.0 leaves the level unchanged, and unmute
     * restores rxLevel.
     */
    private float rxLevel = 1.0f, txLevel = 1.0f;
    private BroadcastReceiver holdReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Gates hold and unhold re-INVITEs; onCreate sets it true for each new call and applyHoldState
     * can clear it.
     */
    public static boolean reinviteAllowed = true;

    // Delivers call state messages to this activity while it is shown
    public static Handler activeHandler;

    /**
     * Shows a borderless dialog whose message is the title, a colon, a line break and the text; OK
     * ends the call and closes the screen, Cancel only closes the dialog and is hidden when
     * only_ok is true.
     */
    private void showAlertDialog(String title, String text, boolean only_ok) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.alertdialog_okcancel_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView textView = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        textView.setText(title + ":" + "\n" + text);

        Button Okbtn = (Button) dialog.findViewById(R.id.dialogok_button);
        Okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The posted runnable runs after this click returns, so resetCallState and finish
                // happen first and releaseCall then hangs up with call_rejected false.
                SipManager.registerThread();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        releaseCall(false);
                        if (AppBootstrap.getInstance() != null) {
                            AppBootstrap.getInstance().markCallEnded(true);
                        }
                    }
                }, 0);
                // Clears the "OnCALL" flag and stops the timer right away, before the posted
                // release runs.
                resetCallState();
                finish();
            }
        });

        Button cancelBtn = (Button) dialog.findViewById(R.id.dialogcancel_button);
        if (only_ok) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Handler to process messages posted by other classes
    @Override
    public boolean handleMessage(Message m) {
        // Every message must carry a CallInfo in obj, since it is cast before what is checked; the
        // two server reasons below take priority over the state update and show a dialog whose
        // only choice ends the call.
        String lastReason = ((CallInfo) m.obj).getLastReason();
        if (lastReason != null && lastReason.equalsIgnoreCase("Call Limit Exceeded, Please contact your Provider.")) {
            showAlertDialog("Call Alert", "Call Limit Exceeded, Please contact your Provider.", true);
            return true;
        } else if (lastReason != null && (lastReason.equalsIgnoreCase("Invalid IP or IP Updated , Please Re-Register through Settings"))) {
            showAlertDialog("Call Alert", "Invalid IP or IP Updated , Please Re-Register through Settings", true);
            return true;
        }
        // Only what == 2 carries a state change; other codes return false so the Handler falls
        // back to its default handling.
        switch (m.what) {
            case 2: {
                lastCallInfo = (CallInfo) m.obj;
                updateCallState(lastCallInfo);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; the user must confirm through the dialog, whose
        // OK path releases the call.
        showAlertDialog("End Call", "Do You Want to End this Call?", false);
    }

    /**
     * Maps the pjsua2 invite state and last status code to the screen: DISCONNECTED closes it,
     * CONFIRMED starts the timer, CONNECTING, CALLING and ringing set status text, and some
     * branches re-apply audio levels. Every call also writes "OnCALL" true to the preferences.
     */
    private void updateCallState(CallInfo ci) {
        endCallLayout.setEnabled(true);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("OnCALL", true);
        prefsEditor.commit();
        String callStatus;
        Log.v("call state", "" + ci.getState());
        if (ci != null) {
            try {
                // States are tested before status codes, so the ringing text appears only when the
                // state is none of DISCONNECTED, CONFIRMED, CONNECTING or CALLING.
                if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)) {
                    endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    callAnswered = false;
                    statusText.setText("Call disconnected from other side");
                    resetCallState();
                    // Hands the final CallInfo to CallEndTask using the context of the current
                    // DialFragment instance, so that fragment must exist when the far end hangs
                    // up.
                    new CallEndTask(DialFragment.getInstance().getContext()).execute(ci);
                    // An unanswered call never ticks the timer, so callDuration stays 0 and the
                    // caller gets RESULT_CANCELED instead of a balance update.
                    if (callDuration > 0) {
                        sendBalanceUpdate(true);
                    } else {
                        this.setResult(Activity.RESULT_CANCELED);
                    }
                    callDuration = 0;
                    finish();
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
                    endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // The timer is started only here, so callDuration and the hold and mute
                    // controls depend on reaching CONFIRMED.
                    startCallTimer();
                    callAnswered = true;
                    statusText.setText("Call Answered");
                    // Marks the app as in a call, which releaseCall and endCall later reset to
                    // false.
                    AppBootstrap.getInstance().setInCall(true);
                    try {
                        // Levels are applied to the capture device only when every link from the
                        // call to the device is non-null; any pjsua2 exception is printed and the
                        // state update carries on.
                        if (sipCall != null && sipCall.getAudioMedia() != null
                                && SipManager.endpoint != null
                                && SipManager.endpoint.audDevManager() != null
                                && SipManager.endpoint.audDevManager().getCaptureDevMedia() != null) {
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
                    callStatus = "Connecting";
                    statusText.setText(callStatus);
                    try {
                        if (sipCall != null && sipCall.getAudioMedia() != null
                                && SipManager.endpoint != null
                                && SipManager.endpoint.audDevManager() != null
                                && SipManager.endpoint.audDevManager().getCaptureDevMedia() != null) {
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_CALLING)) {
                    callStatus = "Calling";
                    statusText.setText(callStatus);
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING) {
                    callStatus = "Ringing";
                    statusText.setText(callStatus);
                    try {
                        if (sipCall != null && sipCall.getAudioMedia() != null) {
                            sipCall.getAudioMedia().adjustTxLevel(txLevel);
                            sipCall.getAudioMedia().adjustRxLevel(rxLevel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_RINGING
                        || ci.getLastStatusCode() == pjsip_status_code.PJSIP_SC_PROGRESS) {
                    callStatus = "Ringing";
                    statusText.setText(callStatus);
                    try {
                        if (sipCall != null && sipCall.getAudioMedia() != null
                                && SipManager.endpoint != null
                                && SipManager.endpoint.audDevManager() != null
                                && SipManager.endpoint.audDevManager().getCaptureDevMedia() != null) {
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(txLevel);
                            SipManager.endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(rxLevel);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (ci.getState().equals(pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrash.report(e);
            }
        }
    }
    /**
     * Accepts only "on" or "off"; any other string returns without touching speakerOn or the audio
     * manager.
     */
    private void setSpeakerMode(String speakerMode) {
        boolean speaker = true;
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (speakerMode.equals("on")) {
            speaker = true;
        } else if (speakerMode.equals("off")) {
            speaker = false;
        } else {
            return;
        }
        // speakerOn is what onClick reads to decide the next toggle, so it must match what the
        // audio manager was told.
        speakerOn = speaker;
        audioManager.setSpeakerphoneOn(speaker);
    }
    /**
     * Mute sets the call audio media rx level to 0 and unmute puts back rxLevel; an unknown action
     * changes nothing, and any exception, such as no call media yet, is printed and ignored.
     */
    private void applyMute(String action) {
        try {
            if (action.equals("mute")) {
                sipCall.getAudioMedia().adjustRxLevel(0.0f);
                muted = true;
            } else if (action.equals("unmute")) {
                sipCall.getAudioMedia().adjustRxLevel(rxLevel);
                muted = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Long snackbar on the coordinator layout, text tinted with the app colour taken from the
     * static ConnectivityChecker context.
     */
    private void showSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, msg,Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(ConnectivityChecker.context, R.color.appcolor));
        snackbar.show();
    }
    /**
     * Posts ongoing notification id 1 that cannot be swiped away; tapping it reopens this
     * activity, and onDestroy clears it with cancelAll.
     */
    private void showCallNotification() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, Call_activity.class);
        intent.putExtra("islocalextention", false);
        intent.putExtra("phno", callLogEntry.getNumber());
        intent.putExtra("call_log", callLogEntry);
        // The "notification" extra tells onCreate not to place a second call when the screen is
        // rebuilt from this intent.
        intent.putExtra("notification", true);
        // SINGLE_TOP reuses the screen if it is already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT makes a repeat posting replace the extras of the existing pending
        // intent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(false);
        mBuilder.setTicker("Calling");
        mBuilder.setContentTitle("Acme Voice");
        mBuilder.setContentText("Calling..");
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = mBuilder.build();
        notificationManager.notify(1, notification);
    }
    /**
     * Builds the receiver for the hold broadcast; onStart registers it and onDestroy unregisters
     * it. An "Updation" extra of true asks for hold and false asks for unhold, and a missing extra
     * counts as false.
     */
    private void registerHoldReceiver() {
        holdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                boolean holdupdation = intent.getBooleanExtra("Updation", false);
                if (holdupdation) {
                    // Acts only on an answered call whose hold flag differs from the request, so a
                    // repeated broadcast does nothing; hold also disables the mute button, as the
                    // hold button does in onClick.
                    if (callAnswered && !onHold) {
                        holdIcon.setColorFilter(ContextCompat.getColor(context,R.color.colorPrimaryLight));
                        onHold = true;
                        muteButtonLayout.setEnabled(false);
                        applyHoldState("hold");
                    }
                } else {
                    if (callAnswered && onHold) {
                        holdIcon.setColorFilter(Color.WHITE);
                        onHold = false;
                        muteButtonLayout.setEnabled(true);
                        applyHoldState("unhold");
                    }
                }
            }
        };
    }

    /**
     * Builds a one-audio, no-video call on the bootstrap account and dials it, but only if no call
     * is already stored in MainActivity.activeCall. Without an account it shows a toast and closes
     * the screen.
     */
    public void placeCall() {
        if (AppBootstrap.getInstance() != null && AppBootstrap.getInstance().getAccount() != null) {
            SipManager.registerThread();

            // A new SipCall is built even if an existing active call later skips makeCall.
            sipCall = new SipCall(AppBootstrap.getInstance().getAccount(), 0);
            final CallOpParam prm = new CallOpParam();
            CallSetting opt = prm.getOpt();
            opt.setAudioCount(1);
            opt.setVideoCount(0);

            AccountInfo accountInfo = null;
            if (AppBootstrap.getInstance() != null) {
                accountInfo = AppBootstrap.getInstance().getAccountInfo();
            }
            // URI is "sip:" + number + "@" + switch IP, plus ":port" unless the port is "0"; for
            // example number 1234 and port 5060 give "sip:1234@host:5060", and port 0 gives
            // "sip:1234@host".
            String number = phoneNumber;
            String uriSip = "sip:";
            String ip="";
            String port="-";
            if (accountInfo != null) {
                ip = accountInfo.getSwitchIp();
                port = accountInfo.getPort();
            }
            if(port.equals("0")) {
                extension="";
            }else {
                extension=":"+port;
            }
            String uri="";
            if(extension.equals("")) {
                uri = uriSip +number+"@"+ip;
            }else {
                uri = uriSip +number+"@"+ip+extension;
            }

            // The shared activeCall slot allows one call at a time; when occupied, nothing is
            // dialed and the screen stays open.
            if (MainActivity.activeCall == null) {
                try {
                    App_Sip_On.getInstance().setCallParam(prm);
                    if (SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null) {
                        // -2 and -1 select the default playback and capture devices
                        SipManager.endpoint.audDevManager().setPlaybackDev(-2);
                        SipManager.endpoint.audDevManager().setCaptureDev(-1);
                    }
                    sipCall.makeCall(uri, prm);
                    // Stored only after makeCall succeeds, so a failed dial leaves the slot empty
                    // for the next attempt.
                    MainActivity.activeCall = sipCall;
                    AppBootstrap.getInstance().setInCall(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                    Toast.makeText(this, "Call failed", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }else {
            Toast.makeText(this, "Please Re-register to connect call ", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Called through MainActivity, where onCreate registered this screen; a true status ends the
     * call, false does nothing.
     */
    @Override
    public void onComplete(Context context, boolean status) {
        if (status) {
            endCall();
        }
    }

    /**
     * Uses the first media entry of the call: hold puts the call on hold only when that media is
     * active, unhold sends an unhold re-INVITE only for audio media that is not active, and both
     * need reinviteAllowed. If the call info cannot be read the method returns silently.
     */
    protected void applyHoldState(String action) {
        CallInfo callInfo;
        try {
            callInfo = sipCall.getInfo();
        } catch (Exception e) {
            return;
        }
        try {
            CallMediaInfo mediaInfo = callInfo.getMedia().get(0);
            String mediaStatus=mediaInfo.getStatus().toString();
            if (action.equals("hold")) {
                if (mediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE && reinviteAllowed) {
                    // Main code for handling hold state
                    final CallOpParam prm = new CallOpParam(true);
                    MainActivity.activeCall.setHold(prm);
                }
            } else {
                if (action.equals("unhold")) {
                    if (mediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && reinviteAllowed
                            && mediaInfo.getStatus() != pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                        CallOpParam prm = new CallOpParam();
                        CallSetting opt = prm.getOpt();
                        opt.setAudioCount(1);
                        opt.setVideoCount(0);
                        opt.setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                        prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                        // Returns so that reinviteAllowed keeps its value after a successful
                        // unhold request.
                        sipCall.reinvite(prm);
                        return;
                    }
                    // Reached when unhold finds non-audio or already active media; clearing
                    // reinviteAllowed then blocks every later hold or unhold re-INVITE until
                    // onCreate sets it again.
                    reinviteAllowed = false;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            FirebaseCrash.report(e2);
        }
    }

    /**
     * Ends the call from the end button: the pjsua2 release is posted to run after this method,
     * while the timer reset, the balance broadcast or cancel result, and finish happen at once. A
     * true callRejected makes releaseCall skip the hangup.
     */
    public void hangUpCall(final boolean callRejected) {
        try {
            SipManager.registerThread();
            Handler handler = new Handler();
            // Delay 0 still defers the runnable until the current main-thread work returns, so the
            // end button is disabled only once the screen is already finishing.
            handler.postDelayed(new Runnable() {
                public void run() {
                    endCallLayout.setEnabled(false);
                    releaseCall(callRejected);
                    if (AppBootstrap.getInstance() != null) {
                        AppBootstrap.getInstance().markCallEnded(true);
                    }
                }
            }, 0);
            endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            resetCallState();
            // Same rule as remote disconnect: only a timed call sends the balance update,
            // otherwise the result is RESULT_CANCELED.
            if (callDuration > 0) {
                sendBalanceUpdate(true);
            } else {
                this.setResult(Activity.RESULT_CANCELED);
            }
            callDuration = 0;
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }

    /**
     * Swaps the status text for the chronometer and starts it from now, formatting each tick as
     * HH:MM:SS and saving the elapsed time in callDuration.
     */
    public void startCallTimer() {
        statusText.setVisibility(View.GONE);
        callTimer.setVisibility(View.VISIBLE);
        callTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                // Elapsed milliseconds since the base set below; the base must be set before start
                // for the first tick to read near zero.
                long t = SystemClock.elapsedRealtime() - cArg.getBase();
                String stv1, stv2, stv3;
                callDuration = t;
                // Example: t = 3,725,000 gives h = 1, m = 125,000 / 60,000 = 2, s = 5,000 / 1,000
                // = 5, shown as "01:02:05".
                int h = (int) (t / 3600000);
                int m = (int) (t - h * 3600000) / 60000;
                int s = (int) (t - h * 3600000 - m * 60000) / 1000;
                // Pads each part to two digits; hours of 100 or more print with three.
                stv1 = "" + (h < 10 ? "0" + h : h);
                stv2 = "" + (m < 10 ? "0" + m : m);
                stv3 = "" + (s < 10 ? "0" + s : s);
                cArg.setText(stv1 + ":" + stv2 + ":" + stv3);
            }
        });
        callTimer.setBase(SystemClock.elapsedRealtime());
        callTimer.start();
    }

    /**
     * Restores the audio mode, clears the static handler and answered flag, hangs up the shared
     * call with 603 Decline unless call_rejected, and records that call and its parameters in
     * App_Sip_On as pending before releasing the wake lock and closing.
     */
    public void releaseCall(boolean call_rejected) {
        if (audioManager != null) {
            audioManager.setMode(originalAudioMode);
        }
        activeHandler = null;
        callAnswered = false;
        if (AppBootstrap.getInstance() != null) {
            AppBootstrap.getInstance().setInCall(false);
        }
        // Without a network the hangup is not sent, but the call is still stored as pending with
        // its Decline parameters.
        if (MainActivity.activeCall != null) {
            final CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                if (ConnectivityChecker.getInstance(this).isConnected()) {
                    if (!call_rejected) {
                        MainActivity.activeCall.hangup(prm);
                    }
                } else {
                    showSnackbar("No Internet Connection");
                }
                // The pending flag is set whether or not the hangup was sent or skipped for a
                // rejected call.
                App_Sip_On.getInstance().setHasPendingCall(true);
                App_Sip_On.getInstance().setCallParam(prm);
                App_Sip_On.getInstance().setSipCall(MainActivity.activeCall);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        releaseWakeLock();
        // The mode is restored again through a fresh AudioManager and the speaker is turned off so
        // the next audio use does not start on speaker.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMode(originalAudioMode);
        am.setSpeakerphoneOn(false);
        finish();
    }

    /**
     * Stops and hides the timer and writes "OnCALL" false; when the call began from the call log
     * view it first asks that view to refresh.
     */
    public void resetCallState() {
        if (callFrom != null && callFrom.equalsIgnoreCase("from_callogview")) {
            sendCallLogUpdate(true);
        }
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean("OnCALL", false);
        prefsEditor.commit();
        callTimer.stop();
        callTimer.setText("00:00:00");
        callTimer.setVisibility(View.GONE);
    }

    /**
     * Local broadcast to the dial screen carrying a "Balance" flag; it goes out only when
     * callDuration is above zero.
     */
    public void sendBalanceUpdate(boolean updateBalance) {
        Intent i = new Intent("com.caldevan.DialActivity.REQUEST_UPDATE");
        i.putExtra("Balance", updateBalance);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Ends the call when MainActivity reports completion: the posted runnable does the release
     * work inline, and unlike releaseCall it marks the call pending only when the hangup was sent.
     * The timer reset, balance broadcast and finish run first.
     */
    public void endCall() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (audioManager != null) {
                        audioManager.setMode(originalAudioMode);
                    }
                    endCallLayout.setEnabled(false);
                    activeHandler = null;
                    callAnswered = false;
                    if (AppBootstrap.getInstance() != null) {
                        AppBootstrap.getInstance().setInCall(false);
                    }
                    if (MainActivity.activeCall != null) {
                        final CallOpParam prm = new CallOpParam();
                        prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                        try {
                            // Connectivity is checked with the application context here, while
                            // releaseCall uses the activity.
                            if (ConnectivityChecker.getInstance(sipApp).isConnected()) {
                                MainActivity.activeCall.hangup(prm);
                                App_Sip_On.getInstance().setHasPendingCall(true);
                            } else {
                                showSnackbar("No Internet Connection");
                            }
                            App_Sip_On.getInstance().setCallParam(prm);
                            App_Sip_On.getInstance().setSipCall(MainActivity.activeCall);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrash.report(e);
                        }
                    }
                    if (AppBootstrap.getInstance() != null) {
                        AppBootstrap.getInstance().markCallEnded(true);
                    }
                    finish();
                }
            }, 0);
            // Haptic feedback, reset and result are set synchronously so the caller sees them even
            // though the SIP release is deferred.
            endCallLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            resetCallState();
            if (callDuration > 0) {
                sendBalanceUpdate(true);
            } else {
                this.setResult(Activity.RESULT_CANCELED);
            }
            callDuration = 0;
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
        }
    }

    /**
     * Local broadcast telling the call log view to refresh its list, sent from resetCallState.
     */
    public void sendCallLogUpdate(boolean updateList) {
        Intent i = new Intent("com.caldevan.CallLog_ViewActivity.REQUEST_UPDATE");
        i.putExtra("update_callLogsViewList", updateList);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Dispatches the four control buttons by view id; the end button has its own listener set in
     * onCreate.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        String toastMsg;
        switch (viewId) {
            // Hold toggles only on an answered call; while on hold the mute button is disabled, so
            // hold and mute cannot both be on.
            case R.id.holdbutton_layout:
                String onHoldStr;
                if (callAnswered) {
                    if (!onHold) {
                        onHold = true;
                        onHoldStr = "hold";
                        holdIcon.setColorFilter(ContextCompat.getColor(ConnectivityChecker.context,R.color.colorPrimary));
                        holdButtonLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rectangle_whitefilled_bg));
                        muteButtonLayout.setEnabled(false);
                    } else {
                        onHold = false;
                        onHoldStr = "unhold";
                        holdIcon.setColorFilter(Color.WHITE);
                        holdButtonLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rectangle_whitestroke_bg));
                        muteButtonLayout.setEnabled(true);
                    }
                    applyHoldState(onHoldStr);
                } else {
                    toastMsg = "Hold can be enabled after Call is Answered.";
                    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            // Mute toggles only on an answered call and disables the hold button while muted,
            // mirroring the hold rule.
            case R.id.mutebutton_layout:
                String muteStr;
                if (callAnswered) {
                    if (muted) {
                        muteStr = "unmute";
                        muteIcon.setColorFilter(Color.WHITE);
                        muteButtonLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rectangle_whitestroke_bg));
                        holdButtonLayout.setEnabled(true);
                    } else {
                        muteStr = "mute";
                        muteIcon.setColorFilter(ContextCompat.getColor(ConnectivityChecker.context,R.color.colorPrimary));
                        muteButtonLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rectangle_whitefilled_bg));
                        holdButtonLayout.setEnabled(false);
                    }
                    applyMute(muteStr);
                } else {
                    toastMsg = "Mute can be enabled after Call is Answered.";
                    Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            // The speaker toggle works before answer too, and setSpeakerMode updates speakerOn for
            // the next press.
            case R.id.speakerbuttton_layout:
                String speakerButtonStr;
                if (speakerOn) {
                    speakerButtonStr = "off";
                    speakerIcon.setColorFilter(Color.WHITE);
                    speakerButtonLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rectangle_whitestroke_bg));
                } else {
                    speakerButtonStr = "on";
                    speakerIcon.setColorFilter(ContextCompat.getColor(ConnectivityChecker.context,R.color.colorPrimary));
                    speakerButtonLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.rectangle_whitefilled_bg));
                }
                setSpeakerMode(speakerButtonStr);
                break;
            // Opens the system contact insert screen with empty name and phone fields, releasing
            // the proximity wake lock first so the screen is not blanked while editing.
            case R.id.adduserbutton_layout:
                releaseWakeLock();
                Intent i = new Intent(Intent.ACTION_INSERT);
                i.setType(ContactsContract.Contacts.CONTENT_TYPE);
                i.putExtra(ContactsContract.Intents.Insert.NAME, "");
                i.putExtra(ContactsContract.Intents.Insert.PHONE, "");
                startActivityForResult(i, 0);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);  //this setting enables vector images to be used
        // Published before the call is placed so that the first state messages from the SIP layer
        // reach this screen.
        activeHandler = handler;
        activeInstance = this;
        this.setContentView(R.layout.call_activity);
        // Registered here and cleared in onDestroy, so MainActivity can end only the live call
        // screen.
        MainActivity.getInstance().setCompletionCallback(this);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        sipApp = (App_Sip_On) getApplication();
        prefs = this.getSharedPreferences("appsettings", Context.MODE_PRIVATE);

        // Each extra is read only if present; phoneNumber feeds the SIP URI, while the shown
        // number and contact lookup use the call log entry.
        if (getIntent().hasExtra("phno")) phoneNumber = getIntent().getExtras().getString("phno");
        if (getIntent().hasExtra("call_log")) callLogEntry = (CallLogEntry) getIntent().getExtras().getSerializable("call_log");
        if (getIntent().hasExtra("call_from")) callFrom = getIntent().getExtras().getString("call_from");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Saved before the switch to communication mode below, so release can restore it.
        originalAudioMode = audioManager.getMode();
        utilities = new KeyboardUtils();
        this.numberText = (TextView) this.findViewById(R.id.text_number);
        this.usernameText = (TextView) this.findViewById(R.id.text_username);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.callingcoordinatorLayout);
        //Lookup the contact for number:
        ContactInfo contactinfo;
        String contactname;
        // Contact name falls back to "Unknown" when the entry, its number or the found name is
        // missing or empty.
        if (callLogEntry != null && callLogEntry.getNumber() != null && !callLogEntry.getNumber().equalsIgnoreCase("")) {
            contactinfo = ContactDateUtils.lookupContact(this, callLogEntry.getNumber());
            if (contactinfo != null && contactinfo.getName() != null && !contactinfo.getName().equalsIgnoreCase("")) {
                contactname = contactinfo.getName();
            } else {
                contactname = "Unknown";
            }
        } else {
            contactname = "Unknown";
        }
        this.numberText.setText(callLogEntry.getNumber());
        this.usernameText.setText(contactname);
        endCallLayout = (LinearLayout) findViewById(R.id.endcall_layout);
        holdButtonLayout = (LinearLayout) findViewById(R.id.holdbutton_layout);
        holdButtonLayout.setOnClickListener(this);
        muteButtonLayout = (LinearLayout) findViewById(R.id.mutebutton_layout);
        muteButtonLayout.setOnClickListener(this);
        speakerButtonLayout = (LinearLayout) findViewById(R.id.speakerbuttton_layout);
        speakerButtonLayout.setOnClickListener(this);
        addUserLayout = (LinearLayout) findViewById(R.id.adduserbutton_layout);
        addUserLayout.setOnClickListener(this);
        speakerIcon = (ImageView) findViewById(R.id.speakerimageview);
        holdIcon = (ImageView) findViewById(R.id.holdimageview);
        muteIcon = (ImageView) findViewById(R.id.muteimageview);
        endCallButton = (MaterialRippleLayout) findViewById(R.id.endcall_layout002);
        statusText = (TextView) this.findViewById(R.id.text_callstatus);
        callTimer = (Chronometer) this.findViewById(R.id.chronometer);
        // Registers the main thread before the pjsua2 work that follows.
        SipManager.registerThread();
        // Communication mode routes audio for a voice call; release puts back originalAudioMode
        // and onDestroy sets MODE_NORMAL.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SipManager.registerThread();
                    hangUpCall(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrash.report(e);
                }
            }
        });
        statusText = (TextView) this.findViewById(R.id.text_callstatus);
        callTimer = (Chronometer) this.findViewById(R.id.chronometer);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        registerHoldReceiver();
        // Without a network no call is placed and only the snackbar is shown, but the wake lock
        // below is still taken.
        if (ConnectivityChecker.getInstance(sipApp).isConnected()) {
            // A screen reopened from the ongoing notification carries "notification", so it shows
            // the current call rather than dialing again.
            if (!getIntent().hasExtra("notification")) {
                callTimer.setText("00:00:00");
                callTimer.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                SipManager.registerThread();

                placeCall();//Call Placed here

                // Reset for every new call, after placeCall, so an earlier cleared value does not
                // block hold on this call.
                reinviteAllowed = true;
                setSpeakerMode("off");
                speakerOn = false;
                showCallNotification();
            }
        } else {
            showSnackbar("No Internet Connection");
        }
        acquireWakeLock();
    }

    /**
     * Undoes onCreate and onStart: clears the static references, resets audio to normal with the
     * speaker off, removes notifications, unregisters the hold receiver, closes the pjsua2 sound
     * device and drops the wake lock.
     */
    @Override
    protected void onDestroy() {
        activeInstance = null;
        activeHandler = null;
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
            audioManager.abandonAudioFocus(null);
        }
        if (notificationManager != null) {
            notificationManager.cancelAll();//to remove notification if any
        }
        // The receiver stays registered across onStop and is removed only here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(holdReceiver);
        if (SipManager.endpoint != null && SipManager.endpoint.audDevManager() != null) {
            // setNoDev detaches pjsua2 from any sound device, so the next call must select devices
            // again, as placeCall does.
            SipManager.endpoint.audDevManager().setNoDev();//Close sound device altogether
        }
        MainActivity.getInstance().setCompletionCallback(null);
        // Set true in onStart and false here, so it covers the whole visible life of the screen.
        App_Sip_On.isCallConnected = false;
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Volume keys adjust the voice call stream, showing the system volume UI, and are consumed so
     * they do not reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;

            default:
                break;
        }
        // Other keys keep their default handling, so back still reaches onBackPressed
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lets the call screen appear over the lock screen and wake the display each time it resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens for the hold broadcast that drives registerHoldReceiver's handler.
        LocalBroadcastManager.getInstance(this).registerReceiver(holdReceiver, new IntentFilter("com.caldevan.Call_activity.REQUEST_UPDATE"));
        App_Sip_On.isCallConnected = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Creates the proximity wake lock once and acquires it only if not already held, so repeated
     * calls hold it once; it blanks the screen while the proximity sensor is covered.
     */
    public void acquireWakeLock() {
        if (wakeLock == null) {
            int wakeFlags = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
            String wakeTag = "in:call";
            wakeLock = powerManager.newWakeLock(wakeFlags, wakeTag);
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Safe to call repeatedly: it releases only a lock that exists and is held, and is used by
     * release, the add-contact button and onDestroy.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
