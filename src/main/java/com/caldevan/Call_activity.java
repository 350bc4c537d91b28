/*
 * Runs the screen for one outgoing SIP call made through pjsua2, from dialing to hang-up. onCreate
 * reads the number and call log from the intent and wires the buttons. Unless the screen was
 * reopened from its own notification, onCreate then dials via startCall and posts that
 * notification. Call-state updates arrive as Messages on the static callHandler, and handleMessage
 * passes those with what 2 to handleCallState, which updates the status text and timer and, on
 * disconnect, logs the call and finishes. Hold, mute and hang-up all act on the shared
 * MainActivity.activeCall, which startCall sets only after a successful makeCall.
 */
package com.caldevan;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipCall;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

public class Call_activity extends Activity implements Handler.Callback, View.OnClickListener {
	/**
	 * Taken from the "phno" extra and null when that extra is absent. It becomes the user part of
	 * the SIP URI and is copied into the notification's reopen intent.
	 */
	String remoteNumber;
	com.caldevan.ks.Utililties.KeyboardUtils utilities;
	TextView statusText;
	private Chronometer callTimer;
	private TextView usernameText;
	private SharedPreferences prefs;
	/**
	 * Public and static so call-state messages can be posted to the live screen. It points at
	 * messageHandler from onCreate until hangUp or onDestroy sets it back to null, so a sender
	 * must check for null.
	 */
	public static Handler callHandler;
	LinearLayout holdLayout, endCallLayout, muteLayout;
	private LinearLayout speakerLayout;
	private LinearLayout addUserLayout;
	private BroadcastReceiver updateReceiver;
	App_Sip_On app;
	private NotificationManager notificationManager;
	private AudioManager audioManager;
	/**
	 * Built while the activity is constructed, so it uses that thread's looper and hands every
	 * message to handleMessage.
	 */
	private final Handler messageHandler = new Handler(this);
	private CallLogEntry callLog = null;
	boolean isOnHold = false;
	private boolean isMuted = false;
	private boolean isSpeakerOn = false;
	/**
	 * Static, so the CallInfo of the last what-2 message outlives this instance.
	 */
	private static CallInfo lastCallInfo = null;
	/**
	 * Static. True from CONFIRMED until DISCONNECTED or hangUp, and mute and hold clicks are
	 * refused while it is false.
	 */
	public static boolean callActive = false;
	private SipCall sipCall = null;
	private String switchPort = "";
	/**
	 * Rebuilt by startCall into the ":port" suffix of the SIP URI, or left empty.
	 */
	private String port = "";
	/**
	 * On disconnect a positive value makes the result RESULT_OK and anything else RESULT_CANCELED;
	 * it is reset to 0 afterwards.
	 */
	long connectedTime = 0;
	private static Call_activity instance;

