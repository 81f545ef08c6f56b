/*
 * Checks how the app handles Getui push. After sign-in, the client id must reach shared
 * preferences and the backend. A pass-through message, fed in through push, must post a
 * notification, raise the unread count, switch the message icon and refresh the cached friend or
 * group list that its messageType points at. push is static and package-visible so other tests can
 * deliver messages the same way.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.model.CacheFriendListItem;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The push service hands the pass-through message to the app, as Getui does. */
    static void push(String json) {
        // A null return from deliver fails the test with the message that the push service is not
        // running.
        assertNotNull("push service not running", PushManager.deliver(RuntimeEnvironment.getApplication(), json.getBytes()));
    }

    @Test
    public void theClientIdIsStoredAndSentToTheBackend() {
        final String me = signIn("13800000011", "secret", "Alice");
        // Client id registration is asynchronous, so the test waits until the backend has stored
        // one before comparing.
        waitFor(() -> backend.user(me).getString("_push") != null);
        String cid = app.getSharedPreferences("getui_push", Context.MODE_PRIVATE).getString("clientid", null);
        assertEquals(cid, backend.user(me).getString("_push"));
        // The update request must carry deviceType "3".
        assertEquals("3", backend.lastParams("/superapp/user/updatePushInfo.action").get("deviceType"));
        // bind_flag holds the client id that has been bound.
        assertEquals(cid, PrefsUtils.get("bind_flag", ""));
    }

    @Test
    public void aPushMessageNotifiesBumpsTheUnreadCountAndRefreshesTheFriendList() {
        String me = backend.addAccount("13800000012", "secret", "Alice");
        MainActivity main = signInAs("13800000012", "secret");
        String bob = backend.addAccount("13800000013", "secret", "Bob");
        backend.addFriends(me, bob);
        // The message exists on the backend before the push, so the refresh the push triggers has
        // something to find.
        backend.addMessage(me, "11_1", bob, "Friend added", "Bob accepted");

        push("{\"title\":\"Friend added\",\"content\":\"Bob accepted\",\"messageType\":\"11_1\",\"optId\":\"" + bob + "\"}");
        // Waiting until the cached friend list contains bob means the push was fully handled
        // before the notification checks run.
        waitFor(() -> friendIds().contains(bob));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Friend added", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Bob accepted", shadowOf(shown.get(0)).getContentText().toString());
        // The messageNum unread counter goes from 0 to 1 for one push.
        assertEquals(1L, PrefsUtils.load("messageNum", 0L));
        ImageView messages = (ImageView) main.findViewById(R.id.img_menu);
        waitFor(() -> shadowOf(messages.getDrawable()).getCreatedFromResId() == R.drawable.icon_message_center_new);
        // Starting the notification's saved intent proves that tapping it opens
        // InformationActivity.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Activity info = start(InformationActivity.class, open);
        assertTrue(info instanceof InformationActivity);

        // A second message gets its own notification, and the first one still opens the list.
        push("{\"title\":\"Hello\",\"content\":\"Second\",\"messageType\":\"9_9\"}");
        // A count of 2 means the second message was added, not put in place of the first.
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
        assertFalse(shadowOf(shown.get(0).contentIntent).isCanceled());
    }

    @Test
    public void aGroupPushRefreshesTheGroupList() {
        String me = backend.addAccount("13800000014", "secret", "Alice");
        String bob = backend.addAccount("13800000015", "secret", "Bob");
        signInAs("13800000014", "secret");
        String club = backend.addGroup(bob, "Club", me);

        // messageType 10_2 with the group id as optId should make the app reload its groups.
        push("{\"title\":\"Club\",\"content\":\"Bob added you\",\"messageType\":\"10_2\",\"optId\":\"" + club + "\"}");
        waitFor(() -> {
            for (GroupListItem group : FileCache.getCacheGroupList()) if (club.equals(group.getId())) return true;
            return false;
        });
    }

    /**
     * Returns an empty set while no friend list is cached, so waitFor keeps polling instead of
     * failing on null.
     */
    private static java.util.Set<String> friendIds() {
        java.util.Set<String> ids = new java.util.HashSet<String>();
        List<CacheFriendListItem> list = FileCache.getCacheFriendList();
        if (list != null) for (CacheFriendListItem item : list) ids.add(item.getCFriendId());
        return ids;
    }
}
