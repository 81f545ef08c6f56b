/*
 * Exercises the group screens: the list with quit and dismiss, creating a group, the host's detail
 * screen, the member list, adding members, sharing, the QR code, the desktop shortcut, and joining
 * by a scanned code. Each test first calls signInWithFriends, which advances the static run
 * counter so that phone(k) builds numbers not used before, and then seeds groups directly in the
 * backend. Screens that another screen starts for a result are started by hand from the recorded
 * intent, and their result is fed back through receiveResult. Most steps end in waitFor, because
 * the screens load and save in the background. The checks then read both the widgets and the
 * backend's rows or its last recorded request parameters.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.easemob.chat.EMGroupManager;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.model.GroupListItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static com.melnevan.tianshui.AddFriendTest.confirmPopup;
import static com.melnevan.tianshui.AddFriendTest.popup;
import static com.melnevan.tianshui.AddFriendTest.tap;
import static com.melnevan.tianshui.AddFriendTest.type;
import static com.melnevan.tianshui.AddFriendTest.waitFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Groups: list, quit, dismiss, create, detail, members, adding members, the QR code and joining by it. */
public class GroupTest extends AppTestBase {

    /**
     * Shared by every test in the class and bumped once per signInWithFriends, so each test gets
     * its own numbers.
     */
    private static int run;
    private String me;
    private String bob;
    private String carl;

    /**
     * With run 4 and k 2 this returns "13904000002". k is expected to be a single digit.
     */
    static String phone(int k) {
        return String.format("139%02d00000%d", run, k);
    }

    /** Alice signs in; Bob and Carl are her friends. */
    private void signInWithFriends() {
        // The counter is advanced before any account is made, so all three numbers below belong to
        // this test.
        run++;
        bob = backend.addAccount(phone(2), "pw", "Bob");
        carl = backend.addAccount(phone(3), "pw", "Carl");
        me = backend.addAccount(phone(1), "secret", "Alice");
        backend.addFriends(me, bob);
        backend.addFriends(me, carl);
        // The account exists: signIn's own one with the same number is never reached.
        signIn(phone(1), "secret", "Alice");
    }

