/*
 * Click handler for the login button. The fields are checked in the order opcode, username,
 * password, and the first empty one gets focus and its own alert.
 */
package com.caldevan;

import android.content.Context;
import android.view.View;

/**
 * Login button: checks that the three fields are filled, then hands the stored server address
 * to the login screen, which checks the network and signs in.
 */
public class LoginClickListener implements View.OnClickListener {
	private final Login_Activity activity;

	public LoginClickListener(Login_Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The text is trimmed, so spaces alone count as empty.
		if (activity.opcodeField.getText().toString().trim().length() == 0) {
			activity.opcodeField.requestFocus();
			activity.showAlertDialog(activity, "Login Alert", "Opcode is Required");
		} else if (activity.usernameField.getText().toString().trim().length() == 0) {
			activity.usernameField.requestFocus();
			activity.showAlertDialog(activity, "Login Alert", "Username is Required");
		} else if (activity.passwordField.getText().toString().trim().length() == 0) {
			activity.passwordField.requestFocus();
			activity.showAlertDialog(activity, "Login Alert", "Password is Required");
		} else {
			// The button is disabled so a second tap cannot send another login; LoginCallback's
			// failure path enables it again. A missing url preference gives an empty string.
			activity.loginButton.setEnabled(false);
			// App_Sip_On stores the web-service address under "url" when it starts.
			activity.onLoginResult(activity, activity.getSharedPreferences("appsettings", Context.MODE_PRIVATE).getString("url", ""));
		}
	}
}
