package com.caldevan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;

import com.caldevan.ks.sip.AppBootstrap;

/**
 * Splash activity is used to display the splash screen when the app is opened and redirects to 
 * the {@link Login_Activity} based on the login status
 **/
public class Splash_Activity extends Activity  {
	
	/**
	 * A delay of 0 still posts navigation to a later pass of the message loop, after onResume
	 * returns. loginTimeout is in milliseconds, so 5000 is 5 s.
	 */
	private static int startDelay		    = 0;
	private static int loginTimeout			= 5000;
	private AppBootstrap bootstrap                       = null;
	private SharedPreferences logoutPrefs			 =	null;
	private String loginStatus =	"";

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * This method does the navigation from splash activity to the given activity
	 *    @param intent
	 *            Intent is used to do the navigation
	 */
	private void navigateTo(final Intent intent)
	{

		// The Handler is bound to the looper of the calling thread, which is the main thread when
		// called from onResume.
		Handler handler = new Handler();
		handler.postDelayed(new SplashNavigateRunnable(this, intent), startDelay);
	}

	public void clearNotifications() {
		NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		logoutPrefs	= getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
		if(logoutPrefs.contains("app_logout_status")){
			loginStatus = logoutPrefs.getString("app_logout_status", "");
		}else{
			// When no status is stored, this is treated as the first start and follows the same
			// path as logged_in.
			loginStatus = "app_first_time_start_after_installation"; 
		}
		// Cancels every notification this app has posted, each time the splash is created.
		clearNotifications();
	}

	/**
	 * This handles the navigation based on the Login status.
	 * The SIP library is created if needed and the user is navigated
	 * to the Login activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// For logged_in, first start and login_failure_kill, the login timeout is scheduled
		// whenever a new AppBootstrap is created. For logged_out it is scheduled only if the new
		// manager is ready. Any other status value causes no navigation.
		if(loginStatus.equals("logged_in")||loginStatus.equals("app_first_time_start_after_installation")||loginStatus.equals("login_failure_kill")){
			if (AppBootstrap.getInstance() == null) {
				bootstrap = new AppBootstrap();
				if(bootstrap.isInitialized()){
					if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				final Handler handler = new Handler();
				handler.postDelayed(new SplashLoginTimeoutRunnable(this), loginTimeout);
			}
			// Every handled status leads to Login_Activity. Only the timeout runnable differs.
			Intent intent2 = new Intent(Splash_Activity.this, Login_Activity.class);
			navigateTo(intent2);
		}else if(loginStatus.equals("logged_out")){
			if (AppBootstrap.getInstance() == null) {
				bootstrap = new AppBootstrap();
				if(bootstrap.isInitialized()){
					if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
						try {
							Thread.sleep(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					final Handler handler = new Handler();
					handler.postDelayed(new SplashLogoutTimeoutRunnable(this), loginTimeout);
				}
			}
			Intent intent1 = new Intent(Splash_Activity.this, Login_Activity.class);
			navigateTo(intent1);
		}
	}
}
