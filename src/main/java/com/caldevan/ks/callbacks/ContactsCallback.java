package com.caldevan.ks.callbacks;

import android.content.Context;

import com.caldevan.ks.model.CallLogEntry;

import java.util.List;

/**
 * Receives call-log entries with a success flag; the recycler adapter calls onLoadStarted after a
 * delete.
 */
public interface ContactsCallback {
	public void onLoaded(Context context, boolean result, List<CallLogEntry> callLogs);
	public void onLoadStarted();
}
