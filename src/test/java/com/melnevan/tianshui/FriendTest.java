/*
 * Drives the friend list screen. Each test calls openFriendList to seed the backend with a fresh
 * set of phone numbers: Alice signed in, her friends Bob and Carl, and a watch she registered. It
 * then starts FriendListActivity and waits for the rows to load. The static helpers read rows
 * through the list's adapter, tap popup buttons, replay a pause and resume, and touch the letter
 * bar at a computed height. GroupTest reuses row, names and the letter-bar logic's layout. The
 * tests check the grouping by letter, the detail screens that rows open, and the swipe menu's
 * rename, delete and unbind actions, both on screen and in the backend's records.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.MyLetterListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends: the list with its letter bar, opening, renaming, deleting and unbinding a friend. */
public class FriendTest extends AppTestBase {

    /**
     * Ids the backend returned for the current test's accounts and device. openFriendList sets
     * them, and the assertions compare intent extras and friend lists against them.
     */
    private String me;
    private String bob;
    private String carl;
    private String watch;

    /**
     * Static, so it keeps counting across the tests in this class. Each openFriendList call
     * therefore builds numbers the earlier tests have not used.
     */
    private static int run;

    private FriendListActivity openFriendList() {
        run++;
        // With run 1 this gives "13801000001", and Bob and Carl get "13801000002" and
        // "13801000003".
        String phone = String.format("138%02d000001", run);
        me = signIn(phone, "secret", "Alice");
        bob = backend.addAccount(String.format("138%02d000002", run), "pw", "Bob");
        carl = backend.addAccount(String.format("138%02d000003", run), "pw", "Carl");
        // The serial carries run as well, so each test's watch is a distinct device owned by me.
        watch = backend.addDevice("SN000" + run, "Watch", 1, me);
        // I registered the watch: my number is its first contact.
        backend.setUserField(watch, "cFirstConTel", phone);
        // The friendships must exist before the activity starts, because the list is loaded only
        // after that.
        backend.addFriends(me, bob);
        backend.addFriends(me, carl);
        // The list loads in the background. Waiting for the watch's row makes sure the device row,
        // not only the friends, has arrived before any assertion reads the adapter.
        final FriendListActivity list = start(FriendListActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return names(list).contains("Watch");
            }
        });
        return list;
    }

    /** The rows of the list: letter headers and friends' shown names. */
    static java.util.List<String> names(Activity activity) {
        // Header rows contribute their letter through getCName. A friend row shows its nickname
        // when one is set and its name when it is not.
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FriendListItem item = (FriendListItem) list.getAdapter().getItem(i);
            out.add(android.text.TextUtils.isEmpty(item.getCNickname()) ? item.getCName() : item.getCNickname());
        }
        return out;
    }

    /**
     * Matches on getCName, not the nickname. The non-null friend id skips a letter header. The
     * search throws instead of returning -1, so a missing row fails the test at once.
     */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FriendListItem item = (FriendListItem) list.getAdapter().getItem(i);
            if (name.equals(item.getCName()) && item.getCFriendId() != null) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps a button of the popup now shown. */
    static void tapPopup(int buttonId) {
        // Idling first lets the click that opened the popup finish showing it. Idling after runs
        // whatever the button posted to the main thread.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The user comes back to the screen from another one. */
    static void returnTo(Activity activity) {
        // Pausing and then resuming makes the activity run its onResume again, which is where the
        // list reloads after another screen returns.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /** Touches the letter bar on a letter ("#", "A"... "Z"). */
    static void touchLetter(Activity activity, int index) {
        MyLetterListView bar = (MyLetterListView) activity.findViewById(R.id.MyLetterListView);
        // Treats the bar as 27 equal slots, "#" followed by A to Z, and aims at the middle of one
        // slot. With a height of 270 and index 3 ("C"), y = 270 × 3.5 / 27 = 35.
        float y = bar.getHeight() * (index + 0.5f) / 27;
        // A down followed by an up at x = 1 is enough for the bar to report the letter.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, y, 0));
    }

    @Test
    public void theListIsGroupedByLetterAndOpensEachFriend() {
        FriendListActivity list = openFriendList();
        ListView view = (ListView) list.findViewById(R.id.list_view);
        // Letter headers above their friends: B Bob, C Carl, W Watch.
        assertEquals(java.util.Arrays.asList("B", "Bob", "C", "Carl", "W", "Watch"), names(list));
        // names reads the adapter, but texts reads what is drawn, so this also proves the headers
        // and names are really on screen.
        assertTrue(texts(list).containsAll(java.util.Arrays.asList("B", "Bob", "C", "Carl")));
        int carlRow = row(view, "Carl");
        // The header sits directly above its first friend, so the letter bar is expected to select
        // carlRow - 1.
        assertEquals("C", ((FriendListItem) view.getAdapter().getItem(carlRow - 1)).getCName());

        // The letter bar jumps to the letter's header.
        touchLetter(list, 3);  // "C"
        assertEquals(carlRow - 1, view.getSelectedItemPosition());
        // The list has no "#" header, so the selection stays where the previous touch left it.
        touchLetter(list, 0);  // "#"
        assertEquals(carlRow - 1, view.getSelectedItemPosition());

        // A null view is enough here, because only the position decides which screen opens.
        view.performItemClick(null, row(view, "Bob"), 0);
        final Activity detail = next(list);
        assertTrue(detail instanceof AppDetailActivity);
        assertEquals(bob, detail.getIntent().getStringExtra("friendId"));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(detail).contains("Bob");
            }
        });

        // A device row opens a different screen from a person's row, but the id travels in the
        // same "friendId" extra.
        view.performItemClick(null, row(view, "Watch"), 0);
        final Activity device = next(list);
        assertTrue(device instanceof DeviceDetailActivity);
        assertEquals(watch, device.getIntent().getStringExtra("friendId"));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(device).contains("Watch");
            }
        });
    }

    @Test
    public void theLetterBarFollowsTheNicknames() {
        // The screen this returns is not reused, because it was loaded before the nickname
        // changed.
        openFriendList();
        // I call the watch "Bee": it stands under B, before Bob.
        new OtherPhone(backend, String.format("138%02d000001", run), "secret")
                .call("friendship/modifyNickname.action", "friendId", watch, "nickname", "Bee");
        // A new screen is started so that it loads the renamed watch.
        final FriendListActivity list = start(FriendListActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return names(list).contains("Bee");
            }
        });
        // Nicknames decide both the sort order and the header. "Bee" moves the watch under B,
        // ahead of "Bob", and the W header disappears.
        assertEquals(java.util.Arrays.asList("B", "Bee", "Bob", "C", "Carl"), names(list));
        ListView view = (ListView) list.findViewById(R.id.list_view);
        touchLetter(list, 3);  // "C"
        // The rows are B, Bee, Bob, C, so C's header is at position 3.
        assertEquals(3, view.getSelectedItemPosition());
        touchLetter(list, 2);  // "B"
        assertEquals(0, view.getSelectedItemPosition());
    }

    @Test
    public void renameAFriend() {
        final FriendListActivity list = openFriendList();
        SwipeMenuListView view = (SwipeMenuListView) list.findViewById(R.id.list_view);
        // Swipe menu item 0 of a friend row opens the rename screen, whose prompt names the
        // friend.
        view.clickMenuItem(row(view, "Bob"), 0);
        final Activity rename = next(list);
        assertTrue(texts(rename).contains("您想将Bob的昵称修改为："));
        ((EditText) rename.findViewById(R.id.edt_change_nick_name)).setText("Bobby");
        rename.findViewById(R.id.btn_confirm).performClick();
        // Waits until the rename screen has finished. The list only reloads after that, once
        // returnTo resumes it.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return rename.isFinishing();
            }
        });
        // Back on the list, which reloads.
        returnTo(list);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return names(list).contains("Bobby");
            }
        });
    }

    @Test
    public void deleteAFriendAndUnbindADevice() {
        final FriendListActivity list = openFriendList();
        final SwipeMenuListView view = (SwipeMenuListView) list.findViewById(R.id.list_view);
        // Menu item 1 deletes a friend, and the deletion is confirmed through a popup.
        view.clickMenuItem(row(view, "Carl"), 1);
        tapPopup(R.id.bt_confirm);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !names(list).contains("Carl");
            }
        });
        // Removing Carl also removes the C header, because no other row falls under that letter.
        assertEquals(java.util.Arrays.asList("B", "Bob", "W", "Watch"), names(list));
        assertFalse(backend.friendsOf(me).contains(carl));

        // The same menu item on a device asks to unbind it. The prompt is the unbind string
        // followed by the device's name.
        view.clickMenuItem(row(view, "Watch"), 1);
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String hint = ((android.widget.TextView) popup.getContentView().findViewById(R.id.dialog_body)).getText().toString();
        assertEquals(list.getString(R.string.pls_confirm_unbind_your_device) + "Watch", hint);
        tapPopup(R.id.bt_confirm);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Unbinding is checked only in the backend: the watch must drop out of my friends
                // there.
                return !backend.friendsOf(me).contains(watch);
            }
        });
    }
}
