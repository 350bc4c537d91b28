/*
 * One process-wide holder, made on the first getInstance call, whose list is replaced whole by
 * setCallLogs; the lock covers only the get and the swap.
 */
package com.caldevan.ks.Utililties;

import com.caldevan.ks.model.CallLogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the call logs LoadCallLogsTask read last (every call, newest first), for the call-log
 * view to pick one number's calls of one day from.
 */
public class CallLogStore {

    private static CallLogStore instance;
    /**
     * Starts empty, so getCallLogs returns null only after setCallLogs was given null.
     */
    private List<CallLogEntry> callLogs = new ArrayList<CallLogEntry>();

    public static synchronized CallLogStore getInstance() {
        if (instance == null) {
            instance = new CallLogStore();
        }
        return instance;
    }

    public synchronized List<CallLogEntry> getCallLogs() {
        // Returns the stored list itself, not a copy, so changes made through it are seen by every
        // later caller, outside the lock.
        return callLogs;
    }

    public synchronized void setCallLogs(List<CallLogEntry> callLogs) {
        this.callLogs = callLogs;
    }
}
