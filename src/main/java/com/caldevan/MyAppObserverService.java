/*
 * Runs as a started service that connects the SIP stack to the screens. onStartCommand reads
 * app_logout_status: when it is logged_in, the service records itself as the instance and wires
 * AppBootstrap's SipManager to this listener; when it is logged_out, the service stops itself. SIP
 * callbacks become Messages for MainActivity.handler (what 1 for an incoming call, 2 for a call
 * change, 4 for a registration status) or for Login_Activity.handler (what 3 for a registration
 * result). The start intent is kept in a field and read again by onRegistrationState, which also
 * sets the AppBootstrap status string.
 */
package com.caldevan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.caldevan.ks.model.RegistrationStatus;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipCall;
import com.caldevan.ks.sip.SipListener;
import com.caldevan.ks.sip.SipManager;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Service that implements {@link Handler.Callback} and {@link SipListener}
 * in order to receive the SIP events and forward them to the activities' handlers.
 * It uses the {@link AppBootstrap} to manage the
 * library function calls.
 */
public class MyAppObserverService extends Service implements Handler.Callback, SipListener {

	/**
	 * Set only in the onStartCommand paths that wire the SIP manager, and reset by clearInstance,
	 * so getInstance returns null before the first such start.
	 */
	private static MyAppObserverService instance		    = null;

	private AppBootstrap bootstrap                          = null;
	private SipManager sipManager						    = null;
	public static SipCall currentCall							    = null;

	private SharedPreferences logoutPrefs			 =	null;
	/**
	 * onStartCommand must run before any registration callback, because onRegistrationState reads
	 * and rewrites this intent's action.
	 */
	private Intent intent = null;
	
	/**
	 *	This method returns the running instance of this service.
	 */
	public static MyAppObserverService getInstance()
	{
		return instance;
	}
	public static void clearInstance()
	{
		instance =null;
	}

	/**
	 * Forwards a {@link RegistrationStatus} emitted from the library
	 * to the {@link MainActivity} handler.
	 * @param event
	 *     Instance of {@link RegistrationStatus} emitted from the library
	 */
	public void onSipEvent(RegistrationStatus event) {

		if(MainActivity.handler != null){
			// Sends the event with what 4. Nothing is queued when MainActivity has no handler.
			android.os.Message message = android.os.Message.obtain(MainActivity.handler, 4, event);
			message.sendToTarget();
		}

	}

	/**
	 *  This callback is received when an incoming call is received
	 */
	@Override
	public void onIncomingCall(SipCall call) {

		if(MainActivity.handler != null){
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, and
			// SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getApplication().startActivity(intent);
			android.os.Message message = android.os.Message.obtain(MainActivity.handler, 1, call);
			message.sendToTarget();
		}
		else{
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getApplication().startActivity(intent);
			// With a null handler, Message.obtain leaves the target null, so the check keeps
			// sendToTarget from running without a target.
			android.os.Message message = android.os.Message.obtain(MainActivity.handler, 1, call);
			if (message.getTarget() != null) {
				message.sendToTarget();
			}
		}

	}

