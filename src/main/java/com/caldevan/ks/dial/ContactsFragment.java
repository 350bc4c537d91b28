/*
 * Lists device contacts from a cursor owned by MainActivity and lets the user filter, clear and
 * refresh them. onAttach casts the host to MainActivity and registers this fragment as its
 * FinishedCallback. updateView reads the activity's current cursor and loading flag to choose
 * between the list, progress and no-data views. Typing in the search box queries the contacts
 * provider directly and hands the cursor to the activity, while an empty box, the clear icon and
 * resume restart the activity's loader 0 instead. Swipe-to-refresh and a local broadcast ask the
 * activity to refresh contacts, and requestUpdate notifies the call-log screen after a successful
 * result.
 */
package com.caldevan.ks.dial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.MainActivity;
import com.caldevan.ks.Utililties.DividerItemDecoration;
import com.caldevan.ks.Utililties.KeyboardUtils;
import com.caldevan.ks.callbacks.FinishedCallback;
import com.caldevan.ks.callbacks.ResultCallback;
import com.caldevan.ks.adapters.ContactsCursorAdapter;

public class ContactsFragment extends Fragment implements
        FinishedCallback, ResultCallback {

    private static ContactsFragment instance;

    private LinearLayout progressLayout;
    private TextView noDataView;
    private RecyclerView recyclerView;
    /**
     * Public and static, so it points to the box of the most recently created view.
     */
    public static EditText searchBox;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private ContactsCursorAdapter adapter;

    private Cursor cursor;
    private MainActivity activity;
    private BroadcastReceiver updateReceiver;
    private LocalBroadcastManager localBroadcastManager;

    static {
        // Lets AppCompat load vector drawables through resource IDs, such as the search icon set
        // as a compound drawable below.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Picks one of three states. A non-empty cursor shows the list with a fresh adapter. Otherwise
     * the activity's loading flag decides between the progress layout and the no-data text; a null
     * cursor counts as empty.
     */
    private void updateView() {
        cursor = activity.getContactsCursor();
        if (cursor != null && cursor.getCount() > 0) {
            adapter = new ContactsCursorAdapter(getActivity(), cursor);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            recyclerView.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        } else {
            if (activity.isLoadingContacts()) {
                progressLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
            } else {
                progressLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reacts only to intents whose Updation extra is true, and goes through
     * MainActivity.getInstance() rather than the attached activity.
     */
    private void createUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getBooleanExtra("Updation", false))
                    MainActivity.getInstance().refreshContacts();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, @Nullable ViewGroup container,
                  @Nullable Bundle savedInstanceState) {

        // With attachToRoot true, the returned view is the new LinearLayout wrapper holding the
        // inflated layout.
        View layoutView = mInflater.inflate(R.layout.contacts_activity, new LinearLayout(getActivity()), true);

        progressLayout = (LinearLayout) layoutView.findViewById(R.id.progressbar_layout);
        noDataView = (TextView) layoutView.findViewById(R.id.nodata);
        swipeRefresh = (SwipeRefreshLayout) layoutView.findViewById(R.id.contacts_swiperefresh_layout);

        recyclerView = (RecyclerView) layoutView.findViewById(R.id.contacts_recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext()));
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        // Add and remove animations each run for 1000 ms.
        itemAnimator.setAddDuration(1000);
        itemAnimator.setRemoveDuration(1000);
        recyclerView.setItemAnimator(itemAnimator);

        // Kept for requestUpdate, which sends through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        searchBox = (EditText) layoutView.findViewById(R.id.editTextView1);
        // The text watcher is attached only further down, so this reset runs no query.
        searchBox.setText("");

        // Tapping the clear icon at the right end empties the search box
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables() is the right-hand drawable, in left, top,
                // right, bottom order.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A zero right edge means the view has not been laid out yet, so the touch is
                    // left alone.
                    if (searchBox.getRight() == 0) {
                        return false;
                    }
                    if (searchBox.getCompoundDrawables() != null) {
                        if (searchBox.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                            if (searchBox.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds() != null) {
                                // The touch counts as a tap on the clear icon when it lands within
                                // the icon's width of the box's right edge. x and the width are
                                // both measured from the box's own left edge.
                                if (event.getX() >= (searchBox.getWidth() - searchBox
                                        .getCompoundDrawables()[DRAWABLE_RIGHT]
                                        .getBounds().width())) {
                                    // Example: in a 600 px wide box with a 48 px icon, any release
                                    // at x ≥ 552 clears. Clearing also restarts loader 0 with the
                                    // activity as callbacks to bring back the full list, then
                                    // hides the keyboard if it is accepting text. Returning true
                                    // consumes the touch.
                                    searchBox.setText("");
                                    activity.getSupportLoaderManager().restartLoader(0, null, activity);
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm.isAcceptingText()) {
                                        KeyboardUtils.hideKeyboard(getActivity());
                                    }

                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

                String val;
                // Non-empty text queries the contacts provider for names containing the text
                // anywhere. Example: "ann" matches "Anna" and "Joanne", since SQLite LIKE ignores
                // case for ASCII letters.
                if (editable.length() > 0) {

                    val = "display_name like ?";

                    Cursor cr = getActivity().getContentResolver().query(
                            ContactsContract.Contacts.CONTENT_URI, null, val,
                            new String[] { "%" + editable.toString().toLowerCase() + "%" },
                            ContactsContract.Contacts.DISPLAY_NAME + " ASC");

                    // A match replaces the activity's cursor and redraws. No match closes the new
                    // cursor and shows the no-data text, while the activity keeps its previous
                    // cursor.
                    if (cr != null && cr.getCount() > 0 && cr.moveToFirst()) {
                        activity.setContactsCursor(cr);
                        updateView();
                    } else {
                        if (cr != null) cr.close();
                        progressLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Empty text hands back to the activity's loader 0 for the full list.
                    activity.getSupportLoaderManager().restartLoader(0, null, activity);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            // Runs before afterTextChanged and shows the clear icon only while there is text; the
            // touch listener above looks for that icon.
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if (searchBox.getText().toString().length() > 0) {
                    searchBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
                } else {
                    searchBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                }
            }
        });
        // Empties the search first, then marks a refresh in progress so that onFinished keeps the
        // spinner going until the activity clears the flag.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                searchBox.setText("");
                activity.setRefreshInProgress(true);
                activity.refreshContacts();
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        createUpdateReceiver();
        updateView();
        return layoutView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host other than MainActivity throws ClassCastException here.
        this.activity = (MainActivity) activity;
        this.activity.setFinishedCallback(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Hides the keyboard for whichever view currently has focus, and does nothing when there is no
     * focused view or window token.
     */
    protected void hideKeyboard(boolean showInDialog) {
        Activity activity = getActivity();
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (input != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {

            input.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * A successful result is forwarded to the call-log screen as an update request.
     */
    @Override
    public void onResult(Context context, boolean success, @Nullable String message) {
        if (success) {
            requestUpdate(true);
        }
    }

    /**
     * When finished is true this first shows the progress layout, but updateView right after
     * replaces it with the list if the cursor has rows. The refresh spinner stops only once the
     * activity reports no refresh in progress.
     */
    @Override
    public void onFinished(Context context, boolean finished) {
        if (finished) {
            progressLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.GONE);
        }

        if (!activity.isRefreshInProgress()) {
            if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
        updateView();
    }

    /**
     * Sends the action that CallLogsFragment registers for, with the flag as its Updation extra;
     * that screen reloads only when the flag is true.
     */
    public void requestUpdate(boolean b) {
        Intent intent = new Intent("com.caldevan.CallLogsActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", b);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens on the contacts action; this pairs with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("com.caldevan.ContactsActivity.REQUEST_UPDATE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher is attached by now, so clearing the box on each resume runs
        // afterTextChanged's empty branch and restarts loader 0.
        searchBox.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Hides the keyboard when the fragment leaves its activity.
        hideKeyboard(false);
    }

}
