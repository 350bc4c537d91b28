/*
 * Runnable posted by Splash_Activity. It stops MyAppObserverService through the application
 * context; stopping a service that is not running has no effect.
 */
package com.caldevan;

import android.content.Intent;

/**
 * Runs once the SIP library made by the splash after a sign-out has had its start-up time: a
 * signed-out app keeps no MyAppObserverService running.
 */
public class SplashLogoutTimeoutRunnable implements Runnable {
	private final Splash_Activity splash;

	public SplashLogoutTimeoutRunnable(Splash_Activity splash) {
		this.splash = splash;
	}

	@Override
	public void run() {
		splash.getApplicationContext().stopService(new Intent(splash.getApplicationContext(), MyAppObserverService.class));
	}
}
