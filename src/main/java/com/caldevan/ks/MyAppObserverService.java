/*
 * Keeps the SIP stack running in a service and relays its events to the main screen.
 * onStartCommand reads the saved login status. When logged in, it reuses or creates the
 * AppBootstrap singleton, takes its SipManager and, for the login path or a fresh bootstrap, calls
 * initialize with this service and the files directory. Call and registration callbacks become
 * Messages for MainActivity.uiHandler: what 2 carries call info and what 5 carries registration
 * status. Registration results also set the bootstrap status. The start intent is kept so later
 * registration results can report which action started the service.
 */
package com.caldevan.ks;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.caldevan.ks.model.RegistrationStatus;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipListener;
import com.caldevan.ks.sip.SipCall;
import com.caldevan.ks.sip.SipManager;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class MyAppObserverService extends Service implements Handler.Callback, SipListener {

    public static SipCall currentCall;
    private AppBootstrap bootstrap = null;
    public SipManager appController = null;
    private SharedPreferences prefs = null;
    private Intent startIntent = null;
    private static MyAppObserverService instance;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startIntent = intent;
        prefs = getSharedPreferences("appsettings", MODE_PRIVATE);
        String logoutStatus = "";
        // A missing app_logout_status key leaves the status empty, which matches neither branch
        // below, so the service just returns.
        if (prefs.contains("app_logout_status")) {
            logoutStatus = prefs.getString("app_logout_status", "");
        }

        if (logoutStatus.equals("logged_in")) {


            if ((AppBootstrap.getInstance() != null)) {

                if (intent.getAction() != null) {

                    // When a bootstrap already exists, a restart from the alarm returns before any
                    // state is touched.
                    if (intent.getAction().equals("restarting_service_using_alaram_manager")) {
                        return START_NOT_STICKY;
                    }
                }

                MyAppObserverService.instance = this;
                MainActivity.serviceStopped = false;
                bootstrap = AppBootstrap.getInstance();
                bootstrap.setLoggedIn(true);
                appController = bootstrap.getSipManager();

                // With an existing bootstrap, only from_login_activity goes on to initialize.
                // dont_call_app_init just reattaches this service as listener, and any other
                // action returns with the previous listener left in place.
                if (!"from_login_activity".equals(intent.getAction())) {
                    if ("dont_call_app_init".equals(intent.getAction())) {
                        appController.setListener(this);
                    }
                    return START_NOT_STICKY;
                }
            } else {
                if ((AppBootstrap.getInstance() != null)) {
                    return START_NOT_STICKY;
                }

                bootstrap = new AppBootstrap();


                if (bootstrap.isInitialized()) {
                    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                MyAppObserverService.instance = this;
                MainActivity.serviceStopped = false;
                bootstrap.setLoggedIn(true);
                appController = bootstrap.getSipManager();
            }
            // Reached for from_login_activity with an existing bootstrap, or whenever a new
            // bootstrap was built.
            appController.initialize(this, getFilesDir().getAbsolutePath());
        } else if (logoutStatus.equals("Registering...")) {
            // A status of Registering... stops the service instead of starting SIP.
            stopSelf();
        }
        return START_NOT_STICKY;
    }


    @Override
    public void onCallChanged(final SipCall call) {

        // If getInfo throws, callInfo stays null and null is still posted to the UI, but
        // currentCall is then left unchanged.
        CallInfo callInfo = null;
        try {
            callInfo = call.getInfo();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (MainActivity.uiHandler != null) {
            Message.obtain(MainActivity.uiHandler, 2, callInfo).sendToTarget();
        }

        if (callInfo != null) {
            // Only a disconnected call clears the shared currentCall.
            if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                MyAppObserverService.currentCall = null;
            }
        }
    }

    @Override
    public void onRegistrationState(pjsip_status_code code, String reason, int expireTime) {

        String title = "";
        if (expireTime == 0) {
            title += "Unregistration";
        } else {
            title += "Registration";
        }
        String summary = title;

        // Any 2xx counts as success. For example, code 200 with expireTime 3600 gives
        // "Registration successful", and with expireTime 0 gives "Unregistration successful".
        if (code.swigValue() / 100 == 2) {
            summary += " successful";
        } else if (code.swigValue() == 408) {
            // A timeout replaces the whole summary with just "408", which the status mapping below
            // matches.
            summary = "408";

        } else if (code.swigValue() == 412 || (reason != null && reason.equalsIgnoreCase("call Limit exceeded."))) {

            // The reason is appended with no separator, directly after "Registration" or
            // "Unregistration".
            summary = summary + reason;

        } else if (code.swigValue() == 403) {

            summary = summary + reason;

        } else {
            summary += " failed: " + reason;
        }

        RegistrationStatus rStatus = new RegistrationStatus();
        rStatus.setMessage(summary);

        String RegCode = "" + code.swigValue();
        if (RegCode != null) {
            rStatus.setCode(RegCode);
        }
        Log.e("regstate", "================>>>>>>" + rStatus.getMessage());
        if (startIntent != null && startIntent.getAction() != null) {
            rStatus.setAction(startIntent.getAction());
        }

        Message m = null;
        // Whatever the foreground state, a Message is built whenever uiHandler is set.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isInForeground() && MainActivity.uiHandler != null || MainActivity.uiHandler != null) {
            m = Message.obtain(MainActivity.uiHandler, 5, rStatus);
        }


        // Only the exact successful-registration, successful-unregistration or "408" summaries map
        // to REGD or UNREGD. Every other outcome stores v.
        if (summary.equals("Registration successful")) {
            AppBootstrap.getInstance().setStatus("REGD");
        } else if (summary.equals("Unregistration successful") || summary.equals("408")) {
            AppBootstrap.getInstance().setStatus("UNREGD");
        } else {
            AppBootstrap.getInstance().setStatus("v");
        }

        // Blanking the action after the first registration result stops later results from
        // carrying the original start action.
        if (startIntent != null && startIntent.getAction() != null && (startIntent.getAction().equals("dont_call_app_init") || startIntent.getAction().equals("from_login_activity"))) {
            startIntent.setAction("-");
        }


        // Sent only after the bootstrap status has been set above.
        if (m != null) {
            m.sendToTarget();
        }


    }


    @Override
    public boolean handleMessage(Message m) {
        // Forwards what and obj in a fresh Message to the UI handler. It reports the message as
        // handled even when no handler is set.
        if (MainActivity.uiHandler != null) {
            Message.obtain(MainActivity.uiHandler, m.what, m.obj).sendToTarget();
        }

        return true;
    }


}
