/*
 * Feeds the root DevicePhoneBroadcastReceiver a ringing, an off-hook and an idle phone state, and
 * checks that it sends the call screen's local update broadcasts with the same Updation flags, in
 * the same order, as the ks package's receiver does.
 */
package com.caldevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The root phone-state receiver tells the call screen what the ks one does. */
@RunWith(RobolectricTestRunner.class)
public class RootPhoneStateReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registers a temporary local listener for the call screen's update action, sends the three
     * states, drains the main looper, and unregisters the listener, so repeated calls never see
     * each other's broadcasts. Returns each Updation flag in arrival order.
     */
    private List<Boolean> updates(BroadcastReceiver receiver) {
        final List<Boolean> seen = new ArrayList<>();
        BroadcastReceiver callScreen = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getBooleanExtra("Updation", false));
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(callScreen, new IntentFilter("com.caldevan.Call_activity.REQUEST_UPDATE"));
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        }
        // LocalBroadcastManager delivers through a main-looper handler, so the queue must be idled
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        broadcasts.unregisterReceiver(callScreen);
        return seen;
    }

    @Test
    public void sendsTheSameHoldAndUnholdUpdatesAsTheKsReceiver() {
        // Ringing gives false, off-hook gives true, and idle gives false again.
        assertEquals(Arrays.asList(false, true, false), updates(new DevicePhoneBroadcastReceiver()));
        // Each updates() call uses its own listener, so the two lists are collected separately
        // before being compared.
        assertEquals(updates(new com.caldevan.ks.DevicePhoneBroadcastReceiver()), updates(new DevicePhoneBroadcastReceiver()));
    }
}
