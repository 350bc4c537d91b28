/*
 * Stand-in for Firebase's FirebaseCrash (crash-reporting service, not served here): it only logs.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }

    public static void report(Throwable throwable) {
        // Only logcat gets the error here; FirebaseCrash sends it to its service as a non-fatal
        // report.
        Log.e("FirebaseCrash", "report", throwable);
    }
}
