/*
 * Callback that receives a Context, a boolean result and a message string.
 */
package com.caldevan.ks.callbacks;

import android.content.Context;

public interface ResultCallback {

	public void onResult(Context context,boolean result,String message);
}
