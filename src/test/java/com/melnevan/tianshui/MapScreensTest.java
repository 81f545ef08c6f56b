/*
 * Robolectric tests that drive the map screens (a friend's map, a single-person map, a day's track
 * with its slider and list, an alarm with its fence, and a sign-in detail) against seeded
 * accounts, devices, positions and fences, then check what each screen shows. Each test seeds the
 * backend, signs in, starts the activity with intent extras, and uses waitFor to wait out
 * asynchronous loads before asserting on bubble texts, markers, popups or the next started
 * activity. lastFix runs first in every test, and the static helpers login, today and text are
 * shared by the tests.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static com.melnevan.tianshui.MainMapTest.bubble;
import static com.melnevan.tianshui.MainMapTest.bubbleText;
import static com.melnevan.tianshui.MainMapTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapScreensTest extends AppTestBase {

    /**
     * Stores the same last location before every test, so each screen starts from the same
     * preference state.
     */
    @Before
    public void lastFix() {
        PrefsUtils.setMyLastLocation(new LatLng(30.26, 120.15));
    }

    /** A new account, signed in through the start screen (kept to be closed after the test). */
    static String login(String phone) {
        // The password "pw" and nickname "Me" are fixed here;
        // amapDisplayShowsOnePersonWithTheAddress relies on "Me" showing in the info window.
        String id = backend.addAccount(phone, "pw", "Me");
        signInAs(phone, "pw");
        return id;
    }

    static String today() {
        // Uses the default time zone, so timestamps such as today() + " 08:00:00" fall on the day
        // that the track screen is asked for.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void friendMapShowsOnePersonRefreshesAndNavigates() {
        String me = backend.addAccount("13700000001", "pw", "Me");
        // The watch is bound to this account and has one position, which the friend map must show
        // in its bubble.
        String watch = backend.addDevice("SNF1", "Watch", 1, me);
        backend.addPosition(watch, 30.28, 120.17, "North Road", 50);
        String bob = backend.addAccount("13700000002", "pw", "Bob");
        backend.addFriends(me, bob);
        signInAs("13700000001", "pw");
        // The bubble fills asynchronously, so the test waits for the nickname before it reads the
        // address.
        final Activity friendMap = start(FriendMapActivity.class, new Intent().putExtra("cFriendId", watch));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "Watch".equals(bubbleText(friendMap, R.id.txt_nick_name)); }
        });
        assertEquals("North Road", bubbleText(friendMap, R.id.txt_location_addr));
        // The newer position only appears after the clock moves on a minute and the locate button
        // is pressed, and the bubble must then read Station Road.
        backend.addPosition(watch, 30.30, 120.20, "Station Road", 40);
        MainMapTest.aMinutePasses();
        friendMap.findViewById(R.id.img_locating).performClick();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "Station Road".equals(bubbleText(friendMap, R.id.txt_location_addr)); }
        });
        bubble(friendMap).findViewById(R.id.ll_navi).performClick();
        assertTrue(next(friendMap) instanceof SimpleNaviActivity);

        // The title lists the friends; a row switches the map to that friend.
        friendMap.findViewById(R.id.rl_title_txt).performClick();
        // The friend list lives in the latest popup window; the loop taps the row whose cFriendId
        // is Bob's, and the banner title then has to change to "Bob".
        ListView friends = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lst_friend);
        for (int i = 0; i < friends.getCount(); i++) {
            if (bob.equals(((FriendListItem) friends.getItemAtPosition(i)).getCFriendId())) friends.performItemClick(null, i, i);
        }
        waitFor(() -> "Bob".equals(text(friendMap, R.id.banner_title)));
    }

    @Test
    public void amapDisplayShowsOnePersonWithTheAddress() {
        final String me = login("13700000011");
        // The userId extra is "hxid" followed by the lower-cased account id, and the coordinates
        // are passed as WGS84.
        final Activity display = start(AMapDisplayActivity.class, new Intent()
                .putExtra("userId", "hxid" + me.toLowerCase()).putExtra("address", "Home Road")
                .putExtra("latitude", 30.2).putExtra("longitude", 120.2));
        ShadowLooper.idleMainLooper();
        Marker m = map(display).getMapScreenMarkers().get(0);
        // The marker is expected at the GCJ-02 conversion of the given point, so comparing against
        // the raw 30.2 would fail; only latitude is checked, to within 1e-9.
        LatLng gcj = Utils.wgs84ToGcj02(new LatLng(30.2, 120.2));
        assertEquals(gcj.latitude, m.getPosition().latitude, 1e-9);
        // The info window has to be opened before its nickname and address show up among the
        // screen's texts.
        m.showInfoWindow();
        assertTrue(texts(display).contains("Me"));
        assertTrue(texts(display).contains("Home Road"));
    }

    @Test
    public void theDaysTrackShowsOnTheMapWithTheSliderAndAsAList() {
        String me = login("13700000021");
        String watch = backend.addDevice("SNT1", "Watch", 1, me);
        // Three positions one hour apart (08:00, 09:00, 10:00 today), while the screen is asked
        // for today at noon.
        backend.addPosition(watch, 30.27, 120.16, "Road A", 50, today() + " 08:00:00");
        backend.addPosition(watch, 30.28, 120.17, "Road B", 50, today() + " 09:00:00");
        backend.addPosition(watch, 30.29, 120.18, "Road C", 50, today() + " 10:00:00");
        final Activity trackMap = start(TrackMapActivity.class, new Intent().putExtra("id", watch)
                .putExtra("name", "Watch").putExtra("date", today() + " 12:00:00"));
        final DiscreteSeekBar seek = (DiscreteSeekBar) trackMap.findViewById(R.id.seek_bar);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return seek.getMax() > 0; }
        });
        // the whole day shows, with the last point's bubble
        waitFor(() -> texts(trackMap).contains("Road C"));
        // A maximum of 120 matches the 120 minutes from 08:00 to 10:00; at progress 60, halfway,
        // the bubble has to show the 09:00 point, Road B.
        assertEquals(120, seek.getMax());
        seek.setProgress(60);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(trackMap).toString(), texts(trackMap).contains("Road B"));

        // The right banner button opens the list, which shows the span 08:00-10:00 and its length,
        // 2h 0min.
        trackMap.findViewById(R.id.banner_right_button).performClick();
        final Activity list = next(trackMap);
        assertTrue(list instanceof TrackListActivity);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return texts(list).contains("08:00-10:00"); }
        });
        assertTrue(texts(list).contains("2h 0min"));
    }

    @Test
    public void aDayWithoutTrackSaysSo() {
        String me = login("13700000051");
        String watch = backend.addDevice("SNT2", "Watch", 1, me);
        final Activity trackMap = start(TrackMapActivity.class, new Intent().putExtra("id", watch)
                .putExtra("name", "Watch").putExtra("date", today() + " 12:00:00"));
        // The expected dialog body is the string resource with "xx" replaced by the device name.
        final String none = trackMap.getString(R.string.you_dont_have_track_this_day).replace("xx", "Watch");
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // The latest popup is null until one has been shown, hence the null check before
                // reading its body.
                android.widget.PopupWindow p = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return p != null && p.isShowing() && ((TextView) p.getContentView().findViewById(R.id.dialog_body)).getText().toString().equals(none);
            }
        });
    }

    @Test
    public void anAlarmShowsOnTheMapWithItsFence() throws Exception {
        String me = login("13700000031");
        String watch = backend.addDevice("SNA1", "Watch", 1, me);
        backend.addPosition(watch, 30.28, 120.17, "North Road", 50);
        // The fence is passed as "School" with 300 and a centre near the watch, and the "210_3"
        // alarm is raised against this fence id.
        String fence = backend.addFence(me, "School", 300, 30.27, 120.16);
        String messageId = backend.raiseAlarm(watch, "210_3", "Left the fence School", fence);
        final Activity alarm = start(AlarmDisplayActivity.class, new Intent().putExtra("userId", watch)
                .putExtra("fenceId", fence).putExtra("alarmType", "210_3")
                .putExtra("alarmContent", "Left the fence School").putExtra("messageId", messageId));
        // Waits for both a marker and a request to the history-fence path, because the fenceId
        // check below reads that request's parameters.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return map(alarm).getMapScreenMarkers().size() > 0
                    && backend.lastParams("/superapp/fence/findHistoryFence.action") != null; }
        });
        assertEquals("Left the fence School", text(alarm, R.id.txt_alarm_detail));
        assertEquals(fence, backend.lastParams("/superapp/fence/findHistoryFence.action").get("fenceId"));

        // Coming back to the screen fetches the fence again: the map still holds one circle.
        final Field circles = AMap.class.getDeclaredField("circles");
        circles.setAccessible(true);
        waitFor(() -> ((List<?>) circles.get(map(alarm))).size() == 1);
        FriendTest.returnTo(alarm);
        waitFor(() -> ((AlarmDisplayActivity) alarm).isFenceReady);
        assertEquals(1, ((List<?>) circles.get(map(alarm))).size());
    }

    @Test
    public void aSignInShowsOnTheMap() {
        login("13700000041");
        // The detail arrives as a JSON string holding id, lat, lon, position and created.
        Activity detail = start(SignInDetailActivity.class, new Intent().putExtra("signInDetail",
                "{\"id\":\"s1\",\"lat\":30.2,\"lon\":120.2,\"position\":\"West Lake\",\"created\":\"2024-05-01 08:00:00\"}"));
        ShadowLooper.idleMainLooper();
        assertTrue(texts(detail).toString(), texts(detail).toString().contains("West Lake"));
        assertEquals(1, map(detail).getMapScreenMarkers().size());
    }
}
