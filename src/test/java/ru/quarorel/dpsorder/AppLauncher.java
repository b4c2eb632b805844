package ru.quarorel.dpsorder;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app the way this project runs it: the ordering server's stand-in on loopback, and the
 * launcher activity under Robolectric, followed to the main screen, whose texts it prints.
 */
public class AppLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            System.out.println("Ordering server stand-in at " + TestApp.server().getAddress());
            Activity activity = TestApp.start();
            System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
            for (String text : TestApp.texts(activity.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
