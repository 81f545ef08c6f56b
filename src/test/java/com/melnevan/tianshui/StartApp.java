package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its users do: the backend stand-in on this machine, then the launcher
 * activity under Robolectric (the host), printing what each screen it reaches shows. Robolectric
 * runs through JUnit, so main hands this class to JUnit; surefire does not pick it up as a test.
 * When a screen waits for its user, lines on standard input act for them:
 * "tap TEXT" taps the view showing TEXT, "type ID TEXT" types TEXT into the view with that id.
 */
public class StartApp extends AppTestBase {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The host plays each sound the app hands it, for a second.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = start(StartActivity.class, launch);
        BufferedReader user = new BufferedReader(new InputStreamReader(System.in));
        while (true) {
            Intent next = settle(screen);
            if (next == null) {
                show(screen);
                String line = user.readLine();
                if (line == null) break;
                act(screen, line.trim());
            } else {
                screen = start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
        }
    }

    /** Lets the screen run for a while; gives the next screen that it starts, if any. */
    private static Intent settle(Activity screen) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void act(Activity screen, String line) {
        View root = screen.getWindow().getDecorView();
        if (line.startsWith("tap ")) {
            View view = withText(root, line.substring(4));
            if (view != null) view.performClick();
        } else if (line.startsWith("type ")) {
            String[] parts = line.split(" ", 3);
            int id = screen.getResources().getIdentifier(parts[1], "id", screen.getPackageName());
            View view = id == 0 ? null : root.findViewById(id);
            if (view instanceof TextView) ((TextView) view).setText(parts.length > 2 ? parts[2] : "");
        }
    }

    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // A label inside a clickable row stands for the row.
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            return target.isClickable() ? target : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : texts(screen)) System.out.println("   " + text);
    }
}
