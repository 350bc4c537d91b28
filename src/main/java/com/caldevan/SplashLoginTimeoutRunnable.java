/*
 * Runnable posted by Splash_Activity. It starts MyAppObserverService from the application context,
 * with the intent's action set to dont_call_app_init for the service to read.
 */
package com.caldevan;

import android.content.Intent;

/**
 * Runs once the SIP library made by the splash has had its start-up time: starts
 * MyAppObserverService, which brings SIP up again when the stored status is logged_in.
 */
public class SplashLoginTimeoutRunnable implements Runnable {
	private final Splash_Activity splash;

	public SplashLoginTimeoutRunnable(Splash_Activity splash) {
		this.splash = splash;
	}

	@Override
	public void run() {
		Intent intent = new Intent(splash.getApplicationContext(), MyAppObserverService.class);
		intent.setAction("dont_call_app_init");
		splash.getApplicationContext().startService(intent);
	}
}
