/*
 * Runs sign-in. onLoginResult receives a result string, checks connectivity and uses getLoginState
 * to pick one of routeLogin's two paths: reuse credentials already stored in user_credentials and
 * register at once through startLoginSession, or first post the Base64-encoded opcode through
 * sendLoginRequest. saveSettings writes server configuration into the user_credentials and
 * appsettings preference files, which later logins and MainActivity read. Registration outcomes
 * arrive as RegistrationStatus messages on the static handler. handleMessage then opens
 * MainActivity, retries once after a 408, or shows an alert. onCreate publishes instance and
 * handler, so it must run before anything posts to them.
 */
package com.caldevan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caldevan.listeners.LoginResultListener;
import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.ConnectivityChecker;
import com.caldevan.ks.Utililties.LoadingDialogHelper;
import com.caldevan.ks.callbacks.ApiService;
import com.caldevan.ks.model.RegistrationStatus;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;

import java.io.UnsupportedEncodingException;

public class Login_Activity extends Activity implements Handler.Callback, LoginResultListener {
   EditText opcodeField, usernameField, passwordField;
    Button loginButton;
    LoadingDialogHelper progressDialog;
    App_Sip_On app;
    SharedPreferences settingsPrefs;
    private CheckBox remember;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    private Boolean saveLogin;
    private String savedPid, currentPid;
    private LocalBroadcastManager broadcastManager;
    private SharedPreferences credentialsPrefs = null;
    private SharedPreferences logoutPrefs = null;
    Intent serviceIntent = null;
    private SharedPreferences pidPrefs = null;
    /**
     * Static so other classes can post RegistrationStatus messages here. It is null until onCreate
     * creates it with this activity as the callback.
     */
    public static Handler handler = null;

    /**
     * Set in onCreate and never cleared in this class. MainActivity.onResume uses it to finish
     * this screen.
     */
    private static Login_Activity instance = null;
    private AppBootstrap bootstrap = null;

    public static Login_Activity getInstance() {
        return instance;
    }

    /**
     * Counts automatic resends after a 408 in handleMessage. Only one resend is made before the
     * count goes back to 0.
     */
    private int retryCount = 0;

    /**
     * Builds a title-less dialog from alertdialog_layout that touches outside it cannot dismiss.
     * The dialog is created on the given context, which handleMessage sets to MainActivity when
     * that screen is in front. The layout inflater always comes from this activity.
     */
    void showAlertDialog(Context context, String title, String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.alertdialog_layout, null, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(view);
        TextView titletxt = (TextView) dialog.findViewById(R.id.dialogtitle_textview);
        TextView messagetxt = (TextView) dialog.findViewById(R.id.dialogmessage_textview);
        Button ok = (Button) dialog.findViewById(R.id.dialogok_button);
        titletxt.setText(title);
        messagetxt.setText(message);
        ok.setOnClickListener(new AlertOkListener(this, dialog));
        dialog.show();
    }

