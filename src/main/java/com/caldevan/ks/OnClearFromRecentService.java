/*
 * When the app's task is removed from recents, marks the AppBootstrap singleton as stopped and
 * inactive, declines any active call held by MainActivity, then stops itself. Starting it does
 * nothing else, and START_NOT_STICKY keeps the system from recreating it after it is killed.
 */
package com.caldevan.ks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.caldevan.ks.sip.AppBootstrap;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class OnClearFromRecentService extends Service{

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if(AppBootstrap.getInstance() != null)
            AppBootstrap.getInstance().setStopped(true);
        if(AppBootstrap.getInstance() != null)
            AppBootstrap.getInstance().setActive(false);
        if(MainActivity.activeCall != null ){

            CallOpParam prm = new CallOpParam();
            // The active call is hung up with SIP status 603 Decline.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
            try {
                MainActivity.activeCall.hangup(prm);
                MainActivity.activeCall = null;
                // These run only if hangup does not throw. setSipCall receives null because
                // activeCall was cleared on the line above.
                App_Sip_On.getInstance().setCallParam(null);
                App_Sip_On.getInstance().setHasPendingCall(true);
                App_Sip_On.getInstance().setSipCall(MainActivity.activeCall);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Stops itself whether or not a call was declined.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
