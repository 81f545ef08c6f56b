/*
 * Tests adding a friend by typed phone number, by a scanned code and from the phone's address
 * book, and checks the confirming side too. Each test begins with signInWithBob, which raises a
 * static run counter so that every test gets fresh phone numbers while the backend keeps earlier
 * tests' accounts. The static helpers tap and type, popup and popupText, scan, and waitShared or
 * waitToastOnReturn wrap Robolectric so that a test reads as a series of user steps. A test then
 * asserts on the screen texts or on rows the backend stored, such as friendRequests and messages.
 * Contacts is a content provider, registered under the contacts authority, that supplies the
 * address book.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.model.ContactListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a friend: by phone number, by scanning a code, from the phone's contacts; the other side confirms. */
public class AddFriendTest extends AppTestBase {

    /**
     * Static so it counts across all tests of the class, and raised once per signInWithBob. It
     * must stay below 100 for phone() to give 11 digits.
     */
    private static int run;
    private String me;
    private String bob;

    /** A phone number of this test's k-th user (the backend stand-in lives through the class's tests). */
    static String phone(int k) {
        // With run 3 and k 2 this gives "138" + "03" + "00000" + "2" = "13803000002", an 11-digit
        // number starting with 13, which the app accepts as a mobile number. k must be a single
        // digit to keep the length.
        return String.format("138%02d00000%d", run, k);
    }

    private void signInWithBob() {
        // Raised before any number is made, so this test's Alice and Bob never clash with accounts
        // that earlier tests left in the backend.
        run++;
        me = signIn(phone(1), "secret", "Alice");
        bob = backend.addAccount(phone(2), "pw", "Bob");
    }

