package com.caldevan;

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
		AuthResponse r = response.body();
		String status = r == null ? "" : LoginCallback.d(r.getStatusMessage());
		if (status.equalsIgnoreCase("Authenticated")) {
			AccountInfo info = new AccountInfo();
			info.setOpcode(opCode);
			info.setUsername(userName);
			info.setPassword(password);
			info.setSwitchIp(LoginCallback.d(r.getSwitchIp()));
			info.setPort(LoginCallback.d(r.getSwitchPort()));
			activity.saveSettings(opCode, userName, password, info.getSwitchIp(), info.getPort(), "",
					LoginCallback.d(r.getBridgeIp()), LoginCallback.d(r.getBridgePort()), LoginCallback.d(r.getHeaderText()), "", "",
					LoginCallback.d(r.getFooterColor()), LoginCallback.d(r.getBgGradientStart()), "",
					LoginCallback.d(r.getTabSelectedColor()), LoginCallback.d(r.getTabNormalColor()),
					LoginCallback.d(r.getHeaderFontSize()), "", LoginCallback.d(r.getTabContentColor()),
					LoginCallback.d(r.getBridgeStatus()), "", "", LoginCallback.d(r.getPulseTime()), LoginCallback.d(r.getEp()),
					LoginCallback.d(r.getDspo()), LoginCallback.d(r.getDrpo()), LoginCallback.d(r.getRep()),
					Integer.parseInt(LoginCallback.d(r.getKai())));
			AppBootstrap.getInstance().setAccountInfo(info);
			activity.getSharedPreferences("appsettings", 0).edit().putString("ballink", LoginCallback.d(r.getBallink())).commit();
			activity.resetSession();
			activity.finish();
		} else {
			activity.showMessageDialog(activity, "User Change Error", status.equals("") ? "Authentication Failed" : status);
		}
	}

	@Override
	public void onFailure(Call<AuthResponse> call, Throwable t) {
		activity.loadingDialog.dismiss();
		activity.showMessageDialog(activity, "User Change Error", "Authentication Failed");
	}
}
