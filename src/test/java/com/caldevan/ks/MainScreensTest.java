/*
 * Drives MainActivity's pages as a user would, through Phone. Phone finds views by key, taps them
 * (the true flag is the long tap, going by the keypad results), types into fields and waits for
 * posted work. Call-log rows are put in the database by log(), which DialRulesTest also uses.
 * Contacts come from ContactsOnPhone, and the subclass KeptCursors records the cursors it returns,
 * so a test can check that they were closed. The pager shows the dial page at index 1 and the call
 * logs at index 2, and DialFragment's static fields carry state from one test to the next unless
 * reset.
 */
package com.caldevan.ks;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.start.ContactsOnPhone;
import com.caldevan.start.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main version's screens, driven as a user would from ks.MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() {
        // savedNumber is static, so without this reset a number typed in an earlier test would
        // come back in the dial field.
        DialFragment.savedNumber = null;
        phone = new Phone();
    }

    /**
     * Keeps the launched activity, so tests can read its pager directly.
     */
    private void start() throws Exception {
        main = (MainActivity) phone.launch(MainActivity.class);
    }

    private String text(String key) {
        return ((TextView) phone.find(key)).getText().toString();
    }

    /**
     * Tapping a tab by its title and then waiting 400 ms lets the page change and load its list.
     */
    private void page(String tab) throws Exception {
        phone.tap(tab, false);
        phone.waitFor(400);
    }

    /**
     * Inserts one call-log row dated daysAgo days back and returns its timestamp, so a test can
     * look for the time shown. With 86400000L the product stays a long: daysAgo 1 gives one day
     * earlier.
     */
    static long log(String number, int daysAgo, long seconds) {
        long time = System.currentTimeMillis() - daysAgo * 86400000L;
        CallLogEntry entry = new CallLogEntry();
        entry.setNumber(number);
        // Stores the 00 form that the dial path would log for the same number.
        entry.setNumberWithZeros("00" + number);
        entry.setTimestamp(time);
        entry.setCallDuration(seconds);
        entry.setDate(new SimpleDateFormat("dd/MM/yyyy").format(new Date(time)));
        CallLogDao dao = new CallLogDao(RuntimeEnvironment.getApplication());
        dao.open();
        dao.insertCallLog(entry);
        return time;
    }

    @Test
    public void startsOnTheDialPageWithItsStatus() throws Exception {
        start();
        assertEquals(1, main.pager.getCurrentItem());
        assertEquals("Registering...", text("text_readycall"));
        assertEquals("Voxora", text("header_textview"));
    }

    @Test
    public void keypadTypesAtTheCursor() throws Exception {
        start();
        // Short taps add 1, 2, * and #, and a long tap on 0 adds "+".
        for (String key : new String[] { "btn_1", "btn_2", "btn_star", "btn_hash" }) {
            phone.tap(key, false);
        }
        phone.tap("btn_0", true);
        EditText field = DialFragment.numberInput;
        assertEquals("12*#+", field.getText().toString());
        // With the cursor after the first character, 9 goes in there: "1" + "9" + "2*#+".
        field.setSelection(1);
        phone.tap("btn_9", false);
        assertEquals("192*#+", field.getText().toString());
        // Backspace removes the character before the cursor and leaves the cursor at 1.
        phone.tap("btn_backspace", false);
        assertEquals("12*#+", field.getText().toString());
        assertEquals(1, field.getSelectionStart());
        // A long tap on backspace clears the whole field.
        phone.tap("btn_backspace", true);
        assertEquals("", field.getText().toString());
    }

    @Test
    public void addToContactsAsksForANumberThenForTheKind() throws Exception {
        start();
        // With the field empty, the contacts button only asks for a number.
        phone.tap("btn_contacts", false);
        assertTrue(phone.find("Please Enter Number").isShown());
        phone.tap("btn_5", false);
        phone.tap("btn_contacts", false);
        // Looked up without an assert, as a check that the dialog offering both kinds of contact
        // is showing.
        phone.find("dialogappcontact_button");
        phone.tap("dialogphonecontact_button", false);
        // After the phone-contact choice the dialog is gone and the dial page is back.
        assertTrue(phone.dump().contains("btn_contacts") && !phone.dump().contains("dialog:"));
    }

    @Test
    public void callLogsPageGroupsByDayAndNumber() throws Exception {
        // There are two calls to 5551234 today (65 s and 3725 s) and one to 777 yesterday, which
        // gives two grouped rows.
        long first = log("5551234", 0, 65);
        long second = log("5551234", 0, 3725);
        log("777", 1, 0);
        start();
        page("Call Logs");
        String shown = phone.dump();
        assertTrue(shown, shown.contains("\"Today \"") && shown.contains("\"Yesterday\""));
        RecyclerView list = (RecyclerView) phone.find("calllogs_listview");
        assertEquals(2, list.getAdapter().getItemCount());
        // the group's row shows one of its two entries' times
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        assertTrue(shown.contains(time.format(new Date(first))) || shown.contains(time.format(new Date(second))));

        // The group's details list both calls: 65 s shows as "01 minutes 05 secs" and 3725 s as
        // "01 hour 02 minutes 05 secs".
        phone.tap("details_relativelayout", false);
        assertEquals(CallLog_ViewActivity.class, phone.top().getClass());
        shown = phone.dump();
        assertTrue(shown, shown.contains("01 minutes 05 secs") && shown.contains("01 hour 02 minutes 05 secs"));
        phone.tap("backbutton", false);

        // Tapping a row's number switches to the dial page with that number filled in.
        phone.tap("777", false);
        phone.waitFor(400);
        assertEquals(1, main.pager.getCurrentItem());
        assertEquals("777", DialFragment.numberInput.getText().toString());

        page("Call Logs");
        // A long tap asks to delete, and OK removes the whole 5551234 group, leaving one row.
        phone.tap("5551234", true);
        assertEquals("Delete?", text("dialogmessage_textview"));
        phone.tap("OK", false);
        phone.waitFor(300);
        assertEquals(1, list.getAdapter().getItemCount());

        // The button removes every row, and the page then shows its empty text.
        phone.tap("deleteallCallogs_fab", false);
        assertEquals("Delete All?", text("dialogmessage_textview"));
        phone.tap("OK", false);
        assertEquals("No Call Logs", text("calllogs_empty_tv"));
    }

    @Test
    public void contactsPageSearchesRefreshesAndDials() throws Exception {
        // Each contact has a name followed by pairs of number and type code. The details below
        // show the space dropped from "555 0101" and the Android codes 2 and 3 as Mobile and Work.
        ContactsOnPhone.add("Alice", "555 0101", "2", "5550102", "3");
        ContactsOnPhone.add("Bob", "777", "1");
        start();
        page("Contacts");
        RecyclerView list = (RecyclerView) phone.find("contacts_recyclerview");
        assertEquals(2, list.getAdapter().getItemCount());

        // "bo" matches only Bob.
        phone.type("editTextView1", "bo");
        assertEquals(1, ((RecyclerView) phone.find("contacts_recyclerview")).getAdapter().getItemCount());
        EditText search = (EditText) phone.find("editTextView1");
        // A touch ending one pixel inside the field's right edge clears the search, and the full
        // list comes back.
        search.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, search.getRight() - 1, 5, 0));
        phone.waitFor(200);
        assertEquals("", search.getText().toString());
        assertEquals(2, ((RecyclerView) phone.find("contacts_recyclerview")).getAdapter().getItemCount());

        ContactsOnPhone.add("Carol", "999", "1");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) phone.find("contacts_swiperefresh_layout");
        // SwipeRefreshLayout keeps its listener in a private field. Reading it by reflection and
        // calling onRefresh does what a pull-down would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        phone.waitFor(200);
        // The refresh turns the spinner off and reloads the list, now counting Carol.
        assertFalse(swipe.isRefreshing());
        assertEquals(3, ((RecyclerView) phone.find("contacts_recyclerview")).getAdapter().getItemCount());

        // Tapping a contact that has one number puts that number in the dial field.
        phone.tap("Bob", false);
        phone.waitFor(400);
        assertEquals("777", DialFragment.numberInput.getText().toString());

        page("Contacts");
        // Opens the first contact's details, which is Alice.
        phone.tap("contactdetails_relativelayout", false);
        assertEquals("Alice", text("contactnametextview"));
        for (String shown : new String[] { "5550101", "Mobile", "5550102", "Work" }) {
            phone.find(shown);
        }
        // Tapping a number returns to MainActivity with it in the dial field.
        phone.tap("5550102", false);
        phone.waitFor(400);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("5550102", DialFragment.numberInput.getText().toString());
    }

    @Test
    public void dialPageKeepsTheTypedNumberAndHoldsNoWakeLockWhenLeft() throws Exception {
        start();
        phone.type("edit_num", "5551234");
        // Leaving the dial page for settings must release the wake lock; going back must keep the
        // typed number.
        phone.tap("settings_button", false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        phone.back();
        assertEquals("5551234", DialFragment.numberInput.getText().toString());
    }

    @Test
    public void longPressOnACallLogRowOnlyAsksToDelete() throws Exception {
        log("777", 0, 0);
        start();
        page("Call Logs");
        View row = phone.find("relativelayout");
        long down = SystemClock.uptimeMillis();
        // Pressing down and then idling the main looper for a second passes the long-press timeout
        // before the touch is lifted. The asserts then show that only the delete dialog opened:
        // the page stays at 2 and no number was dialled.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        phone.waitFor(400);
        assertEquals("Delete?", text("dialogmessage_textview"));
        assertEquals(2, main.pager.getCurrentItem());
        assertEquals("", DialFragment.numberInput.getText().toString());
    }

    /** The phone's contacts, keeping each cursor it gives. */
    public static class KeptCursors extends ContactsOnPhone {
        /**
         * A static list, so the test can read the cursors after the provider returned them.
         */
        static final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            given.add(cursor);
            return cursor;
        }
    }

    @Test
    public void searchMatchingNoContactClosesItsCursor() throws Exception {
        // Puts KeptCursors in place as the contacts provider, so every query made during the test
        // is recorded.
        Robolectric.setupContentProvider(KeptCursors.class, ContactsContract.AUTHORITY);
        ContactsOnPhone.add("Bob", "777", "1");
        start();
        page("Contacts");
        phone.type("editTextView1", "zz");
        phone.find("No Contacts");
        // The last cursor given is the one from the "zz" search, and it must be closed once no
        // contact matches.
        assertTrue(KeptCursors.given.get(KeptCursors.given.size() - 1).isClosed());
    }
}
