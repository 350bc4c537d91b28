/*
 * Broadcast receiver bound to one Call_activity. It copies the broadcast hold state onto the hold
 * button background, the mute control and the SIP call.
 */
package com.caldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device phone state from DevicePhoneBroadcastReceiver: "Updation" true (the device phone is in
 * use) holds an answered call, false takes it off hold; a call already in that state is left
 * alone.
 */
public class CallUpdateReceiver extends BroadcastReceiver {
	private final Call_activity activity;

	public CallUpdateReceiver(Call_activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean hold = intent.getBooleanExtra("Updation", false);
		// callActive is static, so it is checked class-wide. Comparing with isOnHold makes a
		// repeated broadcast with the same value do nothing.
		if (Call_activity.callActive && hold != activity.isOnHold) {
			activity.holdLayout.setBackgroundResource(hold ? R.drawable.hold_hover_bg : R.drawable.hold_bg);
			activity.isOnHold = hold;
			// Mute is disabled while the call is held and enabled again on unhold.
			activity.muteLayout.setEnabled(!hold);
			activity.toggleHold(hold ? "hold" : "unhold");
		}
	}
}
