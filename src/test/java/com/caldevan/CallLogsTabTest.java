/*
 * Robolectric test that drives the call-logs tab through the Phone helper. It seeds the contact
 * and call-log databases, opens MainActivity, and follows one scenario: from the grouped list into
 * the call-log view, on to the add-contact screen, back again, then the call-back button.
 * Phone.servers runs once for the class before any test.
 */
package com.caldevan;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.model.ContactEntry;
import com.caldevan.start.Phone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The root call-logs tab and the call-log view. */
@RunWith(RobolectricTestRunner.class)
public class CallLogsTabTest {

    /**
     * Each test instance gets its own Phone driver for launching activities, tapping and finding
     * views by text or id.
     */
    private final Phone phone = new Phone();

    @BeforeClass
    public static void servers() {
        Phone.servers();
    }
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * All seeded calls carry today's date in dd/MM/yyyy form, so they fall into one day group and
     * the view's date field must show this string.
     */
    private final String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

    /**
     * Writes one call straight through CallLogDao without the SIP stack. number is the form shown
     * in the list, zeros is the 00 form used for grouping, and the timestamp is now.
     */
    private void log(String user, String number, String zeros, long duration) {
        CallLogEntry call = new CallLogEntry();
        call.setNumber(number);
        call.setNumberWithZeros(zeros);
        call.setDate(today);
        call.setTimestamp(System.currentTimeMillis());
        call.setCallDuration(duration);
        call.setUserName(user);
        CallLogDao dao = new CallLogDao(app);
        dao.open();
        dao.insertCallLog(call);
        dao.closeHelper();
    }

    private String text(String key) {
        return ((TextView) phone.find(key)).getText().toString();
    }

    /**
     * find throws IllegalArgumentException when nothing matches, and that is turned into false.
     */
    private boolean shown(String key) {
        try {
            phone.find(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void callLogsTabAndViewShowTheUsersCallsAddAContactAndCallBack() throws Exception {
        // The tab keeps only calls whose user matches this stored username, so only alice's calls
        // may appear.
        app.getSharedPreferences("appsettings", 0).edit().putString("username", "alice").commit();
        ContactEntry dora = new ContactEntry();
        dora.setName("Dora");
        dora.setNumberWithZeros("004930123");
        ContactDatabase contacts = new ContactDatabase(app);
        contacts.open();
        // Dora is stored with only the 00 form, so naming her calls relies on findContact checking
        // numberWithZeros.
        contacts.insertContact(dora);
        contacts.closeHelper();
        // The two calls to Dora on one day must collapse into one row showing "(2)"; 004940 has no
        // contact, and bob's call must stay hidden.
        log("alice", "+4930123", "004930123", 10);
        log("alice", "+4930123", "004930123", 20);
        log("alice", "004940", "004940", 65);
        log("bob", "+4930999", "004930999", 5);

        MainActivity main = (MainActivity) phone.launch(MainActivity.class);
        phone.tap("CALL LOGS", false);
        // The logs load on an AsyncTask, and the wait lets the result arrive.
        phone.waitFor(500);
        // one row per day and number, named from the app's contacts; bob's calls are not alice's
        assertTrue(shown("Dora") && shown("(2)") && shown("004940"));
        assertFalse(shown("+4930999"));

        phone.tap("004940", false);
        // The number is in neither the app's contacts nor the phonebook, so the view shows
        // "Unknown".
        assertEquals("Unknown", text("nametextview"));
        assertEquals(today, text("calldatetextview"));
        assertEquals(1, ((ListView) phone.find("callLog_listview")).getCount());
        // The 65-second call is shown as "01 minutes 05 secs".
        assertTrue(shown("01 minutes 05 secs"));

        phone.tap("add_relativelayout", false);
        // The add screen is prefilled with the number being viewed.
        assertEquals("004940", text("txtContactsNumber"));
        phone.type("txtContactsName", "Eve");
        phone.tap("btnAddUser", false);
        phone.waitFor(1000);
        // After saving, the view takes the name from the new contact and hides the add button,
        // since the number is now known.
        assertEquals("Eve", text("nametextview"));
        assertFalse(shown("add_relativelayout"));
        phone.back();
        assertTrue(phone.top() == main && shown("Eve"));
        // covered and started again, the tab still hears each update once
        assertEquals(1, ContactsTabTest.receivers("com.caldevan.AddUserActivity.REQUEST_UPDATE"));

        // call back: the number goes to the dial tab, which is opened
        phone.tap("Eve", false);
        // Tapping the call icon must put the number into the dial field and switch to tab 0.
        phone.tap("callImageview", false);
        assertEquals(0, main.tabHost.getCurrentTab());
        assertEquals("004940", text("edit_num"));
    }
}
