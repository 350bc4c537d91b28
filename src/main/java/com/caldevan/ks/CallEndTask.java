/*
 * Runs end-of-call bookkeeping on a background thread: doInBackground passes the call info to
 * processCallEnd, which saves the connected duration through DialFragment, clears MainActivity's
 * active call and tells the bootstrap the call is over. onPostExecute forwards the "ok" result to
 * onPostExecuteResult, which subclasses can override.
 */
package com.caldevan.ks;

import android.content.Context;
import android.os.AsyncTask;

import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.sip.AppBootstrap;

import org.pjsip.pjsua2.CallInfo;

public class CallEndTask extends AsyncTask<CallInfo, Integer, String>
{
     public int count = 0;
     private Context context;

     public CallEndTask(Context context)
     {
          this.context = context;
     }

     @Override
     protected void onPreExecute()
     {
          super.onPreExecute();
     }

     @Override
     protected String doInBackground(CallInfo... args)
     {
        return processCallEnd(args);
     }

     protected void onPostExecuteResult(String result)
     {
        super.onPostExecute(result);
     }

    @Override
    protected void onPostExecute(String result)
    {
        onPostExecuteResult(result);
    }

    /*
     * Records the connected call's duration and resets the call state
     */
    protected String processCallEnd(CallInfo... args)
    {

        // Only the first CallInfo is read; whole seconds are turned into text and parsed back, so
        // 42 seconds is saved as 42 and 0 seconds is skipped.
        String callDuration = args[0].getConnectDuration().getSec()+"";

        // only calls that were connected are recorded
        if (Integer.parseInt(callDuration) > 0)
        {
            DialFragment.getInstance().saveCallDuration(Integer.parseInt(callDuration));
        }

        if(MainActivity.activeCall != null)
            MainActivity.activeCall = null;

        if(AppBootstrap.getInstance() != null)
        {
            AppBootstrap.getInstance().setInCall(false);
            AppBootstrap.getInstance().markCallEnded(true);
        }
        return "ok";
    }
}
