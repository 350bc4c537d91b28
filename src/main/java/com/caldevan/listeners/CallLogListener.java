/*
 * Callback for the call-log loading tasks; onCallLogsLoaded receives the rows on the main thread,
 * with result false when there are none.
 */
package com.caldevan.listeners;

import android.content.Context;

import com.caldevan.ks.model.CallLogEntry;

import java.util.List;

/**
 * Receives call logs loaded by CallLogsLoadTask and UpdateContactTask; onLoadStarted asks for a
 * new load.
 */
public interface CallLogListener {
	public void onLoadStarted();
	public void onCallLogsLoaded(Context context, boolean result, List<CallLogEntry> callLogs);
}
