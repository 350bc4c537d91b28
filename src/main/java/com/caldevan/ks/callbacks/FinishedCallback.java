/*
 * Callback that receives a Context and a boolean result when work finishes.
 */
package com.caldevan.ks.callbacks;

import android.content.Context;

public interface FinishedCallback {
	public void onFinished(Context context,boolean result);

}
