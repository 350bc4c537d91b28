/*
 * Click handler for the call screen's end button. It calls the same Call_activity.hangUp as the
 * dialogs' OK button.
 */
package com.caldevan;

import android.view.View;

/**
 * The end-call button hangs up and closes the call screen.
 */
public class EndCallClickListener implements View.OnClickListener {
	private final Call_activity activity;

	public EndCallClickListener(Call_activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.hangUp();
	}
}
