/*
 * Loads the call logs for the stored username with CallLogsLoadTask and shows them in a list, or
 * shows an empty-state text when the load fails. A static instance lets other screens reach this
 * activity. A local receiver listens for the AddUserActivity update action from onStart until
 * onDestroy. The logs reload after a successful result from a started activity and on each
 * onLoadStarted call.
 */
package com.caldevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevan.adapters.CallLogListAdapter;
import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.listeners.CallLogListener;
import com.caldevan.tasks.CallLogsLoadTask;

import java.util.ArrayList;
import java.util.List;

public class CallLogs_Activity extends Activity implements CallLogListener {
    private ListView listView;
    private CallLogListAdapter adapter;
    private List<CallLogEntry> callLogs;
     App_Sip_On app;

    String username = "";
    private SharedPreferences preferences = null;
    private BroadcastReceiver receiver;
    /**
     * Set in onCreate and never cleared, so getInstance returns null until the first onCreate and
     * afterwards the most recently created instance.
     */
    private static CallLogs_Activity instance = null;

    TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.call_logs_activity);
        app = ((App_Sip_On) getApplication());
        emptyView = (TextView) findViewById(R.id.calllogs_empty_tv);
        preferences = getSharedPreferences("appsettings", MODE_PRIVATE);
        username = preferences.getString("username", "");
        callLogs = new ArrayList<>();
        listView = (ListView) findViewById(R.id.call_logs_list);
        createReceiver();
        // Hidden while the first load runs; onCallLogsLoaded then decides whether the list or the
        // empty text is visible.
        emptyView.setVisibility(View.GONE);
        CallLogsLoadTask callLogsLoad = new CallLogsLoadTask(this, username, this);
        callLogsLoad.execute();

    }

    public static CallLogs_Activity getInstance() {
        return instance;
    }

    private void createReceiver() {
        receiver = new CallLogReceiver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unregistering first means repeated onStart calls leave a single registration of the
        // receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.caldevan.AddUserActivity.REQUEST_UPDATE"));
    }

    @Override
    public void onLoadStarted() {
        // Every call starts a new load task, and earlier tasks are not cancelled here.
        CallLogsLoadTask callLogsLoad = new CallLogsLoadTask(this, username, this);
        callLogsLoad.execute();

    }

    @Override
    public void onCallLogsLoaded(Context context, boolean result, List<CallLogEntry> callLogs) {
        if (result) {
            this.callLogs.clear();
            this.callLogs = callLogs;
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is rebuilt around the new list, with this activity as listener and the
            // stored username.
            adapter = new CallLogListAdapter(this, this.callLogs, this, username);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Reloads whenever the returned "result" extra is true, whatever the request code was.
            boolean result = intent.getExtras().getBoolean("result");
            if (result) {
                emptyView.setVisibility(View.GONE);
                CallLogsLoadTask callLogsLoad = new CallLogsLoadTask(this, username, this);
                callLogsLoad.execute();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back shows MainActivity's sign-out dialog instead of finishing; with no MainActivity
        // instance, back does nothing.
        if(MainActivity.getInstance() != null){
            MainActivity.getInstance().showSignOutDialog();
        }
    }
}
