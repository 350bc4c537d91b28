/*
 * Click handler for an alert's single button: a click dismisses the dialog passed in at
 * construction, and does nothing else.
 */
package com.caldevan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * OK button of a one-button alert: closes the alert.
 */
public class AlertOkListener implements View.OnClickListener {
	private final Dialog dialog;

	public AlertOkListener(Activity activity, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
