/*
 * Background load behind a call-log list. doInBackground takes CallLogDao's grouped rows and
 * recounts each one with a per-number, per-date query. It also hands the ungrouped recent calls to
 * CallLogStore, and onPostExecute delivers the rows on the main thread.
 */
package com.caldevan.ks.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caldevan.ks.Utililties.CallLogStore;
import com.caldevan.ks.callbacks.ContactsCallback;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.model.CallLogEntry;

import java.util.List;

/**
 * Reads the call logs, one row per day and number with that group's call count, and keeps every
 * call in CallLogStore. The callback gets success false when there are none.
 */
public class LoadCallLogsTask extends AsyncTask<Void, Void, List<CallLogEntry>> {

    private Context context;
    private ContactsCallback callback;

    public LoadCallLogsTask(Context context, ContactsCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected List<CallLogEntry> doInBackground(Void... params) {
        CallLogDao callLogDao = new CallLogDao(context);
        callLogDao.open();
        // Grouped rows come first; each then gets its count from a separate query.
        List<CallLogEntry> callLogs = callLogDao.getGroupedCallLogs();
        // deleteCallLog removes the whole day/number group when the count is above 1
        for (CallLogEntry entry : callLogs) {
            // For example, three stored calls to 004930123 on one date give that row a count of 3;
            // the query uses the 00 form and the row's date string.
            entry.setCount(callLogDao.getByNumberAndDate(entry.getNumberWithZeros(), entry.getDate()).size());
        }
        // The full ungrouped list goes to the store, not the grouped rows.
        CallLogStore.getInstance().setCallLogs(callLogDao.getRecentCallLogs());
        callLogDao.closeDatabase();
        callLogDao.closeHelper();
        return callLogs;
    }

    @Override
    protected void onPostExecute(List<CallLogEntry> callLogs) {
        // An empty list is still passed on, with success false.
        callback.onLoaded(context, !callLogs.isEmpty(), callLogs);
    }
}
