/*
 * Turns a phone-state broadcast into a local "com.caldevan.Call_activity.REQUEST_UPDATE" broadcast
 * for the call screen. "Updation" is true for off-hook and false for ringing or idle, and any
 * other state sends nothing.
 */
package com.caldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

public class DevicePhoneBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set on each onReceive, so sendUpdateBroadcast must not run before the first one.
	 */
	private LocalBroadcastManager broadcastManager;

	public void sendUpdateBroadcast(boolean flag) {
		Intent intent = new Intent("com.caldevan.Call_activity.REQUEST_UPDATE");
		intent.putExtra("Updation", flag);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		broadcastManager = LocalBroadcastManager.getInstance(context);
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// An extras bundle without "state" would throw on the equals calls below.
			String state = bundle.getString("state");
			System.out.println("state: " + state);
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
				sendUpdateBroadcast(false);
			}
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				sendUpdateBroadcast(false);
			}
			if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
				// device phone is picked up
				sendUpdateBroadcast(true);
			}
		}

	}
}
