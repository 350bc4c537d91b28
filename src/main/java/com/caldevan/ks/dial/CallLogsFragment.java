/*
 * Shows the stored call log in a RecyclerView and keeps it current. Loading goes through
 * LoadCallLogsTask, whose result arrives in onLoaded; there the list and adapter are swapped and
 * the empty view, list and delete-all button are toggled. A local broadcast receiver, registered
 * in onStart, starts AddCallLogTask when a number is reported and a reload when an update is
 * requested, and both tasks get the static instance as callback. onCreate must run before
 * onCreateView, since the first adapter is built on the list it creates.
 */
package com.caldevan.ks.dial;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.Utililties.DividerItemDecoration;
import com.caldevan.ks.adapters.CallLogRecyclerAdapter;
import com.caldevan.ks.callbacks.ContactsCallback;
import com.caldevan.ks.callbacks.ResultCallback;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.tasks.AddCallLogTask;
import com.caldevan.ks.tasks.LoadCallLogsTask;

import java.util.ArrayList;
import java.util.List;

public class CallLogsFragment extends Fragment implements
        ContactsCallback, ResultCallback {
    App_Sip_On app;
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private FloatingActionButton deleteAllFab;
    private CallLogRecyclerAdapter adapter;
    /**
     * Created empty in onCreate. onLoaded replaces it with the task's list rather than filling it.
     */
    private List<CallLogEntry> callLogs;
    private BroadcastReceiver updateReceiver;
    private LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate(Bundle) and passed to the tasks started by the receiver as their callback.
     */
    private static CallLogsFragment instance;
    private SharedPreferences preferences = null;

    /**
     * Builds a title-less dialog with a transparent background from the ok/cancel layout. Only OK
     * deletes, and touches outside do not dismiss it.
     */
    private void showDeleteAllDialog() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogView = inflater.inflate(R.layout.alertdialog_okcancel_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tv = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        tv.setText("Delete All?");

        Button okButton = (Button) dialog.findViewById(R.id.dialogok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                deleteAllCallLogs();
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.dialogcancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens a DAO for this one call and closes the helper and database afterwards. On success it
     * hides the list and button and shows the empty view. When nothing was deleted, the current
     * views stay as they are.
     */
    private void deleteAllCallLogs() {
        CallLogDao dataSource = new CallLogDao(getActivity());
        dataSource.open();
        boolean deleted = dataSource.deleteAllCallLogs();

        if (deleted) {

            emptyView.setVisibility(View.VISIBLE);
            deleteAllFab.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);

        } else {
            Snackbar.make(
                    coordinatorLayout,
                    "No Internet Connection",
                    Snackbar.LENGTH_LONG);
        }

        dataSource.closeHelper();
        dataSource.closeDatabase();
    }

    /**
     * Only one action runs per intent: a non-empty addednumber extra takes precedence over the
     * Updation flag.
     */
    private void createUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("addednumber")
                        && intent.getStringExtra("addednumber") != null
                        && intent.getStringExtra("addednumber").length() > 0) {
                    String calllog_number = intent.getStringExtra("addednumber");
                    // instance is the most recently created fragment, so the task reports to it
                    // rather than to the receiver's own fragment.
                    new AddCallLogTask(getActivity(), calllog_number, instance).execute();
                } else {
                    if (intent.getBooleanExtra("Updation", false)) {
                        new LoadCallLogsTask(getActivity(), instance).execute();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {
        // With attachToRoot true, inflate returns the new LinearLayout wrapper rather than the
        // layout's own root, so that wrapper becomes the fragment's view.
        View layoutView = inflater.inflate(R.layout.call_logs_activity, new LinearLayout(getActivity()), true);

        coordinatorLayout = (CoordinatorLayout) layoutView.findViewById(R.id.callLogs_coordinatorLayout);

        deleteAllFab = (FloatingActionButton) layoutView.findViewById(R.id.deleteallCallogs_fab);
        deleteAllFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAllDialog();
            }
        });
        emptyView = (TextView) layoutView.findViewById(R.id.calllogs_empty_tv);

        recyclerView = (RecyclerView) layoutView.findViewById(R.id.calllogs_listview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext()));

        // The receiver is only created here. It is registered in onStart, so broadcasts sent
        // before onStart are not received.
        createUpdateReceiver();
        emptyView.setVisibility(View.GONE);

        // Starts with the empty list created in onCreate(Bundle). onLoaded replaces both the list and the
        // adapter.
        adapter = new CallLogRecyclerAdapter(getActivity(), callLogs, this);
        recyclerView.setAdapter(adapter);

        // This is the initial load; onLoaded then shows the rows or the empty view.
        new LoadCallLogsTask(getActivity(), this).execute();

        return layoutView;
    }

    @Override
    public void onLoadStarted() {
        new LoadCallLogsTask(getActivity(), this).execute();
    }

    @Override
    public void onResult(Context context, boolean success, @Nullable String message) {
        // A reload needs both success and a non-null message; a success with no message changes
        // nothing.
        if (success && message != null) {

            new LoadCallLogsTask(getActivity(), this).execute();
        }
    }

    @Override
    public void onLoaded(Context context, boolean success, List<CallLogEntry> data) {
        if (success) {

            // Clearing empties the list the old adapter still holds, before the new list takes its
            // place. A new adapter is then set rather than updating the old one.
            callLogs.clear();
            callLogs = data;

            emptyView.setVisibility(View.GONE);
            deleteAllFab.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            adapter = new CallLogRecyclerAdapter(getActivity(), callLogs, this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } else {
            // A failed load shows the empty view and hides the list and button.
            emptyView.setVisibility(View.VISIBLE);
            deleteAllFab.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment overwrites instance, so tasks started from the receiver report to the
        // latest one.
        instance = this;
        app = (App_Sip_On) getActivity().getApplication();
        preferences = getActivity().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        callLogs = new ArrayList<CallLogEntry>();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for the action that ContactsFragment.requestUpdate broadcasts. Registration here
        // pairs with the unregister in onDestroy().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.caldevan.CallLogsActivity.REQUEST_UPDATE"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }
}
