/*
 * Checks the place pickers: dragging the map and naming the point under the pin, a POI search
 * whose result moves the pick screen, and the province, city and district spinners. Screens that
 * another screen starts for a result are started by hand from the recorded intent, and their
 * result is handed back with receiveResult.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.amap.api.maps.model.LatLng;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static com.melnevan.tianshui.MainMapTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlacePickTest extends AppTestBase {

    /**
     * Each test starts with a last known location saved in prefs.
     */
    @Before
    public void lastFix() {
        PrefsUtils.setMyLastLocation(new LatLng(30.26, 120.15));
    }

    /**
     * Sends down at (200,200), a move half-way, a move all the way, and up, 50 ms apart; for dx
     * -100, dy 0 the gesture ends at (100,200).
     */
    static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx / 2, 200 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200 + dx, 200 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0));
    }

    @Test
    public void pickAddrNamesThePlaceUnderThePinAndReturnsIt() {
        final PickAddrActivity pick = start(PickAddrActivity.class, new Intent().putExtra("lat", 30.27).putExtra("lon", 120.16));
        ShadowLooper.idleMainLooper();
        drag(MainMapTest.mapView(pick.getWindow().getDecorView()), -100, 0);
        final LatLng centre = map(pick).getCameraPosition().target;
        // The drag must have moved the camera off the starting longitude of 120.16.
        assertNotEquals(120.16, centre.longitude, 1e-6);
        // The first confirm asks for a name for the place under the pin, which arrives
        // asynchronously.
        pick.findViewById(R.id.btn_confirm).performClick();
        final EditText name = (EditText) pick.findViewById(R.id.edt_addr_detail);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return name.getText().length() > 0; }
        });
        // the stand-in geocoder names a place by its coordinates
        assertEquals(String.format("%.6f,%.6f", centre.latitude, centre.longitude), name.getText().toString());
        // The second confirm returns the result and closes the screen.
        pick.findViewById(R.id.btn_confirm).performClick();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return pick.isFinishing(); }
        });
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(name.getText().toString(), result.getStringExtra("targetName"));
        assertEquals(centre.longitude, result.getDoubleExtra("lon", 0), 1e-9);
        assertTrue(result.getStringExtra("cTargetAddress").endsWith(name.getText().toString()));
    }

    @Test
    public void poiSearchFindsAPlaceThatPickAddrMovesTo() {
        final PickAddrActivity pick = start(PickAddrActivity.class, new Intent().putExtra("lat", 30.27).putExtra("lon", 120.16));
        ShadowLooper.idleMainLooper();
        pick.findViewById(R.id.txt_search_window).performClick();
        // The search screen is started from the intent the pick screen asked for, and its result
        // is fed back below.
        Intent poiIntent = shadowOf(pick).getNextStartedActivityForResult().intent;
        final Activity poi = start(POISearchActivity.class, poiIntent);
        ((EditText) poi.findViewById(R.id.top_banner_search_keywords)).setText("West Lake");
        poi.findViewById(R.id.banner_right_text).performClick();
        final ListView list = (ListView) poi.findViewById(R.id.lv_poi_list);
        waitFor(new Callable<Boolean>() {
            // More than two results, so row 1 can be picked.
            @Override public Boolean call() { return list.getAdapter().getCount() > 2; }
        });
        shadowOf(list).performItemClick(1);
        assertTrue(poi.isFinishing());
        final Intent chosen = shadowOf(poi).getResultIntent();
        shadowOf(pick).receiveResult(poiIntent, Activity.RESULT_OK, chosen);
        ShadowLooper.idleMainLooper();
        assertEquals(chosen.getStringExtra("targetName"), ((EditText) pick.findViewById(R.id.edt_addr_detail)).getText().toString());
        assertEquals(chosen.getDoubleExtra("lat", 0), map(pick).getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void addrSpinPicksProvinceCityAndDistrict() {
        MapScreensTest.login("13600000001");
        final AddrSpinActivity spin = start(AddrSpinActivity.class, new Intent().putExtra("cAdMc", "Zhejiang Hangzhou Binjiang"));
        // Once its list loads from the area given in cAdMc, the county spinner is expected at
        // position 1.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Spinner county = (Spinner) spin.findViewById(R.id.spin_county);
                return county.getAdapter() != null && county.getAdapter().getCount() > 0
                        && county.getSelectedItemPosition() == 1;
            }
        });
        ViewGroup root = (ViewGroup) ((ViewGroup) spin.findViewById(R.id.spin_county).getParent());
        // Clicks every Button sharing the county spinner's parent, which includes the one that
        // returns the result.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) root.getChildAt(i).performClick();
        }
        Intent result = shadowOf(spin).getResultIntent();
        assertEquals("Zhejiang Hangzhou Binjiang", result.getStringExtra("Area"));
        // The result carries three comma-separated ids alongside the area name.
        assertEquals("330000,330100,330108", result.getStringExtra("areaid"));
    }
}
