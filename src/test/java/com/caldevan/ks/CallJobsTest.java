/*
 * Runs the ks package's user flows in Robolectric against OperatorServers started once for the
 * class: registration from the settings screen, balance fetching, outgoing and incoming calls, the
 * in-call controls, every way a call ends, and the receivers and service that react to the
 * network, phone state and task removal. Each test logs in by writing stored settings and
 * launching MainActivity, then polls views until the expected text appears. A lifecycle callback
 * attaches a text watcher to every call screen's status, so callStatus keeps even short-lived
 * states. After each test, open calls are hung up and the static call and network fields are
 * reset.
 */
package com.caldevan.ks;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.start.Phone;
import com.caldevan.stubserver.OperatorServers;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
import static org.pjsip.pjsua2.pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main version's jobs from the screen a user touches to their result, against the operator's
 * servers replacement (started once): registration, balance, calls out and in, the in-call
 * controls, the ending of calls and the handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    private static OperatorServers servers;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();
    private MainActivity main;
    /** Every text the call screens' status showed. */
    private final List<String> callStatus = new ArrayList<String>();

    @BeforeClass
    public static void startServers() {
        Phone.retrofitAsOnPhone();
        // The system property is set in @BeforeClass, so it exists before any screen is launched
        // in any test.
        servers = OperatorServers.start(0, 0);
        System.setProperty("caldevan.baseUrl", servers.baseUrl);
    }

    @AfterClass
    public static void stopServers() {
        // Runs once, after the last test of the class.
        servers.stop();
    }

    @Before
    public void setUp() {
        // Tests raise the answer delay, so it goes back to immediate answer each time.
        servers.answerDelayMs = 0;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity a, Bundle b) {
                // Hooks on post-create, once the status view exists, so every status text of every
                // call screen lands in callStatus.
                if (a instanceof Call_activity) watch((TextView) a.findViewById(R.id.text_callstatus), callStatus);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Ends what a test left running, so that no SIP event reaches the next one. */
    @After
    public void tearDown() throws Exception {
        servers.hangupAll();
        phone.waitFor(300);
        // Gives the hang-up 300 ms to arrive before the static fields are cleared.
        MainActivity.activeCall = null;
        MainActivity.networkState = 0;
    }

    /**
     * Records each text after it changes and returns the list it was given, so a caller can watch
     * and keep the list in one step.
     */
    private static List<String> watch(TextView view, final List<String> texts) {
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        return texts;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("appsettings", Context.MODE_PRIVATE);
    }

    /** A user's login as a registration stores it: MainActivity registers it at start. */
    private void login(String user) throws Exception {
        prefs().edit().putString("app_logout_status", "logged_in").putString("opcode", "1234").putString("username", user)
                .putString("password", user + "-secret").putString("switchip", "127.0.0.1").putString("bridge_status", "0")
                .putString("switch_port", "" + servers.sipPort).putString("ballink", servers.balanceUrl).commit();
        main = (MainActivity) phone.launch(MainActivity.class);
        await("text_readycall", "Ready to Call");
    }

    /**
     * Opens settings from the dial screen and submits; callers wait for the result themselves.
     */
    private void settings(String opcode, String user, String password) {
        phone.tap("settings_button", false);
        phone.type("edit_opcode", opcode);
        phone.type("edit_uname", user);
        phone.type("edit_pwd", password);
        phone.tap("btn_submit", false);
    }

    /**
     * Returns null instead of throwing when no view has the key, so await() can poll before the
     * view exists.
     */
    private String text(String key) {
        try {
            return ((TextView) phone.find(key)).getText().toString();
        } catch (IllegalArgumentException notShown) {
            return null;
        }
    }

    /**
     * Polls up to 80 times with 100 ms pauses, about eight seconds, then asserts, so a timeout
     * shows the expected and actual text.
     */
    private void await(String key, String shown) throws Exception {
        for (int i = 0; i < 80 && !shown.equals(text(key)); i++) {
            phone.waitFor(100);
        }
        assertEquals(shown, text(key));
    }

    /**
     * The same limit; done is called once more so the assertion uses its latest value.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 80 && !done.call(); i++) {
            phone.waitFor(100);
        }
        assertTrue(done.call());
    }

    private Call_activity dial(String number) throws Exception {
        phone.type("edit_num", number);
        phone.tap("btn_call", false);
        // The cast assumes the tap brought the call screen to the top at once.
        return (Call_activity) phone.top();
    }

    private Call_activity answered(String number) throws Exception {
        final Call_activity call = dial(number);
        await(() -> call.statusText.getText().toString().equals("Call Answered"));
        return call;
    }

    /** The call screen closed and the call was released. */
    private void ended(Class<?> back) throws Exception {
        // Both must hold: the given screen is on top and activeCall has been released.
        await(() -> back.isInstance(phone.top()) && MainActivity.activeCall == null);
    }

    private static pjsua_call_media_status media() throws Exception {
        // Reads the status of the first media entry of the active call; there must be an active
        // call.
        return MainActivity.activeCall.getInfo().getMedia().get(0).getStatus();
    }

    private CallLogEntry latestLog() {
        CallLogDao dao = new CallLogDao(app);
        dao.open();
        CallLogEntry latest = dao.getLatestCallLog();
        dao.closeDatabase();
        return latest;
    }

    private void tapRightEdge(EditText field) {
        // An up-event one pixel inside the right edge, at y 5; below, a first tap shows the
        // password without a transformation and a second hides it again.
        field.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, field.getRight() - 1, 5, 0));
    }

    @Test
    public void registersFromTheSettingsScreen() throws Exception {
        main = (MainActivity) phone.launch(MainActivity.class);
        // The static status view is watched before the first submit, so every status is recorded.
        List<String> status = watch(DialFragment.readyStatusText, new ArrayList<String>());
        settings("", "", "");
        // Submits with empty fields fail in order: opcode, then username, then password.
        assertTrue(phone.dump().contains("Opcode is Required"));
        phone.type("edit_opcode", "9999");
        phone.tap("btn_submit", false);
        assertTrue(phone.dump().contains("Username is Required"));
        phone.type("edit_uname", "alice");
        phone.tap("btn_submit", false);
        assertTrue(phone.dump().contains("Password is Required"));

        EditText password = (EditText) phone.find("edit_pwd");
        password.setText("wrong");
        tapRightEdge(password);
        assertNull(password.getTransformationMethod());
        tapRightEdge(password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        phone.network(false);
        phone.tap("btn_submit", false);
        assertTrue(phone.dump().contains("No Internet Connection"));
        phone.network(true);

        phone.tap("btn_submit", false);
        // Opcode 9999 comes back as Invalid operator, shown in a dialog and in the dial status.
        await(() -> phone.dump().contains("\"Invalid operator\""));
        assertEquals("Invalid operator", DialFragment.readyStatusText.getText().toString());
        phone.type("edit_opcode", "1234");
        phone.tap("btn_submit", false);
        // The right opcode with the wrong password gives Invalid UserName/Password.
        await("text_readycall", "Invalid UserName/Password");

        settings("1234", "alice", "alice-secret");
        await("text_readycall", "Ready to Call");
        assertEquals("Caldevan Voice", text("header_textview"));
        assertEquals("127.0.0.1", prefs().getString("switchip", ""));
        assertEquals("logged_in", prefs().getString("app_logout_status", ""));
        // Registering... must appear after the last failure, so the final login went through a
        // fresh registration.
        assertTrue(status.toString(), status.lastIndexOf("Registering...") > status.lastIndexOf("Invalid UserName/Password"));
    }

    @Test
    public void balanceIsShownAndFetchedAgainAfterACallThatLasted() throws Exception {
        login("alice");
        await("balance_text", "Bal:25.50");
        TextView balance = (TextView) phone.find("balance_text");
        // With a 5 s answer delay, End is tapped before the call is answered. The cleared balance
        // stays empty, showing the balance is only fetched again after a call that lasted.
        servers.answerDelayMs = 5000;
        dial("5551234");
        balance.setText("");
        phone.tap("End", false);
        ended(MainActivity.class);
        phone.waitFor(500);
        assertEquals("", balance.getText().toString());

        servers.answerDelayMs = 0;
        answered("5551234");
        // This call is answered and lasts 1.5 s, so ending it fetches the balance again.
        phone.waitFor(1500);
        phone.tap("End", false);
        await("balance_text", "Bal:25.50");
    }

    @Test
    public void outgoingCallIsLoggedRingsAndIsAnswered() throws Exception {
        // A call log entry for 4420 is written first; tapping call with an empty number fills it
        // into the field.
        MainScreensTest.log("4420", 1, 0);
        login("alice");
        servers.answerDelayMs = 1000;
        phone.tap("btn_call", false);
        assertEquals("4420", text("edit_num"));
        Call_activity call = dial("+4420");
        // The + of "+4420" is logged as 00, giving "004420".
        assertEquals("004420", latestLog().getNumberWithZeros());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Calling..", "" + shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT));
        await(() -> callStatus.contains("Call Answered"));
        // The watcher's full list must match this exact order of states.
        assertEquals(Arrays.asList("Calling", "Ringing", "Connecting", "Call Answered"), callStatus);
        await("chronometer", "00:00:01");

        // The dial fragment is driven directly while the call screen is on top. The second call is
        // refused with a snackbar, and the first call screen stays on top.
        DialFragment.numberInput.setText("777");
        DialFragment.getInstance().callButton.performClick();
        phone.waitFor(100);
        TextView refused = (TextView) main.findViewById(R.id.snackbar_text);
        assertEquals("Please wait, until the previous call gets disconnected", refused.getText().toString());
        assertSame(call, phone.top());
    }

    @Test
    public void inCallHoldMuteSpeakerContactVolumeAndBack() throws Exception {
        login("alice");
        // The 3 s answer delay leaves time to tap Hold and Mute, which only show toasts before the
        // answer.
        servers.answerDelayMs = 3000;
        Call_activity call = dial("5551234");
        phone.tap("Hold", false);
        assertEquals("Hold can be enabled after Call is Answered.", ShadowToast.getTextOfLatestToast());
        phone.tap("Mute", false);
        assertEquals("Mute can be enabled after Call is Answered.", ShadowToast.getTextOfLatestToast());
        await(() -> call.statusText.getText().toString().equals("Call Answered"));

        ImageView holdIcon = (ImageView) phone.find("holdimageview");
        phone.tap("Hold", false);
        // Holding puts the media in LOCAL_HOLD, tints the icon in the primary colour and disables
        // Mute; unholding restores ACTIVE and a white tint.
        await(() -> media() == PJSUA_CALL_MEDIA_LOCAL_HOLD);
        assertEquals(new PorterDuffColorFilter(app.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP), holdIcon.getColorFilter());
        assertFalse(phone.find("mutebutton_layout").isEnabled());
        phone.tap("Hold", false);
        await(() -> media() == PJSUA_CALL_MEDIA_ACTIVE);
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP), holdIcon.getColorFilter());

        phone.tap("Mute", false);
        // Muting drops the receive level to 0 and disables Hold; unmuting restores 1.
        assertEquals(0f, MainActivity.activeCall.getAudioMedia().getRxLevel(), 0);
        assertFalse(phone.find("holdbutton_layout").isEnabled());
        phone.tap("Mute", false);
        assertEquals(1f, MainActivity.activeCall.getAudioMedia().getRxLevel(), 0);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        phone.tap("Speaker", false);
        assertTrue(audio.isSpeakerphoneOn());
        phone.tap("Speaker", false);
        assertFalse(audio.isSpeakerphoneOn());

        // Drains the results the call screen recorded earlier, so the next read is the Add Contact
        // intent.
        while (shadowOf(call).getNextStartedActivityForResult() != null) {
            // the call screens started earlier
        }
        phone.tap("Add Contact", false);
        assertEquals(Intent.ACTION_INSERT, shadowOf(call).getNextStartedActivityForResult().intent.getAction());

        // From 3, volume up gives 4 and volume down gives 3 again.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        int volume = 3;
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        call.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        phone.back();
        // Back asks first; Cancel keeps the same screen, and Back followed by OK ends the call.
        assertEquals("End Call:\nDo You Want to End this Call?", text("dialogmessage_textview"));
        phone.tap("Cancel", false);
        assertSame(call, phone.top());
        phone.back();
        phone.tap("OK", false);
        ended(MainActivity.class);
        // The default is true, so a missing key also fails.
        assertFalse(prefs().getBoolean("OnCALL", true));
    }

    @Test
    public void callEndsFromEitherSideOrIsRefusedAtZeroBalance() throws Exception {
        login("alice");
        answered("5551234");
        phone.waitFor(1200);
        phone.tap("End", false);
        ended(MainActivity.class);
        // The log keeps whole seconds, and the log tab shows them as 00:00:SS, so 1 shows as
        // "00:00:01".
        long seconds = latestLog().getCallDuration();
        assertTrue(seconds >= 1);
        phone.tap("Call Logs", false);
        phone.waitFor(400);
        assertEquals(String.format("00:00:%02d", seconds), text("callDurationTextView"));

        phone.tap("Keypad", false);
        phone.waitFor(400);
        Call_activity call = answered("5551234");
        // The latest wake lock is taken while the call is up; it must be released once the other
        // side hangs up.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        // A hang-up from the server side must leave the remote-disconnect status text.
        servers.hangupAll();
        ended(MainActivity.class);
        assertEquals("Call disconnected from other side", call.statusText.getText().toString());
        assertFalse(proximity.isHeld());

        // This number with a space fails to go out and shows the Call failed toast.
        phone.type("edit_num", "12 34");
        phone.tap("btn_call", false);
        ended(MainActivity.class);
        assertEquals("Call failed", ShadowToast.getTextOfLatestToast());

        // After re-registering as another account through settings, that account's call gets the
        // call-limit alert.
        settings("1234", "carol", "carol-secret");
        await("text_readycall", "Ready to Call");
        dial("5551234");
        await("dialogmessage_textview", "Call Alert:\nCall Limit Exceeded, Please contact your Provider.");
        phone.tap("OK", false);
        ended(MainActivity.class);
    }

    @Test
    public void incomingCallIsLoggedAndOpensTheCallScreen() throws Exception {
        login("alice");
        assertTrue(servers.placeCall("5550001", "alice"));
        await(() -> phone.top() instanceof Call_activity);
        CallLogEntry logged = latestLog();
        // Number, zero-prefixed number and call type are joined into one string, so a single
        // assertion shows all three.
        assertEquals("5550001 005550001 1", logged.getNumber() + " " + logged.getNumberWithZeros() + " " + logged.getCallType());
        assertEquals("5550001", text("text_number"));
        servers.hangupAll();
        ended(MainActivity.class);
    }

    @Test
    public void observerServiceBringsSipUpFromTheStoredLogin() throws Exception {
        login("bob");
        await("balance_text", "Bal:7.25");
        assertEquals("REGD", AppBootstrap.getInstance().getRegistrationState());
        boolean running = false;
        // Looks through the services started through phone for the observer service.
        for (ServiceController<?> service : phone.services) {
            running |= service.get() instanceof MyAppObserverService;
        }
        assertTrue(running);
    }

    @Test
    public void removingTheTaskHangsUpTheCall() throws Exception {
        login("alice");
        answered("5551234");
        // Removing the task must end the call and return to MainActivity.
        phone.swipe();
        ended(MainActivity.class);
    }

    @Test
    public void connectivityReceiverReportsOfflineAndReregisters() throws Exception {
        login("alice");
        // started again without an action, as the system restarts a service
        app.startService(new Intent(app, MyAppObserverService.class));
        // Reconnecting must register again and replace the Account object.
        Account before = AppBootstrap.getInstance().getAccount();
        phone.network(false);
        await("text_readycall", "No Internet Connection");
        phone.network(true);
        await("text_readycall", "Ready to Call");
        assertNotSame(before, AppBootstrap.getInstance().getAccount());
    }

    @Test
    public void gsmCallHoldsAndUnholdsTheCall() throws Exception {
        login("alice");
        answered("5551234");
        // An off-hook phone state puts the SIP call on local hold; idle resumes it.
        phone.gsm(TelephonyManager.EXTRA_STATE_OFFHOOK);
        await(() -> media() == PJSUA_CALL_MEDIA_LOCAL_HOLD);
        phone.gsm(TelephonyManager.EXTRA_STATE_IDLE);
        await(() -> media() == PJSUA_CALL_MEDIA_ACTIVE);
    }

    @Test
    public void callFromTheCallLogViewRefreshesIt() throws Exception {
        // One entry is shown in the detail list. Calling from it adds a second, and after the call
        // the same view shows the refreshed count.
        MainScreensTest.log("5551234", 0, 0);
        login("alice");
        phone.tap("Call Logs", false);
        phone.waitFor(400);
        phone.tap("details_relativelayout", false);
        assertEquals(1, ((ListView) phone.find("callLog_listview")).getAdapter().getCount());
        phone.tap("callImageview", false);
        await(() -> callStatus.contains("Call Answered"));
        phone.tap("End", false);
        ended(CallLog_ViewActivity.class);
        assertEquals(2, ((ListView) phone.find("callLog_listview")).getAdapter().getCount());
    }
}
