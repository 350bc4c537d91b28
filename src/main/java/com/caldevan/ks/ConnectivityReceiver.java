/*
 * Watches network broadcasts and tells a single registered listener when the connection returns
 * after a change or a loss. The first broadcast seen while connected only records the network type
 * in App_Sip_On. After that, a move from mobile data to Wi-Fi, or any broadcast while offline,
 * sets the application's networkSwitched flag. The next connected broadcast that finds the flag
 * set calls onConnectivityChanged, then clears the flag and records the new type.
 */
package com.caldevan.ks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

    private String lastNetworkName = "";
    /**
     * Static and set through App_Sip_On.setConnectivityListener, so only one listener exists at a
     * time.
     */
    public static ConnectivityListener listener;
    App_Sip_On app;

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean networkChanged);

        void onOffline();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App_Sip_On.getInstance()
                .getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // isConnectedOrConnecting already covers isConnected, so a network that is still
        // connecting counts as connected.
        return networkInfo != null && (networkInfo.isConnected() || networkInfo.isConnectedOrConnecting());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String NETWORKTYPE = "OnNetwork";
        Log.v(NETWORKTYPE, "$$$$$$$");
        app = (App_Sip_On) context.getApplicationContext();

        // A networkType of -1 means nothing is recorded yet; this first connected broadcast stores
        // the type and returns without notifying anyone.
        if (app.getNetworkType() == -1 && isNetworkConnected()) {
            Log.v(NETWORKTYPE, "first time");
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetWork = connManager.getActiveNetworkInfo();
            app.setNetworkType(mNetWork.getType());
            return;
        } else {
            if (app.getNetworkType() == ConnectivityManager.TYPE_MOBILE) {
                ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetWork = connManager.getActiveNetworkInfo();

                if (mNetWork != null) {
                    // Here only a recorded TYPE_MOBILE (0) followed by an active TYPE_WIFI (1)
                    // counts as a switch; a move from Wi-Fi to mobile sets the flag only through
                    // the offline path below.
                    if (app.getNetworkType() == ConnectivityManager.TYPE_MOBILE
                            && mNetWork.getType() == ConnectivityManager.TYPE_WIFI) {
                        Log.v(NETWORKTYPE, "WIFIT TO MOBILEDATA NETWORKMETHOD TRUE");
                        app.setNetworkSwitched(true);
                    }
                }
            }
        }
        if (isNetworkConnected() && app.getNetworkSwitched()) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetWork = connManager.getActiveNetworkInfo();

            // With no listener set, the flag and the recorded type stay unchanged, so the next
            // connected broadcast tries again.
            if (listener != null) {
                Log.v(NETWORKTYPE, "Method called");
                listener.onConnectivityChanged(true);
                Log.v(NETWORKTYPE, "SET PREVNETWORKTYPE & NETWORKMETHOD FALSE");
                app.setNetworkSwitched(false);
                app.setNetworkType(mNetWork.getType());
            }
        }

        if (!isNetworkConnected()) {
            Log.v(NETWORKTYPE, "offline");
            if (listener != null) {
                listener.onOffline();
            }
            // Setting the flag while offline makes the first broadcast after reconnecting report a
            // change.
            app.setNetworkSwitched(true);
        }
    }
}
