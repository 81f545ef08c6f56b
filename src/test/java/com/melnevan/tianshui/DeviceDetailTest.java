/*
 * Robolectric tests of a watch's profile screen, opened from the owner's friend list. openDevice
 * waits until the name is shown before returning. The tests check the profile's texts, then follow
 * its rows into the locating interval, whitelist, watch friends, watch groups, QR code and fence
 * screens. They check the backend state, the request parameters or the sent SMS that each row's
 * action leaves behind. A watch that is only a friend hides its settings rows, and deleting your
 * own watch removes it from your friends.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceDetailTest extends DeviceTestBase {

    /** Opens the device's profile from my friend list, as a user taps its row. */
    private static DeviceDetailActivity openDevice(String watchId) {
        // Taps the watch's row in my friend list and takes the profile screen that opens.
        final DeviceDetailActivity detail = (DeviceDetailActivity) openFromFriendList(watchId);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // The name text is filled once the profile has loaded, so callers can read the
                // screen at once.
                return ((TextView) detail.findViewById(R.id.txt_name)).getText().length() > 0;
            }
        });
        return detail;
    }

    @Test
    public void theProfileShowsTheWatchPositionAlarmAndNumbers() {
        String watch = myWatch("13800000201", "1111222233334444", "Grandma", 1);
        backend.setUserField(watch, "cTel", "13900000201");
        backend.addPosition(watch, 30.25, 120.15, "West Lake Road", 80);
        // Gives the watch a raised alarm whose text the profile must show.
        backend.raiseAlarm(watch, "400_3", "SOS pressed", null);

        final DeviceDetailActivity detail = openDevice(watch);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(detail).contains("SOS pressed") && texts(detail).contains("West Lake Road");
            }
        });
        List<String> shown = texts(detail);
        assertTrue(shown.contains("Grandma"));
        assertTrue(shown.contains("13900000201"));
        assertTrue(shown.contains("13800000201"));
        // The battery level 80 is shown through the h9_device_battery format string.
        assertTrue(shown.contains(detail.getString(R.string.h9_device_battery, 80)));
        // My own watch offers its settings.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rl_white_list).getVisibility());
    }

    @Test
    public void theLocatingIntervalIsTextedToTheWatchAndSaved() {
        String watch = myWatch("13800000202", "1111222233334445", "Kid", 2);
        backend.setUserField(watch, "cTel", "13900000202");
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Makes the phone a GSM phone so an SMS can be sent, and leaves its own number unknown.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The SIM doesn't hold its own number; the text goes out all the same.
        shadowOf(tm).setLine1Number(null);

        DeviceDetailActivity detail = openDevice(watch);
        tap(detail, R.id.rl_locating_frequent);
        final Activity interval = next(detail);
        // The current mode comes from a status request; the wait ends once the matching row shows
        // as selected.
        waitForRequest("device/findDeviceStatus.action");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return interval.findViewById(R.id.rl_save_mode).isSelected();
            }
        });
        // Picking this mode and confirming texts "INTERVAL,60#" to the watch's number and saves an
        // interval of 60 to the backend.
        tap(interval, R.id.rl_safe_mode);
        confirm((ChooseLocatingFrequent) interval);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return interval.isFinishing();
            }
        });
        ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000202", sms.getDestinationAddress());
        assertEquals("INTERVAL,60#", sms.getText());
        assertEquals(60, backend.user(watch).getIntValue("interval"));
    }

    @Test
    public void theWhitelistTakesAtMostFiveNumbers() {
        String watch = myWatch("13800000203", "1111222233334446", "Gramps", 1);
        DeviceDetailActivity detail = openDevice(watch);
        tap(detail, R.id.rl_white_list);
        Activity whitelist = next(detail);
        waitForRequest("whitelist/findWhiteListById.action");
        SwipeMenuListView lv = (SwipeMenuListView) whitelist.findViewById(R.id.lv_white_num);
        // Before each add the list has i + 1 rows: the numbers so far plus one row for adding.
        // Clicking row i opens the input popup, and numbers 13900000300 to 13900000304 go in.
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 1, lv.getAdapter().getCount());
            lv.performItemClick(null, i, i);
            ShadowLooper.idleMainLooper();
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((EditText) popup.findViewById(R.id.edt_popup_input)).setText("1390000030" + i);
            popup.findViewById(R.id.bt_confirm).performClick();
        }
        // Five numbers: no row is left to add a sixth.
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals(0, lv.getAdapter().getItemViewType(4));
        // Swipe menu item 0 on row 0 removes the first number, so the saved list starts at
        // 13900000301.
        lv.clickMenuItem(0, 0);
        tapRightText(whitelist);
        waitForRequest("whitelist/saveWhiteLists.action");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Waits until the backend holds the saved whitelist.
                return backend.user(watch).getJSONArray("_whitelist") != null;
            }
        });
        assertEquals("[\"13900000301\",\"13900000302\",\"13900000303\",\"13900000304\"]",
                backend.user(watch).getJSONArray("_whitelist").toJSONString());
    }

    @Test
    public void theWatchFriendsListLetsMeRemoveOne() {
        String watch = myWatch("13800000204", "1111222233334447", "Lulu", 2);
        String aunt = backend.addAccount("13800000205", "secret", "Aunt May");
        backend.addFriends(watch, aunt);
        DeviceDetailActivity detail = openDevice(watch);
        tap(detail, R.id.rl_device_friends);
        final Activity friends = next(detail);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(friends).contains("Aunt May");
            }
        });
        SwipeMenuListView lv = (SwipeMenuListView) friends.findViewById(R.id.lv_friend);
        // Finds the row whose friend id is the added account; a later match overwrites an earlier
        // one.
        int row = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (aunt.equals(((com.melnevan.tianshui.model.FriendListItem) lv.getAdapter().getItem(i)).getCFriendId())) row = i;
        }
        lv.clickMenuItem(row, 0);
        confirm((DeviceFriendListActivity) friends);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !backend.friendsOf(watch).contains(aunt);
            }
        });
        // Only one friend is left on the watch.
        assertTrue(backend.friendsOf(watch).size() == 1);
    }

    @Test
    public void theWatchGroupsListLetsItQuitAGroup() {
        String watch = myWatch("13800000206", "1111222233334448", "Bobo", 2);
        String owner = backend.addAccount("13800000207", "secret", "Coach");
        String group = backend.addGroup(owner, "Football", watch);
        DeviceDetailActivity detail = openDevice(watch);
        tap(detail, R.id.rl_device_groups);
        final Activity groups = next(detail);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(groups).contains("Football");
            }
        });
        ((SwipeMenuListView) groups.findViewById(R.id.lv_group)).clickMenuItem(0, 0);
        confirm((DeviceGroupListActivity) groups);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !backend.membersOf(group).contains(watch);
            }
        });
        // The list drops the group once the quit is done.
        waitFor(() -> !texts(groups).contains("Football"));
    }

    @Test
    public void theQrCodeAndFencesOpenForTheWatch() {
        final String watch = myWatch("13800000208", "1111222233334449", "Nana", 1);
        DeviceDetailActivity detail = openDevice(watch);
        tap(detail, R.id.rl_device_qrcode);
        Activity qr = next(detail);
        assertTrue(texts(qr).contains("Nana"));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // The QR screen requests the code in the background; this waits for that request
                // to reach the backend.
                return backend.lastParams("/superapp/qr/getDeviceQrCodeV2.action") != null;
            }
        });
        // The QR request names the watch as optId.
        assertEquals(watch, backend.lastParams("/superapp/qr/getDeviceQrCodeV2.action").get("optId"));

        tap(detail, R.id.rl_device_fence);
        Activity fences = next(detail);
        assertTrue(fences instanceof SmartFenceListActivity);
        waitForRequest("fence/findFenceList.action");
        // The fence list is requested with the watch's id.
        assertEquals(watch, backend.lastParams("/superapp/fence/findFenceList.action").get("id"));
    }

    @Test
    public void onlyMyOwnWatchOffersItsSettingsAndDeletingItUnbindsIt() {
        final String watch = myWatch("13800000209", "1111222233334450", "Mimi", 2);
        String aunt = backend.addAccount("13800000210", "secret", "Aunt Sue");
        String theirs = backend.addDevice("1111222233334451", "Cousin Bo", 2, aunt);
        // The other watch gives the other account's phone as its first contact and is only a
        // friend of mine. Its profile hides the whitelist and remote recording rows.
        backend.setUserField(theirs, "cFirstConTel", "13800000210");
        backend.addFriends(backend.userIdByPhone("13800000209"), theirs);

        DeviceDetailActivity other = openDevice(theirs);
        assertEquals(View.GONE, other.findViewById(R.id.rl_white_list).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.rl_remote_recording).getVisibility());

        final DeviceDetailActivity mine = openDevice(watch);
        // On my own watch, the action button followed by a confirmation deletes the watch and
        // closes the profile.
        tap(mine, R.id.txt_friend_op);
        confirm(mine);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return mine.isFinishing();
            }
        });
        assertFalse(backend.friendsOf(backend.userIdByPhone("13800000209")).contains(watch));
    }
}
