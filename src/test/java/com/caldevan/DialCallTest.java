package com.caldevan;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.widget.TextView;

import com.caldevan.database.ContactDatabase;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.sip.AccountInfo;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.model.ContactEntry;
import com.caldevan.start.Phone;
import com.caldevan.stubserver.OperatorServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The root dial tab and call screen against the operator's servers replacement. */
@RunWith(RobolectricTestRunner.class)
public class DialCallTest {

    private OperatorServers servers;
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    /** Started in the sandbox, so that its TLS comes from the same provider as the app's. */
    @Before
    public void startServers() {
        servers = OperatorServers.start(0, 0);
        MainActivity.callManager = null;
        app.getSharedPreferences("appsettings", 0).edit().putString("username", "alice")
                .putString("ballink", servers.balanceUrl).commit();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private String text(String key) {
        return ((TextView) phone.find(key)).getText().toString();
    }

    private CallLogEntry lastCall() {
        CallLogDao dao = new CallLogDao(app);
        dao.open();
        CallLogEntry call = dao.getLatestCallLog();
        dao.closeHelper();
        return call;
    }

    @Test
    public void dialTabKeypadStatusBalanceAndCallButton() throws Exception {
        ContactEntry dora = new ContactEntry();
        dora.setName("Dora");
        dora.setNumberWithZeros("004930123");
        ContactDatabase contacts = new ContactDatabase(app);
        contacts.open();
        long doraId = contacts.insertContact(dora);
        contacts.closeHelper();

        phone.launch(Dial_Activity.class);
        phone.waitFor(1500);
        assertEquals("Bal:25.50", text("balance_text"));
        assertEquals("Not Allowed", text("text_readycall"));
        phone.tap("btn_0", true);
        for (String key : new String[] {"btn_4", "btn_9", "btn_3", "btn_backspace", "btn_3", "btn_0"}) {
            phone.tap(key, false);
        }
        assertEquals("+4930", text("edit_num"));
        phone.tap("btn_call", false);
        assertEquals("Currently you are not allowed to make or recive calls. ", text("dialogmessage_textview"));
        phone.tap("OK", false);

        // the service's registration result, as the tabbed screen hands it on
        AppBootstrap.getInstance().setStatus("REGD");
        Message.obtain(Dial_Activity.uiHandler, 3, "Registration successful").sendToTarget();
        phone.settle();
        assertEquals("Ready to Call", text("text_readycall"));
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
        assertEquals("Dora", text("text_username"));
        CallLogEntry call = lastCall();
        assertEquals("004930123", call.getNumberWithZeros());
        assertEquals("" + doraId, call.getContactId());
        assertEquals("alice", call.getUserName());
    }
}
