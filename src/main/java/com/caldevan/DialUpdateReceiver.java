/*
 * Broadcast receiver for the dial tab. The two extras are checked independently, so one broadcast
 * can run updateStatus and then fetchBalance.
 */
package com.caldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * "Updation" true refreshes the registration status, "Balance" true the balance.
 */
public class DialUpdateReceiver extends BroadcastReceiver {
    private final Dial_Activity activity;

    public DialUpdateReceiver(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("Updation", false)) {
            activity.updateStatus();
        }
        // Missing extras read as false, so an intent carrying neither extra does nothing.
        if (intent.getBooleanExtra("Balance", false)) {
            activity.fetchBalance();
        }
    }
}
