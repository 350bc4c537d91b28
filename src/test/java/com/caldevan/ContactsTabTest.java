/*
 * Robolectric tests for the contacts tab and its add and update screens, driven through the Phone
 * helper. ContactsOnPhone seeds the device phonebook, and the stored helper reads the app's
 * contacts table back to check what was saved. The first test follows phonebook search, adding a
 * contact, returning to the tab and editing the contact. The second checks field validation,
 * conversion to the 00 form and the replace prompt. The static helpers are shared with
 * CallLogsTabTest.
 */
package com.caldevan;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.caldevan.database.ContactDatabase;
import com.caldevan.model.ContactEntry;
import com.caldevan.start.ContactsOnPhone;
import com.caldevan.start.Phone;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The root contacts tab with the add-user and update-user screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    private final Phone phone = new Phone();

    @BeforeClass
    public static void servers() {
        Phone.servers();
    }

    /**
     * Passes the 00 form as both arguments, so the lookup matches whichever form the table
     * compares; the result is null when nothing is stored.
     */
    static ContactEntry stored(String numberWithZeros) {
        ContactDatabase db = new ContactDatabase(RuntimeEnvironment.getApplication());
        db.open();
        ContactEntry entry = db.findContact(numberWithZeros, numberWithZeros);
        db.closeHelper();
        return entry;
    }

    /** How many receivers the app's local broadcasts of this action reach. */
    @SuppressWarnings("unchecked")
    static int receivers(String action) throws Exception {
        // Reads LocalBroadcastManager's private mActions map by reflection, so the count is the
        // number of registrations for the action and a receiver registered twice counts as 2.
        java.lang.reflect.Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> found = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()))).get(action);
        // An action never registered has no entry in the map and counts as 0.
        return found == null ? 0 : found.size();
    }

    private boolean shown(String key) {
        try {
            phone.find(key);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void contactsTabListsSearchesAndRefreshesAfterAddAndUpdate() throws Exception {
        // Seeds the device phonebook with one entry for the phonebook list to show.
        ContactsOnPhone.add("Dora Book", "+4930123", "2");
        MainActivity main = (MainActivity) phone.launch(MainActivity.class);
        phone.tap("CONTACTS", false);
        assertTrue(shown("Dora Book"));
        // The search filters the list as text is typed: "xyz" hides the entry and "dora" shows
        // "Dora Book" again, so matching ignores case.
        phone.type("editTextView1", "xyz");
        assertFalse(shown("Dora Book"));
        phone.type("editTextView1", "dora");
        phone.tap("btnPhonebook", false);
        // Tapping a phonebook entry opens the add screen with that entry's number filled in.
        phone.tap("Dora Book", false);
        assertEquals("+4930123", ((TextView) phone.find("txtContactsNumber")).getText().toString());
        phone.type("txtContactsName", "Dora");
        phone.tap("btnAddUser", false);
        phone.waitFor(1000);
        // the result came back to the tab: the app's contacts are shown, the new one in the 00 form
        assertTrue(phone.top() == main);
        // The saved contact appears with the 00 form "004930123" made from "+4930123".
        assertTrue(shown("Dora") && shown("004930123"));
        // the app's contacts tab is the chosen one, also after the tab resumed
        assertEquals(Color.parseColor("#00A99D"), ((TextView) phone.find("btnSiponContacts")).getCurrentTextColor());
        // The arrow opens the update screen for that contact.
        phone.tap("arrowImageView", false);
        assertTrue(phone.top() instanceof UpdateUserActivity);
        phone.type("txtContactsName", "Dora Lee");
        phone.tap("btnAddUser", false);
        phone.waitFor(1000);
        assertTrue(phone.top() == main && shown("Dora Lee"));
        // covered twice and started again, the tab still hears each update once
        assertEquals(1, receivers("com.caldevan.AddUserActivity.REQUEST_UPDATE"));
        // The update kept the row found under 004930123 and changed only its name.
        assertEquals("Dora Lee", stored("004930123").getName());
    }

    @Test
    public void addUserChecksFieldsStoresThe00FormAndAsksBeforeReplacing() throws Exception {
        Activity add = phone.launch(AddUserActivity.class);
        // The name is checked first and then the number, each with its own toast, and nothing is
        // saved until both are filled.
        phone.tap("btnAddUser", false);
        assertEquals("Enter Contact Name", ShadowToast.getTextOfLatestToast());
        phone.type("txtContactsName", "Max");
        phone.tap("btnAddUser", false);
        assertEquals("Enter Phone Number", ShadowToast.getTextOfLatestToast());
        phone.type("txtContactsNumber", "+4412");
        phone.tap("btnAddUser", false);
        phone.waitFor(1000);
        // "+4412" is stored as "004412", with the leading + turned into 00.
        ContactEntry max = stored("004412");
        assertEquals("Max", max.getName());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // The result intent carries the new row's id under "contactId".
        assertEquals(max.getId(), shadowOf(add).getResultIntent().getLongExtra("contactId", 0));

        add = phone.launch(AddUserActivity.class);
        phone.type("txtContactsName", "Maxi");
        phone.type("txtContactsNumber", "004412");
        phone.tap("btnAddUser", false);
        // A number whose 00 form already exists brings up the replace prompt instead of saving
        // straight away.
        assertTrue(shown("Replace Existing Contact..."));
        phone.tap("OK", false);
        phone.waitFor(1000);
        assertEquals("Maxi", stored("004412").getName());
        // Replacing keeps the row id and changes only the name.
        assertEquals(max.getId(), stored("004412").getId());
        assertTrue(add.isFinishing());
    }
}
