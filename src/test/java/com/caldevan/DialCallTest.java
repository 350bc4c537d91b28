/*
 * Drives the dial tab and the call screen in Robolectric against the OperatorServers instance the
 * class starts once, checking keypad input, number checks, the registration status text, call
 * logging, the in-call controls and the alerts for calls that fail or are refused. Before each
 * test the static call and foreground flags are cleared and a username and balance URL are stored.
 * After each test any SIP registration is undone, so the next test starts signed out. Small
 * helpers read a view's text by key, poll a condition for about ten seconds, and read the newest
 * call log row.
 */
package com.caldevan;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.widget.TextView;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.App_Sip_On;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.model.ContactEntry;
import com.caldevan.start.Phone;
import com.caldevan.stubserver.OperatorServers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The root dial tab and call screen against the operator's servers replacement. */
@RunWith(RobolectricTestRunner.class)
public class DialCallTest {

    private static OperatorServers servers;
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        servers = Phone.servers();
    }

    /** A new process: no call or tabbed screen of an earlier test is up. */
    @Before
    public void user() {
        // Static fields can outlive one test, so a call or foreground flag left by an earlier test
        // is cleared before anything launches.
        MainActivity.activeCall = null;
        App_Sip_On.isAppInForeground = false;
        // commit() rather than apply() so the username and balance link are written before the
        // first screen launches and reads them.
        app.getSharedPreferences("appsettings", 0).edit().putString("username", "alice")
                .putString("ballink", servers.balanceUrl).commit();
    }

    /** Signs out, so that the account of this test is gone when the next one starts. */
    @After
    public void signOut() throws Exception {
        // Only a test that registered has a handler; tests that never logged in skip the
        // unregister.
        if (AppBootstrap.getInstance().getRegistrationHandler() != null) {
            AppBootstrap.getInstance().getRegistrationHandler().unregister();
            // Gives the unregister exchange 300 ms to finish before the next test starts.
            phone.waitFor(300);
        }
    }

    /**
     * Throws IllegalArgumentException when no view has the key; until() depends on that to treat a
     * missing view as not ready yet.
     */
    private String text(String key) {
        return ((TextView) phone.find(key)).getText().toString();
    }

    /**
     * Opens and closes its own DAO on each call, so a caller polling it sees rows written since
     * its last read.
     */
    private CallLogEntry lastCall() {
        CallLogDao dao = new CallLogDao(app);
        dao.open();
        CallLogEntry call = dao.getLatestCallLog();
        dao.closeHelper();
        return call;
    }

    @Test
    public void dialTabKeypadStatusBalanceAndCallButton() throws Exception {
        // The contact's zero-prefixed number matches the number dialled later, so the call log
        // entry can be checked to carry this contact's id.
        ContactEntry dora = new ContactEntry();
        dora.setName("Dora");
        dora.setNumberWithZeros("004930123");
        ContactDatabase contacts = new ContactDatabase(app);
        contacts.open();
        long doraId = contacts.insertContact(dora);
        contacts.closeHelper();

        phone.launch(Dial_Activity.class);
        // Waits 1.5 s for the balance request to return before the balance text is read.
        phone.waitFor(1500);
        assertEquals("Bal:25.50", text("balance_text"));
        // No registration has happened yet, so the status text reads that calls are not allowed.
        assertEquals("Not Allowed", text("text_readycall"));
        // Traced: 0 gives "+", then 4, 9, 3 give "+493", backspace drops the 3, and 3, 0 give
        // "+4930".
        phone.tap("btn_0", true);
        for (String key : new String[] {"btn_4", "btn_9", "btn_3", "btn_backspace", "btn_3", "btn_0"}) {
            phone.tap(key, false);
        }
        assertEquals("+4930", text("edit_num"));
        // While not registered, the call button shows the not-allowed dialog instead of dialling.
        phone.tap("btn_call", false);
        assertEquals("Currently you are not allowed to make or recive calls. ", text("dialogmessage_textview"));
        phone.tap("OK", false);

        // the service's registration result, as the tabbed screen hands it on
        AppBootstrap.getInstance().setStatus("REGD");
        // The result is posted straight to the static uiHandler with what 3, after the bootstrap
        // status has been set to REGD.
        Message.obtain(Dial_Activity.uiHandler, 3, "Registration successful").sendToTarget();
        // settle() runs the queued message, so the status text has changed before it is read.
        phone.settle();
        assertEquals("Ready to Call", text("text_readycall"));
        // An empty number is refused first, then a number without 00 or +, and only "+4930123"
        // opens the call screen.
        phone.type("edit_num", "");
        phone.tap("btn_call", false);
        assertEquals("Please enter PhNumber!", text("dialogmessage_textview"));
        phone.tap("OK", false);
        phone.type("edit_num", "4930123");
        phone.tap("btn_call", false);
        assertEquals("Please prefix 00 or + with Country code you want to Dial.", text("dialogmessage_textview"));
        phone.tap("OK", false);
        phone.type("edit_num", "+4930123");
        phone.tap("btn_call", false);
        assertTrue(phone.top() instanceof Call_activity);
        // The call screen shows the stored contact's name, matched from the dialled number.
        assertEquals("Dora", text("text_username"));
        CallLogEntry call = lastCall();
        // The + of "+4930123" is logged as 00, giving "004930123", the same form in which the
        // contact's number was stored.
        assertEquals("004930123", call.getNumberWithZeros());
        // getContactId() is compared as a String, so the long id is joined to "" first.
        assertEquals("" + doraId, call.getContactId());
        assertEquals("alice", call.getUserName());
    }

    /**
     * Polls up to 100 times with 100 ms pauses, about ten seconds. An IllegalArgumentException
     * from a view that is not shown yet counts as not done. On timeout it returns false, so the
     * caller's assertTrue fails.
     */
    private boolean until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                if (done.call()) {
                    return true;
                }
            } catch (IllegalArgumentException notShownYet) {
                // no such view yet
            }
            phone.waitFor(100);
        }
        return false;
    }

    /** Logs in through the root login screen; the tabbed screen opens on the dial tab. */
    private void login(String user) throws Exception {
        Activity login = phone.launch(Login_Activity.class);
        // phone.dump() is the failure message, so a wrong screen is printed in full.
        assertTrue(phone.dump(), login instanceof Login_Activity);
        phone.type("edit_opcode", "1234");
        phone.type("edit_uname", user);
        phone.type("edit_pwd", user + "-secret");
        phone.tap("btn_login", false);
        // Login counts as done only once the tabbed screen is on top and its dial tab reads Ready
        // to Call, meaning registration has finished.
        boolean in = until(() -> phone.top() instanceof MainActivity && "Ready to Call".equals(text("text_readycall")));
        assertTrue(phone.dump(), in);
    }

    /**
     * Reads, through the Robolectric shadow, the drawable resource id the background was created
     * from, so a hover background can be told apart from a normal one.
     */
    private int background(String key) {
        return shadowOf(phone.find(key).getBackground()).getCreatedFromResId();
    }

    @Test
    public void callScreenStatesTimerButtonsBackAddContactAndEndSavesTheDuration() throws Exception {
        login("alice");
        phone.type("edit_num", "+4930123");
        phone.tap("btn_call", false);
        assertTrue(phone.top() instanceof Call_activity);
        // Before the call is answered, Hold only shows a toast.
        phone.tap("holdbutton_layout", false);
        assertEquals("Hold can be enabled after Call is Answered.", ShadowToast.getTextOfLatestToast());
        final Set<String> states = new HashSet<String>();
        // states.add(...) && false is always false, so only "Call Answered" ends the poll, and
        // every status seen on the way is collected as a side effect.
        assertTrue(until(() -> states.add(text("text_callstatus")) && false || "Call Answered".equals(text("text_callstatus"))));
        // A short state can fall between two polls, so seeing either Calling or Ringing is enough.
        assertTrue(states.toString(), states.contains("Calling") || states.contains("Ringing"));
        // The chronometer must reach two seconds, which makes the later duration check of at least
        // 2 hold.
        assertTrue(until(() -> text("chronometer").equals("00:00:02")));

        // The first taps switch hold, mute and speaker on, and each layout shows its hover
        // background.
        phone.tap("holdbutton_layout", false);
        phone.tap("mutebutton_layout", false);
        phone.tap("speakerbuttton_layout", false);
        assertEquals(R.drawable.hold_hover_bg, background("holdbutton_layout"));
        assertEquals(R.drawable.mute_hover_bg, background("mutebutton_layout"));
        assertEquals(R.drawable.speaker_hover_bg, background("speakerbuttton_layout"));
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        // A second tap on hold brings back its normal background; a second tap on mute restores
        // the receive level to 1.
        phone.tap("holdbutton_layout", false);
        assertEquals(R.drawable.hold_bg, background("holdbutton_layout"));
        phone.tap("mutebutton_layout", false);
        assertEquals(1f, MainActivity.activeCall.getAudioMedia().getRxLevel(), 0f);

        // the screen reopened from the notification mutes the same call
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reopens the call screen from the saved content intent of notification 1. NEW_TASK is
        // added because the start comes from the application context.
        app.startActivity(shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent()
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        phone.settle();
        phone.tap("mutebutton_layout", false);
        // The reopened screen mutes the same static activeCall, so its receive level drops to 0.
        assertEquals(0f, MainActivity.activeCall.getAudioMedia().getRxLevel(), 0f);
        phone.tap("mutebutton_layout", false);
        // The reopened screen is unmuted and closed, so the original call screen is on top again.
        phone.top().finish();
        phone.settle();

        // Back asks for confirmation, and Cancel keeps the call going.
        phone.back();
        assertEquals("Do You Want to End this Call?", text("dialogmessage_textview"));
        phone.tap("Cancel", false);
        phone.tap("adduserbutton_layout", false);
        assertTrue(phone.top() instanceof AddUserActivity);
        phone.back();

        phone.tap("endcall_layout", false);
        // The duration is written after the call ends, so it is polled; at least 2 follows from
        // the chronometer check above.
        assertTrue(until(() -> lastCall().getCallDuration() >= 2));
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(MainActivity.activeCall == null);
    }

    @Test
    public void aCallThatCannotGoOutIsNotKeptAsTheCurrentCall() throws Exception {
        login("alice");
        // Differs from the number that works only by the space. The call must not be kept in
        // activeCall, and End still returns to the tabbed screen.
        phone.type("edit_num", "+49 30123");
        phone.tap("btn_call", false);
        assertTrue(MainActivity.activeCall == null);
        phone.tap("endcall_layout", false);
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void theCallScreenOpensWithoutACallLog() {
        // Started with only the notification extra and no call log, the screen still sets up and
        // shows an empty user name.
        Call_activity screen = Robolectric.buildActivity(Call_activity.class,
                new Intent(app, Call_activity.class).putExtra("notification", true)).setup().get();
        assertEquals("", ((TextView) screen.findViewById(R.id.text_username)).getText().toString());
    }

    @Test
    public void aCallOverTheLimitShowsTheAlert() throws Exception {
        // This account's call is refused with the busy-ports alert, which arrives later and so is
        // polled for.
        login("carol");
        phone.type("edit_num", "+4930123");
        phone.tap("btn_call", false);
        assertTrue(until(() -> "All ports are Busy, Please try again later".equals(text("dialogmessage_textview"))));
        phone.tap("OK", false);
        assertTrue(phone.top() instanceof MainActivity);
    }
}