    /**
     * Copies the adapter's items, so a check sees the list as it is at that moment.
     */
    private static List<GroupListItem> groups(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.lv_group);
        List<GroupListItem> out = new java.util.ArrayList<GroupListItem>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) out.add((GroupListItem) view.getAdapter().getItem(i));
        return out;
    }

    /**
     * Returns -1 when the group is absent. The waits use this both ways: >= 0 to see a group
     * appear and < 0 to see it leave.
     */
    private static int groupRow(Activity list, String name) {
        List<GroupListItem> g = groups(list);
        for (int i = 0; i < g.size(); i++) if (name.equals(g.get(i).getGroupName())) return i;
        return -1;
    }

    /** Picks a day in the date picker now open, as the user taps a day and then Done. */
    private static void pickDate(FragmentActivity activity, int year, int month, int day) {
        // Idling lets the picker fragment shown by the preceding tap attach before it is looked up
        // by its "datepicker" tag.
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("datepicker");
        assertNotNull(picker);
        // The month is zero-based: pickDate(add, year, 4, 20) is expected to show year-05-20.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps a row of a list, with the row's own view as a finger would. */
    static void tapRow(AdapterView<?> list, int position) {
        // Builds the row's view through the adapter, so the click listener gets a real view
        // instead of the null that performItemClick is given elsewhere.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Like FriendTest.row, but uses isEmpty, so a row whose friend id is an empty string is
     * skipped as well as one whose id is null.
     */
    static int friendRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FriendListItem item = (FriendListItem) list.getAdapter().getItem(i);
            if (name.equals(item.getCName()) && !android.text.TextUtils.isEmpty(item.getCFriendId())) return i;
        }
        throw new AssertionError("no row " + name);
    }


    /**
     * Waits for both the group name and at least one avatar cell, so the assertions after it see
     * the fully loaded group.
     */
    private GroupDetailActivity openDetail(String groupId, boolean host) {
        final GroupDetailActivity detail = start(GroupDetailActivity.class,
                new Intent().putExtra("groupId", groupId).putExtra("isGroupHost", host));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ((TextView) detail.findViewById(R.id.edt_group_name)).getText().length() > 0
                        && ((AdapterView<?>) detail.findViewById(R.id.grid_avatar)).getAdapter().getCount() > 0;
            }
        });
        return detail;
    }

    @Test
    public void listQuitAndDismissGroups() {
        signInWithFriends();
        final String family = backend.addGroup(me, "Family", bob);
        final String club = backend.addGroup(bob, "Club", me, carl);
        final Activity list = start(GroupListActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return groupRow(list, "Family") >= 0 && groupRow(list, "Club") >= 0
                        && EMGroupManager.getInstance().getGroup("hxgroup" + club) != null;
            }
        });
        assertTrue(texts(list).contains("Family"));

        // Tapping a group shows it on the main map.
        ((ListView) list.findViewById(R.id.lv_group)).performItemClick(null, groupRow(list, "Club"), 0);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        SwipeMenuListView view = (SwipeMenuListView) list.findViewById(R.id.lv_group);
        // Menu item 0 on a group hosted by someone else asks to quit.
        view.clickMenuItem(groupRow(list, "Club"), 0);
        assertTrue(AddFriendTest.popupText(list).startsWith(list.getString(R.string.pls_confirm_quit_group)));
        confirmPopup(list);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !backend.membersOf(club).contains(me) && groupRow(list, "Club") < 0;
            }
        });
        // Out of the group is out of its chat group.
        assertNull(EMGroupManager.getInstance().getGroup("hxgroup" + club));

        // The same menu item on my own group asks to dismiss it, and that empties its membership
        // entirely.
        view.clickMenuItem(groupRow(list, "Family"), 0);
        assertTrue(AddFriendTest.popupText(list).startsWith(list.getString(R.string.pls_confirm_dismiss_group)));
        confirmPopup(list);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return backend.membersOf(family).isEmpty() && groups(list).isEmpty();
            }
        });
        assertNull(EMGroupManager.getInstance().getGroup("hxgroup" + family));
        // Once no group is left, the empty-state image is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.img_null).getVisibility());
    }

    @Test
    public void createAGroupWithNameDateTagAndMembers() {
        // Groups hold three here: me and two friends.
        backend.setSystemValue("FRIEND_GROUP_RANGE", 3);
        signInWithFriends();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return SafeCloudApp.getGroupMaxMember() == 3;
            }
        });
        Activity list = start(GroupListActivity.class, new Intent());
        tap(list, R.id.rl_add_group);
        final AddGroupActivity add = (AddGroupActivity) next(list);
        type(add, R.id.edt_group_name, "Hiking");

        // Next year keeps the chosen day in the future, because past days are refused, as
        // aGroupNeedsAName shows.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        tap(add, R.id.rl_time_limit);
        pickDate(add, year, 4, 20);
        assertEquals(year + "-05-20", ((TextView) add.findViewById(R.id.txt_time_limit)).getText().toString());

        // The map picker hands back the chosen place.
        tap(add, R.id.rl_tag);
        // The tag row asks PickAddrActivity for a place. Its result is supplied by hand, and the
        // label shows targetName.
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(PickAddrActivity.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("targetName", "West Lake")
                .putExtra("lat", 30.25).putExtra("lon", 120.15).putExtra("cTargetAddress", "Hangzhou"));
        assertEquals("West Lake", ((TextView) add.findViewById(R.id.txt_tag_addr)).getText().toString());

        // The "add" cell after me opens the friends to choose from.
        AdapterView<?> grid = (AdapterView<?>) add.findViewById(R.id.grid_avatar);
        shadowOf(add).getNextStartedActivity();
        // Row 1 of the grid is the "add" cell after my own avatar, and it starts the friend
        // chooser for a result.
        tapRow(grid, 1);
        ShadowActivity.IntentForResult choose = shadowOf(add).getNextStartedActivityForResult();
        // The chooser is started from the exact intent the create screen asked for, so it receives
        // the same extras.
        final AddGroupMemberActivity members = start(AddGroupMemberActivity.class, choose.intent);
        ListView friends = (ListView) members.findViewById(R.id.list_view);
        waitFor(rows(friends, 1));
        // Bob and Carl together with me reach the limit of 3. Unchecking Carl must then work
        // without any popup, which the empty popup text confirms.
        tapRow(friends, friendRow(friends, "Bob"));
        // At the limit a checked friend can still be unchecked.
        tapRow(friends, friendRow(friends, "Carl"));
        tapRow(friends, friendRow(friends, "Carl"));
        assertEquals("", AddFriendTest.popupText(members));
        tap(members, R.id.banner_right_text);
        confirmPopup(members);
        assertTrue(members.isFinishing());
        // The chooser's result code and intent are handed back by hand. Two members, me and Bob,
        // are then counted.
        shadowOf(add).receiveResult(choose.intent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        assertEquals("2", ((TextView) add.findViewById(R.id.txt_member_num)).getText().toString());

        tap(add, R.id.banner_right_text);
        waitFinished(add);
        // The newest row of the groups table is the group just created.
        com.alibaba.fastjson.JSONObject group = AddFriendTest.last("groups");
        assertEquals("Hiking", group.getString("groupName"));
        assertEquals(year + "-05-20", group.getString("dEndTime"));
        assertEquals("West Lake", group.getString("targetName"));
        // The member order is me, the creator, then Bob.
        assertEquals(java.util.Arrays.asList(me, bob), backend.membersOf(group.getString("id")));
        // Puts the limit back to 50 so that later tests are not capped at 3.
        backend.setSystemValue("FRIEND_GROUP_RANGE", 50);
    }

    @Test
    public void aGroupNeedsAName() {
        signInWithFriends();
        Activity add = start(AddGroupActivity.class, new Intent());
        // Confirming with an empty name shows a prompt that asks for one.
        tap(add, R.id.banner_right_text);
        assertEquals(add.getString(R.string.pls_input_group_name), AddFriendTest.popupText(add));
        confirmPopup(add);
        // A day already past is refused.
        tap(add, R.id.rl_time_limit);
        // January 1 of the current year (month 0).
        pickDate((FragmentActivity) add, Calendar.getInstance().get(Calendar.YEAR), 0, 1);
        // On January 1 itself that day is today, not a past day, so the refusal is checked only
        // later in the year. The label then keeps its "forever" value.
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 1) {
            assertEquals(add.getString(R.string.pls_select_date_after_today), AddFriendTest.popupText(add));
            assertEquals(add.getString(R.string.forever), ((TextView) add.findViewById(R.id.txt_time_limit)).getText().toString());
        }
    }

    @Test
    public void theHostRenamesTheGroupAndSetsTheDate() throws Exception {
        signInWithFriends();
        final String family = backend.addGroup(me, "Family", bob);
        OtherPhone mine = new OtherPhone(backend, phone(1), "secret");
        // Gives the group an end date through the backend first, so that changing the date is an
        // edit of an existing one.
        mine.call("friendgroup/updateGroupInfo.action", "groupId", family, "endTime", "2099-01-01");
        final GroupDetailActivity detail = openDetail(family, true);
        assertEquals("Family", ((EditText) detail.findViewById(R.id.edt_group_name)).getText().toString());

        type(detail, R.id.edt_group_name, "Our family");
        type(detail, R.id.edt_my_group_name, "Mum");
        // Two years ahead, month 0, day 2, so the saved dEndTime must be year-01-02.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        tap(detail, R.id.rl_group_valid_date);
        pickDate(detail, year, 0, 2);
        tap(detail, R.id.banner_right_text);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Takes the row whose id matches Family, falling back to the first row only until
                // the loop finds it.
                com.alibaba.fastjson.JSONObject g = backend.rows("groups").get(0);
                for (com.alibaba.fastjson.JSONObject r : backend.rows("groups")) if (r.getString("id").equals(family)) g = r;
                // The group name and my own nickname in the group are saved by separate requests,
                // so the wait covers both.
                return "Our family".equals(g.getString("groupName"))
                        && backend.lastParams("/superapp/friendgroup/modifyGroupNickname.action") != null;
            }
        });
        for (com.alibaba.fastjson.JSONObject r : backend.rows("groups")) {
            if (r.getString("id").equals(family)) assertEquals(year + "-01-02", r.getString("dEndTime"));
        }
        assertEquals("Mum", backend.lastParams("/superapp/friendgroup/modifyGroupNickname.action").get("nickname"));

        // The host removes the map tag with a long press.
        mine.call("friendgroup/updateGroupInfo.action", "groupId", family, "targetName", "Home", "lat", "30.2", "lon", "120.1");
        detail.findViewById(R.id.rl_tag).performLongClick();
        confirmPopup(detail);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (com.alibaba.fastjson.JSONObject r : backend.rows("groups")) {
                    if (r.getString("id").equals(family)) return r.getString("targetName").isEmpty();
                }
                return false;
            }
        });
    }

    @Test
    public void shareTheGroupShowItsCodeAndPutItOnTheDesktop() {
        signInWithFriends();
        String family = backend.addGroup(me, "Family", bob);
        final GroupDetailActivity detail = openDetail(family, true);

        // Without the WeChat client on the phone the WeChat share fails; with it, it goes.
        shareToWeChat(detail);
        AddFriendTest.waitToastOnReturn(detail, R.string.share_failed);
        android.content.pm.PackageInfo weChat = new android.content.pm.PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installing a package with WeChat's package name is enough for the second share to go
        // through, and the backend records a groupShare request for this group.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        shareToWeChat(detail);
        AddFriendTest.waitShared(detail);
        assertTrue(backend.lastParams("/superapp/friendgroup/groupShare.action").get("groupId").equals(family));

        // The QR code screen shows the group's name and asks the backend for the code by groupId.
        tap(detail, R.id.rl_group_qrcode);
        final Activity qr = next(detail);
        assertTrue(qr instanceof GroupQRCodeActivity);
        assertTrue(texts(qr).contains("Family"));
        final String qrPath = "/superapp/qr/getGroupQrCodeV2.action";
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return backend.lastParams(qrPath) != null;
            }
        });
        assertEquals(family, backend.lastParams(qrPath).get("groupId"));

        tap(detail, R.id.rl_add_shortcut);
        confirmPopup(detail);
        // Keeps the last broadcast with the launcher's install-shortcut action. That broadcast
        // carries the group's name and an intent that reopens this group.
        Intent shortcut = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) shortcut = i;
        }
        assertNotNull(shortcut);
        assertEquals("Family", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(family, open.getStringExtra("groupId"));
    }

    /**
     * Opens the share menu, waits until its popup shows the WeChat button, clicks it, and idles so
     * the share starts.
     */
    private static void shareToWeChat(final Activity detail) {
        tap(detail, R.id.rl_share);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return menu != null && menu.isShowing() && menu.getContentView().findViewById(R.id.rl_weixin) != null;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rl_weixin).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theHostRenamesAndRemovesMembers() {
        signInWithFriends();
        // Both Bob and Carl are members, so one can be renamed and the other removed.
        final String family = backend.addGroup(me, "Family", bob, carl);
        GroupDetailActivity detail = openDetail(family, true);
        tap(detail, R.id.rl_group_member);
        final Activity members = next(detail);
        assertTrue(members instanceof GroupMemberListActivity);
        final SwipeMenuListView list = (SwipeMenuListView) members.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return memberRow(list, "Carl") >= 0;
            }
        });

        // Menu item 0 of a member opens an input popup for that member's nickname in the group.
        // The request carries the member's id.
        list.clickMenuItem(memberRow(list, "Bob"), 0);
        View edit = popup(members);
        ((EditText) edit.findViewById(R.id.edt_popup_input)).setText("Uncle Bob");
        edit.findViewById(R.id.bt_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return backend.lastParams("/superapp/friendgroup/modifyGroupNickname.action") != null
                        && memberRow(list, "Uncle Bob") >= 0;
            }
        });
        assertEquals(bob, backend.lastParams("/superapp/friendgroup/modifyGroupNickname.action").get("id"));

        // Menu item 1 removes the member. The wait checks both the backend and the list.
        list.clickMenuItem(memberRow(list, "Carl"), 1);
        confirmPopup(members);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !backend.membersOf(family).contains(carl) && memberRow(list, "Carl") < 0;
            }
        });
    }

    /** The row of a member, by the name or group nickname it shows, or -1. */
    private static int memberRow(ListView list, String name) {
        // Matches either the group nickname or the name, so a renamed member is still found.
        // Entries with an empty id are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CacheUserInfo m = (CacheUserInfo) list.getAdapter().getItem(i);
            if (!android.text.TextUtils.isEmpty(m.getId())
                    && (name.equals(m.getGroupNickname()) || name.equals(m.getCName()))) return i;
        }
        return -1;
    }

    @Test
    public void addMembersToAGroup() {
        signInWithFriends();
        final String family = backend.addGroup(me, "Family", bob);
        GroupDetailActivity detail = openDetail(family, true);
        // The grid: Alice, Bob, then "add" and "del".
        AdapterView<?> grid = (AdapterView<?>) detail.findViewById(R.id.grid_avatar);
        // The "add" cell is found by its id instead of a fixed position, because its index depends
        // on how many members come before it.
        int add = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("add".equals(((CacheUserInfo) grid.getAdapter().getItem(i)).getId())) add = i;
        }
        tapRow(grid, add);
        final Activity modify = next(detail);
        assertTrue(modify instanceof ModifyGroupMemberActivity);
        final ListView friends = (ListView) modify.findViewById(R.id.list_view);
        waitFor(rows(friends, 1));
        // A code of the scheme alone is no code.
        AddFriendTest.scan(modify, R.id.rl_scan, "melnevan://");
        assertEquals(modify.getString(R.string.scan_fail), ShadowToast.getTextOfLatestToast());
        // Picking Carl and confirming adds him, and the screen finishes once the backend has
        // accepted.
        tapRow(friends, friendRow(friends, "Carl"));
        tap(modify, R.id.banner_right_text);
        confirmPopup(modify);
        waitFinished(modify);
        assertTrue(backend.membersOf(family).contains(carl));
    }

    @Test
    public void joinASharedGroupByScanningItsCode() {
        signInWithFriends();
        String club = backend.addGroup(bob, "Club", carl);
        String code = new OtherPhone(backend, phone(2), "pw").groupCode(club);
        final Activity addApp = start(AddAppActivity.class, new Intent());
        AddFriendTest.scan(addApp, R.id.ll_scan, code);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return "You joined Club".equals(AddFriendTest.popupText(addApp));
            }
        });
        assertTrue(backend.membersOf(club).contains(me));

        // A code whose share has gone is refused with the backend's message.
        final Activity again = start(AddAppActivity.class, new Intent());
        // The backend does not know this code. Its refusal message is shown to me unchanged in the
        // popup.
        AddFriendTest.scan(again, R.id.ll_scan, "melnevan://GROUP-nothing");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return "This share code is not valid".equals(AddFriendTest.popupText(again));
            }
        });
    }
}
