/*
 * Turns system phone-state broadcasts into a local in-app broadcast with the action
 * com.caldevan.Call_activity.REQUEST_UPDATE. Its boolean extra "Updation" is true only while the
 * phone is off-hook, and false when it is ringing or idle.
 */
package com.caldevan.ks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

public class DevicePhoneBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set at the start of each onReceive, before any send, so sendCallStateUpdate depends on
     * onReceive having run first.
     */
    private LocalBroadcastManager localBroadcastManager;
    public void sendCallStateUpdate(boolean hold)
    {


        Intent intent = new Intent("com.caldevan.Call_activity.REQUEST_UPDATE");

        intent.putExtra("Updation", hold);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Bundle bundle = intent.getExtras();
        // A broadcast with no extras carries no state to forward, so it is ignored.
        if (null == bundle)
            return;

        String state = bundle.getString(TelephonyManager.EXTRA_STATE);
        System.out.println("state: " + state);

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            sendCallStateUpdate(false);
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // call idle
            sendCallStateUpdate(false);
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // call active
            sendCallStateUpdate(true);
        }
    }


}
