/*
 * Tests the root tabbed screen: tab labels and colours read from stored settings, recolouring when
 * the tab changes, sign-out from Back and from the More tab, the root settings screen's checks and
 * its re-login with new details, and the invite share intent. Before each test the foreground flag
 * is cleared and the logout status is set to logged_in, as after a login. The sign-out checks
 * expect that status to turn into logged_out.
 */
package com.caldevan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.TabWidget;
import android.widget.TextView;

import com.caldevan.ks.App_Sip_On;
import com.caldevan.start.Phone;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The root tabbed screen and its More tab with the root settings screen. */
@RunWith(RobolectricTestRunner.class)
public class RootMainScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone();

    @BeforeClass
    public static void servers() {
        Phone.servers();
    }

    @Before
    public void freshStart() {
        App_Sip_On.isAppInForeground = false;
        // MainActivity is launched directly, so this stored status stands in for the login that
        // would normally write it.
        app.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).edit().putString("app_logout_status", "logged_in").commit();
    }

    private String alert() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogmessage_textview)).getText().toString();
    }

    private String logoutStatus() {
        return app.getSharedPreferences("app_logout_settings", Context.MODE_PRIVATE).getString("app_logout_status", "");
    }

    private int colour(TabWidget tabs, int i) {
        // The cast assumes each tab's background is a ColorDrawable.
        return ((ColorDrawable) tabs.getChildAt(i).getBackground()).getColor();
    }

    @Test
    public void tabsShowTheStoredColoursRecolourOnSwitchAndBackSignsOut() {
        // Colours are stored as text; "#112233" parses with full alpha to 0xff112233, which the
        // asserts compare against.
        app.getSharedPreferences("appsettings", Context.MODE_PRIVATE).edit()
                .putString("tab_selected_color", "#112233").putString("tab_normal_color", "#445566").commit();
        MainActivity main = (MainActivity) phone.launch(MainActivity.class);
        TabWidget tabs = main.tabHost.getTabWidget();
        String[] labels = {"DIAL", "CALL LOGS", "CONTACTS", "MORE"};
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildAt(i).findViewById(R.id.txttab)).getText().toString());
            // DIAL, tab 0, is selected at launch and gets the selected colour; the other tabs get
            // the normal one.
            assertEquals(i == 0 ? 0xff112233 : 0xff445566, colour(tabs, i));
        }
        phone.tap("CONTACTS", false);
        // After switching, CONTACTS (index 2) has the selected colour and DIAL falls back to the
        // normal one.
        assertEquals(0xff112233, colour(tabs, 2));
        assertEquals(0xff445566, colour(tabs, 0));

        // Back on the tabbed screen asks to sign out. OK returns to login and stores logged_out.
        phone.back();
        assertEquals("Are you sure you want to signout?", alert());
        phone.tap("OK", false);
        assertTrue(phone.top() instanceof Login_Activity);
        assertEquals("logged_out", logoutStatus());
    }

    @Test
    public void moreOpensTheRootSettingsInvitesAndSignsOut() throws Exception {
        SharedPreferences.Editor credentials = app.getSharedPreferences("user_credentials", Context.MODE_PRIVATE).edit();
        // These stored credentials are what the settings screen compares a new entry against.
        credentials.putString("op_code", "1234").putString("username", "alice").putString("password", "alice-secret").commit();
        phone.launch(MainActivity.class);
        // the call logs tab, opened first, keeps its own page: MORE shows its own
        phone.tap("CALL LOGS", false);
        phone.tap("MORE", false);
        phone.tap("btnSettings", false);
        assertTrue(phone.top() instanceof SettingsActivity);
        // Each row holds the field to fill next, its value, and the alert expected when submitting
        // before it is filled. The fourth row's alert comes from submitting exactly the stored
        // credentials; typing its password again changes nothing.
        String[][] steps = {{"edit_opcode", "1234", "Opcode is Required"}, {"edit_uname", "alice", "Username is Required"},
                {"edit_pwd", "alice-secret", "Password is Required"},
                {"edit_pwd", "alice-secret", "You entered already loggedin crendentials. Please enter new details"}};
        for (String[] step : steps) {
            phone.tap("btn_submit", false);
            assertEquals(step[2], alert());
            phone.tap("OK", false);
            phone.type(step[0], step[1]);
        }
        phone.type("edit_uname", "bob");
        phone.type("edit_pwd", "bob-secret");
        phone.tap("btn_submit", false);
        // Polls for up to five seconds until the settings screen closes after the new login.
        for (int i = 0; i < 50 && phone.top() instanceof SettingsActivity; i++) {
            phone.waitFor(100);
        }
        assertTrue(phone.top() instanceof MainActivity);
        // The new user replaces the stored one, and the status is logged_in again.
        assertEquals("bob", app.getSharedPreferences("user_credentials", Context.MODE_PRIVATE).getString("username", ""));
        assertEquals("logged_in", logoutStatus());

        // The invite is read back from the application's queue of started activities as an
        // ACTION_SEND intent.
        phone.find("btnInvite").performClick();
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hey,I just downloaded Callvista"));

        // Sign out from the More tab asks the same question as Back and ends on the login screen.
        phone.tap("btnSignout", false);
        assertEquals("Are you sure you want to signout?", alert());
        phone.tap("OK", false);
        assertTrue(phone.top() instanceof Login_Activity);
        assertEquals("logged_out", logoutStatus());
    }
}
