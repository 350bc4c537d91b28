/*
 * Shows a menu with three entries (settings, sign out and invite), each reachable through a row
 * layout and a button that share one onClick case. Settings marks AppBootstrap inactive and opens
 * SettingsActivity. Sign out asks for confirmation in a dialog whose OK and Cancel handling lives
 * in SignOutOkListener and SignOutCancelListener. Invite sends a plain-text share intent. Back
 * goes to MainActivity's sign-out dialog rather than closing the screen.
 */
package com.caldevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.sip.AppBootstrap;

public class More_Activity extends Activity implements OnClickListener{

	private RelativeLayout settingsLayout;
	private RelativeLayout signoutLayout;
	private RelativeLayout inviteLayout;
	Button settingsButton;
	private Button signoutButton;
	private Button inviteButton;

	/**
	 * Opened in onCreate on the same app_logout_settings file in which MyAppObserverService and
	 * SettingsActivity read and write the app_logout_status key.
	 */
	SharedPreferences logoutPrefs			 =	null;
	App_Sip_On app;
	LoadingDialogHelper loadingDialog;

	@Override
	public void onBackPressed() {
		// Back never finishes this activity. It only asks MainActivity for its sign-out dialog,
		// and it does nothing when MainActivity has no instance.
		if (MainActivity.getInstance() != null) {
			MainActivity.getInstance().showSignOutDialog();
		}
	}


	

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}


	@Override
	public void onClick(View v) {
		// Row and button ids fall through in pairs, so tapping either part of an entry gives the
		// same result.
		switch (v.getId()) {
		case R.id.settings_layout:
		case R.id.btnSettings:
			Intent intent = new Intent(this,SettingsActivity.class);
			// The main screen is marked inactive before settings opens. This is skipped when no
			// AppBootstrap exists yet.
			if(AppBootstrap.getInstance()!=null){
				AppBootstrap.getInstance().setActive(false);
			}
			startActivity(intent);
			break;
		case R.id.signout_layout:
		case R.id.btnSignout:
			// The dialog uses the shared OK/Cancel layout without a title bar, and taps outside it
			// do not dismiss it.
			final Dialog dialog = new Dialog(More_Activity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.alertdialog_okcancel_layout,null,false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(layout);
			TextView title = (TextView) dialog.findViewById(R.id.dialogtitle_textview);
			title.setText("Sign Out");
			
			TextView message = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
			message.setText("Are you sure you want to signout?");
			
			Button okbutton = (Button) dialog.findViewById(R.id.dialogok_button);
			// The OK listener receives this activity, the dialog and the tapped view. The sign-out
			// itself happens in that listener, not here.
			okbutton.setOnClickListener(new SignOutOkListener(this, dialog,v));
			Button cancelButton = (Button) dialog.findViewById(R.id.dialogcancel_button);
			cancelButton.setOnClickListener(new SignOutCancelListener(this, dialog));
			dialog.show();
			break;
		case R.id.invite_layout:
		case R.id.btnInvite:
			// This is an implicit ACTION_SEND with no target, so any installed app that accepts
			// text/plain can receive the invite text.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey,I just downloaded Callvista on my Android" +
					".It is smart phone VOIP calling App for crystal clear Voice to place low cost international calls" +
					".Please contact your near by VOIP Service Providers for Operator code,UserName and Password");
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			break;
		default:
			break;
		}


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_activity);
		logoutPrefs = getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
		app = (App_Sip_On) getApplication();
		// All six views must exist in the more_activity layout. A missing id would make the
		// following setOnClickListener call throw a NullPointerException.
		settingsLayout = (RelativeLayout) findViewById(R.id.settings_layout);
		signoutLayout = (RelativeLayout) findViewById(R.id.signout_layout);
		inviteLayout = (RelativeLayout) findViewById(R.id.invite_layout);
		
		settingsLayout.setOnClickListener(this);
		signoutLayout.setOnClickListener(this);
		inviteLayout.setOnClickListener(this);
		settingsButton = (Button) findViewById(R.id.btnSettings);
		settingsButton.setOnClickListener(this);
		signoutButton = (Button) findViewById(R.id.btnSignout);
		signoutButton.setOnClickListener(this);
		inviteButton = (Button) findViewById(R.id.btnInvite);
		inviteButton.setOnClickListener(this);
	}
}
