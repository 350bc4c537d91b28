/*
 * Click handler that dismisses the dialog first and then passes the More_Activity to
 * ExitOkListener.signOut, which closes the tabbed screen through MainActivity.getInstance.
 */
package com.caldevan;

import android.app.Dialog;
import android.view.View;

/**
 * OK in the More screen's sign-out dialog: signs out as the main screen's dialog does.
 */
public class SignOutOkListener implements View.OnClickListener {
	private final More_Activity activity;
	private final Dialog dialog;

	public SignOutOkListener(More_Activity activity, Dialog dialog, View source) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		ExitOkListener.signOut(activity);
	}
}
