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
		long t = SystemClock.elapsedRealtime() - chronometer.getBase();
		activity.connectedTime = t;
		long s = t / 1000;
		chronometer.setText(String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
	}
}
