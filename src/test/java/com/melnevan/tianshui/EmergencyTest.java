package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmergencyTest extends AppTestBase {

    /**
     * The view with the given id in the windows (popups) that the screen shows, or null. (The
     * screens of the class's earlier tests live on and show their own banners.)
     */
    static View shown(Activity on, int id) {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) Shadow.extract(on.getWindowManager());
        for (View root : windows.getViews()) {
            if (root.getContext() == on && root.findViewById(id) != null) return root.findViewById(id);
        }
        return null;
    }

    /** Pushes an emergency and waits for the screen's banner under the top bar to show its title. */
    private static View emergency(final Activity on, String type, String optId, final String title, String content) {
        PushTest.push("{\"title\":\"" + title + "\",\"content\":\"" + content + "\",\"messageType\":\"" + type
                + "\",\"optId\":\"" + optId + "\",\"applyId\":\"" + optId + "\",\"msgId\":\"M" + type + "\"}");
        waitFor(() -> {
            TextView text = (TextView) shown(on, R.id.txt_content);
            return text != null && title.equals(text.getText().toString());
        });
        return shown(on, R.id.ll_emergency);
    }

    /** Taps the banner and returns what the screen then starts. */
    private static Intent tap(View banner, final Activity on) {
        banner.performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(on).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Taps the banner and returns the text of the info popup it shows, then closes that. */
    private static String tapShowsInfo(View banner, final Activity on) {
        banner.performClick();
        waitFor(() -> shown(on, R.id.dialog_body) != null);
        String text = ((TextView) shown(on, R.id.dialog_body)).getText().toString();
        shown(on, R.id.bt_confirm).performClick();
        waitFor(() -> shown(on, R.id.dialog_body) == null);
        return text;
    }

    @Test
    public void anEmergencyPushShowsTheBannerAndItsTapOpensTheAlarm() {
        String me = backend.addAccount("13800000021", "secret", "Alice");
        String watch = backend.addDevice("SN21", "Granny", 1, me);
        backend.addPosition(watch, 30.2, 120.2, "West Lake Road", 80);
        MainActivity main = signInAs("13800000021", "secret");
        main.findViewById(R.id.img_drawer).performClick();
        Activity menu = next(main);
        backend.raiseAlarm(watch, "400_3", "SOS", null);

        emergency(menu, "400_3", watch, "Granny: SOS", "SOS").performClick();
        Activity alarm = next(menu);
        assertTrue(alarm instanceof AlarmDisplayActivity);
        assertEquals(watch, alarm.getIntent().getStringExtra("userId"));
        assertEquals("SOS", alarm.getIntent().getStringExtra("alarmContent"));
    }

    @Test
    public void eachEmergencyShowsItsOwnTextAndOpensItsScreen() {
        backend.setSystemValue("EXIGENCY_ALARM", "400_3,500_3,11_1,10_2,50_1,70_0,99_0");
        String me = backend.addAccount("13800000022", "secret", "Alice");
        String bob = backend.addAccount("13800000023", "secret", "Bob");
        String mine = backend.addGroup(me, "Family");
        String other = backend.addGroup(bob, "Club");
        String help = backend.addHelp(bob, "Flat tyre");
        MainActivity main = signInAs("13800000022", "secret");

        // A second emergency while the first one shows replaces it, text and target.
        emergency(main, "400_3", bob, "Bob: SOS", "SOS");
        Intent alarm = tap(emergency(main, "500_3", bob, "Bob: fell", "A fall"), main);
        assertEquals(AlarmDisplayActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals("A fall", alarm.getStringExtra("alarmContent"));

        Intent friend = tap(emergency(main, "11_1", bob, "Bob accepted", "You are friends"), main);
        assertEquals(FriendConfirmActivity.class.getName(), friend.getComponent().getClassName());
        assertEquals("applySucceed", friend.getStringExtra("type"));

        Intent group = tap(emergency(main, "10_2", mine, "Family news", "Hello"), main);
        assertEquals(GroupDetailActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(mine, group.getStringExtra("groupId"));

        Intent helpDetail = tap(emergency(main, "50_1", help, "Help wanted", "Flat tyre"), main);
        assertEquals(MicroPowerHelpDetailActivity.class.getName(), helpDetail.getComponent().getClassName());
        assertEquals(help, helpDetail.getStringExtra("id"));

        Intent audio = tap(emergency(main, "70_0", bob, "Listen in", "Bob"), main);
        assertEquals(RemoteAudioDetailActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals(bob, audio.getStringExtra("userId"));

        // A group the user is not in, and a type with no screen, show the message itself.
        assertEquals("Club news\n\nMeet at 8", tapShowsInfo(emergency(main, "10_2", other, "Club news", "Meet at 8"), main));
        assertEquals("Notice\n\nServer upgrade", tapShowsInfo(emergency(main, "99_0", me, "Notice", "Server upgrade"), main));
    }
}
