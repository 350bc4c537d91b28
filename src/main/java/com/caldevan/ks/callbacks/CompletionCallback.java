/*
 * Callback that receives a Context and a boolean result when an operation completes.
 */
package com.caldevan.ks.callbacks;

import android.content.Context;

public interface CompletionCallback {
	public void onComplete(Context context,boolean result);
}
