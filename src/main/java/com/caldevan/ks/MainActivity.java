/*
 * Sets up the three-page pager with the keypad shown first, starts OnClearFromRecentService,
 * listens for connectivity through the App_Sip_On application, and registers the account saved in
 * the "appsettings" preferences when the user is logged in. SIP events arrive as messages on
 * uiHandler; call states go on to DialFragment's handler and registration results go out as
 * REQUEST_UPDATE local broadcasts. A network change re-registers the stored account, dropping the
 * old one first. Device contacts are loaded with a CursorLoader and held here, with flags and a
 * FinishedCallback telling other screens when the cursor is ready.
 */
package com.caldevan.ks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.caldevan.R;
import com.caldevan.ks.callbacks.CompletionCallback;
import com.caldevan.ks.callbacks.FinishedCallback;
import com.caldevan.ks.dial.CallLogsFragment;
import com.caldevan.ks.dial.ContactsFragment;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.RegistrationStatus;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipCall;
import com.caldevan.ks.sip.SipManager;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;

/**
 * The main screen: contacts, the dial pad (page 1) and the call logs in a pager. It starts the
 * services, registers the stored account, loads the device contacts and passes the SIP events
 * of MyAppObserverService on to the dial page.
 */
public class MainActivity extends FragmentActivity implements Handler.Callback,
        LoaderManager.LoaderCallbacks<Cursor>, ConnectivityReceiver.ConnectivityListener {

    /**
     * Set in onCreate and never cleared in this class, so getInstance returns the most recently
     * created activity, or null before the first one.
     */
    private static MainActivity instance;
    /**
     * Built in onCreate on the main thread, so messages sent to it run there, in handleMessage.
     */
    public static Handler uiHandler;
    /**
     * The call placed from Call_activity; CallEndTask clears it when the call ends.
     */
    public static SipCall activeCall;
    /**
     * 0 while the network is up.
     */
    public static int networkState = 0;
    public static boolean serviceStopped = true;
    public ViewPager pager;
    /**
     * True between onResume and onPause; other code reads it through isInForeground.
     */
    private boolean inForeground;
    private Cursor contactsCursor;
    /**
     * True from onCreateLoader until onLoadFinished, so callers can tell that a contacts load is
     * still running.
     */
    private boolean loadingContacts;
    /**
     * Set by callers through setRefreshInProgress and cleared here only when a load finishes.
     */
    private boolean refreshInProgress;
    /**
     * Run by restartApp before the restart; while it is null, the restart happens without it.
     */
    private CompletionCallback completionCallback;
    /**
     * Told through onFinished each time a contacts load completes.
     */
    private FinishedCallback finishedCallback;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both statics are set before anything else in onCreate, so when the services below start
        // they already point at this activity.
        instance = this;
        uiHandler = new Handler(this);
        // Gives SettingsActivity a direct handle to this screen.
        SettingsActivity.mainActivity = this;
        setContentView(R.layout.activity_pager);

        pager = (ViewPager) findViewById(R.id.pager);
        // Each page's fragment is built here: 0 contacts, 1 dial pad, anything else call logs; the
        // page count and titles come from the titles array, so a new page needs both a title and a
        // branch.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            private final String[] titles = { "Contacts", "Keypad", "Call Logs" };

            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return new ContactsFragment();
                } else if (position == 1) {
                    return new DialFragment();
                }
                // Position 2, the last of the three titles, reaches this line.
                return new CallLogsFragment();
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Opens on the keypad, page index 1.
        pager.setCurrentItem(1);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        startService(new Intent(this, OnClearFromRecentService.class));
        ((App_Sip_On) getApplication()).setConnectivityListener(this);
        // false: at startup there is no earlier account to drop.
        registerStoredAccount(false);
    }

    /**
     * Nothing happens unless app_logout_status is "logged_in"; missing keys read as empty strings.
     */
    private void registerStoredAccount(boolean reRegister) {
        SharedPreferences prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        if (prefs.getString("app_logout_status", "").equals("logged_in")) {
            registerAccount(prefs.getString("opcode", ""), prefs.getString("username", ""),
                    prefs.getString("password", ""), prefs.getString("switchip", ""), reRegister);
        }
    }

    /**
     * Builds the account for the switch (the port stored with it, none for "0") and has
     * MyAppObserverService bring SIP up and register it. reRegister first drops an existing
     * account.
     */
    public void registerAccount(String opcode, String username, String password, String switchIp, boolean reRegister) {
        SharedPreferences prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        AppBootstrap bootstrap = AppBootstrap.getInstance();
        // The account already held by AppBootstrap is updated in place, so fields not set below
        // keep their values; only the first registration creates a new one.
        AccountInfo info = bootstrap.getAccountInfo() != null ? bootstrap.getAccountInfo() : new AccountInfo();
        info.setOpcode(opcode);
        info.setUsername(username);
        info.setPassword(password);
        info.setSwitchIp(switchIp);
        // With no stored port the value is "0", which the next step reads as no port.
        info.setPort(prefs.getString("switch_port", "0"));
        info.setBridgeip(prefs.getString("bridge_ip", ""));
        info.setBridgePort(prefs.getString("bridge_port", ""));
        bootstrap.setAccountInfo(info);

        // With switch "host" and port "5060", the domain is "host:5060", the ID URI
        // "sip:user@host:5060" and the registrar "sip:host:5060"; with port "0" they are "host",
        // "sip:user@host" and "sip:host".
        String domain = info.getPort().equals("0") ? switchIp : switchIp + ":" + info.getPort();
        AccountConfig config = new AccountConfig();
        config.setIdUri("sip:" + username + "@" + domain);
        config.getRegConfig().setRegistrarUri("sip:" + domain);
        // Digest credentials for any realm ("*"); data type 0 marks the password as plain text.
        config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", username, 0, password));
        bootstrap.setAccountConfig(config);

        SipManager.SipAccount account = bootstrap.getRegistrationHandler();
        // On re-registration the previous account is unregistered and deleted before the service
        // starts, so registration goes ahead with the new config rather than alongside the old
        // account.
        if (reRegister && account != null) {
            account.unregister();
            account.delete();
        }
        Intent intent = new Intent(this, MyAppObserverService.class);
        intent.setAction("from_login_activity");
        startService(intent);
    }

    /**
     * Ends the call in progress through the call screen, then starts this screen again.
     */
    public void restartApp(Context context) {
        // A null callback skips ending the call; the restart still runs.
        if (completionCallback != null) {
            completionCallback.onComplete(context, true);
        }
        Intent intent = new Intent(context, MainActivity.class);
        // The context may not be an activity, so NEW_TASK is required; CLEAR_TASK leaves only the
        // new MainActivity in that task, and finish then closes this instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        finish();
    }

    /**
     * what 2: a call's new state (CallInfo), handed to the dial page, as message 1 when it is an
     * incoming call. what 5: a registration result (RegistrationStatus); the dial page shows
     * its status, or the SIP code's message when it failed, and fetches the balance.
     */
    @Override
    public boolean handleMessage(Message m) {
        if (m.what == 2) {
            CallInfo ci = (CallInfo) m.obj;
            // A state message without a CallInfo is dropped.
            if (ci == null) {
                return true;
            }
            // When the dial page has no handler set, the call state is not passed on.
            if (DialFragment.uiHandler != null) {
                // Only the incoming state maps to 1; every other state, confirmed or disconnected
                // alike, maps to 2.
                int what = ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_INCOMING ? 1 : 2;
                Message.obtain(DialFragment.uiHandler, what, ci).sendToTarget();
            }
        } else if (m.what == 5) {
            RegistrationStatus status = (RegistrationStatus) m.obj;
            // The summary text is stored in AppBootstrap whatever the code was.
            AppBootstrap.getInstance().setStatusText(status.getMessage());
            Intent intent = new Intent("com.caldevan.DialActivity.REQUEST_UPDATE");
            intent.putExtra("Updation", true);
            // Any code beginning with "2", such as "200", counts as success and asks for the
            // balance; any other, such as "403", goes out as Error.
            if (status.getCode().startsWith("2")) {
                intent.putExtra("Balance", true);
            } else {
                intent.putExtra("Error", status.getCode());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        return true;
    }

    @Override
    public void onConnectivityChanged(boolean networkChanged) {
        // Any connectivity report clears the offline mark, but only a changed network re-registers
        // the stored account, with reRegister true.
        networkState = 0;
        if (networkChanged) {
            registerStoredAccount(true);
        }
    }

    @Override
    public void onOffline() {
        // 1 marks the device offline; the broadcast carries only Updation, with neither Balance
        // nor Error.
        networkState = 1;
        Intent intent = new Intent("com.caldevan.DialActivity.REQUEST_UPDATE");
        intent.putExtra("Updation", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void setCompletionCallback(CompletionCallback completionCallback) {
        this.completionCallback = completionCallback;
    }

    public void setFinishedCallback(FinishedCallback finishedCallback) {
        this.finishedCallback = finishedCallback;
    }

    public Cursor getContactsCursor() {
        return contactsCursor;
    }

    public void setContactsCursor(Cursor contactsCursor) {
        this.contactsCursor = contactsCursor;
    }

    public boolean isLoadingContacts() {
        return loadingContacts;
    }

    public boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    public void setRefreshInProgress(boolean refreshInProgress) {
        this.refreshInProgress = refreshInProgress;
    }

    public void refreshContacts() {
        // restartLoader with id 0 drops the current load and runs onCreateLoader again, so a
        // refresh always queries the contacts anew.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        loadingContacts = true;
        // Every column of the device contacts, sorted by display name from A to Z.
        return new CursorLoader(this, ContactsContract.Contacts.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns this cursor and closes it when it delivers a newer one or resets, so
        // holders of getContactsCursor must not use it after onLoaderReset.
        contactsCursor = cursor;
        loadingContacts = false;
        refreshInProgress = false;
        if (finishedCallback != null) {
            finishedCallback.onFinished(this, true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Cleared because the loader is about to close the cursor it delivered.
        contactsCursor = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so isInForeground is true only while this screen is resumed.
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }
}
