package com.melnevan.tianshui;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.ui.TopBannerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the micro power tests share: signing in a seeded account, popups, the banner, the clock. */
public abstract class MicroPowerTestBase extends AppTestBase {

    static final String PWD = "secret";
    private static int accounts;

    /** Adds an account with a phone number new to the backend (it lives as long as the class). */
    static String account(String name) {
        return backend.addAccount(String.format("139%08d", ++accounts), PWD, name);
    }

    /** The help requests a user made, oldest first. */
    static List<JSONObject> helpsOf(String userId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject h : backend.rows("helps")) {
            if (userId.equals(h.getString("iCreater"))) out.add(h);
        }
        return out;
    }

    /** Signs in an account of the backend through the start screen; returns the main screen. */
    static MainActivity login(String userId) {
        return signInAs(backend.user(userId).getString("cTel"), PWD);
    }

    /** The text of the info popup the screen shows, or null. */
    static String popup(Activity activity) {
        PopupWindow w = (PopupWindow) field(activity, "mpopupInfoWindow");
        return w == null || !w.isShowing() ? null
                : ((TextView) w.getContentView().findViewById(R.id.dialog_body)).getText().toString();
    }

    /** Taps the confirm button of the info popup (or, with twoBtn, of the two-button popup). */
    static void confirmPopup(Activity activity, boolean twoBtn) {
        PopupWindow w = (PopupWindow) field(activity, twoBtn ? "mpopupInfoTwoBtnWindow" : "mpopupInfoWindow");
        w.getContentView().findViewById(R.id.bt_confirm).performClick();
        idle();
    }

    static String waitForPopup(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return popup(activity) != null;
            }
        });
        return popup(activity);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the banner's right text (send, save, submit...). */
    static void tapBannerRight(Activity activity) {
        tap(activity, R.id.banner_right_text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first view under root showing exactly this text. */
    static View withText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Lets time pass on the main looper (handlers, count-downs). */
    static void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
            throw new AssertionError("no field " + name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static TopBannerActivity banner(Activity a) {
        return (TopBannerActivity) a;
    }
}
