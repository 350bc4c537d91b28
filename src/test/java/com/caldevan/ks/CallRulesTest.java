/*
 * Drives the app in Robolectric through the shared Phone helper and checks the rules that sit
 * under a call. Registration callbacks on MyAppObserverService must set both the AppBootstrap
 * state and the dial page's status text, and error-code broadcasts must set that text too. The
 * call timer's tick listener must format elapsed time as hours, minutes and seconds. fetchBalance
 * must turn a reply from a local HTTP server into the balance text. The status view and the
 * bootstrap are static, so every test launches MainActivity before it reads them.
 */
package com.caldevan.ks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Chronometer;
import android.widget.TextView;

import com.caldevan.R;
import com.caldevan.ks.dial.DialFragment;
import com.caldevan.ks.model.CallLogEntry;
import com.caldevan.ks.sip.AppBootstrap;
import com.caldevan.start.Phone;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules the calls rest on: how SIP codes become the dial page's status, the call timer's
 * HH:MM:SS and the balance text fetchBalance makes of the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    /**
     * Runs once for the class, before any test launches an activity.
     */
    @BeforeClass
    public static void retrofitAsOnPhone() {
        Phone.retrofitAsOnPhone();
    }

    /**
     * The view is a static field of DialFragment, so this only works after MainActivity has been
     * launched.
     */
    private String status() {
        return DialFragment.readyStatusText.getText().toString();
    }

    @Test
    public void sipCodesBecomeTheDialPageStatus() throws Exception {
        phone.launch(MainActivity.class);
        // Building and starting the service lets the test call its registration callback directly,
        // without a SIP stack.
        MyAppObserverService service = Robolectric.buildService(MyAppObserverService.class, new Intent().setAction("-"))
                .create().startCommand(0, 1).get();
        // registration code, expiry, registration state, status ("Ready to Call" needs an account too)
        Object[][] registrations = { { 200, 300, "REGD", "Registering..." }, { 200, 0, "UNREGD", "Registering..." },
                { 403, 0, "v", "Invalid UserName/Password" }, { 408, 0, "UNREGD", "408-Re-register" } };
        // The rows run in order on the same service, so the 408 row leaves the status that the tap
        // below relies on.
        for (Object[] r : registrations) {
            // swigToEnum maps the plain int to the pjsua2 enum that the callback expects. The
            // table shows that code 200 with an expiry of 0 counts as UNREGD.
            service.onRegistrationState(pjsip_status_code.swigToEnum((Integer) r[0]), "Reason", (Integer) r[1]);
            // Lets the UI updates posted by the callback run before the status is read.
            phone.settle();
            assertEquals(r[2], AppBootstrap.getInstance().getRegistrationState());
            assertEquals(r[3], status());
        }
        // A call attempt while the status holds an error shows that status with ": Request Time
        // Out" added after the 408 text.
        phone.tap("btn_call", false);
        assertTrue(phone.dump().contains("\"408-Re-register: Request Time Out\""));

        // A code with no message of its own, such as 486, is shown as the bare code.
        String[][] errors = { { "404", "Invalid Username/Password" }, { "500", "No Internet Connection" },
                { "502", "Bad Gateway, Please contact your switch provider" },
                { "503", "Service Unavailable, Please contact your switch provider" }, { "486", "486" } };
        for (String[] e : errors) {
            // The broadcast goes to the application's LocalBroadcastManager with Updation set to
            // true, and the dial page turns the Error extra into its status.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                    new Intent("com.caldevan.DialActivity.REQUEST_UPDATE").putExtra("Updation", true).putExtra("Error", e[0]));
            phone.settle();
            assertEquals(e[1], status());
        }
        // After the last broadcast the status is 486, and the call attempt shows it unchanged.
        phone.tap("btn_call", false);
        assertTrue(phone.dump().contains("\"486\""));
    }

    @Test
    public void callTimerShowsHoursMinutesAndSeconds() {
        phone.launch(MainActivity.class);
        // The entry travels to Call_activity as the call_log extra. The notification flag keeps
        // the activity from placing a call.
        CallLogEntry log = new CallLogEntry();
        log.setNumber("5551234");
        // reopened from its notification: no call is placed
        Call_activity call = Robolectric.buildActivity(Call_activity.class,
                new Intent().putExtra("call_log", log).putExtra("notification", true)).setup().get();
        // Installs the tick listener that the loop below calls by hand.
        call.startCallTimer();
        Chronometer timer = (Chronometer) call.findViewById(R.id.chronometer);
        // Elapsed milliseconds and the expected text. For example, 3725000 ms is 3725 s, which is
        // 1 h 2 min 5 s, shown as 01:02:05. 360000000 ms is 100 h, which shows that hours go past
        // two digits.
        String[][] cases = { { "59000", "00:00:59" }, { "3725000", "01:02:05" }, { "360000000", "100:00:00" } };
        for (String[] c : cases) {
            // Moving the base back by the elapsed time makes the chronometer's elapsed time equal
            // c[0]. Calling the listener directly then writes the listener's format over the
            // default one.
            timer.setBase(SystemClock.elapsedRealtime() - Long.parseLong(c[0]));
            timer.getOnChronometerTickListener().onChronometerTick(timer);
            assertEquals(c[1], timer.getText().toString());
        }
    }

    @Test
    public void balanceTextFollowsTheReply() throws Exception {
        // A one-element array, so the anonymous handler reads whatever reply the current case has
        // just set.
        final String[] reply = new String[1];
        // Port 0 lets the system pick a free port, which is read back when the balance link is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = reply[0].getBytes("UTF-8");
                // An empty body is answered with 404 and a length of -1, meaning no body. Any
                // other body gets 200 and its exact byte length.
                exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        phone.launch(MainActivity.class);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appsettings", Context.MODE_PRIVATE);
        // phone.top() is the activity in front, here MainActivity with the dial page showing.
        TextView balance = (TextView) phone.top().findViewById(R.id.balance_text);
        // bg_gradient_start, reply body, text: "1" keeps only digits and dots; else shown as received
        String[][] cases = { { "", "\"25.5\"", "Bal:25.5" }, { "", "\"-\"", "Bal:-" }, { "1", "\"AED 12.50\"", "Bal:12.50" },
                { "", "", "Bal:" } };
        for (String[] c : cases) {
            // The link and username are rewritten for every case. commit() writes synchronously,
            // so fetchBalance sees the new values.
            prefs.edit().putString("ballink", "http://127.0.0.1:" + server.getAddress().getPort() + "/balance/")
                    .putString("username", "u").putString("bg_gradient_start", c[0]).commit();
            reply[0] = c[1];
            // "?" is a marker, so the loop can tell when the reply has reached the view.
            balance.setText("?");
            DialFragment.getInstance().fetchBalance();
            // Polls up to 50 times at 50 ms each, about 2.5 s, and stops as soon as the text
            // changes.
            for (int i = 0; i < 50 && balance.getText().toString().equals("?"); i++) {
                phone.waitFor(50);
            }
            assertEquals(c[2], balance.getText().toString());
        }
        // no balance link: nothing is asked
        prefs.edit().putString("ballink", "").commit();
        balance.setText("?");
        DialFragment.getInstance().fetchBalance();
        phone.waitFor(300);
        assertEquals("?", balance.getText().toString());
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
    }
}
