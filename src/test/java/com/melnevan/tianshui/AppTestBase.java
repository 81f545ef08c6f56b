package com.melnevan.tianshui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevan.tianshui.location.LocationService;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in on this machine. The settings point
 * the config server at the stand-in, whose answer points every other server at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static BackendServer backend;
    private static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    @Before
    public void pointAtBackend() throws Exception {
        if (backend == null) backend = BackendServer.start(0);
        // Each test is a new install: the static caches of the last one's settings go.
        setStatic(PrefsUtils.class, "defaultSharedPreferences", null);
        setStatic(PrefsUtils.class, "dynamicSharedPreferences", null);
        setStatic(SafeCloudApp.class, "myLoginInfo", null);
        // Nor does the last test's toast hold back the same toast in this one.
        setStatic(SafeCloudApp.class, "lastToastId", 0);
        setStatic(SafeCloudApp.class, "lastToastString", null);
        PrefsUtils.put("NEXT_CONF_SERVER", backend.configUrl());
        // As the config server's answer sets them, for tests that open a screen without the start.
        PrefsUtils.put("APP_SERVER", backend.baseUrl() + "superapp/");
        PrefsUtils.put("UPLOAD_SERVER", backend.configUrl());
        PrefsUtils.put("IMG_SERVER", backend.baseUrl() + "imageServer/imgService/");
        PrefsUtils.put("WEB_SHARE_SERVER", backend.baseUrl() + "websafe/");
        PrefsUtils.put("VERSION_CHECK_URL", backend.configUrl() + "android_inHouse.html");
        PrefsUtils.put("AUDIO_SERVER", backend.baseUrl() + "audio/");
        // The system binds LocationService through its onBind, as MainActivity asks.
        Application app = RuntimeEnvironment.getApplication();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Signs in as a user with a saved login does: the start screen signs in against the backend
     * stand-in and opens the main screen. Returns the new account's id.
     */
    public static String signIn(String phone, String password, String name) {
        String id = backend.addAccount(phone, password, name);
        signInAs(phone, password);
        return id;
    }

    /** Signs in as signIn does, with an account already in the backend; returns the main screen. */
    public static MainActivity signInAs(String phone, String password) {
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        PrefsUtils.setLoginedName(phone);
        PrefsUtils.setLoginedPwd(password);
        Activity main = next(start(StartActivity.class, new Intent()));
        if (!(main instanceof MainActivity)) throw new AssertionError("not signed in: " + main);
        return (MainActivity) main;
    }

    /** Runs the main looper until the condition holds, letting the network threads answer. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The system closes the screens of a test, so that they hear nothing of the next one. */
    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        opened.clear();
    }

    /** Waits for the activity to start another one, and starts that one as the system would. */
    public static Activity next(final Activity from) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        try {
            Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return start(cls, started[0]);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The rows of a list, without its header and footer. */
    public static int count(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** Holds once the list shows at least n rows. */
    public static Callable<Boolean> rows(final ListView lv, final int n) {
        return new Callable<Boolean>() {
            @Override public Boolean call() {
                return lv.getAdapter() != null && count(lv) >= n;
            }
        };
    }

    /** The texts that the screen shows. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
