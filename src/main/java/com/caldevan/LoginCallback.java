/*
 * Retrofit callback for the login request from Login_Activity. It is built with the typed
 * credentials, which are stored as typed next to the decoded response fields. Success ends in
 * startLoginSession. Every failure path runs fail, which enables the login button that
 * LoginClickListener disabled.
 */
package com.caldevan;

import android.content.Context;

import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.model.AuthResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Answer of the operator's web service to a login: on "Authenticated" the account settings are
 * stored and the SIP login starts; otherwise the login screen shows the status text.
 */
public class LoginCallback implements Callback<AuthResponse> {
	private final Login_Activity activity;
	private final String opcode, username, password;

	public LoginCallback(Login_Activity activity, String opcode, String username, String password) {
		this.activity = activity;
		this.opcode = opcode;
		this.username = username;
		this.password = password;
	}

	/**
	 * Each field is decoded by App_Sip_On.decodeBase64 and then trimmed. AuthCallback uses this
	 * same helper.
	 */
	static String decode(String field) {
		return App_Sip_On.decodeBase64(field).trim();
	}

	@Override
	public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
		AuthResponse body = response.body();
		// A null body gives an empty status, which counts as a failed login.
		String status = body == null ? "" : decode(body.getStatusMessage());
		if (status.equalsIgnoreCase("Authenticated")) {
			String switchIp = decode(body.getSwitchIp());
			// Blank strings fill positions this response does not supply, in the same order as
			// AuthCallback's call. The final Kai value is parsed with Integer.parseInt, which
			// throws NumberFormatException on text that is not a number.
			activity.saveSettings(opcode, username, password, switchIp, decode(body.getSwitchPort()), "",
					decode(body.getBridgeIp()), decode(body.getBridgePort()), decode(body.getHeaderText()), "", "", decode(body.getFooterColor()),
					decode(body.getBgGradientStart()), "", decode(body.getTabSelectedColor()), decode(body.getTabNormalColor()),
					decode(body.getHeaderFontSize()), "", decode(body.getTabContentColor()), decode(body.getBridgeStatus()), "", "",
					decode(body.getPulseTime()), decode(body.getEp()), decode(body.getDspo()), decode(body.getDrpo()), decode(body.getRep()),
					Integer.parseInt(decode(body.getKai())));
			// The dial tab asks the balance at ballink + username (ApiService.fetchUrl).
			activity.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("ballink", decode(body.getBallink())).commit();
			// switchIp is the value just saved, so the session starts with the stored address.
			activity.startLoginSession(opcode, username, password, switchIp);
		} else {
			fail(status.equals("") ? "Authentication Failed" : status);
		}
	}

	@Override
	public void onFailure(Call<AuthResponse> call, Throwable t) {
		fail("Authentication Failed");
	}

	/**
	 * The progress dialog may not exist, so it is dismissed only when set. Enabling the button
	 * again lets the user retry.
	 */
	private void fail(String message) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		activity.loginButton.setEnabled(true);
		activity.showAlertDialog(activity, "Login Alert", message);
	}
}
