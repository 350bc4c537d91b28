/*
 * Click handler that only dismisses its dialog. No sign-out state changes.
 */
package com.caldevan;

import android.app.Dialog;
import android.view.View;

/**
 * Cancel in the More screen's sign-out dialog: closes the dialog and stays signed in.
 */
public class SignOutCancelListener implements View.OnClickListener {
	private final Dialog dialog;

	public SignOutCancelListener(More_Activity activity, Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
