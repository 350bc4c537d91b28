/*
 * Background task run after a contact has been saved for a number. doInBackground looks the number
 * up with ContactDateUtils, then writes the found name and contact id into that number's call-log
 * rows through CallLogDao. onPostExecute hands the outcome to the callback on the main thread.
 */
package com.caldevan.ks.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.caldevan.ks.callbacks.ResultCallback;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.model.ContactInfo;

/**
 * After a contact was added for a number, links that number's call logs to the contact. The
 * callback gets whether any log changed, with the number as the message.
 */
public class AddCallLogTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private String number;
    private ResultCallback callback;

    public AddCallLogTask(Context context, String number, ResultCallback callback) {
        this.context = context;
        this.number = number;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ContactInfo contact = ContactDateUtils.lookupContact(context, number);
        CallLogDao callLogDao = new CallLogDao(context);
        callLogDao.open();
        // The DAO's boolean is returned unchanged; the database is opened just before, and the
        // database and then the helper are closed right after.
        boolean updated = callLogDao.updateContactByNumber(contact.getName(), number, contact.getContactId());
        callLogDao.closeDatabase();
        callLogDao.closeHelper();
        return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        // Runs on the main thread and passes the number back, so the caller can tell which save
        // finished.
        callback.onResult(context, updated, number);
    }
}
