package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do: the backend stand-in on this machine, then the launcher
 * activity under Robolectric (the host), printing what each screen it reaches shows. Robolectric
 * runs through JUnit, so main hands this class to JUnit; surefire does not pick it up as a test.
 */
public class StartApp extends AppTestBase {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = start(StartActivity.class, launch);
        for (int i = 0; i < 3 && screen != null; i++) {
            final Activity current = screen;
            show(current);
            try {
                screen = next(current);
            } catch (AssertionError timedOut) {
                screen = null;
            }
        }
    }

    private static void show(Activity screen) {
        waitFor(() -> { org.robolectric.shadows.ShadowLooper.idleMainLooper(); return true; });
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : texts(screen)) System.out.println("   " + text);
    }
}