    /**
     * Wraps only the opcode in a one-field JSON object, encodes it as UTF-8 and then Base64, and
     * queues getCustomerDetails asynchronously. Username and password are not part of the request
     * body; they are only handed to the LoginCallback along with the opcode.
     */
    private void sendLoginRequest(String opcode, String username, String password) {
        ApiService apiService = app.getRetrofit().create(ApiService.class);
        // Escape the user input so it cannot break out of the JSON string
        String safeOpcode = opcode == null ? null : opcode.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added before each quote. Example: a"b becomes a\"b, giving {"opcode":
        // "a\"b"}. A null opcode is concatenated as the text null, giving {"opcode": "null"}.
        String json = "{\"opcode\": \"" + safeOpcode + "\"}";
        // Stays an empty array if the encoding lookup throws, and the request then carries an
        // empty Base64 string.
        byte[] data = new byte[0];
        try {
            data = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT adds line breaks to its output, including one at the end. trim removes
        // the leading and trailing whitespace, not breaks in the middle.
        String base64 = Base64.encodeToString(data, Base64.DEFAULT).trim();
        apiService.getCustomerDetails(base64).enqueue(new LoginCallback(this, opcode, username, password));
    }

    /**
     * Registers the account through AppBootstrap and marks the app logged in. It then either
     * reconciles and restarts MyAppObserverService's work or starts the service fresh, and finally
     * saves or forgets the form values. routeLogin passes the switch IP from user_credentials. The
     * port comes from appsettings and is "0" when saveSettings has never run.
     */
    void startLoginSession(String opcode, String username, String password, String switchip) {
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setSwitchIp(switchip);
        accountInfo.setPort(settingsPrefs.getString("switch_port", "0"));
        accountInfo.setOpcode(opcode);
        accountInfo.setUsername(username);
        accountInfo.setPassword(password);
        // Registration is skipped when no AppBootstrap instance exists yet; the service handling
        // below still runs.
        if (AppBootstrap.getInstance() != null) {
            AppBootstrap.getInstance().register(accountInfo);
        }
        // commit writes synchronously, so the logged_in status is stored before the service is
        // stopped or started. onLoginResult wrote logged_out just before this path.
        SharedPreferences.Editor editor = logoutPrefs.edit();
        editor.putString("app_logout_status", "logged_in");
        editor.commit();
        // If the observer service is already running, it is stopped, the stored pid is reconciled,
        // and a delayed message goes to MainActivity. Otherwise the service is started with the
        // action from_login_activity, a string handleMessage also compares against an event's
        // action.
        if (isServiceRunning(MyAppObserverService.class)) {
            serviceIntent = new Intent(this, MyAppObserverService.class);
            stopService(serviceIntent);

            // Kill a process left over under a previously stored pid
            if (pidPrefs.contains("spid")) {
                // The stored pid is read before it is overwritten with the current one, so
                // savedPid holds the earlier value. Example: stored 4100 with current 5200 leads
                // to killing 4100, while stored 5200 only rewrites 5200.
                savedPid = pidPrefs.getString("spid", "");
                currentPid = android.os.Process.myPid() + "";
                SharedPreferences.Editor editor1 = pidPrefs.edit();
                editor1.putString("spid", android.os.Process.myPid() + "");
                editor1.commit();
                // An empty or equal pid means no other process is recorded, so the same current
                // value is just written again.
                if (savedPid.equals("") || savedPid.equals(currentPid)) {

                    savedPid = pidPrefs.getString("spid", "");
                    currentPid = android.os.Process.myPid() + "";
                    SharedPreferences.Editor editor2 = pidPrefs.edit();
                    editor2.putString("spid", android.os.Process.myPid() + "");
                    editor2.commit();

                } else {
                    // Integer.parseInt throws NumberFormatException if the stored text is not a
                    // number.
                    android.os.Process.killProcess(Integer.parseInt(savedPid));
                    // A new AppBootstrap is created only when none exists after the kill. If it
                    // reports initialized and the app is debuggable, the calling thread sleeps for
                    // 5000 ms.
                    if (AppBootstrap.getInstance() == null) {
                        bootstrap = new AppBootstrap();
                        if (bootstrap.isInitialized() && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                    }
                }
            } else {
                // No pid stored yet, so the current one is recorded for the next comparison.
                SharedPreferences.Editor editor1 = pidPrefs.edit();
                editor1.putString("spid", android.os.Process.myPid() + "");
                editor1.commit();
            }

            // Handler() binds to this thread's looper. After 2000 ms, a worker thread sends what
            // 12 with the text async/startservice to MainActivity.handler. Nothing is sent if that
            // handler has not been created.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread serThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.handler != null) {
                                RegistrationStatus event = new RegistrationStatus();
                                event.setMessage("async/startservice");
                                Message msg = Message.obtain(MainActivity.handler, 12, event);
                                msg.sendToTarget();
                            }


                        }
                    });
                    serThread.start();
                }
            }, 2000);
        } else {

            serviceIntent = new Intent(this, MyAppObserverService.class);
            serviceIntent.setAction("from_login_activity");
            getApplicationContext().startService(serviceIntent);
        }

        // Checked: the values are kept in loginPrefs so onCreate can prefill them next time.
        // Unchecked: the whole file is cleared, including the saveLogin flag.
        if (remember.isChecked()) {
            loginPrefsEditor.putBoolean("saveLogin", true);
            loginPrefsEditor.putString("op_code", opcode);
            loginPrefsEditor.putString("username", username);
            loginPrefsEditor.putString("password", password);
            loginPrefsEditor.commit();
        } else {
            loginPrefsEditor.clear();
            loginPrefsEditor.commit();
        }
    }

    /**
     * Compares the fully qualified class name, ignoring case, with every running service
     * ActivityManager reports. Integer.MAX_VALUE puts no practical limit on the list size.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equalsIgnoreCase(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the typed values with those saveSettings stored in user_credentials. It returns 3
     * when any stored value is empty or missing (getString falls back to an empty string), 2 when
     * all three match ignoring case, and 1 when values are stored but differ. Example: stored
     * AB/joe/pw against typed ab/JOE/PW gives 2; against ab/joe/other it gives 1.
     */
    private int getLoginState(String opcode, String username, String password) {
        String op_code = credentialsPrefs.getString("op_code", "");
        String uname = credentialsPrefs.getString("username", "");
        String pass = credentialsPrefs.getString("password", "");
        if (op_code != null && !op_code.equalsIgnoreCase("") && uname != null && !uname.equalsIgnoreCase("") &&
                pass != null && !pass.equalsIgnoreCase("")) {
            if (op_code != null && op_code.equalsIgnoreCase(opcode) && uname != null && uname.equalsIgnoreCase(username) &&
                    pass != null && pass.equalsIgnoreCase(password)) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 3;
        }
    }

    @Override
    public void onLoginResult(Context context, String result) {
        if (result != null && !result.equalsIgnoreCase("") && !result.equalsIgnoreCase("False")) {
            app.saveBaseUrl(context, result);
            if (ConnectivityChecker.getInstance(app).isConnected()) {
                progressDialog = LoadingDialogHelper.show(this, "", true, true, null);
                // Status becomes logged_out before routing. startLoginSession switches it back to
                // logged_in when the session starts.
                SharedPreferences.Editor editor = logoutPrefs.edit();
                editor.putString("app_logout_status", "logged_out");
                editor.commit();
                int loginState = getLoginState(opcodeField.getText().toString().trim(),
                        usernameField.getText().toString().trim(),
                        passwordField.getText().toString().trim());
                routeLogin(opcodeField.getText().toString().trim(),
                        usernameField.getText().toString().trim(),
                        passwordField.getText().toString().trim(),
                        loginState);
            } else {
                loginButton.setEnabled(true);
                Toast.makeText(getApplicationContext(), "NO internet connection", Toast.LENGTH_SHORT).show();
            }
        } else {
            loginButton.setEnabled(true);
            showAlertDialog(this, "Login Alert", "Network not available, Please check your Internet Connection");
        }

    }

    /**
     * State 2 means the stored credentials match, so the server lookup is skipped and the stored
     * switch IP is used. States 1 and 3 both go through sendLoginRequest.
     */
    public void routeLogin(String opcode, String username, String password, int loginState) {
        if (loginState == 2) {
            startLoginSession(opcode, username, password,
                    credentialsPrefs.getString("switchip", ""));
        } else {
            sendLoginRequest(opcode, username, password);
        }
    }

    /**
     * Credentials and switch IP go to user_credentials, which getLoginState and routeLogin read.
     * The full set goes to appsettings, which startLoginSession reads for switch_port and
     * MainActivity.applyTheme reads for colours. Both editors commit synchronously, credentials
     * first.
     */
    public void saveSettings(String opcode, String username, String password, String switchip,
                             String switchport, String switchname, String bridge_ip, String bridge_port,
                             String header_text, String text_color, String header_color, String footer_color,
                             String bg_gradient_start, String bg_gradient_end,
                             String tab_selected_color, String tab_normal_color,
                             String header_fontsize, String allfontsize, String tab_content_color,
                             String bridgestatus, String mediaip, String mediaport, String pt, String ep, String dspo, String drpo, String rep, int kai) {

        SharedPreferences.Editor editor = credentialsPrefs.edit();
        editor.putString("op_code", opcode);
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putString("switchip", switchip);
        editor.commit();

        SharedPreferences.Editor appsettingseditor = settingsPrefs.edit();
        // The opcode is stored under both op_code and opcode, so readers of either key get the
        // same value.
        appsettingseditor.putString("op_code", opcode);
        appsettingseditor.putString("opcode", opcode);
        appsettingseditor.putString("username", username);
        appsettingseditor.putString("password", password);
        appsettingseditor.putString("switchip", switchip);
        appsettingseditor.putString("switch_port", switchport);
        appsettingseditor.putString("switch_name", switchname);
        appsettingseditor.putString("bridge_ip", bridge_ip);
        appsettingseditor.putString("bridge_port", bridge_port);
        appsettingseditor.putString("header_text", header_text);
        appsettingseditor.putString("text_color", text_color);
        appsettingseditor.putString("header_color", header_color);
        appsettingseditor.putString("footer_color", footer_color);
        appsettingseditor.putString("bg_gradient_start", bg_gradient_start);
        appsettingseditor.putString("bg_gradient_end", bg_gradient_end);
        appsettingseditor.putString("tab_selected_color", tab_selected_color);
        appsettingseditor.putString("tab_normal_color", tab_normal_color);
        // Some keys differ from their parameter names, e.g. header_fontsize is stored as
        // header_font_size and bridgestatus as bridge_status. Readers must use the key strings
        // shown here.
        appsettingseditor.putString("header_font_size", header_fontsize);
        appsettingseditor.putString("all_font_size", allfontsize);
        appsettingseditor.putString("tab_content_color", tab_content_color);
        appsettingseditor.putString("bridge_status", bridgestatus);
        appsettingseditor.putString("media_ip", mediaip);
        appsettingseditor.putString("media_port", mediaport);
        appsettingseditor.putString("pt", pt);
        appsettingseditor.putString("ep", ep);
        appsettingseditor.putString("dspo", dspo);
        appsettingseditor.putString("drpo", drpo);
        appsettingseditor.putString("rep", rep);
        // kai is the only value stored as an int; all the others are strings.
        appsettingseditor.putInt("kai", kai);
        appsettingseditor.commit();
    }

    /**
     * LocalBroadcastManager delivers only to receivers in this process registered for this action.
     * The flag travels in the Updation extra.
     */
    public void sendUpdateBroadcast(boolean isact) {
        Intent uintent = new Intent("com.caldevan.DialActivity.REQUEST_UPDATE");
        uintent.putExtra("Updation", isact);
        broadcastManager.sendBroadcast(uintent);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is cast directly, so senders must post a RegistrationStatus. Its message text
        // selects the branch below, and its action is compared with the service intent actions.
        RegistrationStatus event = (RegistrationStatus) msg.obj;
        Log.e("loginact", "================>>>>>>" + event.getMessage());
        String status = "", source = "";
        if (event != null) {
            status = event.getMessage();
            source = event.getAction();
        }

        // When App_Sip_On.isAppInForeground() is false, the outcome drives this screen: dismiss
        // the progress dialog, then open MainActivity, retry, or alert. When it is true, the
        // outcome is reported on MainActivity instead.
        if (!App_Sip_On.isAppInForeground()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Success opens MainActivity with the action LoginActivity. The login button ends up
            // disabled whatever the source was, so it cannot be pressed during the switch.
            if (status.equalsIgnoreCase("Registration successful")) {
                if (source.equalsIgnoreCase("dont_call_app_init")) {
                    loginButton.setEnabled(false);
                } else if (source.equalsIgnoreCase("from_login_activity")) {
                    loginButton.setEnabled(true);
                }


                Intent intent = new Intent(getApplicationContext(),
                        MainActivity.class);
                intent.setAction("LoginActivity");
                loginButton.setEnabled(false);
                startActivity(intent);
            } else if (status.equalsIgnoreCase("408")) {
                if (ConnectivityChecker.getInstance(app).isConnected()) {
                    if (retryCount < 1) {
                        progressDialog = LoadingDialogHelper.show(this, "",
                                true, true, null);
                        loginButton.setEnabled(false);

                        // Clearing user_credentials makes later getLoginState calls return 3, so
                        // the stored switch IP is not reused.
                        SharedPreferences.Editor editor = credentialsPrefs.edit();
                        editor.clear();
                        editor.commit();

                        retryCount++;
                        String opcode = opcodeField.getText().toString().trim();
                        String uname = usernameField.getText().toString().trim();
                        String password = passwordField.getText().toString().trim();
                        sendLoginRequest(opcode, uname, password);
                    } else {
                        retryCount = 0;
                        loginButton.setEnabled(true);
                        Toast.makeText(this,
                                "Unable to Login, Please try again.",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    loginButton.setEnabled(true);
                    Toast.makeText(this, "NO internet connection",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (status.equalsIgnoreCase("Unregistration successful")) {
                // An unregistration reported during login is shown as an authentication failure.
                loginButton.setEnabled(true);
                showAlertDialog(this, "Login Alert", "Authentication Failed");
            } else if (status.equalsIgnoreCase("Registration failed: Forbidden") || status.equalsIgnoreCase("Registration failed: Forbidden")) {
                loginButton.setEnabled(true);
                showAlertDialog(this, "Login Alert",
                        "Wrong Credentials, Please enter valid details");
            } else {
                loginButton.setEnabled(true);
                showAlertDialog(this, "Login Alert",
                        "Wrong Credentials, Please enter valid details");
            }
        } else if (App_Sip_On.isAppInForeground()) {
            // In the foreground state, success only broadcasts an update request.
            if (status.equalsIgnoreCase("Registration successful")) {
                sendUpdateBroadcast(true);
            } else if (status.equalsIgnoreCase("408")) {
                // Toasts and alerts in this branch use MainActivity.getInstance() as their
                // context, so that screen must already have been created.
                Toast.makeText(MainActivity.getInstance(),
                        "Unable to Login, Please try again.",
                        Toast.LENGTH_SHORT).show();
            } else if (status.equalsIgnoreCase("Registration failed: Forbidden")) {
                showAlertDialog(MainActivity.getInstance(), "Login Alert",
                        "Wrong Credentials, Please enter valid details");
            } else if (status.equalsIgnoreCase("Registration failed: Not Found")) {
                // Not Found gets its own message only here; in the other branch it falls into the
                // generic wrong-credentials alert.
                showAlertDialog(MainActivity.getInstance(), "Login Alert",
                        "Credentials Not Found");
            } else {
                showAlertDialog(MainActivity.getInstance(), "Login Alert",
                        "Login Problem, Please contact your Service Provider!");
            }
        }
        // Returning false makes the Handler also run its own handleMessage after this callback.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        instance = this;

        // Created in onCreate, so it binds to the main looper. Messages posted from any thread are
        // therefore handled here on the UI thread.
        handler = new Handler(this);

        // Five preference files are used: user_credentials for the reuse check,
        // app_logout_settings for the login status, appsettings for server configuration,
        // loginPrefs for the remember box, and caldevan_pid for the process id.
        credentialsPrefs = getSharedPreferences("user_credentials", Context.MODE_PRIVATE);

        logoutPrefs = getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
        app = (App_Sip_On) getApplication();
        settingsPrefs = getSharedPreferences("appsettings", Context.MODE_PRIVATE);

        opcodeField = (EditText) findViewById(R.id.edit_opcode);
        usernameField = (EditText) findViewById(R.id.edit_uname);
        passwordField = (EditText) findViewById(R.id.edit_pwd);
        loginButton = (Button) findViewById(R.id.btn_login);
        remember = (CheckBox) findViewById(R.id.chkboxlogin);
        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        pidPrefs = getSharedPreferences("caldevan_pid", Context.MODE_PRIVATE);
        SharedPreferences.Editor pidPrefsEditor = pidPrefs.edit();
        // Records the pid only on first use. startLoginSession later compares it with the current
        // pid and replaces it.
        if (!(pidPrefs.contains("spid"))) {
            pidPrefsEditor.putString("spid", android.os.Process.myPid() + "");
            pidPrefsEditor.commit();
        }

        broadcastManager = LocalBroadcastManager.getInstance(this);
        saveLogin = loginPreferences.getBoolean("saveLogin", false);
        // Fields are prefilled only when startLoginSession stored saveLogin as true. Otherwise
        // they are cleared and focus goes to the opcode field.
        if (saveLogin) {
            opcodeField.setText(loginPreferences.getString("op_code", ""));
            usernameField.setText(loginPreferences.getString("username", ""));
            passwordField.setText(loginPreferences.getString("password", ""));
            remember.setChecked(true);
        } else {
            remember.setChecked(false);
            opcodeField.setText("");
            usernameField.setText("");
            passwordField.setText("");
            opcodeField.requestFocus();
        }

        loginButton.setOnClickListener(new LoginClickListener(this));
    }

    @Override
    public void onVisibleBehindCanceled() {
        super.onVisibleBehindCanceled();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return super.onWindowStartingActionMode(callback);
    }
}
