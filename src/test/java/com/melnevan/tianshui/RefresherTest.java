/*
 * Checks that an open friend profile in AppDetailActivity shows the address the backend holds for
 * that friend. When an alarm push arrives for that friend, it must reveal the alarm panel with the
 * alarm's type.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RefresherTest extends AppTestBase {

    /**
     * Reads a TextView's current text as a String.
     */
    private static String text(Activity on, int id) {
        return ((TextView) on.findViewById(id)).getText().toString();
    }

    @Test
    public void anOpenProfileShowsTheBackendsPositionAndAPushedAlarm() {
        String me = backend.addAccount("13800000031", "secret", "Alice");
        String bob = backend.addAccount("13800000032", "secret", "Bob");
        backend.addFriends(me, bob);
        backend.addPosition(bob, 30.25, 120.16, "West Lake Road", 60);
        signInAs("13800000031", "secret");
        final Activity profile = start(AppDetailActivity.class, new Intent().putExtra("friendId", bob));
        // Position data loads asynchronously, so the test waits until the address appears.
        waitFor(() -> text(profile, R.id.txt_location_addr).contains("West Lake Road"));

        // Bob's phone runs low: the backend raises the alarm and pushes it; the open profile shows it.
        backend.raiseAlarm(bob, "100_3", "Battery low", null);
        // The push carries messageType 100_3 and bob's id as optId, matching the alarm just
        // raised.
        PushTest.push("{\"title\":\"Alarm\",\"content\":\"Bob: Battery low\",\"messageType\":\"100_3\",\"optId\":\"" + bob + "\"}");
        waitFor(() -> profile.findViewById(R.id.rl_alarm_info).getVisibility() == View.VISIBLE);
        // The panel must show the alarm's own text, not the push title.
        assertEquals("Battery low", text(profile, R.id.txt_alarm_type));
    }
}
