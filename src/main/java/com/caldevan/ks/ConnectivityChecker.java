/*
 * Answers whether an active network is connected, through one shared instance that queries the
 * system connectivity service with the context stored by getInstance; isConnected needs
 * getInstance to have run at least once before it.
 */
package com.caldevan.ks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. context is the application context of the
 * last getInstance call.
 */
public class ConnectivityChecker {

    public static Context context;
    private static ConnectivityChecker instance;

    public static synchronized ConnectivityChecker getInstance(Context ctx) {
        // The application context lives as long as the process, so a static field holding it does
        // not keep an activity alive.
        context = ctx.getApplicationContext();
        if (instance == null) {
            instance = new ConnectivityChecker();
        }
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
