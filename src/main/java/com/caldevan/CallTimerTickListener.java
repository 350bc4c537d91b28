/*
 * Chronometer tick handler for the call screen. Each tick recomputes the elapsed time from the
 * chronometer's base instead of counting ticks, so missed ticks cause no drift.
 */
package com.caldevan;

import android.os.SystemClock;
import android.widget.Chronometer;

/**
 * Shows the time since the answer as HH:MM:SS (3,725,000 ms is 01:02:05) and keeps it as the
 * connected time.
 */
public class CallTimerTickListener implements Chronometer.OnChronometerTickListener {
	private final Call_activity activity;

	public CallTimerTickListener(Call_activity activity) {
		this.activity = activity;
	}

	@Override
	public void onChronometerTick(Chronometer chronometer) {
		long elapsed = SystemClock.elapsedRealtime() - chronometer.getBase();
		activity.connectedTime = elapsed;
		// Hours are not wrapped, so 100 hours or more shows three digits.
		long seconds = elapsed / 1000;
		chronometer.setText(String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
	}
}
