/*
 * Lets the user switch account by entering an opcode, username and password. onClick checks that
 * each trimmed field is non-empty and that the entry differs from the stored credentials. Then,
 * when online, it shows a loading dialog and calls requestAuth, which posts the opcode as
 * Base64-encoded JSON through ApiService and hands the reply to AuthCallback with all three
 * values. saveSettings writes the credentials to user_credentials and the full configuration to
 * appsettings. resetSession drops the SIP account configuration and re-registers while
 * app_logout_status is briefly logged_out.
 */
package com.caldevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.ConnectivityChecker;
import com.caldevan.ks.Utililties.KeyboardUtils;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.callbacks.ApiService;
import com.caldevan.ks.sip.AppBootstrap;

import java.io.UnsupportedEncodingException;

/**
 * Activity class to do authentication of user data by sending it to the server.
 */
public class SettingsActivity extends Activity implements OnClickListener{
	EditText opcodeInput;
	private EditText usernameInput;
	private EditText passwordInput;	
	private View cancelButton;
	private View submitButton;
	private View backButton;
	App_Sip_On app;
	/**
	 * Holds the dialog shown by onClick while the auth request is pending.
	 */
	LoadingDialogHelper loadingDialog;

	SharedPreferences appSettingsPrefs;
	SharedPreferences loginPrefs;
	SharedPreferences.Editor prefsEditor;
	private SharedPreferences logoutPrefs	 			 = null;
	private SharedPreferences credentialsPrefs 			 = null;
	private Intent launchIntent							 = null;
	/**
	 * Resets the SIP session: drops the account config and restarts the account
	 * while the logout status is temporarily set to logged out.
	 */
	final void resetSession() {
		// Without an AppBootstrap, the whole reset is skipped, including both status writes.
		if (AppBootstrap.getInstance() != null){

			//		Reset the library
			if(AppBootstrap.getInstance().getAccountConfig() != null){
				// The config is dropped before restart so that the account does not come back
				// with the old configuration.
				AppBootstrap.getInstance().setAccountConfig(null);
			}

			// commit writes synchronously, so logged_out is stored before register runs, and
			// anything reading the status during registration sees logged_out.
			SharedPreferences.Editor edit = logoutPrefs.edit();
			edit.putString("app_logout_status", "logged_out");
			edit.commit(); 

			// register runs only when an account exists, but the status is set back to logged_in
			// either way.
			if(AppBootstrap.getInstance().getAccount() != null){
				AppBootstrap.getInstance().register(AppBootstrap.getInstance().getAccountInfo());	
			}
			
			SharedPreferences.Editor	edit2				 =	logoutPrefs.edit();
			// The method ends with logged_in whatever the status was before the call.
			edit2.putString("app_logout_status", "logged_in");
			edit2.commit();
		}
	}
/**
 * Method to show the message dialog
 * @param context
 * @param message_title
 * @param message
 */
void showMessageDialog(Context context,String message_title,String message) {
	// The dialog is built on the given context, while the inflater and the OK listener use this
	// activity. Taps outside the dialog do not dismiss it.
	final Dialog dialog = new Dialog(context);
	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	View layout = inflater.inflate(R.layout.alertdialog_layout,null,false);
	dialog.setCanceledOnTouchOutside(false);
	dialog.setContentView(layout);
	TextView title = (TextView) dialog.findViewById(R.id.dialogtitle_textview);
	title.setText(message_title);

	TextView textMessage = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
	textMessage.setText(message);

	Button button = (Button) dialog.findViewById(R.id.dialogok_button);
	button.setOnClickListener(new AlertOkListener(this, dialog));
	dialog.show();
}
/**
 * Compares the given credentials with the stored ones.
 * Returns 3 when no credentials are stored, 2 when they are the same, else 1.
 */
private int checkCredentials(String opcode, String username, String password) {
	// A missing key reads as an empty string.
	String existing_op_code = credentialsPrefs.getString("op_code", "");
	String existing_username = credentialsPrefs.getString("username", "");
	String existing_password = credentialsPrefs.getString("password", "");
	
	// If any stored value is empty, the result is 3, so a first setup never counts as a match.
	// Otherwise all three fields compare case-insensitively, including the password: a stored
	// "Abc" and an entered "abc" return 2.
	if(existing_op_code == null || existing_op_code.equalsIgnoreCase("")||
			existing_username == null || existing_username.equalsIgnoreCase("")||
			existing_password == null || existing_password.equalsIgnoreCase("")){
		return 3;
	}else if(existing_op_code != null && existing_op_code.equalsIgnoreCase(opcode)&&
			existing_username != null && existing_username.equalsIgnoreCase( username)&&
			existing_password != null && existing_password.equalsIgnoreCase(password)){
		return 2;
	}
	// In onClick, only 2 blocks the request. Both 1 and 3 go on to the server.
	return 1;
}
/**
 * Method to send this values to server for authentication
 * @param opCode
 * @param userName
 * @param password
 */
public void requestAuth(String opCode, String userName,String password) {
	// A new ApiService proxy is created from the application's Retrofit instance on each request.
	final ApiService authService = app.getRetrofit().create(ApiService.class);
	// Only the opcode is sent here. The username and password go to AuthCallback for use with the
	// reply.
	String payloadJson = "{\"opcode\": \""+opCode+"\"}";
	byte[] bbytes = new byte[0];
	try {
		// UTF-8 is a charset that every Java platform must support, so the catch is not expected
		// to run.
		bbytes = payloadJson.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	// Base64.DEFAULT adds line breaks and a trailing newline. trim() below
	// removes the trailing newline.
	String 				base64 				= Base64.encodeToString(bbytes, Base64.DEFAULT);
	// enqueue returns at once. The reply arrives later in AuthCallback, which gets this activity
	// and all three entered values.
	authService.getCustomerDetails(base64.trim()).enqueue(new AuthCallback(this,opCode, userName, password));
}
/**
 * Method to save the user settings.
 */
public void saveSettings(String opCode, String userName,String password,String switch_ip,String switch_port,String switch_name,String bridge_ip,String bridge_port,
		String header_app_name,String txtColor,String headerColor,String footer_color,String gradientStart,String gradientEnd,String tabSeleColor,
		String tabNormalColor,String headerFontSize,String fontSize,String tabContentColor,String brideStatus,String mediaIp,String mediaPort
		,String ptValue,String epValue,String dspoValue,String drpoValue,String repValue,int kaiValue) {
	// Credentials are committed first to user_credentials, where checkCredentials reads them, and
	// then the full set goes to appsettings.
	SharedPreferences.Editor edit = credentialsPrefs.edit();
	edit.putString("op_code", opCode);
	edit.putString("username", userName);
	edit.putString("password", password);
	edit.putString("switchip", switch_ip);
	edit.commit();
	
	SharedPreferences.Editor edit2 = appSettingsPrefs.edit();
	// The opcode is stored under both op_code and opcode, and kai is the only int value. Readers
	// must use the same key and type.
	edit2.putString("op_code",opCode);
	edit2.putString("opcode", opCode);
	edit2.putString("username", userName);
	edit2.putString("password", password);
	edit2.putString("switchip", switch_ip);
	edit2.putString("switch_port", switch_port);
	edit2.putString("switch_name", switch_name);
	edit2.putString("bridge_ip", bridge_ip);
	edit2.putString("bridge_port", bridge_port);
	edit2.putString("header_text", header_app_name);
	edit2.putString("text_color", txtColor);
	edit2.putString("header_color", headerColor);
	edit2.putString("footer_color", footer_color);
	edit2.putString("bg_gradient_start", gradientStart);
	edit2.putString("bg_gradient_end", gradientEnd);
	edit2.putString("tab_selected_color", tabSeleColor);
	edit2.putString("tab_normal_color", tabNormalColor);
	edit2.putString("header_font_size", headerFontSize);
	edit2.putString("all_font_size", fontSize);
	edit2.putString("tab_content_color", tabContentColor);
	edit2.putString("bridge_status", brideStatus);
	edit2.putString("media_ip", mediaIp);
	edit2.putString("media_port", mediaPort);
	edit2.putString("pt", ptValue);
	edit2.putString("ep", epValue);
	edit2.putString("dspo", dspoValue);
	edit2.putString("drpo", drpoValue);
	edit2.putString("rep", repValue);
	edit2.putInt("kai", kaiValue);
	edit2.commit();

}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel hides the keyboard before finishing, while the back button finishes directly.
		case R.id.btn_cancel:
			KeyboardUtils.hideKeyboard(SettingsActivity.this);
			SettingsActivity.this.finish();
			break;
		case R.id.backbutton:
			finish();
			break;
		case R.id.btn_submit:
			KeyboardUtils.hideKeyboard(SettingsActivity.this);
			// Fields are checked in the order opcode, username, password. The first blank one gets
			// focus and a dialog, and whitespace-only input counts as blank.
			if(this.opcodeInput.getText().toString().trim().length() == 0){
				opcodeInput.requestFocus();
				this.showMessageDialog(this,"User Change Error", "Opcode is Required");
			}
			else if(this.usernameInput.getText().toString().trim().length() == 0){
				usernameInput.requestFocus();
				this.showMessageDialog(this,"User Change Error", "Username is Required");
			}
			else if(this.passwordInput.getText().toString().trim().length() == 0){
				passwordInput.requestFocus();
				this.showMessageDialog(this,"User Change Error", "Password is Required");
			}else if(checkCredentials(opcodeInput.getText().toString().trim(), 
					usernameInput.getText().toString().trim(), passwordInput.getText().toString().trim())==2){
				// Reached when checkCredentials returns 2. The values are trimmed just as when
				// they are sent, so " a " and "A" both match a stored "a".
				this.showMessageDialog(this,"User Change Error", "You entered already loggedin crendentials. Please enter new details");
			}
			else{
				if (ConnectivityChecker.getInstance(app).isConnected()) {
					// The loading dialog is shown before the request is queued. When offline, only
					// a toast appears and no request is made.
					loadingDialog = LoadingDialogHelper.show(SettingsActivity.this, "", true, true, null);
					requestAuth(opcodeInput.getText().toString().trim(), usernameInput.getText().toString().trim(), passwordInput.getText().toString().trim());
				}else{
					Toast.makeText(this, "NO internet connection", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}

	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		cancelButton = findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		submitButton = findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		backButton = findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		opcodeInput = (EditText) findViewById(R.id.edit_opcode);
		usernameInput = (EditText) findViewById(R.id.edit_uname);
		passwordInput = (EditText) findViewById(R.id.edit_pwd);
		app = (App_Sip_On) getApplication();
		appSettingsPrefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
		// user_credentials holds the last saved login, and appsettings holds the full
		// configuration written by saveSettings.
		credentialsPrefs = getSharedPreferences("user_credentials", Context.MODE_PRIVATE);
		app = (App_Sip_On) getApplication();
		// logoutPrefs must be loaded here before resetSession runs, because resetSession edits it.
		logoutPrefs	= getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
	
	}
}
