package com.caldevan;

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

	static String d(String field) {
		return App_Sip_On.decodeBase64(field).trim();
	}

	@Override
	public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
		AuthResponse r = response.body();
		String status = r == null ? "" : d(r.getStatusMessage());
		if (status.equalsIgnoreCase("Authenticated")) {
			String switchip = d(r.getSwitchIp());
			activity.saveSettings(opcode, username, password, switchip, d(r.getSwitchPort()), "",
					d(r.getBridgeIp()), d(r.getBridgePort()), d(r.getHeaderText()), "", "", d(r.getFooterColor()),
					d(r.getBgGradientStart()), "", d(r.getTabSelectedColor()), d(r.getTabNormalColor()),
					d(r.getHeaderFontSize()), "", d(r.getTabContentColor()), d(r.getBridgeStatus()), "", "",
					d(r.getPulseTime()), d(r.getEp()), d(r.getDspo()), d(r.getDrpo()), d(r.getRep()),
					Integer.parseInt(d(r.getKai())));
			// The dial tab asks the balance at ballink + username (ApiService.fetchUrl).
			activity.getSharedPreferences("appsettings", 0).edit().putString("ballink", d(r.getBallink())).commit();
			activity.startLoginSession(opcode, username, password, switchip);
		} else {
			fail(status.equals("") ? "Authentication Failed" : status);
		}
	}

	@Override
	public void onFailure(Call<AuthResponse> call, Throwable t) {
		fail("Authentication Failed");
	}

	private void fail(String message) {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
		}
		activity.loginButton.setEnabled(true);
		activity.showAlertDialog(activity, "Login Alert", message);
	}
}
