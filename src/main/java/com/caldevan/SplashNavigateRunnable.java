/*
 * Runnable holding the splash and a prepared intent. The target starts before the splash finishes,
 * so the splash leaves the back stack.
 */
package com.caldevan;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the given screen from the splash and closes the splash.
 */
public class SplashNavigateRunnable implements Runnable {
	private final Activity splash;
	private final Intent intent;

	public SplashNavigateRunnable(Activity splash, Intent intent) {
		this.splash = splash;
		this.intent = intent;
	}

	@Override
	public void run() {
		splash.startActivity(intent);
		splash.finish();
	}
}
