/*
 * Click handler that only dismisses the dialog passed at construction. No preference, service or
 * SIP state changes.
 */
package com.caldevan;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel in the main screen's sign-out dialog: closes the dialog and stays signed in.
 */
public class ExitCancelListener implements View.OnClickListener {
	private final Dialog dialog;

	public ExitCancelListener(MainActivity activity, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
