/*
 * Drives the LE scan screen and the classic discovery screen with fake devices built from
 * Robolectric's Bluetooth shadows. Before each test the adapter is enabled and two devices are
 * built: one whose name carries a scheme prefix and a device number that signInWithMyTag registers
 * to the account, and one with a plain name. The tests check how the screens sort devices into my
 * list and the other list, and that repeated sightings of a tag stay one row. They also check that
 * a monitored tag raises a notification when its GATT connection drops, and whether that
 * notification plays a sound.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Robolectric's Bluetooth shadows serve as the tags and the phone's adapter. */
public class BluetoothTagTest extends DeviceTestBase {

    private BluetoothDevice myTag;
    private BluetoothDevice otherTag;

    @Before
    public void tags() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        myTag = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:01");
        // The number after the prefix matches the one that signInWithMyTag registers, and the
        // tests expect this tag in my list under the registered name, "Grandma Tag".
        shadowOf(myTag).setName("melnevan://5555666677778888");
        otherTag = ShadowBluetoothDevice.newInstance("AA:BB:CC:00:00:02");
        shadowOf(otherTag).setName("Headphones");
    }

    private static void signInWithMyTag(String phone) {
        String me = backend.addAccount(phone, "secret", "Helen");
        backend.addDevice("5555666677778888", "Grandma Tag", 3, me);
        signInAs(phone, "secret");
    }

    /** Taps the lost-monitor switch of the first row of a device list. */
    private static void tapLostSwitch(Activity activity, int listId) {
        ListView lv = (ListView) activity.findViewById(listId);
        // Builds the first row straight from the adapter, so its switch can be clicked even when
        // the list has not laid out any children.
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.img_lost).performClick();
        // Runs whatever the click posted to the main looper before the caller checks its state.
        ShadowLooper.idleMainLooper();
    }

    private static Notification lastNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Returns null when nothing has been posted, otherwise the newest notification.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void theLeScanSplitsMyTagFromOthersAndAMonitoredTagOutOfRangeAlerts() {
        signInWithMyTag("13800000601");
        Activity scan = start(BLEDeviceScanActivity.class, new Intent());
        // The scan screen registers its LE scan callback with the shadow adapter when it opens, so
        // the test can report sightings through it.
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The arguments are a signal strength and an empty advertisement record; the screen is
        // expected to sort the device by its name alone.
        callback.onLeScan(myTag, -40, new byte[0]);
        callback.onLeScan(otherTag, -60, new byte[0]);
        // Tags keep advertising: each stays one row.
        callback.onLeScan(myTag, -41, new byte[0]);
        callback.onLeScan(otherTag, -61, new byte[0]);
        ShadowLooper.idleMainLooper();
        ListAdapter mine = ((ListView) scan.findViewById(R.id.lv_my_device)).getAdapter();
        ListAdapter others = ((ListView) scan.findViewById(R.id.lv_other_device)).getAdapter();
        assertEquals(1, mine.getCount());
        assertEquals(1, others.getCount());
        assertTrue(texts(scan).contains("Grandma Tag"));
        assertTrue(texts(scan).contains("Headphones"));

        tapLostSwitch(scan, R.id.lv_my_device);
        assertTrue(SafeCloudApp.isLostMonitor(myTag.getAddress()));
        // Status 0 is GATT success; the state change alone stands for the tag going out of range.
        shadowOf(myTag).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        Notification alert = lastNotification();
        assertEquals(scan.getString(R.string.has_lost, "Grandma Tag"),
                alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With the sound switch left at its default, the alert must have the default sound bit
        // set.
        assertTrue((alert.defaults & Notification.DEFAULT_SOUND) != 0);
        // The alert also switches monitoring off for that tag.
        assertFalse(SafeCloudApp.isLostMonitor(myTag.getAddress()));
    }

    /** Switching monitoring off disconnects the tag on purpose: that is no loss to alert about. */
    @Test
    public void aTagWhoseMonitoringIsSwitchedOffAgainDisconnectsWithoutAlert() {
        signInWithMyTag("13800000603");
        Activity scan = start(BLEDeviceScanActivity.class, new Intent());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(myTag, -40, new byte[0]);
        ShadowLooper.idleMainLooper();
        tapLostSwitch(scan, R.id.lv_my_device);
        // The second tap turns monitoring back off before the disconnect arrives.
        tapLostSwitch(scan, R.id.lv_my_device);
        assertFalse(SafeCloudApp.isLostMonitor(myTag.getAddress()));
        shadowOf(myTag).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        // No notification of any kind was posted in this test.
        assertNull(lastNotification());
    }

    @Test
    public void theSoundSwitchSilencesTheAlertOfADiscoveredTag() {
        signInWithMyTag("13800000602");
        Activity search = start(BTDevicesSearchActivity.class, new Intent());
        // Opening the search screen starts classic discovery by itself.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // The alert sound switch, reached from the search screen.
        tap(search, R.id.rl_lost_hint);
        Activity sound = next(search);
        assertTrue(sound instanceof LostAudioActivity);
        ToggleButton toggle = (ToggleButton) sound.findViewById(R.id.toggle_audio);
        assertTrue(toggle.isChecked());
        // The switch starts checked, so this click unchecks it and makes the lost-tag alert
        // silent.
        toggle.performClick();
        assertTrue(SafeCloudApp.isLostHintSilent());

        // The system reports the discovery.
        Context app = RuntimeEnvironment.getApplication();
        // The broadcasts go to the receivers that the search screen has registered, and they
        // arrive once the looper idles.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, myTag));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, otherTag));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) search.findViewById(R.id.lv_my_device)).getAdapter().getCount());
        assertEquals(1, ((ListView) search.findViewById(R.id.lv_other_device)).getAdapter().getCount());

        tapLostSwitch(search, R.id.lv_my_device);
        shadowOf(myTag).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        Notification alert = lastNotification();
        assertEquals(search.getString(R.string.has_lost, "Grandma Tag"),
                alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The alert still comes, but with the sound bit cleared.
        assertEquals(0, alert.defaults & Notification.DEFAULT_SOUND);
    }
}
