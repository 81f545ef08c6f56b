/*
 * Robolectric test of check-in. The test signs in, feeds a location fix and waits until the main
 * screen has a current group, a map location and a cached address. It then opens the check-in
 * screen from the main map. An empty address is refused with a popup. A typed address is sent, and
 * the test checks the backend: a message row to the group member with the sender's name and the
 * address, linked through _pos to a position row holding the fixed coordinates.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Checking in "I am at <address>" to the group shown on the main screen. */
public class CheckInTest extends MicroPowerTestBase {

    @Test
    public void aCheckInReachesTheGroup() {
        String alice = account("Alice");
        final String bob = account("Bob");
        backend.addFriends(alice, bob);
        backend.addGroup(alice, "Family", bob);
        final MainActivity main = login(alice);
        // Feeds a fixed location of 30.25, 120.16 to the app.
        LocationTest.fix(30.25, 120.16);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Reads the main screen's private fields by name; all three conditions must hold
                // before the check-in button is tapped.
                return !TextUtils.isEmpty((String) field(main, "curGroupId")) && ((AMap) field(main, "mAMap")).getMyLocation() != null
                        && !PrefsUtils.getAddress().isEmpty();
            }
        });
        tap(main, R.id.rl_check_in);
        final Activity checkIn = next(main);
        assertTrue(checkIn instanceof MicroPowerCheckInActivity);
        assertEquals("Family", text(checkIn, R.id.banner_title));
        // Prefilled with the phone's looked-up place.
        assertTrue(text(checkIn, R.id.edt_address).startsWith("浙江省杭州市"));

        ((EditText) checkIn.findViewById(R.id.edt_address)).setText("");
        tap(checkIn, R.id.txt_check_in);
        // An emptied address field is refused with the pls_input_addr popup.
        assertEquals(checkIn.getString(R.string.pls_input_addr), waitForPopup(checkIn));
        confirmPopup(checkIn, false);

        ((EditText) checkIn.findViewById(R.id.edt_address)).setText("West Lake");
        tap(checkIn, R.id.txt_check_in);
        assertEquals(checkIn.getString(R.string.send_succeed), waitForPopup(checkIn));
        JSONObject sent = null;
        // Keeps the last message to the friend with that operation type, if there is more than
        // one.
        for (JSONObject m : backend.rows("messages")) {
            if (bob.equals(m.getString("_to")) && "60_1".equals(m.getString("cOptType"))) sent = m;
        }
        // The content is the sender's name, a colon and the address, with no space between them.
        assertEquals("Alice:West Lake", sent.getString("cContent"));
        JSONObject at = null;
        for (JSONObject p : backend.rows("positions")) if (p.getString("id").equals(sent.getString("_pos"))) at = p;
        // The linked position must match the fix to within 1e-4 degrees.
        assertEquals(30.25, at.getDoubleValue("iLat"), 1e-4);
        assertEquals(120.16, at.getDoubleValue("iLon"), 1e-4);
        confirmPopup(checkIn, false);
        // Dismissing the success popup closes the check-in screen.
        assertTrue(checkIn.isFinishing());
    }
}
