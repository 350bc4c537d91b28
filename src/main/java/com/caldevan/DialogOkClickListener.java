/*
 * Click handler shared by the call screen's dialogs. It delegates entirely to
 * Call_activity.hangUp.
 */
package com.caldevan;

import android.view.View;

/**
 * OK of the call screen's dialogs (end call, call alert): the call is hung up and the screen
 * closes.
 */
public class DialogOkClickListener implements View.OnClickListener {
	private final Call_activity activity;

	public DialogOkClickListener(Call_activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.hangUp();
	}
}
