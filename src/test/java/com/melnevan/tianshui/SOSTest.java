/*
 * Robolectric tests that an SOS uploads the phone's current fix with sos=1 and, when triggered by
 * the power button, also opens a lock-screen SOS screen. The SOS can come from five screen off/on
 * broadcasts or from either SOS row of the side menus after a confirm popup. Each test first calls
 * signedInWithAFix, which runs the SOSService the main screen started and keeps it in sosService.
 * callState needs that service, so it only works after that call. assertSOSUploaded counts every
 * upload the user made, so its n must include earlier SOS uploads in the same test.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ListView;

import com.melnevan.tianshui.sos.SOSActivity;
import com.melnevan.tianshui.sos.SOSService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SOSTest extends AppTestBase {

    /**
     * Path whose last request parameters assertSOSUploaded reads to check the sos flag and
     * coordinates.
     */
    private static final String UPLOAD = "/superapp/track/uploadClientPositioning.action";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until signedInWithAFix finds and runs the service; callState reads the TelephonyManager
     * through it.
     */
    private SOSService sosService;

    /** Signs in, lets the phone get a fix, and runs the services that the main screen started. */
    private MainActivity signedInWithAFix(String phone) {
        backend.addAccount(phone, "secret", "Alice");
        MainActivity main = signInAs(phone, "secret");
        // The fix below is only fed once the main screen's location service exists; feeding it
        // earlier could leave no listener to receive it.
        waitFor(() -> MainActivity.locationService != null);
        LocationTest.fix(30.25, 120.16);
        Intent started;
        // Each getNextStartedService call removes one intent from the queue, so services started
        // before SOSService are skipped. An empty queue ends the loop and fails the test.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SOSService.class.getName().equals(started.getComponent().getClassName())) {
                // Robolectric records started services without running them; building with the
                // recorded intent and calling startCommand (flags 0, start id 1) creates the
                // service so its receivers exist for the broadcasts below.
                sosService = Robolectric.buildService(SOSService.class, started).create().startCommand(0, 1).get();
                return main;
            }
        }
        throw new AssertionError("SOSService not started");
    }

    /** The user presses the power button: the screen goes off or on. */
    private void toggleScreen(int times) {
        for (int i = 0; i < times; i++) {
            // Even i sends SCREEN_OFF and odd i sends SCREEN_ON, so 5 presses give off, on, off,
            // on, off, and 4 presses end with the screen on.
            app.sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        }
        // Broadcasts are queued on the main looper; idling delivers them before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the user's n-th position upload and checks that it is an SOS at the phone's fix. */
    private static void assertSOSUploaded(String phone, int n) {
        String me = backend.userIdByPhone(phone);
        // Waits for exactly n stored positions before reading the last parameters, so the
        // parameters belong to the n-th upload.
        waitFor(() -> LocationTest.positionsOf(me).size() == n);
        Map<String, String> sent = backend.lastParams(UPLOAD);
        assertEquals("1", sent.get("sos"));
        assertEquals(30.25, Double.parseDouble(sent.get("lat")), 1e-3);
        assertEquals(120.16, Double.parseDouble(sent.get("lon")), 1e-3);
    }

    /** A call rings or is answered (CALL_STATE_OFFHOOK), or ends (CALL_STATE_IDLE). */
    private void callState(int state) {
        // The shadow's call state only changes what the TelephonyManager reports; the broadcast
        // below is what makes receivers read it again.
        shadowOf((TelephonyManager) sosService.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Test
    public void fiveScreenTogglesSendAnSOSAndOpenTheSOSScreen() {
        signedInWithAFix("13800000051");
        toggleScreen(5);
        assertSOSUploaded("13800000051", 1);
        // A one-element array lets the lambda store the intent, since a lambda cannot assign a
        // local variable.
        final Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is stored as it is found
        // instead of being fetched again.
        waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(SOSActivity.class.getName(), opened[0].getComponent().getClassName());
        Activity sos = start(SOSActivity.class, opened[0]);
        // The SOS screen must set FLAG_SHOW_WHEN_LOCKED so it appears over the lock screen.
        assertTrue((sos.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }

    @Test
    public void fourTogglesOrTogglesDuringACallSendNothing() throws Exception {
        signedInWithAFix("13800000052");
        // Four presses are one short of an SOS; the five that follow happen while a call is
        // off-hook, and neither group may send anything.
        toggleScreen(4);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        toggleScreen(5);
        // Gives any background upload half a second to arrive, so that the empty check below means
        // nothing was sent.
        Thread.sleep(500);
        assertTrue(LocationTest.positionsOf(backend.userIdByPhone("13800000052")).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the call ends, a fresh run of five presses must send exactly one SOS.
        callState(TelephonyManager.CALL_STATE_IDLE);
        toggleScreen(5);
        assertSOSUploaded("13800000052", 1);
    }

    @Test
    public void theSOSRowsOfTheSideMenusUploadTheSOSPosition() {
        MainActivity main = signedInWithAFix("13800000053");
        // The drawer button opens the menu screen, whose SOS row asks for confirmation before
        // uploading.
        main.findViewById(R.id.img_drawer).performClick();
        Activity menu = next(main);
        menu.findViewById(R.id.rl_sos).performClick();
        waitFor(() -> EmergencyTest.shown(menu, R.id.bt_confirm) != null);
        EmergencyTest.shown(menu, R.id.bt_confirm).performClick();
        assertSOSUploaded("13800000053", 1);

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Row 3 of the main screen's drawer list is its SOS entry; the click passes position 3 and
        // id 3.
        drawer.performItemClick(drawer.getAdapter().getView(3, null, drawer), 3, 3);
        waitFor(() -> EmergencyTest.shown(main, R.id.bt_confirm) != null);
        EmergencyTest.shown(main, R.id.bt_confirm).performClick();
        // Second upload by this user, so n is 2.
        assertSOSUploaded("13800000053", 2);
    }
}
