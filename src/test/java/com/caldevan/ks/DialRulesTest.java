/*
 * Checks the rules behind dialling and the call-log data. A dialled number must be stored with a
 * 00 form, and a refused call must leave the call button usable. A database upgrade must empty the
 * logs, and grouping must put one row per day and number with a header on each day's first row.
 * Relative dates and the two duration formats must come out as expected. Rows are inserted through
 * MainScreensTest.log and read back through the shared dao, which each test opens before reading.
 */
package com.caldevan.ks;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.adapters.CallLogAdapter;
import com.caldevan.ks.adapters.CallLogRecyclerAdapter;
import com.caldevan.ks.calllogs.CallLogDao;
import com.caldevan.ks.calllogs.CallLogDbHelper;
import com.caldevan.ks.dateutil.ContactDateUtils;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the dial page and the call-log lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DialRulesTest {

    /**
     * One DAO per test instance. Each test calls open() on it before querying.
     */
    private final CallLogDao dao = new CallLogDao(RuntimeEnvironment.getApplication());

    @Test
    public void dialNumberIsLoggedWithThe00Prefix() throws Exception {
        Phone phone = new Phone();
        phone.launch(MainActivity.class);
        // registration itself is not part of this rule
        AppBootstrap.getInstance().setStatus("REGD");
        DialFragment.readyStatusText.setText("Ready to Call");
        // "+" is replaced by 00 and a bare number gets 00 in front, so both become 004420. A
        // number that already starts with 0 is kept as typed.
        String[][] cases = { { "+4420", "004420" }, { "4420", "004420" }, { "04420", "04420" } };
        for (String[] c : cases) {
            phone.type("edit_num", c[0]);
            phone.tap("btn_call", false);
            // Reading the latest entry and then deleting all rows makes each case's latest entry
            // the one it just dialled.
            dao.open();
            CallLogEntry logged = dao.getLatestCallLog();
            dao.deleteAllCallLogs();
            assertEquals(c[0], logged.getNumber());
            assertEquals(c[1], logged.getNumberWithZeros());
        }
    }

    @Test
    public void callRefusedWhenNoLongerRegisteredLeavesTheCallButtonOn() throws Exception {
        Phone phone = new Phone();
        phone.launch(MainActivity.class);
        // the screen still says ready, the account is no longer registered
        DialFragment.readyStatusText.setText("Ready to Call");
        phone.type("edit_num", "4420");
        phone.tap("btn_call", false);
        phone.find("Please check your internet or Re-register");
        // The button stays enabled after the refusal, so the user can try again.
        assertTrue(DialFragment.getInstance().callButton.isEnabled());
    }

    @Test
    public void callLogDatabaseUpgradeStartsItAnew() {
        // A row is inserted first, so the null below shows that the upgrade removed it.
        MainScreensTest.log("777", 0, 0);
        CallLogDbHelper helper = new CallLogDbHelper(RuntimeEnvironment.getApplication());
        // The upgrade from version 1 to 2 is called directly on a writable database.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        dao.open();
        assertEquals(null, dao.getLatestCallLog());
    }

    /**
     * Gives the same dd/MM/yyyy string that log() stores, going back 86400000 ms per day; the L
     * keeps the product a long.
     */
    private static String day(int daysAgo) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
    }

    @Test
    public void callLogsGroupByDayAndNumberUnderDateHeaders() {
        // There are two calls to 111 today, one to 222 today and one to 111 three days ago. That
        // gives three rows: 111 today, 222 today, and 111 three days ago. Only the first row of
        // each day has a header, so the headers read true false true.
        MainScreensTest.log("111", 0, 1);
        MainScreensTest.log("111", 0, 2);
        MainScreensTest.log("222", 0, 3);
        MainScreensTest.log("111", 3, 4);
        dao.open();
        List<CallLogEntry> rows = dao.getGroupedCallLogs();
        assertEquals(3, rows.size());
        assertEquals("true false true", rows.get(0).isShowDateHeader() + " " + rows.get(1).isShowDateHeader()
                + " " + rows.get(2).isShowDateHeader());
        assertEquals("111", rows.get(2).getNumber());

        Activity context = Robolectric.setupActivity(Activity.class);
        // Today's label keeps its trailing space. Older dates and strings that are not dates come
        // back unchanged.
        assertEquals("Today ", ContactDateUtils.formatRelativeDate(context, day(0)));
        assertEquals("Yesterday", ContactDateUtils.formatRelativeDate(context, day(1)));
        assertEquals(day(3), ContactDateUtils.formatRelativeDate(context, day(3)));
        assertEquals("not a date", ContactDateUtils.formatRelativeDate(context, "not a date"));
    }

    @Test
    public void durationsInTheListAndInTheCallLogView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<CallLogEntry> logs = new java.util.ArrayList<CallLogEntry>();
        // The durations are 3725 s (1 h 2 min 5 s), 120 s and 0 s.
        for (long seconds : new long[] { 3725, 120, 0 }) {
            CallLogEntry entry = new CallLogEntry();
            entry.setNumber("111");
            entry.setCallDuration(seconds);
            logs.add(entry);
        }
        CallLogAdapter viewAdapter = new CallLogAdapter(activity, logs);
        CallLogRecyclerAdapter listAdapter = new CallLogRecyclerAdapter(activity, logs, null);
        // The view text shows hours only when they are non-zero and pads hours and minutes but not
        // seconds, so 120 s reads "02 minutes 0 secs". The list shows HH:MM:SS, or nothing for 0
        // s.
        String[] view = { "01 hour 02 minutes 05 secs", "02 minutes 0 secs", "0 secs" };
        String[] list = { "01:02:05", "00:02:00", "" };
        for (int i = 0; i < logs.size(); i++) {
            // Each row gets a new parent, and getView is given no view to reuse, so every row is
            // inflated fresh.
            FrameLayout parent = new FrameLayout(activity);
            assertEquals(view[i], ((TextView) viewAdapter.getView(i, null, parent).findViewById(R.id.contacttextView)).getText().toString());
            // Inflating the holder and binding it by hand does what a RecyclerView would do for
            // view type 0.
            CallLogRecyclerAdapter.CallLogViewHolder holder = listAdapter.inflateViewHolder(parent, 0);
            listAdapter.bindCallLog(holder, i);
            assertEquals(list[i], holder.durationText.getText().toString());
        }
    }
}
