/*
 * Tests the root splash and login screens and the root MyAppObserverService. The splash must route
 * every stored logout status to login and clear notifications. Login must refuse empty, offline
 * and wrong input, register over SIP, and remember the details. A 408 result through the static
 * login handler is retried once. The service must cope with a start that has no action, a
 * registration, and an incoming call before any tabbed screen exists. An incoming call must bring
 * the tabbed screen back to the front.
 */
package com.caldevan;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.model.RegistrationStatus;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.ks.sip.SipCall;
import com.caldevan.start.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The root splash and login screens, and the root service that registers for them. */
@RunWith(RobolectricTestRunner.class)
public class RootLoginTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();

    @BeforeClass
    public static void servers() {
        // The result isn't kept; tests call Phone.servers() again where they need the balance URL.
        Phone.servers();
    }

    /** A new process: no tabbed screen of an earlier test is up. */
    @Before
    public void freshStart() {
        App_Sip_On.isAppInForeground = false;
    }

    /**
     * Unlike DialCallTest's version, it neither catches exceptions nor reports a timeout. It stops
     * after about ten seconds, and callers assert afterwards themselves.
     */
    private void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            phone.waitFor(100);
        }
    }

    private String alert() {
        // Reads the message view of the dialog shown most recently.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogmessage_textview)).getText().toString();
    }

    private void login(String opcode, String user, String password) {
        phone.type("edit_opcode", opcode);
        phone.type("edit_uname", user);
        phone.type("edit_pwd", password);
        phone.tap("btn_login", false);
    }

    @Test
    public void splashOpensLoginForEachHandledStatusAndClearsNotifications() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences status = app.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE);
        // null is included, and putString with null removes the key, so a missing status is
        // covered as well. Every case must end on Login_Activity with the notification posted just
        // before cleared.
        for (String stored : new String[] {null, "logged_in", "login_failure_kill", "logged_out"}) {
            status.edit().putString("app_logout_status", stored).commit();
            notifications.notify(1, new Notification());
            assertTrue(new Phone().launch(Splash_Activity.class) instanceof Login_Activity);
            assertEquals(0, shadowOf(notifications).size());
        }
    }

    @Test
    public void loginRefusesEmptyOfflineAndWrongDetailsThenRegistersOverSipAndIsRemembered() throws Exception {
        phone.launch(Login_Activity.class);
        // With every field empty, the opcode is the first field refused.
        phone.tap("btn_login", false);
        assertEquals("Opcode is Required", alert());
        phone.tap("OK", false);

        // While offline, the login shows a toast and no dialog.
        phone.network(false);
        login("1234", "alice", "alice-secret");
        assertEquals("NO internet connection", ShadowToast.getTextOfLatestToast());
        phone.network(true);

        SharedPreferences settings = app.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // With the stored url removed, the login fails with the network alert even while online.
        // The url is put back afterwards so later logins reach the server.
        String url = settings.getString("url", "");
        settings.edit().remove("url").commit();
        phone.tap("btn_login", false);
        assertEquals("Network not available, Please check your Internet Connection", alert());
        phone.tap("OK", false);
        settings.edit().putString("url", url).commit();

        login("1234", "alice", "wrong");
        // The wrong-password result arrives asynchronously, so the test waits until a dialog with
        // the message view exists.
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialogmessage_textview) != null);
        assertEquals("Wrong Credentials, Please enter valid details", alert());
        phone.tap("OK", false);

        // The remember box is ticked before the good login; lines below check a fresh login screen
        // that is prefilled and still ticked.
        phone.tap("chkboxlogin", false);
        login("1234", "alice", "alice-secret");
        until(() -> phone.top() instanceof MainActivity);
        assertTrue(phone.top() instanceof MainActivity);
        // A successful login leaves the registration state REGD and stores the server's balance
        // link under "ballink".
        assertEquals("REGD", AppBootstrap.getInstance().getRegistrationState());
        assertEquals(Phone.servers().balanceUrl, settings.getString("ballink", ""));

        Login_Activity again = (Login_Activity) new Phone().launch(Login_Activity.class);
        assertEquals("alice-secret", again.passwordField.getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.chkboxlogin)).isChecked());
    }

    @Test
    public void a408RetriesTheLoginOnceThenGivesUp() throws Exception {
        phone.launch(Login_Activity.class);
        phone.type("edit_opcode", "1234");
        phone.type("edit_uname", "bob");
        phone.type("edit_pwd", "bob-secret");
        RegistrationStatus timeout = new RegistrationStatus();
        timeout.setMessage("408");
        // Two 408 results are posted to the static handler with what 3. The first starts one retry
        // and the second gives up with the toast. The retry still completes, and the username is
        // then stored under user_credentials.
        Message.obtain(Login_Activity.handler, 3, timeout).sendToTarget();
        Message.obtain(Login_Activity.handler, 3, timeout).sendToTarget();
        phone.settle();
        assertEquals("Unable to Login, Please try again.", ShadowToast.getTextOfLatestToast());
        until(() -> phone.top() instanceof MainActivity);
        assertEquals("bob", app.getSharedPreferences("user_credentials", Context.MODE_PRIVATE).getString("username", ""));
    }

    @Test
    public void theServiceTakesAStartWithoutActionItsRegistrationAndACallBeforeTheTabbedScreen() throws Exception {
        // Sets the stored status to logged_in and clears both static handlers, so the service runs
        // with no login or tabbed screen to report to.
        app.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).edit().putString("app_logout_status", "logged_in").commit();
        Login_Activity.handler = null;
        MainActivity.handler = null;
        MyAppObserverService service = Robolectric.buildService(MyAppObserverService.class,
                new Intent(app, MyAppObserverService.class)).create().startCommand(0, 1).get();
        // A PJSIP_SC_OK result must set the bootstrap state to REGD.
        service.onRegistrationState(pjsip_status_code.PJSIP_SC_OK, "OK", 300);
        assertEquals("REGD", AppBootstrap.getInstance().getRegistrationState());
        // With no tabbed screen up, an incoming call must start MainActivity.
        service.onIncomingCall(new SipCall(null, -1));
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIncomingCallBringsTheTabbedScreenToTheFront() throws Exception {
        phone.launch(Login_Activity.class);
        login("1234", "alice", "alice-secret");
        until(() -> phone.top() instanceof MainActivity);
        // Opening the settings screen takes the tabbed screen off the top; the call placed to this
        // user by the server must bring it back.
        phone.tap("MORE", false);
        phone.tap("btnSettings", false);
        assertTrue(phone.top() instanceof SettingsActivity);
        assertTrue(Phone.servers().placeCall("0501234", "alice"));
        until(() -> phone.top() instanceof MainActivity);
        // Hangs up the call so it doesn't carry into the next test.
        Phone.servers().hangupAll();
        assertTrue(phone.top() instanceof MainActivity);
    }
}
