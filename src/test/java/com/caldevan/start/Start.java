/*
 * Checks that com.caldevan.ks.App_Sip_On and the launcher activity (the first argument, or the
 * default) can be loaded, then sets the launcher system property, runs AppSession under JUnit,
 * prints every failure's trace, and exits with 0 only when the run succeeded.
 */
package com.caldevan.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start (README): runs the app in Robolectric, the phone's stand-in, from a launcher
 * activity (com.caldevan.ks.MainActivity unless another is named), then reads commands from stdin.
 */
public class Start {

    public static void main(String[] args) {
        String launcher = args.length > 0 && !args[0].isEmpty() ? args[0] : "com.caldevan.ks.MainActivity";
        // A name with no dot is taken as relative to com.caldevan, so Foo becomes
        // com.caldevan.Foo.
        if (!launcher.contains(".")) {
            launcher = "com.caldevan." + launcher;
        }
        for (String name : new String[] {"com.caldevan.ks.App_Sip_On", launcher}) {
            try {
                // Passing false loads the class without running its static initialisers, and any
                // class that is missing ends the program with exit code 1.
                Class.forName(name, false, Start.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println(name + " could not be built: it does not compile yet.");
                System.exit(1);
            }
        }
        System.setProperty("launcher", launcher);
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
