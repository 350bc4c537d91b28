/*
 * Retrofit callback for the account change started from SettingsActivity. It keeps the credentials
 * typed there, and both outcomes first dismiss the activity's loading dialog. On success it stores
 * those credentials with every decoded response field, hands the account to AppBootstrap and
 * restarts the session. Every field goes through LoginCallback.decode, so it is decoded the same
 * way as at login.
 */
package com.caldevan;

import android.content.Context;

import com.caldevan.ks.model.AuthResponse;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Answer of the operator's web service to a change of account in SettingsActivity: on
 * "Authenticated" the new account is stored and the SIP session restarted with it; otherwise the
 * status text is shown.
 */
public class AuthCallback implements Callback<AuthResponse> {
	private final SettingsActivity activity;
	private final String opCode, userName, password;

	public AuthCallback(SettingsActivity activity, String opCode, String userName, String password) {
		this.activity = activity;
		this.opCode = opCode;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
		activity.loadingDialog.dismiss();
		// A missing body, as with an HTTP error status, gives an empty status, which fails the
		// comparison and ends in the fixed error text.
		AuthResponse body = response.body();
		String status = body == null ? "" : LoginCallback.decode(body.getStatusMessage());
		if (status.equalsIgnoreCase("Authenticated")) {
			// The AccountInfo is filled first so the switch address and port can be read back from
			// it for saveSettings and also passed on to AppBootstrap.
			AccountInfo info = new AccountInfo();
			info.setOpcode(opCode);
			info.setUsername(userName);
			info.setPassword(password);
			info.setSwitchIp(LoginCallback.decode(body.getSwitchIp()));
			info.setPort(LoginCallback.decode(body.getSwitchPort()));
			// The blank strings fill positions this response does not supply. The order matches
			// LoginCallback's call. The last argument is the decoded Kai value parsed with
			// Integer.parseInt, which throws NumberFormatException on text that is not a number.
			activity.saveSettings(opCode, userName, password, info.getSwitchIp(), info.getPort(), "",
					LoginCallback.decode(body.getBridgeIp()), LoginCallback.decode(body.getBridgePort()), LoginCallback.decode(body.getHeaderText()), "", "",
					LoginCallback.decode(body.getFooterColor()), LoginCallback.decode(body.getBgGradientStart()), "",
					LoginCallback.decode(body.getTabSelectedColor()), LoginCallback.decode(body.getTabNormalColor()),
					LoginCallback.decode(body.getHeaderFontSize()), "", LoginCallback.decode(body.getTabContentColor()),
					LoginCallback.decode(body.getBridgeStatus()), "", "", LoginCallback.decode(body.getPulseTime()), LoginCallback.decode(body.getEp()),
					LoginCallback.decode(body.getDspo()), LoginCallback.decode(body.getDrpo()), LoginCallback.decode(body.getRep()),
					Integer.parseInt(LoginCallback.decode(body.getKai())));
			// The new account reaches AppBootstrap before resetSession runs. ballink is written
			// with commit, which writes synchronously, so it is stored before the session restarts
			// and the screen finishes.
			AppBootstrap.getInstance().setAccountInfo(info);
			activity.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit().putString("ballink", LoginCallback.decode(body.getBallink())).commit();
			activity.resetSession();
			activity.finish();
		} else {
			// An empty status means either no body or a blank decoded message, so a fixed text
			// replaces the blank one.
			activity.showMessageDialog(activity, "User Change Error", status.equals("") ? "Authentication Failed" : status);
		}
	}

	@Override
	public void onFailure(Call<AuthResponse> call, Throwable t) {
		// Network and conversion failures end the same way as a rejected account.
		activity.loadingDialog.dismiss();
		activity.showMessageDialog(activity, "User Change Error", "Authentication Failed");
	}
}
