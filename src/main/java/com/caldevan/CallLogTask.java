/*
 * AsyncTask that receives the ended call's CallInfo. Its work runs in doInBackground, off the UI
 * thread, and it resets call state shared through MainActivity and AppBootstrap.
 */
package com.caldevan;

import android.os.AsyncTask;

import com.caldevan.ks.sip.AppBootstrap;

import org.pjsip.pjsua2.CallInfo;

/**
 * Runs when a call has ended: a call that was connected gets its duration (seconds) saved in its
 * log entry through the dial tab, and the call is cleared so the next one can be placed.
 */
public class CallLogTask extends AsyncTask<CallInfo, Integer, String> {
	private final Dial_Activity activity;

	public CallLogTask(Dial_Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(CallInfo... args) {
		// Only whole seconds of connected time count, so a call that never connected, or lasted
		// less than a second, saves nothing.
		int duration = (int) args[0].getConnectDuration().getSec();
		if (duration > 0) {
			activity.saveCallStatus(duration);
		}
		MainActivity.activeCall = null;
		// AppBootstrap.getInstance may return null; the flags are set only when an instance
		// exists.
		if (AppBootstrap.getInstance() != null) {
			AppBootstrap.getInstance().setInCall(false);
			AppBootstrap.getInstance().markCallEnded(true);
		}
		return "ok";
	}
}