	/**
	 * With hideCancel true the cancel button is hidden, leaving OK as the only way out. Touching outside
	 * never dismisses the dialog.
	 */
	private void showConfirmDialog(String title, String msg, boolean hideCancel) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root with attachToRoot false means the dialog, not a parent view, hosts the
		// layout.
		View v = inflater.inflate(R.layout.alertdialog_okcancel_layout, null,
				false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(v);
		TextView titleTextView = (TextView) dialog
				.findViewById(R.id.dialogtitle_textview);
		titleTextView.setText(title);
		TextView msgTextView = (TextView) dialog
				.findViewById(R.id.dialogmessage_textview);
		msgTextView.setText(msg);
		Button okButton = (Button) dialog.findViewById(R.id.dialogok_button);
		// OK gets the activity while cancel gets the dialog itself, so each handler acts on a
		// different object.
		okButton.setOnClickListener(new DialogOkClickListener(this));
		Button cancelButton = (Button) dialog
				.findViewById(R.id.dialogcancel_button);
		if (hideCancel) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
		}
		// Attached even when the button is hidden, so the same wiring serves both modes.
		cancelButton.setOnClickListener(new AlertOkListener(this, dialog));
		dialog.show();
	}

	/**
	 * The caller must pass a non-null ci, because its state is read on the next line, before the
	 * try block. States not tested below, such as incoming, leave the screen unchanged.
	 */
	private void handleCallState(CallInfo ci) {
		pjsip_inv_state state = ci.getState();
		System.out.println("state " + state);
		try {
			if (ci != null) {

				// Teardown order: mark the call inactive, stop the timer, queue the log task,
				// choose the result, then finish. Example: with connectedTime still 0 the caller
				// gets RESULT_CANCELED.
				if (ci.getState().equals(
						pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)) {
					callActive = false;
					statusText.setText("Call disconnected from other side");

					stopTimer();
					// The log task is handed Dial_Activity's current instance rather than this
					// activity, which finishes right after.
					new CallLogTask(Dial_Activity.getInstance()).execute(ci);

					if (connectedTime > 0) {
						this.setResult(Activity.RESULT_OK);
					} else {
						this.setResult(Activity.RESULT_CANCELED);
					}
					connectedTime = 0;
					finish();

				} else if (ci.getState().equals(
						pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)) {
					// startTimer resets the base to now, so a repeated CONFIRMED would restart the
					// count from zero.
					startTimer();
					callActive = true;
					statusText.setText("Call Answered");

					AppBootstrap.getInstance().setInCall(true);

				} else if (ci.getState().equals(
						pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
					statusText.setText("Connecting");

				} else if (ci.getState().equals(
						pjsip_inv_state.PJSIP_INV_STATE_CALLING)) {
					statusText.setText("Calling");
				} else if (ci.getState().equals(
						pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
					statusText.setText("Ringing");
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Uses the application context's AudioManager, not the audioManager field. Any mode other than
	 * "on" or "off" changes nothing, including isSpeakerOn.
	 */
	private void setSpeakerMode(String mode) {
		AudioManager audioManager = (AudioManager) getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		if (mode.equals("on")) {
			isSpeakerOn = true;
			audioManager.setSpeakerphoneOn(true);

		} else if (mode.equals("off")) {
			isSpeakerOn = false;
			audioManager.setSpeakerphoneOn(false);

		}

	}

	/**
	 * A level of 0 silences the port and "unmute" sets it back to 1. If the media lookup throws,
	 * isMuted keeps its old value.
	 */
	private void setMuteMode(String mode) {
		try {
			if (mode.equals("mute")) {
				// A null activeCall throws here and lands in the catch below.
				MainActivity.activeCall.getAudioMedia()
						.adjustRxLevel(0);
				isMuted = true;
			} else if (mode.equals("unmute")) {
				MainActivity.activeCall.getAudioMedia()
						.adjustRxLevel(1);
				isMuted = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Notification id 1 is the one onDestroy cancels. Tapping it reopens this activity with the
	 * "notification" extra, so onCreate skips startCall. callLog may be null here.
	 */
	private void showCallNotification() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence tickerText = "Calling";
		// Timestamp shown on the notification.
		long when = System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.mipmap.ic_launcher).setTicker(tickerText).setWhen(when);
		CharSequence contentTitle = "Caldevan";
		CharSequence contentText = "Calling..";
		Intent notificationIntent = new Intent(this, Call_activity.class);
		// These extras repeat the ones onCreate reads ("phno", "call_log", "notification"), so the
		// reopened screen shows the same party. onCreate does not read "isincoming" or
		// "islocalextention".
		notificationIntent.putExtra("isincoming", false);
		notificationIntent.putExtra("islocalextention", false);
		notificationIntent.putExtra("phno", remoteNumber);
		notificationIntent.putExtra("call_log", callLog);
		notificationIntent.putExtra("notification", true);
		// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is kept
		// but takes these new extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = builder.setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent).build();
		// Posting id 1 again replaces the earlier call notification instead of adding a second
		// one.
		notificationManager.notify(1, notification);
	}

	private void openAddUser() {
		Intent intent = new Intent(Call_activity.this, AddUserActivity.class);
		startActivity(intent);
	}

	/**
	 * Only built here; onStart registers it and onDestroy unregisters it.
	 */
	private void initReceiver() {
		updateReceiver = new CallUpdateReceiver(this);
	}

	public void startCall() {
		sipCall = new SipCall(AppBootstrap.getInstance().getAccount(), 0);
		CallOpParam prm = new CallOpParam();
		CallSetting op = prm.getOpt();
		// One audio stream and no video are requested.
		op.setAudioCount(1);
		op.setVideoCount(0);
		AccountInfo acc = null;
		if (AppBootstrap.getInstance() != null) {
			acc = AppBootstrap.getInstance().getAccountInfo();
		}
		String serverIp = "";
		port = "-";
		if (acc != null) {
			serverIp = acc.getSwitchIp();
			port = acc.getPort();
		}
		// A stored port of "0" stands for the standard SIP port 5060.
		if (port.equals("0")) {
			port = "5060";
		}
		if (port.equals("0")) {
			port = "";
		} else {
			port = ":" + port;
		}
		String sipUriString = "";
		if (!(port.equals("")))
			sipUriString = "sip:" + remoteNumber + "@" + serverIp + port;
		else
			sipUriString = "sip:" + remoteNumber + "@" + serverIp;
		// activeCall doubles as the single-call guard. While it is set, no new INVITE is sent.
		if (MainActivity.activeCall == null) {
			try {
				sipCall.makeCall(sipUriString, prm);
			} catch (Exception e) {
				e.printStackTrace();
				// On failure activeCall and the in-call flag stay unset, and the screen stays open
				// with no call.
				return;
			}
			// Published only after makeCall returns, so activeCall never holds a call whose start
			// threw.
			MainActivity.activeCall = sipCall;
			AppBootstrap.getInstance().setInCall(true);
		}
	}

	/**
	 * "hold" calls setHold with default parameters, and "unhold" sends a re-INVITE carrying the
	 * PJSUA_CALL_UNHOLD flag. Errors, including a null activeCall, are printed and dropped. By
	 * then onClick has already flipped isOnHold and the button, and these are not rolled back.
	 */
	protected void toggleHold(String mode) {
		try {
			CallOpParam prm = new CallOpParam();

			if (mode.equals("hold")) {

				MainActivity.activeCall.setHold(prm);

			} else if (mode.equals("unhold")) {

				// Built with default call settings, so opt is filled in before the flag is set on
				// it.
				prm = new CallOpParam(true);
				CallSetting opt = prm.getOpt();
				opt.setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
				MainActivity.activeCall.reinvite(prm);

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Clears callHandler first, so state messages arriving during teardown are not routed here.
	 * Hangs up with 603 Decline. activeCall is cleared only if hangup did not throw.
	 */
	public void hangUp() {

		callHandler = null;
		callActive = false;
		if (AppBootstrap.getInstance() != null) {
			// The in-call flag is cleared before hangup is tried, so it is false even if hangup
			// throws.
			AppBootstrap.getInstance().setInCall(false);
		}

		if (MainActivity.activeCall != null) {
			CallOpParam prm = new CallOpParam();
			prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
			try {
				MainActivity.activeCall.hangup(prm);
				MainActivity.activeCall = null;
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		// Finishes whether or not hangup succeeded.
		finish();

	}

	public void startTimer() {
		// The tick listener is replaced on every start, so only one is attached at a time.
		callTimer.setOnChronometerTickListener(new CallTimerTickListener(this));

		// Counting starts from this moment, not from when the call was dialed.
		callTimer.setBase(SystemClock.elapsedRealtime());
		callTimer.start();
	}

	public void stopTimer() {
		callTimer.stop();
		// After stop the text is forced to zeros, and the chronometer keeps its old base until
		// startTimer sets a new one.
		callTimer.setText("00:00:00");

	}

	/**
	 * The reason check runs before msg.what, so every message must carry a CallInfo in obj. A
	 * reason starting with "call Limit exceeded" (any case; the switch goes on with ", Please
	 * contact your Provider.") shows the busy alert instead of updating state.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		CallInfo ci = (CallInfo) msg.obj;
		String reason = ci.getLastReason();
		System.out.println("reason: " + reason);
		if (reason != null && reason.toLowerCase().startsWith("call limit exceeded")) {
			showConfirmDialog("Call Alert",
					"All ports are Busy, Please try again later", true);
		} else {

			// Runs only when the reason check above did not match. The busy path returns true
			// whatever msg.what is.
			switch (msg.what) {
			case 2:
				lastCallInfo = (CallInfo) msg.obj;
				handleCallState(lastCallInfo);

				break;
			default:
				// Returning false lets the Handler fall back to its own handleMessage for unknown
				// codes.
				return false;

			}
		}

		return true;

	}

	/**
	 * Back never closes the screen directly; the dialog, with cancel visible, decides.
	 */
	@Override
	public void onBackPressed() {
		showConfirmDialog("End Call", "Do You Want to End this Call?", false);
	}

	/**
	 * Mute and hold need callActive, but speaker works at any time, even before the call is
	 * answered.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.mutebutton_layout:
			if (callActive) {
				if (isMuted) {
					muteLayout.setBackgroundResource(R.drawable.mute_bg);
					setMuteMode("unmute");

				} else {
					muteLayout.setBackgroundResource(R.drawable.mute_hover_bg);
					setMuteMode("mute");
				}
			} else {
				Toast.makeText(this, "Mute can be enabled after Call is Answered.",
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.adduserbutton_layout:
			openAddUser();

			break;
		case R.id.holdbutton_layout:
			if (callActive) {
				// isOnHold and the background flip before toggleHold runs. Mute stays disabled for
				// as long as the call is on hold.
				if (!isOnHold) {
					holdLayout.setBackgroundResource(R.drawable.hold_hover_bg);
					isOnHold = true;
					muteLayout.setEnabled(false);
					toggleHold("hold");
				} else {
					holdLayout.setBackgroundResource(R.drawable.hold_bg);
					isOnHold = false;
					muteLayout.setEnabled(true);
					toggleHold("unhold");
				}
			}else{
				Toast.makeText(this, "Hold can be enabled after Call is Answered.",
						Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.speakerbuttton_layout:
			if (isSpeakerOn) {
				speakerLayout.setBackgroundResource(R.drawable.speaker_bg);
				setSpeakerMode("off");
			} else {
				speakerLayout
						.setBackgroundResource(R.drawable.speaker_hover_bg);
				setSpeakerMode("on");

			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the handler is reachable as soon as the screen starts
		// being built.
		callHandler = messageHandler;
		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.call_activity);
		app = (App_Sip_On) getApplication();
		prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
		// A missing "switch_port" key and the stored default both give "0".
		if (prefs.contains("switch_port")) {
			switchPort = prefs.getString("switch_port", "0");
		} else {
			switchPort = "0";
		}
		if (getIntent().hasExtra("phno")) {
			remoteNumber = getIntent().getExtras().getString("phno");
		}
		if (getIntent().hasExtra("call_log")) {
			callLog = (CallLogEntry) getIntent().getExtras().getSerializable(
					"call_log");
		}

		utilities = new com.caldevan.ks.Utililties.KeyboardUtils();
		usernameText = (TextView) findViewById(R.id.text_username);

		// Show the number when the call log has no name
		if (callLog != null
				&& (callLog.getContactName() == null || callLog.getContactName().equals(""))) {
			usernameText.setText(callLog.getNumber());
		} else if (callLog != null) {
			usernameText.setText(callLog.getContactName());
		}

		endCallLayout = (LinearLayout) findViewById(R.id.endcall_layout);

		holdLayout = (LinearLayout) findViewById(R.id.holdbutton_layout);
		holdLayout.setOnClickListener(this);
		muteLayout = (LinearLayout) findViewById(R.id.mutebutton_layout);
		muteLayout.setOnClickListener(this);
		speakerLayout = (LinearLayout) findViewById(R.id.speakerbuttton_layout);
		speakerLayout.setOnClickListener(this);

		addUserLayout = (LinearLayout) findViewById(R.id.adduserbutton_layout);
		addUserLayout.setOnClickListener(this);

		endCallLayout.setOnClickListener(new EndCallClickListener(this));

		statusText = (TextView) findViewById(R.id.text_callstatus);
		callTimer = (Chronometer) findViewById(R.id.chronometer);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		initReceiver();

		// On a screen reopened from the notification, the controls act on whatever call
		// MainActivity.activeCall already holds, and the timer text is not reset.
		if (!getIntent().hasExtra("notification")) {
			callTimer.setText("00:00:00");
			startCall();
			setSpeakerMode("off");
			isSpeakerOn = false;
			showCallNotification();

		}
	}

	/**
	 * Destroying the screen does not hang up activeCall. It only drops the handler, the
	 * notification and the receiver.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		callHandler = null;
		// notificationManager is set only by showCallNotification, so a screen reopened from the
		// notification leaves the notification in place.
		if(notificationManager != null){
			notificationManager.cancel(1);
		}

		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(
				updateReceiver);
	}

	/**
	 * Volume keys always adjust the voice-call stream. Other keys keep their default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;

		case KeyEvent.KEYCODE_VOLUME_UP:
			audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;

		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Receives the action sent by DevicePhoneBroadcastReceiver when the device phone changes
		// state. Unregistered first, so a restart does not register it twice.
		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(
				updateReceiver,
				new IntentFilter(
						"com.caldevan.Call_activity.REQUEST_UPDATE"));
	}
}
