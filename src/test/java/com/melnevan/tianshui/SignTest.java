package com.melnevan.tianshui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignTest extends AppTestBase {

    @Test
    public void aBluetoothSignInFromMyProfileShowsInMyHistoryAndOnTheMap() {
        // me is compared below with each sign-in row's _user field.
        final String me = signIn("13800000031", "secret", "Alice");
        LocationTest.fix(30.25, 120.15);
        // The sign-in needs a place name, so the test waits until the fix has been saved as an
        // address.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !PrefsUtils.getAddress().isEmpty();
            }
        });
        final ShadowBluetoothAdapter bt = bluetoothOn();

        PersonalInfoActivity profile = start(PersonalInfoActivity.class, new Intent());
        profile.findViewById(R.id.rl_bt_sign).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the sign-in row must register exactly one LE scan callback.
        assertEquals(1, bt.getLeScanCallbacks().size());
        BluetoothAdapter.LeScanCallback scan = bt.getLeScanCallbacks().iterator().next();
        BluetoothDevice watch = watch("melnevan://SN31");
        // Only the device name matters here; the signal strength of -40 and the empty scan record
        // are not checked.
        scan.onLeScan(watch, -40, new byte[0]);
        final List<JSONObject> signIns = new ArrayList<JSONObject>();
        // Refilled on every poll, so once the wait ends signIns holds the rows that met the
        // condition.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                signIns.clear();
                signIns.addAll(signInsOf(me));
                return signIns.size() == 1;
            }
        });
        // The watch's advertisement arriving late, after the scan stopped, signs in no second time.
        scan.onLeScan(watch, -40, new byte[0]);
        MainMapTest.settle();
        assertEquals(1, signInsOf(me).size());
        assertEquals("SN31", signIns.get(0).getString("deviceId"));
        final String place = signIns.get(0).getString("position");
        // The place text sent with the sign-in must start with the province and city prefix named
        // in the assertion, which is where the fix lies.
        assertTrue(place, place.startsWith("浙江省杭州市"));
        assertEquals(me, signIns.get(0).getString("_user"));

        profile.findViewById(R.id.rl_sign_history).performClick();
        SignHistoryActivity history = (SignHistoryActivity) next(profile);
        ListView lv = list(history, 1);
        // Characters 11 to 15 of created, the part the history row shows as the time of the
        // sign-in.
        String time = signIns.get(0).getString("created").substring(11, 16);
        assertEquals(history.getString(R.string.you_signed_at, time), rowTitle(lv, 0));

        // The first data row comes after any header views, so its position equals the header
        // count; id 0 is passed.
        lv.performItemClick(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), lv.getHeaderViewsCount(), 0);
        Activity detail = next(history);
        assertTrue(detail instanceof SignInDetailActivity);
        List<String> shown = texts(detail);
        assertTrue(shown.toString(), shown.toString().contains(place));
        // The detail screen must show the full created value as well as the place.
        assertTrue(shown.toString(), shown.contains(signIns.get(0).getString("created")));
    }

    @Test
    public void noWatchNearbyIsToldAndSignsNothing() {
        String me = signIn("13800000032", "secret", "Alice");
        // A saved last location stands in for a live fix.
        PrefsUtils.setMyLastLocation(new LatLng(30.25, 120.15));
        ShadowBluetoothAdapter bt = bluetoothOn();
        PersonalInfoActivity profile = start(PersonalInfoActivity.class, new Intent());
        profile.findViewById(R.id.rl_bt_sign).performClick();
        ShadowLooper.idleMainLooper();
        // A device whose name lacks the watch prefix must not be taken for a watch.
        bt.getLeScanCallbacks().iterator().next().onLeScan(watch("Headphones"), -40, new byte[0]);
        // Moves the looper six seconds ahead so the scan gives up, then idles again to run
        // anything posted when it stopped.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        // The nearby-watch popup belongs to the activity itself, so the test reads it through this
        // class's reflective popupText, not Screens.
        assertTrue(texts(profile).toString(), popupText(profile).contains(profile.getString(R.string.you_are_not_near_loacation)));
        assertEquals(0, signInsOf(me).size());
    }

    @Test
    public void theHistoryPagesBackwards() throws Exception {
        signIn("13800000033", "secret", "Alice");
        // The login's ak lets the test post sign-ins to the backend directly, without the
        // Bluetooth screen.
        String ak = SafeCloudApp.getMyLoginInfo().getCAk();
        // Posts 25 sign-ins in order, from Place 1 to Place 25.
        for (int i = 1; i <= 25; i++) {
            post("signIn/saveSignIn.action", "ak=" + ak + "&lat=30.2&lon=120.1&position=" + URLEncoder.encode("Place " + i, "UTF-8"));
        }
        SignHistoryActivity history = start(SignHistoryActivity.class, new Intent());
        // The first page shows 20 rows, so the other 5 only come with the next page.
        ListView lv = list(history, 20);
        // Loading more must ask findList for older rows (historyOrNewest=1). The last row, at
        // index 24 after the headers, is Place 1, the first one posted.
        history.onLoadMore();
        waitFor(rows(lv, 25));
        assertEquals("1", backend.lastParams("/superapp/signIn/findList.action").get("historyOrNewest"));
        assertEquals("Place 1", ((com.melnevan.tianshui.model.SignInListItem) lv.getAdapter()
                .getItem(lv.getHeaderViewsCount() + 24)).getPosition());
    }

    @Test
    public void bluetoothSearchHandsBackTheWatchSerial() {
        signIn("13800000034", "secret", "Alice");
        ShadowBluetoothAdapter bt = bluetoothOn();
        AddDeviceMd5Activity add = start(AddDeviceMd5Activity.class, new Intent());
        add.findViewById(R.id.ll_blue_tooth).performClick();
        Intent request = shadowOf(add).getNextStartedActivityForResult().intent;
        BluetoothSignActivity search = start(BluetoothSignActivity.class, request);
        bt.getLeScanCallbacks().iterator().next().onLeScan(watch("Headphones"), -40, new byte[0]);
        bt.getLeScanCallbacks().iterator().next().onLeScan(watch("melnevan://SN34"), -40, new byte[0]);
        ShadowLooper.idleMainLooper();
        ListView lv = (ListView) search.findViewById(R.id.lv_ble_device);
        // Of the two devices seen, only the one with the watch prefix is listed.
        assertEquals(1, lv.getAdapter().getCount());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The serial after the prefix goes back in the deviceMd5 extra with RESULT_OK.
        assertEquals("SN34", shadowOf(search).getResultIntent().getStringExtra("deviceMd5"));

        // Robolectric does not deliver the result itself; handing it back must fill in the device
        // number field.
        shadowOf(add).receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        assertEquals("SN34", ((EditText) add.findViewById(R.id.edt_device_num)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static ShadowBluetoothAdapter bluetoothOn() {
        Context app = RuntimeEnvironment.getApplication();
        // The LE feature flag is set, so the app sees Bluetooth LE as present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter bt = shadowOf(adapter);
        bt.setEnabled(true);
        return bt;
    }

    private static List<JSONObject> signInsOf(String userId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        // Every test uses the same backend, so rows of other users are skipped.
        for (JSONObject r : backend.rows("signIns")) {
            if (userId.equals(r.getString("_user"))) out.add(r);
        }
        return out;
    }

    /**
     * Counts devices so each gets its own address; the first is 00:11:22:33:44:01.
     */
    private static int watches;

    private static BluetoothDevice watch(String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02d", ++watches));
        shadowOf(device).setName(name);
        return device;
    }

    private static ListView list(Activity activity, int n) {
        // Waits until the list with id lv_message holds n rows before returning it.
        ListView lv = (ListView) activity.findViewById(R.id.lv_message);
        waitFor(rows(lv, n));
        return lv;
    }

    private static String rowTitle(ListView lv, int index) {
        // The index counts from the first data row, so the header count is added.
        return ((android.widget.TextView) lv.getAdapter().getView(lv.getHeaderViewsCount() + index, null, lv)
                .findViewById(R.id.txt_msg_title)).getText().toString();
    }

    private static String popupText(Activity activity) {
        try {
            // Reads the popup from TopBannerActivity's private mpopupInfoWindow field. A missing
            // or hidden popup gives "", so a contains check fails with the screen's texts as its
            // message.
            java.lang.reflect.Field f = com.melnevan.tianshui.ui.TopBannerActivity.class.getDeclaredField("mpopupInfoWindow");
            f.setAccessible(true);
            android.widget.PopupWindow popup = (android.widget.PopupWindow) f.get(activity);
            if (popup == null || !popup.isShowing()) return "";
            return ((android.widget.TextView) popup.getContentView().findViewById(R.id.dialog_body)).getText().toString();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static void post(String action, String form) throws Exception {
        // The action is resolved under superapp/ on the backend's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "superapp/" + action).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // The backend must answer 200; closing the response stream ends the exchange.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }
}
