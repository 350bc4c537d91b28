/*
 * Collects an operator code, username and password, stores them in the "appsettings" preferences
 * and registers the SIP account. Pressing submit validates the three fields. If MainActivity holds
 * an active call it offers a relaunch; otherwise startRegistration tears down any existing account
 * through applyAccountSettings and posts an authentication request. On an "Authenticated" reply,
 * saveSettings stores the decoded server values, login registers the account and the screen
 * closes. Every failure path re-enables submit, sets "user_auth_failes" and reports the message
 * both as a snackbar and as a local broadcast to the main screen. The static mainActivity
 * reference and App_Sip_On.isRegistered are shared with the rest of the app.
 */
package com.caldevan.ks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.Utililties.KeyboardUtils;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.callbacks.ApiService;
import com.caldevan.ks.model.AuthResponse;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;

import java.io.UnsupportedEncodingException;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.StringVector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsActivity extends Activity implements View.OnClickListener
{
    private TextView cancelButton;
    private TextView submitButton;
    private ImageView backButton;
    private EditText usernameField;
    private EditText passwordField;
    private EditText opcodeField;
    /**
     * Points at the "appsettings" file. The success path in authenticate rebinds it to the same
     * file through MainActivity's context before saveSettings writes.
     */
    private SharedPreferences prefs;
    private TextView footerTextView;
    private TextView titleTextView;
    private LoadingDialogHelper progressDialog;
    private App_Sip_On app;
    /**
     * True while the password shows as plain text. The touch listener sets it, and hidePassword
     * clears it.
     */
    private boolean passwordVisible = false;
    /**
     * Taken from the "isvpnFailed" intent extra. When true, a successful authentication still
     * saves settings but skips login and just closes the screen.
     */
    private boolean vpnFailed = false;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Read from the "saveLogin" preference in onCreate and copied into the new AccountInfo after a
     * successful authentication.
     */
    private boolean saveLogin;
    /**
     * Assigned outside this class. login uses it to register a fresh account when the registration
     * handler cannot simply register again.
     */
    public static MainActivity mainActivity;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read from the "contact_name" intent extra; it only changes the button and title text to
     * "Reset".
     */
    private boolean isReset = false;


    /**
     * Builds a titleless dialog that a touch outside cannot close. Its OK button closes it and
     * asks MainActivity to restart the app from this activity; it is shown when registration is
     * requested during an active call.
     */
    private void showMessageDialog(Context context,String message)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView dialogText = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        dialogText.setText(message);
        Button dialogOkButton = (Button) dialog.findViewById(R.id.dialogok_button);
        dialogOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                MainActivity.getInstance().restartApp(SettingsActivity.this);
            }
        });
        dialog.show();
    }

    /**
     * Uses the same layout as showMessageDialog, but the text reads "title:\nmessage" and OK only
     * closes the dialog, for example "Login Alert:\nPlease provide valid Switch IP".
     */
    private void showTitledDialog(Context context, String title, String message)
    {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView dialogText = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        dialogText.setText(title + ":\n"+ message);
        Button dialogOkButton = (Button) dialog.findViewById(R.id.dialogok_button);
        dialogOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Masks the text again and shows the closed-eye icon. The caret moves to the end only when the
     * passed password is non-empty, because the masking change would otherwise leave it at the
     * start.
     */
    private void hidePassword(String password)
    {
        passwordVisible = false;
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
        if (password != null && password.length() > 0)
            passwordField.setSelection(passwordField.getText().toString().length());
    }

    /**
     * The raw field values are committed before connectivity is checked, so they persist even when
     * offline. Submit stays disabled while the request runs, and only the failure paths in
     * authenticate enable it again.
     */
    private void startRegistration()
    {
        submitButton.setEnabled(false);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("opcode", opcodeField.getText().toString());
        editor.putString("username", usernameField.getText().toString());
        editor.putString("password",passwordField.getText().toString());
        editor.commit();

        if (ConnectivityChecker.getInstance(app).isConnected())
        {
            progressDialog = LoadingDialogHelper.show(SettingsActivity.this, "Registering, Please wait", true,true,null);
            // An existing account is torn down and marked as registering before authentication
            // starts, so the new credentials replace the old registration rather than adding to
            // it.
            if(AppBootstrap.getInstance() != null && AppBootstrap.getInstance().getAccountInfo() != null)
            {
                applyAccountSettings();
            }
            // The values sent here are trimmed, while the copies stored just above keep any
            // surrounding spaces.
            authenticate(opcodeField.getText().toString().trim(), usernameField.getText().toString().trim(), passwordField.getText().toString().trim());
        }
        else
        {
            submitButton.setEnabled(true);
            showSnackbar("No Internet Connection");
        }
    }
    /*
 * Displays snackbar messages
 */
    private void showSnackbar(String error)
    {
        final Snackbar snackbar = Snackbar.make(coordinatorLayout, error, Snackbar.LENGTH_LONG);
        // snackbar_text is the design library's message view; it is recolored to the app colour.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(SettingsActivity.this,R.color.appcolor));
        // The duration from the integer resource replaces the LENGTH_LONG passed to make.
        int time = getResources().getInteger(R.integer.snackbar_time);
        snackbar.setDuration(time);
        snackbar.setAction("Dismiss", new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                snackbar.dismiss();
            }

        });
        snackbar.setActionTextColor(Color.RED);
        snackbar.show();
    }

    /**
     * Refreshes the bootstrap's AccountInfo from values stored by saveSettings and rewrites the
     * SIP proxy list. It then deletes the current account, unregisters, sets the logout status to
     * "Registering..." and broadcasts that status to the main screen.
     */
    private void applyAccountSettings()
    {
        if(AppBootstrap.getInstance() != null)
        {
            prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);

            if (AppBootstrap.getInstance().getAccountInfo() != null)
            {
                AccountInfo info = AppBootstrap.getInstance().getAccountInfo();

                String bridgeStatus = prefs.getString("bridge_status", "");
                // saveSettings stores bridge_status as a decoded string. It is parsed to an int
                // here, and the proxy choice below compares the same string with "0".
                info.setBridgeStatus(Integer.parseInt(bridgeStatus));
                info.setKeepAliveInterval(prefs.getInt("kai", 0));

                // ep and rep each hold three dash-separated costs in the order normal, special,
                // premium. For example, "5-10-20" gives 5, 10 and 20, while the stored default "0"
                // leaves all three at zero.
                String ep = prefs.getString("ep", "0");
                String[] ep_cost = {"0", "0", "0"};
                if (!ep.equals("0"))
                    ep_cost = ep.split("-");
                info.setDirectCallNormalCost(Integer.parseInt(ep_cost[0]));
                info.setDirectCallSpecialCost(Integer.parseInt(ep_cost[1]));
                info.setDirectCallPremiumCost(Integer.parseInt(ep_cost[2]));

                String rep = prefs.getString("rep", "0");
                String[] rep_cost = {"0", "0", "0"};
                if (!rep.equals("0"))
                    rep_cost = rep.split("-");
                info.setCallbackNormalCost(Integer.parseInt(rep_cost[0]));
                info.setCallbackSpecialCost(Integer.parseInt(rep_cost[1]));
                info.setCallbackPremiumCost(Integer.parseInt(rep_cost[2]));

                info.setPulseTime(Integer.parseInt(prefs.getString("pt", "0")));


                AppBootstrap.getInstance().setAccountInfo(info);

                if(AppBootstrap.getInstance() != null && AppBootstrap.getInstance().getAccount() != null)
                {
                    AccountConfig config = AppBootstrap.getInstance().getAccountConfig();

                    if (bridgeStatus != null && bridgeStatus.equalsIgnoreCase("0"))
                    {
                        if (config.getSipConfig() != null && config.getSipConfig().getProxies().size() > 0)
                            config.getSipConfig().getProxies().clear();
                    }
                    else
                    {
                        if (config.getSipConfig() != null && config.getSipConfig().getProxies().size() > 0)
                            config.getSipConfig().getProxies().delete();

                        StringVector proxies = new StringVector();
                        proxies.clear();
                        proxies.add("sip:" + info.getBridgeip() + ":" + info.getBridgePort());
                        config.getSipConfig().setProxies(proxies);
                    }
                }
            }
            // The account is deleted only after its config has been edited; login registers again
            // afterwards.
            if(AppBootstrap.getInstance().getAccount() != null)
            {
                AppBootstrap.getInstance().getAccount().delete();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_logout_status", "Registering...");
            editor.commit();
            if(AppBootstrap.getInstance().getRegistrationHandler() != null)
            {
                AppBootstrap.getInstance().getRegistrationHandler().unregister();
            }
            AppBootstrap.getInstance().setStatusText(null);
            // The broadcast lets the main screen show the registering state at once, before any
            // server reply arrives.
            broadcastUpdate(true,"Registering...");
        }
    }

    /**
     * When a registration handler exists and no account is registered, it registers through that
     * handler. Otherwise mainActivity registers a new account from the trimmed fields and the
     * stored switch IP. In both cases, whenever the device is online, the logout status becomes
     * "logged_in" right after that call returns.
     */
    public void login()
    {
        if (ConnectivityChecker.getInstance(app).isConnected())
        {
            if(AppBootstrap.getInstance().getRegistrationHandler() != null && AppBootstrap.getInstance().getRegisteredAccount() == null)
                AppBootstrap.getInstance().getRegistrationHandler().register();

            else
            {
                String switchIp = prefs.getString("switchip", "");
                mainActivity.registerAccount(opcodeField.getText().toString().trim(), usernameField.getText().toString().trim(), passwordField.getText().toString().trim(), switchIp,false);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_logout_status","logged_in");
            editor.commit();
        }
        else
        {
            showSnackbar("No Internet Connection");
        }

    }

    /**
     * Sends only the operator code, the platform from the ostype string resource and the fixed app
     * name as Base64-encoded JSON. For opcode 123 the plain text is {"opcode": "123", "platform":
     * "<ostype>","appname":"uae"}. Username and password are not sent; the reply callbacks use
     * them only to store and register after success.
     */
    public void authenticate(String opcode, String username, String password)
    {
        ApiService apiService = app.getRetrofit().create(ApiService.class);
        String plainText = "{\"opcode\": \""+opcode+"\", \"platform\": \""+getResources().getString(R.string.ostype)+"\",\"appname\":\"uae\"}";
        // UTF-8 is always supported on Android, so the empty-array fallback is not reached in
        // practice.
        byte[] data = new byte[0];
        try
        {
            data = plainText.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        String base64EncodedData = Base64.encodeToString(data, Base64.DEFAULT);

        // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline. trim strips
        // only the leading and trailing whitespace, so breaks inside a long payload remain.
        Call<AuthResponse> call = apiService.getCustomerDetails(base64EncodedData.trim());
        call.enqueue(new Callback<AuthResponse>()
        {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response)
            {
                // Any exception while handling the reply, such as a null field reaching trim,
                // lands in the catch below and is reported as Authentication Failed.
                try
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                    if (response != null && response.body() != null)
                    {
                        AuthResponse authResponse = response.body();

                        String statusMsg = "";

                        // The status message arrives Base64-encoded. A missing or empty one leaves
                        // statusMsg as "", which later takes the "No response from server" branch.
                        if(authResponse.getStatusMessage() != null && !authResponse.getStatusMessage().equalsIgnoreCase(""))
                            statusMsg = App_Sip_On.decodeBase64(authResponse.getStatusMessage());

                        //If Authentication successful
                        if (statusMsg != null && statusMsg.equalsIgnoreCase("Authenticated"))
                        {
                            String switchIp = App_Sip_On.decodeBase64(authResponse.getSwitchIp());

                            // A blank decoded switch IP counts as a failed login, even when the
                            // server said Authenticated.
                            if(switchIp != null && !switchIp.trim().equalsIgnoreCase(""))
                            {
                                prefs = MainActivity.getInstance().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
                                // The values are passed still encoded, except for trimming;
                                // saveSettings decodes them itself.
                                saveSettings(
                                        opcode,
                                        username,
                                        password,
                                        authResponse.getSwitchIp().trim(),
                                        authResponse.getSwitchPort().trim(),
                                        authResponse.getBridgeIp().trim(),
                                        authResponse.getBridgePort().trim(),
                                        authResponse.getHeaderText(),
                                        authResponse.getFooterColor(),
                                        authResponse.getBgGradientStart(),
                                        authResponse.getTabSelectedColor(),
                                        authResponse.getTabNormalColor(),
                                        authResponse.getHeaderFontSize(),
                                        authResponse.getTabContentColor(),
                                        authResponse.getBridgeStatus(),
                                        authResponse.getPulseTime(),
                                        authResponse.getEp(),
                                        authResponse.getDspo(),
                                        authResponse.getDrpo(),
                                        authResponse.getRep(),
                                        authResponse.getKai(),
                                        authResponse.getVip(),
                                        authResponse.getVuName(),
                                        authResponse.getVpwd(),
                                        authResponse.getIvr(),
                                        authResponse.getFooterText(),
                                        authResponse.getBallink()
                                );
                                submitButton.setEnabled(false);

                                // The decoded header text becomes the app's SIP user.
                                String sip_user = App_Sip_On.decodeBase64(authResponse.getHeaderText());

                                app.setSipUser(sip_user);

                                // A fresh AccountInfo replaces the one applyAccountSettings filled
                                // in. This code sets only the credentials and the saveLogin flag
                                // on it.
                                AccountInfo info = new AccountInfo();
                                info.setOpcode(opcodeField.getText().toString().trim());
                                info.setUsername(username);
                                info.setPassword(password);
                                info.setSaveLogin(saveLogin);
                                app.setSipConfig(info);

                                // Set before branching; the failed-VPN branch below clears it
                                // again.
                                app.setReRegisterNeeded(true);

                                AppBootstrap.getInstance().setAccountInfo(info);

                                if (!vpnFailed)
                                {
                                    login();

                                    // The loading dialog is handed to the application object, so a
                                    // reference to it survives this activity finishing below.
                                    app.setLoadingDialogHelper(progressDialog);

                                    // Switches the main screen's pager to page 1 with animation
                                    // before this screen closes.
                                    if (MainActivity.getInstance().pager != null)
                                        MainActivity.getInstance().pager.setCurrentItem(1, true);

                                    finish();
                                }
                                else
                                {
                                    // On the failed-VPN path nothing is registered. Both this
                                    // screen's dialog and the application's dialog are dismissed,
                                    // and the application's reference is cleared.
                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    if (App_Sip_On.getInstance() != null && App_Sip_On.getInstance().getProgressDialog() != null)
                                    {
                                        App_Sip_On.getInstance().getProgressDialog().dismiss();
                                        App_Sip_On.getInstance().setProgressDialog(null);
                                    }
                                    app.setReRegisterNeeded(false);
                                    finish();
                                }
                            }
                            else
                            {
                                submitButton.setEnabled(true);
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                                showTitledDialog(SettingsActivity.this,"Login Alert","Please provide valid Switch IP");
                            }

                        }
                        else
                        {
                            submitButton.setEnabled(true);
                            if (progressDialog != null)
                            {
                                progressDialog.dismiss();
                            }

                            // Records the failed authentication and turns off saveLogin in the
                            // stored preferences.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("user_auth_failes",true);
                            editor.putBoolean("saveLogin",false);
                            editor.commit();

                            // Three cases are handled: "Invalid operator", an empty status, and
                            // any other server text, which is shown unchanged. Each one is also
                            // sent to the main screen through broadcastUpdate.
                            if (authResponse != null && statusMsg != null)
                            {
                                if (authResponse != null && statusMsg.equalsIgnoreCase("Invalid operator"))
                                {
                                    showSnackbar("Invalid operator");
                                    opcodeField.requestFocus();

                                    broadcastUpdate(true,"Invalid operator");
                                }
                                else if (authResponse != null && statusMsg.equalsIgnoreCase(""))
                                {
                                    showSnackbar("No response from server");
                                    opcodeField.requestFocus();

                                    broadcastUpdate(true,"No response from server");
                                }
                                else
                                {
                                    opcodeField.requestFocus();
                                    showSnackbar(statusMsg); //show message

                                    broadcastUpdate(true,statusMsg);
                                }
                            }
                            else
                            {
                                showSnackbar("Authentication Failed");
                                broadcastUpdate(true,"Authentication Failed");
                            }
                        }
                    }
                    else
                    {
                        // Reached when the response has no body, which Retrofit gives for non-2xx
                        // HTTP statuses.
                        if (progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }

                        submitButton.setEnabled(true);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("user_auth_failes",true);
                        editor.commit();

                        broadcastUpdate(true,"No response from server");
                        showSnackbar("No response from server");
                    }
                }
                catch (Exception e)
                {
                    // The flag and the messages match the other failure paths, so the main screen
                    // sees the same "Authentication Failed" state.
                    e.printStackTrace();

                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("user_auth_failes",true);
                    editor.commit();

                    submitButton.setEnabled(true);
                    broadcastUpdate(true,"Authentication Failed");
                    showSnackbar("Authentication Failed");
                }

            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t)
            {
                // Retrofit calls this for network failures or errors while building the request or
                // reading the reply. A message containing "Connection timed out" gets a
                // connectivity hint; anything else shows Authentication Failed.
                Log.v("error", call.toString());

                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                submitButton.setEnabled(true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("user_auth_failes",true);
                editor.commit();

                broadcastUpdate(true,"Authentication Failed");
                if (t != null && t.getMessage() != null && t.getMessage().contains("Connection timed out"))
                    showSnackbar("Please check your Internet Connection");
                else
                    showSnackbar("Authentication Failed");
            }
        });
    }

    /**
     * Decodes each Base64 server value and writes it under its preference key, then commits once;
     * the credentials are stored as given. kai is parsed to an int before the commit, so a
     * non-numeric value throws with nothing saved, and the caller's catch reports Authentication
     * Failed. vip, vuname and vpassword are stored twice, decoded and in their received form under
     * the "_enc" keys.
     */
    public void saveSettings(String opcode,String username, String password, String switchIp, String switchPort,
                             String bridgeip, String bridgePort, String headerText, String footerColor,
                             String bgGradientStart, String tabSelectedColor, String tabNormalColor,
                             String headerFontSize, String tabContentColor,String bridgeStatus,String pt,String ep,
                             String dspo, String drpo,String rep,String kai,String vip,String vuname,String vpassword,
                             String ivr,String footerText,String ballink)
    {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("opcode", opcode);
        editor.putString("username", username);
        editor.putString("password", password);

        // Only switchIp is trimmed before decoding. ballink, switchIp and the bridge ip are
        // trimmed again after decoding when stored.
        switchIp = App_Sip_On.decodeBase64(switchIp.trim());
        switchPort = App_Sip_On.decodeBase64(switchPort);
        bridgeip = App_Sip_On.decodeBase64(bridgeip);
        bridgePort = App_Sip_On.decodeBase64(bridgePort);
        headerText = App_Sip_On.decodeBase64(headerText);
        footerColor = App_Sip_On.decodeBase64(footerColor);
        bgGradientStart = App_Sip_On.decodeBase64(bgGradientStart);
        tabSelectedColor = App_Sip_On.decodeBase64(tabSelectedColor);
        tabNormalColor = App_Sip_On.decodeBase64(tabNormalColor);
        headerFontSize = App_Sip_On.decodeBase64(headerFontSize);
        tabContentColor = App_Sip_On.decodeBase64(tabContentColor);
        bridgeStatus = App_Sip_On.decodeBase64(bridgeStatus);
        ballink = App_Sip_On.decodeBase64(ballink);

        String pulseTime = App_Sip_On.decodeBase64(pt);
        String directCost = App_Sip_On.decodeBase64(ep);
        String defaultSpecialCost = App_Sip_On.decodeBase64(dspo);
        String defaultPremiumCost = App_Sip_On.decodeBase64(drpo);
        String callbackCost = App_Sip_On.decodeBase64(rep);
        int keepAlive = Integer.parseInt(App_Sip_On.decodeBase64(kai));
        String vipbridge = App_Sip_On.decodeBase64(vip);
        String vusername = App_Sip_On.decodeBase64(vuname);
        String vpass = App_Sip_On.decodeBase64(vpassword);
        String clientIVR = App_Sip_On.decodeBase64(ivr);
        String footerTextBottom = App_Sip_On.decodeBase64(footerText);

        editor.putString("ballink", ballink.trim());
        editor.putString("switchip", switchIp.trim());
        editor.putString("switch_port", switchPort);
        editor.putString("bridge_ip", bridgeip.trim());
        editor.putString("bridge_port", bridgePort);
        editor.putString("header_text", headerText);
        editor.putString("footer_color", footerColor);
        editor.putString("bg_gradient_start", bgGradientStart);
        editor.putString("tab_selected_color", tabSelectedColor);
        editor.putString("tab_normal_color", tabNormalColor);
        editor.putString("header_font_size", headerFontSize);
        editor.putString("tab_content_color", tabContentColor);
        editor.putString("bridge_status",bridgeStatus);
        editor.putString("footer_text",footerTextBottom);
        editor.putString("pt",pulseTime);
        editor.putString("ep",directCost);
        editor.putString("dspo",defaultSpecialCost);
        editor.putString("drpo",defaultPremiumCost);
        editor.putString("rep",callbackCost);
        editor.putInt("kai",keepAlive);
        editor.putString("Vip",vipbridge);
        editor.putString("VUname",vusername);
        editor.putString("Vpwd",vpass);
        editor.putString("ivr",clientIVR);


        editor.putString("Vip_enc",vip);
        editor.putString("VUname_enc",vuname);
        editor.putString("Vpwd_enc",vpassword);
        // A successful save clears the failure flag that the failure paths in authenticate set.
        editor.putBoolean("user_auth_failes",false);
        editor.commit();
    }

    /*
     * Broadcasts to update the main screen
     */
    public void broadcastUpdate(boolean updateStatus,String msg)
    {
        // Puts the flag under "Updation" and the text under "Error". Every caller here passes
        // true. LocalBroadcastManager delivers only to receivers registered inside this app.
        Intent actionIntent = new Intent("com.caldevan.DialActivity.REQUEST_UPDATE");
        actionIntent.putExtra("Updation",updateStatus);
        actionIntent.putExtra("Error",msg);
        broadcastManager.sendBroadcast(actionIntent);
    }

    @Override
    public void onClick(View v) {
        // Cancel and back share one case by falling through. Submit disables itself first, so a
        // second tap cannot start a second registration. The fields are checked in the order
        // opcode, username, password; the first empty one gets focus, submit is enabled again and
        // a snackbar names it.
        switch (v.getId()) {
            // if the user clicks Cancel
            case R.id.btn_cancel:
            case R.id.backbutton:
            {
                KeyboardUtils.hideKeyboard(this);
                finish();
            }
            break;
            // if the user clicks Submit
            case R.id.btn_submit:
            {
                submitButton.setEnabled(false);
                KeyboardUtils.hideKeyboard(this);
                String msg = "";
                if (opcodeField.getText().toString().trim().length() == 0) {
                    opcodeField.requestFocus();
                    submitButton.setEnabled(true);
                    msg = "Opcode is Required";
                }
                else if (usernameField.getText().toString().trim().length() == 0) {
                    usernameField.requestFocus();
                    submitButton.setEnabled(true);
                    msg = "Username is Required";
                }
                else if (passwordField.getText().toString().trim().length() == 0) {
                    passwordField.requestFocus();
                    submitButton.setEnabled(true);
                    msg = "Password is Required";
                }
                else {
                    // No registration starts during an active call; the dialog restarts the app
                    // instead, and submit stays disabled until then.
                    if(MainActivity.activeCall != null)
                    {
                        showMessageDialog(SettingsActivity.this,"Please click OK to relaunch App");
                    }
                    else
                    {
                        startRegistration();
                    }
                }
                if(!msg.equalsIgnoreCase("")){
                    showSnackbar(msg);
                }
            }
            break;
            default:

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        broadcastManager = LocalBroadcastManager.getInstance(SettingsActivity.this);
        app = (App_Sip_On)getApplication();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        cancelButton  = (TextView)findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(SettingsActivity.this);

        submitButton = (TextView) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(SettingsActivity.this);

        backButton = (ImageView) findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);

        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinatorLayout);

        opcodeField = (EditText)findViewById(R.id.edit_opcode);
        usernameField = (EditText)findViewById(R.id.edit_uname);
        passwordField = (EditText)findViewById(R.id.edit_pwd);
        footerTextView = (TextView)findViewById(R.id.footer_text);
        titleTextView = (TextView)findViewById(R.id.titleTextview);
        passwordField.setLongClickable(false);
        passwordField.setTextIsSelectable(false);

        prefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);

        opcodeField.setText(prefs.getString("opcode", ""));
        usernameField.setText(prefs.getString("username", ""));
        saveLogin = prefs.getBoolean("saveLogin",false);

        opcodeField.setText(prefs.getString("opcode", ""));
        usernameField.setText(prefs.getString("username", ""));
        passwordField.setText(prefs.getString("password", ""));
        // Places the caret after the opcode text, measured by its trimmed length.
        opcodeField.setSelection(opcodeField.getText().toString().trim().length());

        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);

        isReset = getIntent().getBooleanExtra("contact_name",false);

        if(isReset)
        {
            submitButton.setText("Reset");
            titleTextView.setText("Reset");
        }
        else
        {
            submitButton.setText("Register");
            titleTextView.setText("Settings");
        }

        // Read only when the extra is present, so vpnFailed otherwise stays false.
        if(getIntent().hasExtra("isvpnFailed"))
        {
            vpnFailed = getIntent().getExtras().getBoolean("isvpnFailed");
        }

        passwordField.setLongClickable(false);
        passwordField.setTextIsSelectable(false);
        // A finger lift toggles visibility when its raw x lies within the right icon's width of
        // the field's right edge. With the right edge at 1000 and a 64-wide icon, a lift at 950
        // toggles and one at 900 passes through. Returning true consumes the tap. An empty field
        // stays masked and returns false, so the lift is handled normally.
        passwordField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String password = passwordField.getText().toString().trim();
                // getCompoundDrawables returns the drawables in the order left, top, right,
                // bottom, so index 2 is the right one.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (passwordField.getRight() != 0 && passwordField.getCompoundDrawables() != null && passwordField.getCompoundDrawables()[DRAWABLE_RIGHT] != null &&
                            passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds() != null && event.getRawX() >= (passwordField.getRight() - passwordField.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        if (!passwordVisible) {
                            if (password != null && password.length() > 0) {
                                passwordVisible = true;
                                passwordField.setTransformationMethod(null);
                                passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_password, 0);
                                passwordField.setSelection(passwordField.getText().toString().length());
                            }
                            else {
                                hidePassword(password);
                                return false;
                            }
                        } else
                            hidePassword(password);
                        return true;
                    }
                }
                return false;
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the icon in step with the mask: a null transformation method means the
                // text is shown in plain form.
                if (passwordField.getText().toString().length() > 0) {
                    if (passwordField.getTransformationMethod() == null)
                        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.show_password, 0);
                    else
                        passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
                } else {
                    passwordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.password_invisible, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because && binds tighter than ||, this reads s == null || (empty &&
                // passwordVisible). Clearing the field while it is shown therefore masks it again.
                if (s == null || s.toString().equalsIgnoreCase("") && passwordVisible)
                    hidePassword("");
            }
        });

        footerTextView.setText("Version- 5.0");
        // Submit starts enabled; onClick and startRegistration disable it while work is in
        // progress.
        submitButton.setEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        // Clears the fields and sets the shared isRegistered flag to false. This activity sets the
        // flag true in onStart and false only here, so between those two points it reads true.
        super.onDestroy();

        opcodeField.setText("");
        usernameField.setText("");
        passwordField.setText("");
        App_Sip_On.isRegistered = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        App_Sip_On.isRegistered = true;
    }

}
