/*
 * Hosts the main screen as a TabActivity with four tabs (dial, call logs, contacts, more), each
 * running its own activity. The tabs are coloured from the appsettings values that
 * Login_Activity.saveSettings stores. A static handler and instance let other classes reach this
 * screen: Login_Activity posts to handler and uses getInstance as a dialog context, and
 * handleMessage relays call and status messages to Dial_Activity.uiHandler. onStart and onDestroy
 * set App_Sip_On.isAppInForeground. onResume makes sure MyAppObserverService is running and closes
 * the login screen. Pressing Back asks for sign-out confirmation instead of leaving.
 */
package com.caldevan;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipCall;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;

public class MainActivity extends TabActivity implements Handler.Callback {

    public TabHost tabHost;

    public static SipCall activeCall = null;
    public static AppBootstrap accountHolder = null;
    public static AccountConfig accountConfig = null;
    SharedPreferences prefs;
    int screenWidth;

    public static boolean isForeground = false;

    /**
     * Static so other classes can post to it. It is created in onCreate with this activity as the
     * callback.
     */
    public static Handler handler = null;
    LoadingDialogHelper dialog;
    App_Sip_On app;
    private TextView tabLabel;

    static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Builds a two-button confirmation dialog from alertdialog_okcancel_layout that touches
     * outside it cannot dismiss. The OK and Cancel actions go to ExitOkListener and
     * ExitCancelListener, each given this activity and the dialog.
     */
    private void showExitDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alertdialog_okcancel_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        TextView titletxt = (TextView) dialog.findViewById(R.id.dialogtitle_textview);
        TextView messagetxt = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        Button ok = (Button) dialog.findViewById(R.id.dialogok_button);
        Button cancel = (Button) dialog.findViewById(R.id.dialogcancel_button);
        titletxt.setText(title);
        messagetxt.setText(message);
        ok.setOnClickListener(new ExitOkListener(this, dialog));
        cancel.setOnClickListener(new ExitCancelListener(this, dialog));
        dialog.show();
    }

    private Intent serviceIntent = null;

    /**
     * Same check as in Login_Activity, but the class name must match exactly, including case.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads theme colours from appsettings into App_Sip_On, using a fixed default for each missing
     * key. The setters after setGradientColors set the same values again, because getString
     * returns the same default when a key is absent.
     */
    private void applyTheme() {
        String s_color = "#003399";
        String e_color = "#66CBFF";
        if (prefs.contains("bg_gradient_start")) {
            s_color = prefs.getString("bg_gradient_start", "#003399");
        }
        if (prefs.contains("bg_gradient_end")) {
            e_color = prefs.getString("bg_gradient_end", "#66CBFF");
        }
        if (prefs.contains("footer_color")) {
            app.setFooterColor(prefs.getString("footer_color", "#003399"));
        } else {
            app.setFooterColor("#003399");
        }
        if (prefs.contains("tab_normal_color")) {
            app.setTabNormalColor(prefs.getString("tab_normal_color", "#00A99D"));
        } else {
            app.setTabNormalColor("#00A99D");
        }

        if (prefs.contains("tab_selected_color")) {
            app.setTabSelectedColor(prefs.getString("tab_selected_color", "#005952"));
        } else {
            app.setTabSelectedColor("#005952");
        }
        if (prefs.contains("tab_content_color")) {
            app.setTabContentColor(prefs.getString("tab_content_color", "#FFFFFF"));
        } else {
            app.setTabContentColor("#FFFFFF");
        }
        // The header_text key is passed to setHeaderTextColor, so the value saveSettings stores
        // under header_text is used as a colour string.
        if (prefs.contains("header_text")) {
            app.setHeaderTextColor(prefs.getString("header_text", "#003399"));
        } else {
            app.setHeaderTextColor("#003399");
        }

        if (prefs.contains("header_color")) {
            app.setHeaderColor(prefs.getString("header_color", "#FFFFFF"));
        } else {
            app.setHeaderColor("#FFFFFF");
        }


        // The gradient start and end are only applied here, together as a pair.
        app.setGradientColors(s_color, e_color);
        app.setFooterColor(prefs.getString("footer_color", "#003399"));
        app.setTabNormalColor(prefs.getString("tab_normal_color", "#00A99D"));
        app.setTabSelectedColor(prefs.getString("tab_selected_color", "#005952"));
        app.setTabContentColor(prefs.getString("tab_content_color", "#FFFFFF"));
        app.setHeaderTextColor(prefs.getString("header_text", "#003399"));
        app.setHeaderColor(prefs.getString("header_color", "#FFFFFF"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /* Calling the Handler */
        handler = new Handler(this);
        // handler and instance are set before super.onCreate, so other code can post to the
        // handler while creation is still running. Queued messages are handled on the main thread
        // after the current work finishes.
        instance = this;
        /* normal onCreate process */
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Used below to give each of the four tabs a quarter of the screen width.
        screenWidth = displayMetrics.widthPixels;

        app = (App_Sip_On) getApplication();
        prefs = getSharedPreferences("appsettings", MODE_PRIVATE);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Each tab inflates the same tab_layout indicator, sets its own icon and label, and
        // launches its own activity as content.
        TabHost.TabSpec spec1 = tabHost.newTabSpec("First Tab");
        View tabIndicator = LayoutInflater.from(this).inflate(
                R.layout.tab_layout, tabHost.getTabWidget(), false);
        ImageView tab_image = (ImageView) tabIndicator.findViewById(R.id.image);
        tab_image.setImageResource(R.drawable.dial_call);
        TextView t = (TextView) tabIndicator.findViewById(R.id.txttab);
        t.setText("DIAL");
        spec1.setIndicator(tabIndicator);
        spec1.setContent(new Intent(this, Dial_Activity.class));

        TabHost.TabSpec spec2 = tabHost.newTabSpec("Second Tab");
        View tabIndicator2 = LayoutInflater.from(this).inflate(
                R.layout.tab_layout, tabHost.getTabWidget(), false);
        tab_image = (ImageView) tabIndicator2.findViewById(R.id.image);
        tab_image.setImageResource(R.drawable.call_logs);
        t = (TextView) tabIndicator2.findViewById(R.id.txttab);
        t.setText("CALL LOGS");
        spec2.setIndicator(tabIndicator2);
        spec2.setContent(new Intent(this, CallLogs_Activity.class));

        TabHost.TabSpec spec3 = tabHost.newTabSpec("Third tab");
        View tabIndicator3 = LayoutInflater.from(this).inflate(
                R.layout.tab_layout, tabHost.getTabWidget(), false);
        tab_image = (ImageView) tabIndicator3.findViewById(R.id.image);
        tab_image.setImageResource(R.drawable.contacts);
        t = (TextView) tabIndicator3.findViewById(R.id.txttab);
        t.setText("CONTACTS");
        spec3.setIndicator(tabIndicator3);
        spec3.setContent(new Intent(this, Contacts_Activity.class));

        TabHost.TabSpec spec4 = tabHost.newTabSpec("Fourth Tab");
        View tabIndicator4 = LayoutInflater.from(this).inflate(
                R.layout.tab_layout, tabHost.getTabWidget(), false);
        tab_image = (ImageView) tabIndicator4.findViewById(R.id.image);
        tab_image.setImageResource(R.drawable.more);
        t = (TextView) tabIndicator4.findViewById(R.id.txttab);
        t.setText("MORE");
        spec4.setIndicator(tabIndicator4);
        spec4.setContent(new Intent(this, More_Activity.class));

        /** Add tabs to the TabHost to display. */
        tabHost.addTab(spec1);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);
        tabHost.addTab(spec4);


        // Must run before the loop below, which reads the tab colours back from App_Sip_On.
        applyTheme();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
        }
        tabHost.getTabWidget().setDividerDrawable(R.drawable.line);
        // Tab 0 gets the selected colour and the others the normal colour, with fixed values when
        // the stored colour is null or empty. Color.parseColor throws IllegalArgumentException for
        // any other string it cannot parse. Each tab is screenWidth / 4 wide, e.g. 1080 px gives
        // 270 px; integer division drops any remainder.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            if (i == 0) {
                if (app.getTabSelectedColor() != null && !(app.getTabSelectedColor().isEmpty())) {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(app.getTabSelectedColor()));
                } else {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#005952"));
                }

                tabLabel = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.txttab);
                tabLabel.setTextColor(Color.WHITE);
            } else {
                if (app.getTabNormalColor() != null && !(app.getTabNormalColor().isEmpty())) {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(app.getTabNormalColor()));
                } else {
                    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#00A99D"));
                }

                tabLabel = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.txttab);
                tabLabel.setTextColor(Color.parseColor("#FFFFFF"));
            }

            tabHost.getTabWidget().getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 4, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // setCurrentTab(0) keeps the open tab in line with the selected colour given to tab 0
        // above.
        tabHost.setOnTabChangedListener(new TabChangeListener(this));
        tabHost.setCurrentTab(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set in onStart and cleared only here, so it stays true while this activity
        // is stopped but not destroyed.
        App_Sip_On.isAppInForeground = false;
    }

    protected void showSignOutDialog() {
        showExitDialog(this, "Exit", "Are you sure you want to signout?");
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always shows the sign-out confirmation.
        showSignOutDialog();
    }

    @Override
    public boolean handleMessage(Message m) {
        // Relays keep the same what codes: 2 carries a CallInfo and 3 carries a status string.
        // Each is dropped when the dial tab has not set uiHandler.
        if (m.what == 2) { // Forward call info to the dial tab
            CallInfo ci = (CallInfo) m.obj;
            if (Dial_Activity.uiHandler != null) {
                Message msg = Message.obtain(Dial_Activity.uiHandler, 2, ci);
                msg.sendToTarget();
            }
        } else if (m.what == 3) { // Forward status text to the dial tab
            String regStatus = (String) m.obj;

            if (Dial_Activity.uiHandler != null) {
                Message msg = Message.obtain(Dial_Activity.uiHandler, 3, regStatus);
                msg.sendToTarget();
            }
        } else {
            // Any other what value, including the 12 that Login_Activity.startLoginSession sends,
            // returns false, so the Handler's own handleMessage runs instead.
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the observer service again if it is not running, with the action
        // dont_call_app_init. Login_Activity.handleMessage compares an event's action against this
        // same string.
        if (!isServiceRunning(MyAppObserverService.class)) {
            serviceIntent = new Intent(this, MyAppObserverService.class);
            serviceIntent.setAction("dont_call_app_init");
            getApplicationContext().startService(serviceIntent);
        }

        // Closes the login screen whenever this screen resumes. getInstance is non-null once
        // Login_Activity has been created.
        if (Login_Activity.getInstance() != null) {
            Login_Activity.getInstance().finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every start. Login_Activity.handleMessage branches on
        // App_Sip_On.isAppInForeground() to decide which screen reports registration results.
        App_Sip_On.isAppInForeground = true;
    }
}
