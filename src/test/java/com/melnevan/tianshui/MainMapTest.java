/*
 * Tests the main map screen and provides static helpers that other tests call. The helpers find
 * the MapView in a window, read markers and the open info window, list and tap the avatar strip,
 * read popups, move time on by a minute, count backend calls and wait. Before each test the last
 * own position is saved, so the camera has a place to go without a fix. Most tests build the same
 * group through family(), which signs in and waits until the map shows two markers and the strip
 * four names. The tests then drive views directly and check the next screen, the bubble texts or
 * the backend rows.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.capricorn.ArcRayMenu;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMapTest extends AppTestBase {

    @Before
    public void lastFix() {
        // The phone's last own fix, as LocationService keeps it.
        PrefsUtils.setMyLastLocation(new LatLng(30.26, 120.15));
    }

    /**
     * Looks up the MapView anywhere under the window's decor view and returns its AMap. Calling
     * getMap fails when the screen has no map, because mapView then returns null.
     */
    static AMap map(Activity a) {
        return mapView(a.getWindow().getDecorView()).getMap();
    }

    /**
     * Depth-first search that returns the first MapView found, or null when there is none.
     */
    static MapView mapView(View v) {
        if (v instanceof MapView) return (MapView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MapView m = mapView(((ViewGroup) v).getChildAt(i));
                if (m != null) return m;
            }
        }
        return null;
    }

    /**
     * Searches only getMapScreenMarkers() and returns the first marker whose title matches, or
     * null.
     */
    static Marker marker(Activity a, String title) {
        for (Marker m : map(a).getMapScreenMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    static List<String> markerTitles(Activity a) {
        List<String> out = new ArrayList<String>();
        for (Marker m : map(a).getMapScreenMarkers()) out.add(m.getTitle());
        return out;
    }

    /** The names in the avatar strip, in order. */
    static List<String> strip(Activity a) {
        List<String> out = new ArrayList<String>();
        // Passing a list for texts and null for views collects the names only; tapStrip does the
        // reverse.
        find(a.findViewById(R.id.h_lv_avatar), R.id.txt_name, out, null);
        return out;
    }

    static void tapStrip(Activity a, String name) {
        List<View> views = new ArrayList<View>();
        find(a.findViewById(R.id.h_lv_avatar), R.id.txt_name, null, views);
        for (View v : views) {
            if (((TextView) v).getText().toString().equals(name)) {
                // Climbs from the matching name up to the direct child of the strip's first child,
                // which is the item that gets clicked. If no visible name matches, the loop ends
                // and an AssertionError is thrown.
                View row = ((ViewGroup) a.findViewById(R.id.h_lv_avatar)).getChildAt(0);
                View item = v;
                while (item.getParent() != row) item = (View) item.getParent();
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no " + name + " in the strip");
    }

    /**
     * Recursive walk that skips every view that is not VISIBLE, together with its whole subtree,
     * so hidden strip entries are not listed. A matching view is cast to TextView only when texts
     * is given.
     */
    private static void find(View v, int id, List<String> texts, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) {
            if (texts != null) texts.add(((TextView) v).getText().toString());
            if (views != null) views.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, texts, views);
        }
    }

    /** The open info window (bubble) on the map, or null. */
    static View bubble(Activity a) {
        // The info window is the direct child of the MapView that contains a txt_nick_name view;
        // the first such child is returned.
        MapView mv = mapView(a.getWindow().getDecorView());
        for (int i = 0; i < mv.getChildCount(); i++) {
            if (mv.getChildAt(i).findViewById(R.id.txt_nick_name) != null) return mv.getChildAt(i);
        }
        return null;
    }

    static String bubbleText(Activity a, int id) {
        View b = bubble(a);
        // Returns null when no bubble is open, so polls can compare the result with a constant
        // using equals.
        return b == null ? null : ((TextView) b.findViewById(id)).getText().toString();
    }

    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static Class<?> nextScreen(Activity a) {
        // Runs 400 ms of main-looper time so that delayed click handlers start their activity
        // before the check. Returns null when no activity was started.
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : classOf(i);
    }

    static Class<?> classOf(Intent i) {
        try {
            // Rethrows a missing class as an unchecked exception, so callers need no throws
            // clause.
            return Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A minute passes: the main looper's clock moves on, and so does Volley's cache, whose
     * expiry reads the wall clock that Robolectric does not move (active tracks are fresh 60 s).
     */
    static void aMinutePasses() {
        try {
            // Reaches RequestManager's private static queue by reflection and empties its cache;
            // any failure aborts the test. Then 61 s of looper time pass, one second past the 60 s
            // freshness.
            java.lang.reflect.Field f = com.melnevan.tianshui.http.RequestManager.class.getDeclaredField("mRequestQueue");
            f.setAccessible(true);
            ((com.android.volley.RequestQueue) f.get(null)).getCache().clear();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS);
    }

    static int count(String path) {
        int n = 0;
        // Counts every recorded request with exactly this path, repeats included.
        for (String p : backend.paths()) if (p.equals(path)) n++;
        return n;
    }

    /** Lets the answers on their way reach the screen. */
    static void settle() {
        // Keeps polling through waitFor until 1500 ms of wall-clock time have passed. The
        // condition depends only on the clock, so it never ends early.
        final long end = System.currentTimeMillis() + 1500;
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return System.currentTimeMillis() > end; }
        });
    }

    static void until(Callable<Boolean> c) {
        waitFor(c);
    }

    /**
     * Ids filled by family(). Here family holds the group's id, not a person's.
     */
    private String me, bob, carl, watch, family;

    /** Me with my watch, my friend Bob and Carl (no position) in the group Family. */
    private MainActivity family(String phone) {
        return family(phone, false);
    }

    /** ...and, when named, another group of mine with Carl. */
    private MainActivity family(String phone, boolean watchBatteryLow, String... otherGroup) {
        // The other two accounts get the phone plus "2" and "3", so each test's accounts differ
        // through its phone. Only the friend, the watch and me get positions. Since my own marker
        // is hidden, the map shows two markers while the strip lists four names.
        me = backend.addAccount(phone, "pw", "Me");
        bob = backend.addAccount(phone + "2", "pw", "Bob");
        carl = backend.addAccount(phone + "3", "pw", "Carl");
        backend.addFriends(me, bob);
        watch = backend.addDevice("SN" + phone, "Watch", 1, me);
        backend.setUserField(watch, "cFirstConTel", phone);
        family = backend.addGroup(me, "Family", bob, carl, watch);
        backend.addPosition(bob, 30.27, 120.16, "West Lake Road", 80);
        backend.addPosition(watch, 30.28, 120.17, "North Road", 50);
        backend.addPosition(me, 30.26, 120.15, "Home", 90);
        for (String name : otherGroup) backend.addGroup(me, name, carl);
        // The watch bubble test below expects this alarm to show img_warning.
        if (watchBatteryLow) backend.raiseAlarm(watch, "100_3", "Low battery", null);
        final MainActivity main = signInAs(phone, "pw");
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return markerTitles(main).size() == 2 && strip(main).size() == 4; }
        });
        return main;
    }

    @Test
    public void groupMembersShowAsMarkersInTheSortedStripAndRefreshEveryMinute() {
        final MainActivity main = family("13900000001");
        assertEquals("Family", ((TextView) main.findViewById(R.id.banner_title)).getText().toString());
        // self, my device online, online friend, offline others; my own marker is hidden
        assertEquals("[Me, Watch, Bob, Carl]", strip(main).toString());
        // the group's owner (me) wears the host badge in the strip; a member does not
        List<View> names = new ArrayList<View>();
        find(main.findViewById(R.id.h_lv_avatar), R.id.txt_name, null, names);
        assertEquals(View.VISIBLE, ((View) names.get(0).getParent()).findViewById(R.id.img_group_host).getVisibility());
        assertEquals(View.GONE, ((View) names.get(2).getParent()).findViewById(R.id.img_group_host).getVisibility());
        assertTrue(markerTitles(main).contains("Bob") && markerTitles(main).contains("Watch"));
        assertEquals("West Lake Road", marker(main, "Bob").getSnippet());

        backend.addPosition(bob, 30.30, 120.20, "Station Road", 70);
        // The count is taken before time moves, so only the refresh's requests are measured;
        // exactly four more findActiveTrackList calls must follow the minute.
        final int before = count("/superapp/track/findActiveTrackList.action");
        aMinutePasses();
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return count("/superapp/track/findActiveTrackList.action") == before + 4; }
        });
        // Lets the refreshed answers reach the screen before the tap, so the bubble can show the
        // new address.
        settle();
        tapStrip(main, "Bob");
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return "Station Road".equals(bubbleText(main, R.id.txt_location_addr)); }
        });
    }

    @Test
    public void tappingAMemberOpensItsBubbleAndNaviOpensTheRoute() {
        final MainActivity main = family("13900000011", true);
        // With the alarm raised, the watch's bubble shows the warning icon. Its battery value of
        // 50 from addPosition selects battery_50, and its distance reads 3.0.
        tapStrip(main, "Watch");
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return "Watch".equals(bubbleText(main, R.id.txt_nick_name)); }
        });
        View b = bubble(main);
        assertEquals("North Road", bubbleText(main, R.id.txt_location_addr));
        assertEquals("3.0", bubbleText(main, R.id.txt_kilometer_num));
        assertEquals(R.drawable.battery_50, shadowOf(((ImageView) b.findViewById(R.id.img_battery)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, b.findViewById(R.id.img_warning).getVisibility());

        tapStrip(main, "Bob");
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return "Bob".equals(bubbleText(main, R.id.txt_nick_name)); }
        });
        assertEquals("West Lake Road", bubbleText(main, R.id.txt_location_addr));
        // the camera flew to Bob
        assertEquals(marker(main, "Bob").getPosition().latitude, map(main).getCameraPosition().target.latitude, 1e-6);
        // Navi in the bubble opens the route screen, whose text shows the distance as 1.6km
        // through h9_navi_distance.
        bubble(main).findViewById(R.id.ll_navi).performClick();
        Activity navi = next(main);
        assertTrue(navi instanceof SimpleNaviActivity);
        assertTrue(texts(navi).toString(), texts(navi).contains(navi.getString(R.string.h9_navi_distance, "1.6km")));

        // with no fix yet, my own entry flies the camera to my last saved place
        assertNull(map(main).getMyLocation());
        // With getMyLocation() null, the camera goes to the 30.26, 120.15 saved by the @Before
        // method.
        tapStrip(main, "Me");
        until(new Callable<Boolean>() {
            @Override public Boolean call() {
                LatLng at = map(main).getCameraPosition().target;
                return Math.abs(at.latitude - 30.26) < 1e-6 && Math.abs(at.longitude - 120.15) < 1e-6;
            }
        });
    }

    @Test
    public void theTitleChoosesAnotherGroupOrAddsOne() {
        final MainActivity main = family("13900000021", false, "Work");
        main.findViewById(R.id.rl_title_txt).performClick();
        ListView groups = (ListView) popup().findViewById(R.id.lv_group);
        // The condition is always true; only the pass through waitFor is wanted before the popup's
        // list is clicked.
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return true; }
        });
        // Item 1 is the second group, Work. Switching to it reloads the strip with only me and the
        // third member.
        shadowOf(groups).performItemClick(1);
        until(new Callable<Boolean>() {
            @Override public Boolean call() {
                return "Work".equals(((TextView) main.findViewById(R.id.banner_title)).getText().toString())
                        && strip(main).toString().equals("[Me, Carl]");
            }
        });
        // With the popup opened again, add-group leads to AddGroupActivity.
        main.findViewById(R.id.rl_title_txt).performClick();
        popup().findViewById(R.id.rl_add_group).performClick();
        assertEquals(AddGroupActivity.class, nextScreen(main));
    }

    @Test
    public void withNoGroupTheTitleGoesStraightToAddingOne() {
        backend.addAccount("13900000022", "pw", "Lone");
        MainActivity lone = signInAs("13900000022", "pw");
        // Without a group, the title shows add_group, and a click goes straight to
        // AddGroupActivity with no popup.
        assertEquals(lone.getString(R.string.add_group), ((TextView) lone.findViewById(R.id.banner_title)).getText().toString());
        lone.findViewById(R.id.rl_title_txt).performClick();
        assertEquals(AddGroupActivity.class, nextScreen(lone));
    }

    @Test
    public void theOwnerMovesTheGroupTagThroughPickAddr() {
        String phone = "13900000031";
        String id = backend.addAccount(phone, "pw", "Me");
        String g = backend.addGroup(id, "Home group");
        // The target's address is one comma-separated string with an empty part. The target's
        // name, School, becomes the tag bubble's title.
        backend.setGroupTarget(g, "School", 30.28, 120.12, "Zhejiang,Hangzhou,Xihu,,School Road");
        final MainActivity main = signInAs(phone, "pw");
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return main.findViewById(R.id.img_tag).getVisibility() == View.VISIBLE; }
        });
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        main.findViewById(R.id.img_tag).performClick();
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return "School".equals(bubbleText(main, R.id.txt_nick_name)); }
        });
        bubble(main).findViewById(R.id.ll_navi).performClick();
        assertTrue(next(main) instanceof SimpleNaviActivity);
        // ll_detail starts PickAddrActivity for a result. The test runs that screen itself from
        // the captured intent and hands its result back with receiveResult.
        bubble(main).findViewById(R.id.ll_detail).performClick();
        Intent pickIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final PickAddrActivity pick = start(PickAddrActivity.class, pickIntent);
        ((EditText) pick.findViewById(R.id.edt_addr_detail)).setText("Library");
        pick.findViewById(R.id.btn_confirm).performClick();
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return pick.isFinishing(); }
        });
        shadowOf(main).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return marker(main, "Library") != null; }
        });
        // The new name must be saved on the group's backend row and shown as a marker, and a Saved
        // toast must follow.
        for (com.alibaba.fastjson.JSONObject row : backend.rows("groups")) {
            if (row.getString("id").equals(g)) assertEquals("Library", row.getString("targetName"));
        }
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberWhoDoesNotOwnTheGroupCannotMoveTheTag() {
        String id = backend.addAccount("13900000033", "pw", "Mum");
        String kid = backend.addAccount("13900000032", "pw", "Kid");
        String kids = backend.addGroup(id, "Kids", kid);
        backend.setGroupTarget(kids, "Park", 30.27, 120.13, "Zhejiang,Hangzhou,Xihu,,Park Road");
        final MainActivity kidMain = signInAs("13900000032", "pw");
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return kidMain.findViewById(R.id.img_tag).getVisibility() == View.VISIBLE; }
        });
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        kidMain.findViewById(R.id.img_tag).performClick();
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return "Park".equals(bubbleText(kidMain, R.id.txt_nick_name)); }
        });
        View detail = bubble(kidMain).findViewById(R.id.ll_detail);
        // For a member who does not own the group, the bubble either lacks the detail entry or
        // hides it.
        assertTrue(detail == null || detail.getVisibility() != View.VISIBLE);
    }

    @Test
    public void theDrawerArcMenuAndEntriesOpenTheirScreens() {
        final MainActivity main = family("13900000041");
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        // Drawer item 0 opens the friend list.
        assertEquals(FriendListActivity.class, nextScreen(main));
        ArcRayMenu arc = (ArcRayMenu) main.findViewById(R.id.arc_menu);
        Class<?>[] expected = {InformationActivity.class, AddAppActivity.class, ScanActivity.class, GroupDetailActivity.class};
        // The arc menu is opened again in each round. Each item's clickable view is the parent of
        // its img, and the four items open the four screens listed in expected, in that order.
        for (int i = 0; i < 4; i++) {
            arc.animateSwitch();
            List<View> items = new ArrayList<View>();
            find(arc, R.id.img, null, items);
            ((View) items.get(i).getParent()).performClick();
            assertEquals(expected[i], nextScreen(main));
        }
        main.findViewById(R.id.rl_micro_power).performClick();
        assertEquals(MicroPowerForNormalActivity.class, nextScreen(main));
        main.findViewById(R.id.rl_check_in).performClick();
        // The check-in entry passes type "2" and the current group's id under the key userId.
        Intent checkIn = shadowOf(main).getNextStartedActivity();
        assertEquals(MicroPowerCheckInActivity.class, classOf(checkIn));
        assertEquals("2", checkIn.getStringExtra("type"));
        assertEquals(family, checkIn.getStringExtra("userId"));
    }

    /** Scans a code from the arc menu: the stand-in scanner takes the code as typed text. */
    private void scan(MainActivity main, String code) {
        // Item 2 of the arc menu starts the scanner for a result. The scanner screen is run from
        // the captured intent and given the code in its text field, and its result is handed back
        // to the main screen.
        ArcRayMenu arc = (ArcRayMenu) main.findViewById(R.id.arc_menu);
        arc.animateSwitch();
        List<View> items = new ArrayList<View>();
        find(arc, R.id.img, null, items);
        ((View) items.get(2).getParent()).performClick();
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ScanActivity scanner = start(ScanActivity.class, scanIntent);
        ((EditText) scanner.findViewById(R.id.edt_scan_result)).setText(code);
        scanner.findViewById(R.id.btn_scan_confirm).performClick();
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
    }

    static String popupText() {
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null when there is no popup, when it is closed, or when it has no dialog_body,
        // so callers can poll with equals.
        if (p == null || !p.isShowing() || p.getContentView().findViewById(R.id.dialog_body) == null) return null;
        return ((TextView) p.getContentView().findViewById(R.id.dialog_body)).getText().toString();
    }

    @Test
    public void scanningAGroupCodeJoinsTheGroup() {
        final MainActivity main = family("13900000081");
        String dan = backend.addAccount("13900000089", "pw", "Dan");
        final String club = backend.addGroup(dan, "Club");
        // An unknown token is refused with a popup. The group's real code then adds me to the
        // club's members.
        scan(main, "melnevan://GROUP-nosuchtoken");
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return "This share code is not valid".equals(popupText()); }
        });
        scan(main, backend.groupCode(club));
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return backend.membersOf(club).contains(me); }
        });
        // the group list reloads: the title's list now offers the new group
        until(new Callable<Boolean>() {
            // Each poll opens the title popup, checks that its list now offers two groups, and
            // clicks the title again before returning, so every poll reads a freshly opened list.
            @Override public Boolean call() {
                main.findViewById(R.id.rl_title_txt).performClick();
                ListView groups = (ListView) popup().findViewById(R.id.lv_group);
                boolean found = groups != null && groups.getAdapter().getCount() == 2;
                main.findViewById(R.id.rl_title_txt).performClick();
                return found;
            }
        });
    }

    @Test
    public void microPowerForAnApprovedVolunteerOpensTheVolunteerScreen() {
        String volunteer = backend.addAccount("13900000061", "pw", "Vol");
        // An iVolApproveState of 3 sends the micro-power entry to the volunteer screen.
        backend.setUserField(volunteer, "iVolApproveState", 3);
        MainActivity main = signInAs("13900000061", "pw");
        main.findViewById(R.id.rl_micro_power).performClick();
        assertEquals(MicroPowerForVolunteerActivity.class, nextScreen(main));
    }

    @Test
    public void microPowerForAUserWhoAskedForHelpOpensTheHelpScreen() {
        String weak = backend.addAccount("13900000062", "pw", "Weak");
        backend.setUserField(weak, "iHelpMeFlag", 1);
        MainActivity main = signInAs("13900000062", "pw");
        // on its first start the screen forwards to the help screen by itself
        assertEquals(MicroPowerForWeakActivity.class, nextScreen(main));
        // Tapping the entry also leads to the same screen.
        main.findViewById(R.id.rl_micro_power).performClick();
        assertEquals(MicroPowerForWeakActivity.class, nextScreen(main));
    }

    @Test
    public void backTwiceExits() {
        MainActivity main = family("13900000051");
        // One back press is a down and up pair. The first press only shows the exit_confirm toast,
        // and the second finishes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertTrue(!main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutFromTheDrawerReturnsToLogin() {
        final MainActivity again = family("13900000071");
        ((ListView) again.findViewById(R.id.left_drawer)).performItemClick(null, 6, 6);
        // Drawer item 6 asks for logout confirmation in a popup; running the looper lets the popup
        // appear before it is read.
        ShadowLooper.idleMainLooper();
        View confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bt_confirm);
        confirm.performClick();
        // After confirming, the login screen opens, and the logout call reaches the backend in the
        // background.
        assertTrue(next(again) instanceof LoginActivity);
        until(new Callable<Boolean>() {
            @Override public Boolean call() { return backend.paths().contains("/superapp/account/logout.action"); }
        });
    }
}