    static JSONObject last(String table) {
        // Throws if the table is empty, because index -1 is asked for. A test calls this only
        // after an action that should have added a row.
        java.util.List<JSONObject> rows = backend.rows(table);
        return rows.get(rows.size() - 1);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main thread, so the next step sees its effect.
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void waitFinished(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** The message popup (one or two buttons) that the screen shows now, or null. */
    static android.view.View popup(Activity activity) {
        // Idles first so that a popup shown by posted work is already showing when the fields are
        // read.
        ShadowLooper.idleMainLooper();
        // Reads the popup fields of the activity's TopBannerActivity part by reflection, in this
        // order, and returns the first one that is showing.
        for (String name : new String[] {"mpopupInfoWindow", "mpopupInfoTwoBtnWindow", "mpopupEditWindow"}) {
            try {
                java.lang.reflect.Field f = com.melnevan.tianshui.ui.TopBannerActivity.class.getDeclaredField(name);
                f.setAccessible(true);
                PopupWindow popup = (PopupWindow) f.get(activity);
                if (popup != null && popup.isShowing()) return popup.getContentView();
            } catch (ReflectiveOperationException e) {
                // An unknown field name fails the test at once instead of reading as "no popup".
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /** The body of the message popup shown now, or "". */
    static String popupText(Activity activity) {
        android.view.View popup = popup(activity);
        return popup == null ? "" : ((TextView) popup.findViewById(R.id.dialog_body)).getText().toString();
    }

    /** Taps the popup's confirm button. */
    static void confirmPopup(Activity activity) {
        // Fails with a NullPointerException when no popup is showing, which surfaces a missing
        // popup as a test failure.
        popup(activity).findViewById(R.id.bt_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** The user taps scan on the screen, the camera reads the text, and the screen gets it back. */
    static void scan(Activity from, int scanButton, String text) {
        tap(from, scanButton);
        // Robolectric records startActivityForResult in both lists. Taking it from the plain list
        // keeps a later next(from) from returning the scanner.
        shadowOf(from).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // The scanner is started with the very intent the screen sent. The result text is typed in
        // where a camera read would go.
        ScanActivity scanner = start(ScanActivity.class, request.intent);
        type(scanner, R.id.edt_scan_result, text);
        tap(scanner, R.id.btn_scan_confirm);
        // Hands the scanner's result code and intent back to the screen, as the system would on
        // return.
        shadowOf(from).receiveResult(request.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addAnAppUserByPhoneNumber() {
        signInWithBob();
        Activity chooser = start(ChooseFriendTypeActivity.class, new Intent());
        tap(chooser, R.id.ll_device);
        assertEquals(AddDeviceMd5Activity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        chooser = start(ChooseFriendTypeActivity.class, new Intent());
        tap(chooser, R.id.ll_app);
        Activity addApp = next(chooser);
        assertTrue(addApp instanceof AddAppActivity);
        type(addApp, R.id.edt_app_num, phone(2));
        tap(addApp, R.id.banner_right_text);
        Activity confirm = next(addApp);
        assertEquals("confirmInfo", confirm.getIntent().getStringExtra("type"));
        assertTrue(texts(confirm).contains("Bob"));
        assertTrue(texts(confirm).contains(phone(2)));
        tap(confirm, R.id.banner_right_text);
        waitFinished(confirm);
        JSONObject request = last("friendRequests");
        assertEquals(me, request.getString("from"));
        assertEquals(bob, request.getString("to"));
    }

    @Test
    public void theNumberDecidesWhatHappens() {
        signInWithBob();
        // addDevice returns the new device's id, and setting cTel on it gives the watch a mobile
        // number that the screen must refuse.
        backend.setUserField(backend.addDevice("SN0002", "Watch", 1, null), "cTel", "13700000007");
        final Activity addApp = start(AddAppActivity.class, new Intent());
        // Not a mobile number: no request.
        type(addApp, R.id.edt_app_num, "123");
        tap(addApp, R.id.banner_right_text);
        // "123" is rejected locally, so the popup is read at once. The watch check below needs a
        // server answer and is waited for.
        assertEquals(addApp.getString(R.string.error_tel), popupText(addApp));
        confirmPopup(addApp);
        // A watch's number cannot be added as an app user.
        type(addApp, R.id.edt_app_num, "13700000007");
        tap(addApp, R.id.banner_right_text);
        final String deviceNum = addApp.getString(R.string.you_cant_add_device_num);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return deviceNum.equals(popupText(addApp));
            }
        });
        confirmPopup(addApp);
        // An unknown number gets an SMS invitation, sent through the share platform.
        type(addApp, R.id.edt_app_num, "13900000009");
        tap(addApp, R.id.banner_right_text);
        waitShared(addApp);
    }

    /** Comes back to the screen from the share platform's editor, which has sent: the screen says so. */
    static void waitShared(final Activity activity) {
        waitToastOnReturn(activity, R.string.share_succeed);
    }

    /** Comes back to the screen from another app until the screen shows the toast. */
    static void waitToastOnReturn(final Activity activity, final int toast) {
        // Reset first so that a toast left over from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Each poll returns to the activity again, resuming it, until it has shown the
                // toast.
                FriendTest.returnTo(activity);
                return ShadowToast.showedToast(activity.getString(toast));
            }
        });
    }

    @Test
    public void addAFriendByScanningTheirCode() {
        signInWithBob();
        // The code comes from Bob's own phone session, so scanning it must name Bob.
        String code = new OtherPhone(backend, phone(2), "pw").myCode();
        FriendListActivity list = start(FriendListActivity.class, new Intent());
        // Text that is no known code only gives the scan_fail toast and opens nothing.
        scan(list, R.id.rl_scan, "hello");
        waitToast(list.getString(R.string.scan_fail));

        scan(list, R.id.rl_scan, code);
        Activity confirm = next(list);
        assertEquals("adddirectly", confirm.getIntent().getStringExtra("type"));
        assertTrue(texts(confirm).contains("Bob"));
        tap(confirm, R.id.banner_right_text);
        waitFinished(confirm);
        assertTrue(backend.friendsOf(me).contains(bob));

        // A code of the app-id scheme names the user by id.
        String carl = backend.addAccount(phone(3), "pw", "Carl");
        scan(list, R.id.rl_scan, "MELNEVAN-ID://" + carl);
        Activity byId = next(list);
        assertEquals("adddirectly", byId.getIntent().getStringExtra("type"));
        assertTrue(texts(byId).contains("Carl"));
    }

    /** The phone's address book. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows are id, name and number. Bob's number is hyphenated 3-4-4: with run 1,
         * "13801000002" becomes "138-0100-0002", so the screen must match numbers despite the
         * dashes. Dave has no account and Office is a landline.
         */
        static String[][] people() {
            String bob = phone(2);
            return new String[][] {{"1", "Bob", bob.substring(0, 3) + "-" + bob.substring(3, 7) + "-" + bob.substring(7)},
                    {"2", "Carl", phone(3)}, {"3", "Dave", "13900000009"}, {"4", "Office", "0571-8888888"}};
        }

        @Override public boolean onCreate() {
            return true;
        }

        /**
         * The contacts URI lists every person as having a phone number. Any other URI is answered
         * as a phone lookup in which args[0] is the contact id, giving that one person's number.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (String[] p : people()) c.addRow(new Object[] {p[0], p[1], "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] p : people()) {
                if (p[0].equals(args[0])) c.addRow(new Object[] {p[0], p[2]});
            }
            return c;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        /**
         * Write calls change nothing and report nothing changed.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Rows whose tel is null are passed over. A name with no matching row fails the test.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContactListItem item = (ContactListItem) list.getAdapter().getItem(i);
            if (name.equals(item.getContactName()) && item.getCTel() != null) return i;
        }
        throw new AssertionError("no row " + name);
    }

    /** The state text or button text that the contact's row shows. */
    private static String rowAction(ListView list, String name) {
        // The view is built fresh (no reused view), so it shows the item's current state after a
        // tap.
        android.view.View v = list.getAdapter().getView(row(list, name), null, list);
        TextView state = (TextView) v.findViewById(R.id.txt_contact_item_state);
        TextView button = (TextView) v.findViewById(R.id.btn_contact_item_action);
        // A row shows either a state text or a button. The visible one is the row's action.
        return state.getVisibility() == android.view.View.VISIBLE ? state.getText().toString() : button.getText().toString();
    }

    @Test
    public void addFriendsFromThePhoneContacts() {
        signInWithBob();
        String carl = backend.addAccount(phone(3), "pw", "Carl");
        // Carl is a friend already, so his row must read as a friend and not offer "add".
        backend.addFriends(me, carl);
        // Registering under ContactsContract.AUTHORITY makes the contacts screen read the Contacts
        // rows above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        final FriendListActivity friends = start(FriendListActivity.class, new Intent());
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Waits until the friend list shows Carl before the contacts screen is opened,
                // since Carl's row there is expected to read as a friend.
                return FriendTest.names(friends).contains("Carl");
            }
        });
        tap(friends, R.id.rl_contacts);
        final Activity contacts = next(friends);
        final ListView list = (ListView) contacts.findViewById(R.id.list_view);
        waitFor(rows(list, 1));
        assertEquals(contacts.getString(R.string.add), rowAction(list, "Bob"));
        assertEquals(contacts.getString(R.string.h6_contact_is_friend), rowAction(list, "Carl"));
        // Dave's number has no account, so his row offers an invitation instead.
        assertEquals(contacts.getString(R.string.send_invitation), rowAction(list, "Dave"));

        list.getAdapter().getView(row(list, "Bob"), null, list).findViewById(R.id.btn_contact_item_action).performClick();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return contacts.getString(R.string.h6_contact_wait_confirm).equals(rowAction(list, "Bob"));
            }
        });
        // The request made from the contact row must be addressed to Bob's account.
        assertEquals(bob, last("friendRequests").getString("to"));

        list.getAdapter().getView(row(list, "Dave"), null, list).findViewById(R.id.btn_contact_item_action).performClick();
        ShadowLooper.idleMainLooper();
        // The invited state shows right after the tap, before the share platform has sent
        // anything.
        assertEquals(contacts.getString(R.string.h6_contact_invited), rowAction(list, "Dave"));
        waitShared(contacts);
    }

    @Test
    public void theOtherSideConfirms() {
        signInWithBob();
        String carl = backend.addAccount(phone(3), "pw", "Carl");
        OtherPhone carlsPhone = new OtherPhone(backend, phone(3), "pw");
        // Carl's phone sends the request to me. The backend then stores a message for me, which
        // the next lines open.
        carlsPhone.call("friendship/sendFriendRequest.action", "friendId", me, "addType", "1");
        // The message centre opens the request, as its row does.
        JSONObject message = last("messages");
        assertEquals("10_1", message.getString("cOptType"));
        // These extras are the same ones the message centre's row passes: the operation id from
        // the message and Carl's user record as JSON.
        Intent intent = new Intent().putExtra("type", "addFriend").putExtra("optId", message.getString("cOptId"))
                .putExtra("userInfo", backend.user(carl).toJSONString());
        Activity confirm = start(FriendConfirmActivity.class, intent);
        assertTrue(texts(confirm).contains("Carl"));
        assertEquals(confirm.getString(R.string.agree), ((TextView) confirm.findViewById(R.id.banner_right_text)).getText());
        tap(confirm, R.id.banner_right_text);
        waitFinished(confirm);
        assertTrue(backend.friendsOf(me).contains(carl));

        // Confirming again: the backend refuses, and its message shows.
        final Activity again = start(FriendConfirmActivity.class, intent);
        tap(again, R.id.banner_right_text);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return "There is no such friend request".equals(popupText(again));
            }
        });

        // My request to Bob is accepted on his phone: the card of the one who agreed only shows.
        Activity addApp = start(AddAppActivity.class, new Intent());
        type(addApp, R.id.edt_app_num, phone(2));
        tap(addApp, R.id.banner_right_text);
        Activity send = next(addApp);
        tap(send, R.id.banner_right_text);
        waitFinished(send);
        // Bob agrees from his own phone, and the backend reports state 2 for the answer.
        JSONObject answer = new OtherPhone(backend, phone(2), "pw").call("friendship/addFriend.action", "friendId", me);
        assertEquals(2, answer.getIntValue("state"));
        Activity succeed = start(FriendConfirmActivity.class, new Intent().putExtra("type", "applySucceed")
                .putExtra("userInfo", backend.user(bob).toJSONString()));
        assertTrue(texts(succeed).contains("Bob"));
        // On the applySucceed card the action button is hidden but keeps its place, so there is
        // nothing more to tap.
        assertEquals(android.view.View.INVISIBLE, succeed.findViewById(R.id.banner_right_text).getVisibility());
    }
}
