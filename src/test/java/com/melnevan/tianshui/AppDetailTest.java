package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppDetailTest extends DeviceTestBase {

    private String me;
    private String friend;

    /** Signs in with a friend who uses the app, and opens the friend's profile from my friend list. */
    private AppDetailActivity openFriend(String phone) {
        me = signIn(phone, "secret", "Me");
        // The friend's phone is the caller's with its first three digits swapped: "13800000302"
        // becomes "13900000302", which the dial test expects in its tel: URI.
        friend = backend.addAccount("139" + phone.substring(3), "secret", "Frank");
        backend.addFriends(me, friend);
        backend.addPosition(friend, 30.25, 120.15, "Lakeside Avenue", 60);
        final AppDetailActivity detail = (AppDetailActivity) openFromFriendList(friend);
        // Waiting for the address makes sure the profile has finished loading before any caller
        // taps its controls.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(detail).contains("Lakeside Avenue");
            }
        });
        return detail;
    }

    @Test
    public void theProfileShowsTheLastPositionAndTheLatestAlarm() {
        String phone = "13800000301";
        me = signIn(phone, "secret", "Me");
        friend = backend.addAccount("13900000301", "secret", "Frank");
        backend.addFriends(me, friend);
        backend.addPosition(friend, 30.25, 120.15, "Lakeside Avenue", 60);
        backend.raiseAlarm(friend, "400_3", "Frank needs help", null);
        // Opens the profile directly by friendId, not from the friend list as openFriend does.
        final AppDetailActivity detail = start(AppDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("friendId", friend));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Both answers must have arrived: the last position and the latest alarm text.
                return texts(detail).contains("Lakeside Avenue") && texts(detail).contains("Frank needs help");
            }
        });
        assertEquals("Frank", ((TextView) detail.findViewById(R.id.txt_name)).getText().toString());
        tap(detail, R.id.rl_alarm_info);
        // next waits for the intent that the tap started and starts that activity as the system
        // would.
        Activity alarm = next(detail);
        assertTrue(alarm instanceof AlarmDisplayActivity);
        assertEquals(friend, alarm.getIntent().getStringExtra("userId"));
        assertEquals("400_3", alarm.getIntent().getStringExtra("alarmType"));
    }

    @Test
    public void callingAndTheTrackOpenFromTheProfile() {
        AppDetailActivity detail = openFriend("13800000302");
        tap(detail, R.id.img_app_contact_dial);
        confirm(detail);
        // getNextStartedActivity takes the call intent off the queue, so the next(detail) below
        // sees the track screen rather than the call.
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000302", call.getDataString());

        tap(detail, R.id.rl_query_track);
        Activity track = next(detail);
        assertTrue(track instanceof TrackMapActivity);
        assertEquals(friend, track.getIntent().getStringExtra("id"));
    }

    @Test
    public void deletingTheFriendEndsTheFriendshipAndClosesTheProfile() {
        final AppDetailActivity detail = openFriend("13800000303");
        tap(detail, R.id.txt_friend_op);
        confirm(detail);
        // Deleting goes through the backend, so the screen finishes only after its answer has been
        // handled on the main looper.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertFalse(backend.friendsOf(me).contains(friend));
    }

    @Test
    public void theDesktopShortcutOpensTheProfileThroughTheStartScreen() {
        AppDetailActivity detail = openFriend("13800000304");
        tap(detail, R.id.rl_add_shortcut);
        confirm(detail);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the newest broadcast, which the confirmed tap has just sent.
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Frank", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // The user has left the app, and the launcher starts it with the shortcut's intent.
        closeScreens();
        // The launch intent is the one the launcher would have stored with the shortcut.
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The start screen signs in and opens the main screen, which then forwards to the profile
        // named in the intent.
        Activity main = next(start(StartActivity.class, launch));
        assertTrue(main instanceof MainActivity);
        Activity profile = next(main);
        assertTrue(profile instanceof AppDetailActivity);
        assertEquals(friend, profile.getIntent().getStringExtra("friendId"));
    }
}
