package com.caldevan.start;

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

    @Test
    public void run() throws Exception {
        String launcher = System.getProperty("launcher");
        Phone phone = new Phone();
        phone.launch(Class.forName(launcher));
        System.out.println("Started " + launcher + ". Commands: tap, longtap, type, back, wait, dump, quit");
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
            try {
                System.out.println(phone.command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.flush();
        }
    }
}
