/*
 * Robolectric tests for the app's chat flows, run against an in-memory backend and the chat SDK's
 * manager. Signing in connects to chat and builds two id maps: an app user id becomes "hxid" plus
 * the lowercased id, and an app group id becomes "hxgroup" plus the id. Each test waits with
 * waitFor for that asynchronous setup before it clicks anything. It then opens chats from the chat
 * button, the conversation list or the member bar, and checks the activity started and its groupId
 * or userId extra. Incoming messages are built by hand and handed to deliverMessage. The helpers
 * find a member's tile, gather row texts, stamp deliveries with rising times and poll a chat list
 * for a rendered "Name: text" line.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTestBase {

    @Test
    public void signingInSignsInToChatWithTheFriendAndGroupMaps() {
        String me = backend.addAccount("13800000021", "secret", "Alice");
        final String bob = backend.addAccount("13800000022", "secret", "Bob");
        backend.addFriends(me, bob);
        // Sets the nickname "Uncle" for the friend as seen from my account, so the contact list
        // files the friend under "U" rather than under the initial of the real name.
        new OtherPhone(backend, "13800000021", "secret").call("friendship/modifyNickname.action", "friendId", bob, "nickname", "Uncle");
        final String group = backend.addGroup(me, "Family", bob);
        signInAs("13800000021", "secret");

        // Sign-in finishes in the background, so this polls until the group mapping exists and the
        // cached friend list holds the friend's chat id; the assertions below depend on both.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return TopBannerActivity.getHXGroupId(group) != null
                        && PrefsUtils.load("cache_hx_friend_list", "").contains("hxid" + bob.toLowerCase());
            }
        });
        assertTrue(EMChatManager.getInstance().isConnected());
        // The chat user is "hxid" plus the lowercased app id; a mixed-case app id would not match
        // without the toLowerCase.
        assertEquals("hxid" + me.toLowerCase(), EMChatManager.getInstance().getCurrentUser());
        assertEquals("hxgroup" + group, TopBannerActivity.getHXGroupId(group));
        // The mapping works in both directions: the chat id maps back to the app group id.
        assertEquals(group, TopBannerActivity.getMelnevanGroupId("hxgroup" + group));
        // A contact is filed under its nickname's letter.
        assertEquals("U", SafeCloudApp.getInstance().getContactList().get("hxid" + bob.toLowerCase()).getHeader());
    }

    @Test
    public void aGroupChatFromTheMainMapsChatButton() {
        String me = backend.addAccount("13800000023", "secret", "Alice");
        String bob = backend.addAccount("13800000024", "secret", "Bob");
        final String group = backend.addGroup(me, "Family", bob);
        final MainActivity main = signInAs("13800000023", "secret");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return TopBannerActivity.getHXGroupId(group) != null;
            }
        });

        // The main map's chat button opens the conversation list.
        main.findViewById(R.id.img_hx).performClick();
        Activity list = next(main);
        assertTrue(list instanceof EaseConversationListActivity);
        ListView conversations = (ListView) list.findViewById(R.id.lv_conversation);
        // Only the group conversation exists, because no message has been sent to anyone yet.
        assertEquals(1, conversations.getAdapter().getCount());
        assertTrue(rowTexts(conversations, 0).contains("Family"));
        // Clicks a freshly built row view, because the list has no laid-out children under
        // Robolectric.
        conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
        Activity chat = next(list);
        assertTrue(chat instanceof EaseChatGroupAppActivity);
        assertEquals("hxgroup" + group, chat.getIntent().getStringExtra("groupId"));

        ((EditText) chat.findViewById(R.id.edt_chat_input)).setText("Dinner at 7");
        chat.findViewById(R.id.btn_chat_send).performClick();
        EMConversation conversation = EMChatManager.getInstance().getConversation("hxgroup" + group);
        // The check follows the click with no wait, so the sent message must already be in the
        // local conversation when the click returns.
        assertEquals("Dinner at 7", ((TextMessageBody) conversation.getLastMessage().getBody()).getMessage());
        assertEquals(EMMessage.ChatType.GroupChat, conversation.getLastMessage().getChatType());

        // Builds an incoming group message: the sender is the friend's chat id and the receipt is
        // the chat group id, not the current user.
        EMMessage reply = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        reply.setChatType(EMMessage.ChatType.GroupChat);
        reply.setFrom("hxid" + bob.toLowerCase());
        reply.setReceipt("hxgroup" + group);
        reply.addBody(new TextMessageBody("OK"));
        EMChatManager.getInstance().deliverMessage(reply);
        // The chat list renders received lines as the sender's name, a colon and a space, then the
        // text.
        waitFor(shows(chat, "Bob: OK"));
        // The message arrived while its chat was open, so it is not left unread.
        assertEquals(0, conversation.getUnreadMsgCount());
    }

    @Test
    public void aPersonsMessageMarksTheMainMapAndOpensTheirChat() {
        String me = backend.addAccount("13800000025", "secret", "Alice");
        String bob = backend.addAccount("13800000026", "secret", "Bob");
        String watch = backend.addDevice("SN25", "Grandpa", 2, me);
        backend.addFriends(me, bob);
        backend.addFriends(me, watch);
        String group = backend.addGroup(me, "Family", bob);
        MainActivity main = signInAs("13800000025", "secret");
        final ImageView chatIcon = (ImageView) main.findViewById(R.id.img_hx);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return EMChatManager.getInstance().isConnected();
            }
        });
        // Before any message arrives, the chat button shows the idle icon; the shadow reports
        // which drawable resource the image came from.
        assertEquals(R.drawable.icon_chatroom_idle, shadowOf(chatIcon.getDrawable()).getCreatedFromResId());

        // A direct message from a person swaps the button to the "new" icon.
        deliver(bob, "Are you home?");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return shadowOf(chatIcon.getDrawable()).getCreatedFromResId() == R.drawable.icon_chatroom_new;
            }
        });
        assertEquals(1, main.getUnreadMsgCountTotal());
        deliver(watch, "SOS");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return EMChatManager.getInstance().getUnreadMsgsCount() == 2;
            }
        });
        // Runs the main-thread tasks posted by the deliveries so the unread state is settled
        // before the list opens.
        ShadowLooper.idleMainLooper();

        // Starts the list directly with a targetId extra naming the group, instead of pressing the
        // chat button.
        Activity list = start(EaseConversationListActivity.class, new Intent().putExtra("targetId", "hxgroup" + group));
        // Opening the conversation list clears the main screen's unread flag.
        assertTrue(!MainActivity.getUnreadState());
        ListView conversations = (ListView) list.findViewById(R.id.lv_conversation);
        // Three rows: the two people who wrote and the group. The watch's message carries the
        // later timestamp from deliver, so it sorts first.
        assertEquals(3, conversations.getAdapter().getCount());
        // Newest first: the watch, then Bob, then the empty group conversation.
        conversations.performItemClick(conversations.getAdapter().getView(1, null, conversations), 1, 1);
        Activity chat = next(list);
        assertTrue(chat instanceof EaseChatGroupAppActivity);
        // A person's chat opens the same activity as a group chat; it is told apart by a userId
        // extra instead of groupId.
        assertEquals("hxid" + bob.toLowerCase(), chat.getIntent().getStringExtra("userId"));
        waitFor(shows(chat, "Bob: Are you home?"));
        ((EditText) chat.findViewById(R.id.edt_chat_input)).setText("Yes");
        chat.findViewById(R.id.btn_chat_send).performClick();
        // Your own lines are labelled with the h9_chat_me string instead of your name.
        waitFor(shows(chat, chat.getString(R.string.h9_chat_me) + ": Yes"));

        conversations.performItemClick(conversations.getAdapter().getView(0, null, conversations), 0, 0);
        Activity deviceChat = next(list);
        // A watch's conversation opens the device chat screen instead.
        assertTrue(deviceChat instanceof EaseChatDeviceActivity);
        waitFor(shows(deviceChat, "Grandpa: SOS"));
        // Both conversations have now been opened, so nothing is left unread.
        assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
    }

    @Test
    public void theMainMapsMemberBarOpensGroupPersonAndWatchChats() {
        String me = backend.addAccount("13800000027", "secret", "Alice");
        final String bob = backend.addAccount("13800000028", "secret", "Bob");
        final String watch = backend.addDevice("SN27", "Grandpa", 2, me);
        backend.addFriends(me, bob);
        backend.addFriends(me, watch);
        final String group = backend.addGroup(me, "Family", bob, watch);
        MainActivity main = signInAs("13800000027", "secret");
        final it.sephiroth.android.library.widget.HListView bar =
                (it.sephiroth.android.library.widget.HListView) main.findViewById(R.id.h_lv_avatar);
        // Waits for the group mapping, the chat connection and tiles for both members. The
        // tile(...) > 0 test also rejects position 0, which holds the group tile.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return TopBannerActivity.getHXGroupId(group) != null && EMChatManager.getInstance().isConnected()
                        && tile(bar, bob) > 0 && tile(bar, watch) > 0;
            }
        });

        // A long press on position 0, the group tile, opens the group chat.
        Activity chat = longPress(main, bar, 0);
        assertTrue(chat instanceof EaseChatGroupAppActivity);
        assertEquals("hxgroup" + group, chat.getIntent().getStringExtra("groupId"));
        chat = longPress(main, bar, tile(bar, bob));
        assertTrue(chat instanceof EaseChatGroupAppActivity);
        assertEquals("hxid" + bob.toLowerCase(), chat.getIntent().getStringExtra("userId"));
        // A watch's tile opens the device chat with the watch's chat id.
        chat = longPress(main, bar, tile(bar, watch));
        assertTrue(chat instanceof EaseChatDeviceActivity);
        assertEquals("hxid" + watch.toLowerCase(), chat.getIntent().getStringExtra("userId"));
    }

    @Test
    public void aGroupMadeInTheAppOpensItsChatFromTheMemberBar() {
        String me = backend.addAccount("13800000029", "secret", "Alice");
        final String bob = backend.addAccount("13800000020", "secret", "Bob");
        backend.addFriends(me, bob);
        MainActivity main = signInAs("13800000029", "secret");
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // Item 1 of the left drawer opens the groups screen.
        Activity groups = next(main);
        AddFriendTest.tap(groups, R.id.rl_add_group);
        Activity add = next(groups);
        AddFriendTest.type(add, R.id.edt_group_name, "Hiking");
        // Row 1 of the avatar grid asks for members; the chooser is started for a result.
        GroupTest.tapRow((android.widget.AdapterView<?>) add.findViewById(R.id.grid_avatar), 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult choose = shadowOf(add).getNextStartedActivityForResult();
        // The chooser is started by hand from the captured intent, and its result is handed back
        // to the form below with receiveResult.
        Activity members = start(AddGroupMemberActivity.class, choose.intent);
        ListView friends = (ListView) members.findViewById(R.id.list_view);
        // Waits until the chooser lists one friend, the only one this account has.
        waitFor(rows(friends, 1));
        GroupTest.tapRow(friends, GroupTest.friendRow(friends, "Bob"));
        AddFriendTest.tap(members, R.id.banner_right_text);
        AddFriendTest.confirmPopup(members);
        shadowOf(add).receiveResult(choose.intent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        AddFriendTest.tap(add, R.id.banner_right_text);
        AddFriendTest.waitFinished(add);
        // The new group's id is read from the last row in the backend's groups table.
        final String group = AddFriendTest.last("groups").getString("id");

        final it.sephiroth.android.library.widget.HListView bar =
                (it.sephiroth.android.library.widget.HListView) main.findViewById(R.id.h_lv_avatar);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return tile(bar, bob) > 0;
            }
        });
        // The new group is not mapped to its chat group yet: the first press fetches the mapping.
        bar.performItemLongClick(null, 0, 0);
        // Until the mapping is fetched, a long press shows the hx_room_not_ready popup instead of
        // opening a chat.
        assertEquals(main.getString(R.string.hx_room_not_ready), AddFriendTest.popupText(main));
        AddFriendTest.confirmPopup(main);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return TopBannerActivity.getHXGroupId(group) != null;
            }
        });
        // After the mapping arrives, the same long press opens the group chat.
        Activity chat = longPress(main, bar, 0);
        assertTrue(chat instanceof EaseChatGroupAppActivity);
        assertEquals("hxgroup" + group, chat.getIntent().getStringExtra("groupId"));
        ((EditText) chat.findViewById(R.id.edt_chat_input)).setText("Meet at 8");
        chat.findViewById(R.id.btn_chat_send).performClick();
        EMMessage last = EMChatManager.getInstance().getConversation("hxgroup" + group).getLastMessage();
        assertEquals("Meet at 8", ((TextMessageBody) last.getBody()).getMessage());
    }

    // ------------------------------------------------------------------ helpers

    /** The position of a member's tile in the main map's member bar, or -1. */
    private static int tile(it.sephiroth.android.library.widget.HListView bar, String memberId) {
        // The adapter is null until the bar is filled; -1 then fails the callers' tile(...) > 0
        // waits, just as an absent member does.
        if (bar.getAdapter() == null) return -1;
        for (int i = 0; i < bar.getAdapter().getCount(); i++) {
            Object item = bar.getAdapter().getItem(i);
            // Only member rows are matched, by getCGuardianId; the group tile and any other kind
            // of item are skipped.
            if (item instanceof com.melnevan.tianshui.model.GroupMemberListItem
                    && memberId.equals(((com.melnevan.tianshui.model.GroupMemberListItem) item).getCGuardianId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Long-presses a tile with no view and uses the position as the row id, then returns the
     * activity that the press started.
     */
    private static Activity longPress(MainActivity main, it.sephiroth.android.library.widget.HListView bar, int position) {
        bar.performItemLongClick(null, position, position);
        return next(main);
    }

    /**
     * Delivery counter. It is only ever incremented, so each delivery in a run is stamped later
     * than the one before.
     */
    private static int sent;

    /**
     * Builds a new view for the row and returns its TextView texts, parents before children, depth
     * first.
     */
    private static List<String> rowTexts(ListView lv, int position) {
        List<String> out = new ArrayList<String>();
        collect(lv.getAdapter().getView(position, null, lv), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Builds a one-to-one incoming text message from the given app user to whoever is signed in.
     */
    private static void deliver(String fromUserId, String text) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        message.setFrom("hxid" + fromUserId.toLowerCase());
        message.setReceipt(EMChatManager.getInstance().getCurrentUser());
        message.addBody(new TextMessageBody(text));
        // With the counter at 0, the first delivery is stamped now + 1000 ms and the second now +
        // 2000 ms. This gives the conversation list a fixed newest-first order.
        message.setMsgTime(System.currentTimeMillis() + ++sent * 1000);
        EMChatManager.getInstance().deliverMessage(message);
    }

    /**
     * Returns a poll condition that finds the chat list again on each call and compares each
     * adapter item to the text with equals. Only items that equal the whole "Name: text" string
     * count.
     */
    private static Callable<Boolean> shows(final Activity activity, final String text) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                ListView lv = (ListView) activity.findViewById(R.id.lv_chat_message);
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    if (text.equals(lv.getAdapter().getItem(i))) return true;
                }
                return false;
            }
        };
    }
}
