/*
 * Stand-in for Firebase's FirebaseApp (crash-reporting service, not served here): it only logs.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        // A new, unconfigured app on every call here; Firebase keeps and returns one default app.
        Log.i("FirebaseApp", "stand-in: initializeApp for " + context.getPackageName());
        return new FirebaseApp();
    }
}
