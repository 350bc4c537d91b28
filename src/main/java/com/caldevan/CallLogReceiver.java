/*
 * Broadcast receiver bound to one CallLogs_Activity. It acts only when the boolean Updation extra
 * is true, and a missing extra counts as false.
 */
package com.caldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reloads the call logs when a call was logged or a contact added ("Updation" true).
 */
public class CallLogReceiver extends BroadcastReceiver {
    private final CallLogs_Activity activity;

    public CallLogReceiver(CallLogs_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("Updation", false)) {
            // onLoadStarted does the reload.
            activity.onLoadStarted();
        }
    }
}
