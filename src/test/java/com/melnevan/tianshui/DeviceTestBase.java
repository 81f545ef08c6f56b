package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Taps on the banner and the app's popups, shared by the device tests. */
public abstract class DeviceTestBase extends AppTestBase {

    /** Signs in and makes a watch of mine (its first contact is my number); returns its id. */
    protected static String myWatch(String phone, String sn, String name, int regType) {
        String me = signIn(phone, "secret", "Owner" + phone.substring(phone.length() - 2));
        String watch = backend.addDevice(sn, name, regType, me);
        backend.setUserField(watch, "cFirstConTel", phone);
        return watch;
    }

    /** Opens a friend's profile from my friend list, as a user taps its row. */
    protected static Activity openFromFriendList(final String friendId) {
        final Activity list = start(FriendListActivity.class, new Intent());
        final ListView lv = (ListView) list.findViewById(R.id.list_view);
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    Object item = lv.getAdapter().getItem(i);
                    if (item instanceof FriendListItem && friendId.equals(((FriendListItem) item).getCFriendId())) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        lv.performItemClick(null, row[0], row[0]);
        return next(list);
    }

    protected static void tapRightText(Activity activity) {
        activity.findViewById(R.id.banner_right_text).performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static void tap(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + activity);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps "confirm" on the two-button popup that the screen shows. */
    protected static void confirm(final TopBannerActivity activity) {
        final PopupWindow[] popup = new PopupWindow[1];
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                popup[0] = popup(activity, "mpopupInfoTwoBtnWindow");
                return popup[0] != null && popup[0].isShowing();
            }
        });
        popup[0].getContentView().findViewById(R.id.bt_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the one-button popup once the screen shows it. */
    protected static String infoPopup(final TopBannerActivity activity) {
        final PopupWindow[] popup = new PopupWindow[1];
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                popup[0] = popup(activity, "mpopupInfoWindow");
                return popup[0] != null && popup[0].isShowing();
            }
        });
        return ((TextView) popup[0].getContentView().findViewById(R.id.dialog_body)).getText().toString();
    }

    protected static PopupWindow popup(TopBannerActivity activity, String name) throws Exception {
        Field f = TopBannerActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return (PopupWindow) f.get(activity);
    }

    /** Waits until the latest toast shows the text. */
    protected static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Waits until the backend has been sent a request to the path. */
    protected static void waitForRequest(final String path) {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return backend.lastParams("/superapp/" + path) != null;
            }
        });
    }

    /**
     * Hands the result of a screen that the user finished back to the screen that started it for
     * a result, as the system does.
     */
    protected static void returnResult(Activity from, Intent started, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        if (!finished.isFinishing()) throw new AssertionError(finished + " did not finish");
        shadowOf(from).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