	/**
	 * This Callback receives the registration state event
	 */
	@Override
	public void onRegistrationState(pjsip_status_code code, String reason,
			int expiration) {
		String registrationMsg = "";

		// An expiration of zero marks the result of an unregistration request.
		if(expiration == 0) {
			registrationMsg += "Unregistration";
		} else {
			registrationMsg += "Registration";
		}

		// Codes are grouped by hundreds: for 200, 200/100 = 2, so a 200 with a nonzero expiration
		// builds "Registration successful". A 408 replaces the whole text with "408". A 403 whose
		// reason is "call Limit exceeded." in any case gets the reason appended directly rather
		// than after " failed: ".
		if(code.swigValue()/100 == 2) {
			registrationMsg +=" successful";
		} else if(code.swigValue() == 408) {
			registrationMsg = "408";
		}else if(code.swigValue() == 403 && reason!=null && reason.equalsIgnoreCase("call Limit exceeded.")){
			registrationMsg  +=reason;
		}else {
			registrationMsg +=" failed: " + reason;
		}

		RegistrationStatus registrationState = new RegistrationStatus();
		registrationState.setMessage(registrationMsg);
		Log.e("regstate", "================>>>>>>"+ registrationState.getMessage());
		// The start action travels with the status so Login_Activity can tell which start path
		// produced this result.
		if (intent.getAction() != null) {
			registrationState.setAction(intent.getAction());
		}

		android.os.Message message = null;
		if (Login_Activity.handler != null) {
			message = android.os.Message.obtain(Login_Activity.handler, 
					3, registrationState);
		}

		AppBootstrap bootstrap = AppBootstrap.getInstance();
		// Only exact texts set a registered or unregistered state. "Registration successful" gives
		// REGD, "Unregistration successful" or "408" give UNREGD, and any other text sets "v".
		if(registrationMsg.equals("Registration successful")){
			bootstrap.setStatus("REGD");
		}else if(registrationMsg.equals("Unregistration successful")||registrationMsg.equals("408")){
			bootstrap.setStatus("UNREGD");
		}else{
			bootstrap.setStatus("v");
		}
		// Both login actions are replaced by "-" after the first result. Later callbacks therefore
		// carry "-", while this result keeps the original action copied above.
		if("dont_call_app_init".equals(intent.getAction())){
			intent.setAction("-" );
		} else if("from_login_activity".equals(intent.getAction())){
			intent.setAction("-" );
		}

		if (message != null) {
			message.sendToTarget();
		}
	}

	@Override
	public void onCallChanged(SipCall call) {
		CallInfo callInfo = null;
		try {
			// If getInfo throws, callInfo stays null, and that null is still forwarded with what
			// 2.
			callInfo = call.getInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(MainActivity.handler != null){
			android.os.Message message = android.os.Message.obtain(MainActivity.handler, 2, callInfo);
			message.sendToTarget();
		}
		// currentCall is cleared only once the call reaches DISCONNECTED. A null info leaves it
		// unchanged.
		if(callInfo != null && callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
		{
			currentCall = null;
		}

	}

	@Override
	public boolean handleMessage(android.os.Message msg) {
		if(MainActivity.handler != null){
			// Relays any message with the same what and obj. It returns true to mark the message
			// handled even when MainActivity has no handler.
			android.os.Message message = android.os.Message.obtain(MainActivity.handler, msg.what, msg.obj);
			message.sendToTarget();
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		this.intent = startIntent;
		logoutPrefs = getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
		String loginStatus = "";
		// A missing key leaves loginStatus empty. That matches neither branch below, so the
		// service neither wires SIP nor stops.
		if(logoutPrefs.contains("app_logout_status")){
			loginStatus = logoutPrefs.getString("app_logout_status", "");
		}
		if(loginStatus.equals("logged_in")){
			if (AppBootstrap.getInstance() != null) {
				// A restart from the alarm manager does not re-initialise an existing AppBootstrap.
				if(	intent.getAction() == null || !intent.getAction().equals("restarting_service_using_alaram_manager")){
					instance = this;
					MainActivity.isForeground = false;
					bootstrap = AppBootstrap.getInstance();
					bootstrap.setActive(true);
					sipManager = bootstrap.getSipManager();
					// from_login_activity runs initialize with the files dir. dont_call_app_init
					// only sets the listener. Any other action starts nothing.
					if("from_login_activity".equals(startIntent.getAction())){							
						sipManager.initialize(MyAppObserverService.this,getFilesDir().getAbsolutePath());
					}else if("dont_call_app_init".equals(startIntent.getAction())){
						sipManager.setListener(MyAppObserverService.this);
					}
				}
			}else if(AppBootstrap.getInstance() == null){
				// With no AppBootstrap yet, a new one is created. On debuggable builds, an
				// initialized one causes a five-second sleep on the calling thread before wiring.
				bootstrap = new AppBootstrap();
				if(bootstrap.isInitialized()){
					if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				instance = this;
				MainActivity.isForeground = false;
				bootstrap.setActive(true);
				sipManager = bootstrap.getSipManager();
				// Unlike the existing-bootstrap path, a fresh bootstrap is initialized whatever
				// the start action is.
				sipManager.initialize(MyAppObserverService.this,getFilesDir().getAbsolutePath());
			}
		}else if(loginStatus.equals("logged_out")){
			stopSelf();
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until it is
		// started again.
		return START_NOT_STICKY;
	}
}
