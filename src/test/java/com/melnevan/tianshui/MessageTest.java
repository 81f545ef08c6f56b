/*
 * Robolectric tests for the message category and message center screens: the new-message dot,
 * opening each message type, paging, deleting one message or a whole category, and rebuilding the
 * list from saved instance state. Tests seed messages, start a center with a "type" extra and wait
 * for its rows. The helpers turn a data index into an adapter position by adding the header count,
 * gather row texts recursively, capture each started intent, and read the backend's message rows.
 * Before every test the static message cache is replaced with an empty map, because static fields
 * outlive the activities and would carry one test's messages into the next.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.ui.TopBannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTestBase {

    /**
     * The paged message request. Tests read its last parameters: historyOrNewest is "1" on
     * load-more and "2" on resume, and on resume the id of the newest cached message is sent too.
     */
    private static final String PAGE_PATH = "/superapp/message/findMessagePageList.action";

    /** A new install starts with no cached messages. */
    @Before
    public void forgetCachedMessages() {
        MessageCenterActivity.mHashMapMsgList = new HashMap<String, String>();
    }

    @Test
    public void categoriesShowTheNewDotAndOpenTheirMessages() {
        String me = signIn("13800000011", "secret", "Alice");
        String watch = backend.addDevice("SN11", "Grandpa", 2, me);
        // The category is the part after the underscore ("100_3" goes under Alarms, type "3").
        // That holds throughout these tests: 10_1 and 50_1 under "1", 10_2 under "2", 210_3 under
        // "3", 70_0 and 20_0 under "0", 999_9 under "9".
        backend.addMessage(me, "100_3", watch, "Low battery", "Battery at 10%");

        MessageCategoryActivity categories = start(MessageCategoryActivity.class, new Intent());
        final ListView lv = (ListView) categories.findViewById(R.id.lv_msg_category);
        waitFor(rows(lv, 1));
        int alarms = rowOf(lv, "Alarms");
        assertEquals(View.VISIBLE, row(lv, alarms).findViewById(R.id.img_new_msg).getVisibility());
        // Only the category that holds the unread message shows the dot; the friend category,
        // which is empty, must not.
        assertTrue(row(lv, rowOf(lv, "Friend messages")).findViewById(R.id.img_new_msg).getVisibility() != View.VISIBLE);

        click(lv, alarms);
        MessageCenterActivity center = (MessageCenterActivity) next(categories);
        assertEquals("3", center.getIntent().getStringExtra("type"));
        ListView messages = messages(center, 1);
        // The result is ignored; rowOf throws AssertionError when no row shows the text, so the
        // call works as an assertion.
        rowOf(messages, "Low battery");

        click(messages, 0);
        Intent alarm = started(center);
        assertEquals(AlarmDisplayActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(watch, alarm.getStringExtra("userId"));
        assertEquals("100_3", alarm.getStringExtra("alarmType"));
    }

    @Test
    public void eachMessageOpensWhatItsTypeAsks() {
        String me = signIn("13800000012", "secret", "Alice");
        String bob = backend.addAccount("13800000013", "secret", "Bob");
        String watch = backend.addDevice("SN12", "Grandpa", 2, me);
        String help = backend.addHelp(bob, "I fell down");
        String request = backend.addMessage(me, "10_1", bob, "Bob asks to be your friend", "Add me");
        backend.addMessage(me, "50_1", help, "Bob needs help", "Please come");
        // The source "watch|F1" is split at "|": the alarm screen gets the watch as userId and F1
        // as fenceId.
        backend.addMessage(me, "210_3", watch + "|F1", "Left a fence", "Grandpa left Home");
        backend.addMessage(me, "70_0", "rec1", "A recording is ready", "10 s");
        backend.addMessage(me, "20_0", "page1", "Read the news", "Today");

        MessageCenterActivity friends = center("1");
        ListView lv = messages(friends, 2);
        click(lv, rowOf(lv, "Bob asks to be your friend"));
        Intent confirm = started(friends);
        assertEquals(FriendConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals("addFriend", confirm.getStringExtra("type"));
        assertEquals(bob, JSONObject.parseObject(confirm.getStringExtra("userInfo")).getString("id"));
        // Opening a friend request marks it on the server; the test waits until that row's
        // iReadState becomes "0".
        waitFor(readOnServer(request));
        click(lv, rowOf(lv, "Bob needs help"));
        Intent helpDetail = started(friends);
        assertEquals(MicroPowerHelpDetailActivity.class.getName(), helpDetail.getComponent().getClassName());
        assertEquals(help, helpDetail.getStringExtra("id"));

        MessageCenterActivity alarms = center("3");
        click(messages(alarms, 1), 0);
        Intent fence = started(alarms);
        assertEquals(AlarmDisplayActivity.class.getName(), fence.getComponent().getClassName());
        assertEquals(watch, fence.getStringExtra("userId"));
        assertEquals("F1", fence.getStringExtra("fenceId"));

        MessageCenterActivity device = center("0");
        lv = messages(device, 2);
        click(lv, rowOf(lv, "A recording is ready"));
        Intent recording = started(device);
        assertEquals(RemoteAudioDetailActivity.class.getName(), recording.getComponent().getClassName());
        assertEquals("rec1", recording.getStringExtra("optId"));
        click(lv, rowOf(lv, "Read the news"));
        Intent page = started(device);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // A page message opens a browser view of the backend's msg.html with an ak query, not an
        // activity of the app.
        assertTrue(page.getDataString(), page.getDataString().startsWith(backend.baseUrl() + "superapp/msg.html?ak="));
    }

    @Test
    public void aGroupEventOpensTheGroupForAMember() {
        String me = backend.addAccount("13800000014", "secret", "Alice");
        String group = backend.addGroup(me, "Family");
        backend.addMessage(me, "10_2", group, "Group", "Bob joined Family");
        // The group is known once the main screen has fetched the group list.
        signInAs("13800000014", "secret");

        MessageCenterActivity center = center("2");
        click(messages(center, 1), 0);
        Intent detail = started(center);
        assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(group, detail.getStringExtra("groupId"));
        // isGroupHost is true because Alice created the group.
        assertTrue(detail.getBooleanExtra("isGroupHost", false));
    }

    @Test
    public void pagesDeletesOneAndClearsTheCategory() {
        String me = signIn("13800000015", "secret", "Alice");
        // 25 notices. The first page shows 20, newest first ("Notice 25" at index 0), and
        // load-more brings the list to 25, with "Notice 1" last.
        for (int i = 1; i <= 25; i++) {
            backend.addMessage(me, "999_9", "", "System", "Notice " + i);
        }
        MessageCenterActivity center = center("9");
        final ListView lv = messages(center, 20);
        assertEquals("Notice 25", item(lv, 0).getCContent());

        center.onLoadMore();
        waitFor(rows(lv, 25));
        assertEquals("1", backend.lastParams(PAGE_PATH).get("historyOrNewest"));
        assertEquals("Notice 1", item(lv, 24).getCContent());

        String deleted = item(lv, 3).getId();
        // The long click takes an adapter position, so the header count is added to data index 3;
        // the delete only happens after the popup is confirmed.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getHeaderViewsCount() + 3, 0);
        confirm(center);
        // Waits for exactly 24 rows, then checks that the server no longer holds the deleted id
        // and has 24 messages left.
        waitFor(rowsExactly(lv, 24));
        assertFalse(messageIds(me).contains(deleted));
        assertEquals(24, messageIds(me).size());

        // The right banner text clears the whole category once confirmed, leaving no rows on
        // screen and no messages on the server.
        clickRightText(center);
        confirm(center);
        waitFor(rowsExactly(lv, 0));
        assertEquals(0, messageIds(me).size());
    }

    @Test
    public void aRecreatedScreenStartsFromItsSavedCache() {
        String me = signIn("13800000016", "secret", "Alice");
        // The contents hold commas, '=', braces and brackets, and the restore below must give them
        // back unchanged.
        backend.addMessage(me, "999_9", "", "System", "Older, with a=b and {braces}");
        backend.addMessage(me, "999_9", "", "System", "Newer, x=1, y=[2]");
        backend.addMessage(me, "10_1", "", "Bob, 2=3", "Add me, please}");
        // Loading type "1" first puts a second entry in the cache, so it holds two entries, types
        // "1" and "9".
        messages(center("1"), 1);
        ActivityController<MessageCenterActivity> first = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent().putExtra("type", "9")).setup();
        messages(first.get(), 2);
        Bundle saved = new Bundle();
        // State is saved before the activity is destroyed; the statics are then emptied, so
        // create(saved) has only the Bundle to rebuild the cache and the type "9" list from,
        // newest first.
        first.saveInstanceState(saved);
        first.pause().stop().destroy();
        Map<String, String> cache = new HashMap<String, String>(MessageCenterActivity.mHashMapMsgList);
        assertEquals(2, cache.size());

        // A new process: the static cache is gone, and only the saved text remains.
        MessageCenterActivity.mHashMapMsgList = new HashMap<String, String>();
        MessageCenterActivity.mMessageList = null;
        MessageCenterActivity again = Robolectric.buildActivity(MessageCenterActivity.class,
                new Intent().putExtra("type", "9")).create(saved).get();
        assertEquals(cache, MessageCenterActivity.mHashMapMsgList);
        assertEquals(2, MessageCenterActivity.mMessageList.size());
        assertEquals("Newer, x=1, y=[2]", MessageCenterActivity.mMessageList.get(0).getCContent());
        assertEquals("Older, with a=b and {braces}", MessageCenterActivity.mMessageList.get(1).getCContent());
        // On resume the screen asks for messages newer than its cache, sending historyOrNewest "2"
        // and the id of its first cached message.
        again.onResume();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Map<String, String> p = backend.lastParams(PAGE_PATH);
                return "2".equals(p.get("historyOrNewest"));
            }
        });
        assertEquals(MessageCenterActivity.mMessageList.get(0).getId(), backend.lastParams(PAGE_PATH).get("id"));
    }

    // ------------------------------------------------------------------ helpers

    private static MessageCenterActivity center(String type) {
        return start(MessageCenterActivity.class, new Intent().putExtra("type", type));
    }

    /** Waits for the message list to show n rows and returns it. */
    private static ListView messages(Activity center, int n) {
        // Waits through rows(lv, n) and then returns the list view; the list reads R.id.lv_message
        // on any of the center screens.
        ListView lv = (ListView) center.findViewById(R.id.lv_message);
        waitFor(rows(lv, n));
        return lv;
    }

    private static Callable<Boolean> rowsExactly(final ListView lv, final int n) {
        // Matches only an exact count, which the deletions need, because the list has to shrink to
        // exactly 24 and then to 0.
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return count(lv) == n;
            }
        };
    }

    private static View row(ListView lv, int index) {
        // Index is a data index; headers shift adapter positions. getView with a null convertView
        // builds a fresh, detached row just for reading.
        int position = lv.getHeaderViewsCount() + index;
        return lv.getAdapter().getView(position, null, lv);
    }

    private static com.melnevan.tianshui.model.MessageListItem item(ListView lv, int index) {
        // Uses the same header offset as row and casts the adapter item to a message.
        return (com.melnevan.tianshui.model.MessageListItem) lv.getAdapter().getItem(lv.getHeaderViewsCount() + index);
    }

    /** The row whose texts include the given one. */
    private static int rowOf(ListView lv, String text) {
        // Returns the first row whose texts include the given one; the index can be passed to row,
        // item and click.
        for (int i = 0; i < count(lv); i++) {
            List<String> out = new ArrayList<String>();
            collectTexts(row(lv, i), out);
            if (out.contains(text)) return i;
        }
        throw new AssertionError("no row shows " + text);
    }

    private static void collectTexts(View v, List<String> out) {
        // Walks the tree depth-first; TextView subclasses such as buttons count too, and nested
        // groups are searched in full.
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void click(ListView lv, int index) {
        int position = lv.getHeaderViewsCount() + index;
        // Hands the click listener a fresh row view, the header-adjusted position and the
        // adapter's id for it, as a real tap would.
        lv.performItemClick(row(lv, index), position, lv.getAdapter().getItemId(position));
    }

    private static Intent started(final Activity from) {
        // A one-element array lets the anonymous Callable hand back the intent.
        // getNextStartedActivity consumes what it returns, so each call yields the next started
        // intent.
        final Intent[] out = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                out[0] = shadowOf(from).getNextStartedActivity();
                return out[0] != null;
            }
        });
        return out[0];
    }

    private static Callable<Boolean> readOnServer(final String messageId) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                for (JSONObject m : backend.rows("messages")) {
                    if (m.getString("id").equals(messageId)) return "0".equals(m.getString("iReadState"));
                }
                // False while no row with that id exists yet, so waitFor keeps polling.
                return false;
            }
        };
    }

    private static List<String> messageIds(String userId) {
        List<String> ids = new ArrayList<String>();
        for (JSONObject m : backend.rows("messages")) {
            // Counts messages by the server's "_to" field, whatever the screen shows.
            if (userId.equals(m.getString("_to"))) ids.add(m.getString("id"));
        }
        return ids;
    }

    private static void clickRightText(Activity activity) {
        activity.findViewById(R.id.banner_right_text).performClick();
    }

    /** Taps "confirm" in the two-button popup that the screen shows. */
    static void confirm(Activity activity) {
        // Runs pending main-looper work first, so the popup is already shown. The popup is a
        // private field of TopBannerActivity, read by reflection, and reflection failures are
        // rethrown unchecked.
        ShadowLooper.idleMainLooper();
        try {
            Field f = TopBannerActivity.class.getDeclaredField("mpopupInfoTwoBtnWindow");
            f.setAccessible(true);
            PopupWindow popup = (PopupWindow) f.get(activity);
            assertTrue(popup.isShowing());
            popup.getContentView().findViewById(R.id.bt_confirm).performClick();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
