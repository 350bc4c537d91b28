/*
 * One-method callback that returns the login lookup's result together with the context it was
 * started from.
 */
package com.caldevan.listeners;

import android.content.Context;

/**
 * Receives the server address the login button found, or an empty or "False" value when there
 * is none.
 */
public interface LoginResultListener {
	public void onLoginResult(Context context, String baseUrl);
}
