/*
 * Runs one interactive session of the app. Before the class, Retrofit's platform is switched and
 * the stub operator servers start, and their base URL is published as a system property for the
 * app to read. Then run() launches the activity class named by the launcher property and reads
 * stdin line by line. The server-side commands call and hangup go to the servers; every other line
 * goes to Phone.command, and its answer is printed. The loop ends on quit or at the end of input,
 * and then the servers are stopped.
 */
package com.caldevan.start;

import com.caldevan.stubserver.OperatorServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * One session of the app under Robolectric, driven by commands on stdin (see README).
 * Not a test: Start runs it through JUnit so that Robolectric sets up the Android runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {

    private static OperatorServers servers;

    /** The operator's servers replacement runs before the app is created, which reads the base URL. */
    @BeforeClass
    public static void startServers() {
        // Retrofit's platform must be set before anything builds a Retrofit, so this runs before
        // the servers start and before the app exists.
        Phone.retrofitAsOnPhone();
        servers = OperatorServers.start(0, 0);
        System.setProperty("caldevan.baseUrl", servers.baseUrl);
        System.out.println("Operator servers: " + servers.baseUrl + ", SIP switch on 127.0.0.1:" + servers.sipPort);
    }

    @Test
    public void run() throws Exception {
        String launcher = System.getProperty("launcher");
        Phone phone = new Phone();
        // A missing launcher property or an unknown class makes Class.forName throw, so the
        // session fails before any command is read.
        phone.launch(Class.forName(launcher));
        System.out.println("Started " + launcher + ". Commands: tap, longtap, type, back, wait, dump, contact, network, gsm, swipe, call, hangup, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("quit")) {
                break;
            }
            // A failing command only prints an error line, and the loop goes on, so one bad line
            // doesn't end the session.
            try {
                if (line.startsWith("call ")) {
                    // A call line needs two more words, parts[1] and parts[2]; the second is the
                    // one reported when placeCall answers false. With fewer words the array index
                    // throws, and the catch below prints the error.
                    String[] parts = line.split("\\s+");
                    System.out.println(servers.placeCall(parts[1], parts[2]) ? "calling" : "not registered: " + parts[2]);
                    continue;
                }
                if (line.equals("hangup")) {
                    servers.hangupAll();
                    continue;
                }
                System.out.println(phone.command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // Flushing after each answer lets a process reading stdout see the reply before it
            // sends its next line.
            System.out.flush();
        }
        // Reached on quit or at the end of input.
        servers.stop();
    }
}
