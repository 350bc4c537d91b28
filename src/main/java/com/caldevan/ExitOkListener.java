/*
 * Click handler for the sign-out confirmation. It dismisses its dialog and then runs the static
 * signOut, which SignOutOkListener also calls, so both sign-out dialogs take the same path.
 */
package com.caldevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.caldevan.ks.sip.AppBootstrap;

/**
 * OK in the main screen's sign-out dialog: signs out and goes back to the login screen.
 */
public class ExitOkListener implements View.OnClickListener {
	private final MainActivity activity;
	private final Dialog dialog;

	public ExitOkListener(MainActivity activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	/**
	 * Stores the logged_out status, stops MyAppObserverService, unregisters the account (its
	 * result goes to no screen) and opens the login screen in place of the tabbed screen.
	 */
	static void signOut(Activity activity) {
		// The status is written with commit, so it is on disk before the service is stopped.
		SharedPreferences.Editor editor = activity.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).edit();
		editor.putString("app_logout_status", "logged_out");
		editor.commit();
		activity.stopService(new Intent(activity, MyAppObserverService.class));
		AppBootstrap bootstrap = AppBootstrap.getInstance();
		// This step is skipped when there is no bootstrap or no registration handler. The SIP
		// manager's listener is cleared before unregister is called.
		if (bootstrap != null && bootstrap.getRegistrationHandler() != null) {
			bootstrap.getSipManager().setListener(null);
			bootstrap.getRegistrationHandler().unregister();
		}
		activity.startActivity(new Intent(activity, Login_Activity.class));
		// The tabbed screen is finished through MainActivity.getInstance rather than through the
		// argument, so a call from another screen closes it too. A null instance is skipped.
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().finish();
		}
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		signOut(activity);
	}
}
