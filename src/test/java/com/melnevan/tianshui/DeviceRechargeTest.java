/*
 * Walks a watch renewal from the drawer to payment and checks what the backend stores. The backend
 * is seeded with an account, a watch whose first contact is that account's number, and one
 * product. The test signs in and steps drawer → shop → product → device → recharge screen, waiting
 * at each list until it has loaded before tapping row 0. It then checks the expiry promised by the
 * two-year option, pays, and expects one stored order and a recharge screen that stays open after
 * the unpaid answer.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceRechargeTest extends DeviceTestBase {

    @Test
    public void aRenewalFromTheShopCreatesTheOrderAndShowsItUnpaid() throws Exception {
        String me = backend.addAccount("13800000401", "secret", "Gina");
        String watch = backend.addDevice("2222333344445555", "Grandma Wu", 1, me);
        backend.setUserField(watch, "cFirstConTel", "13800000401");
        backend.addProduct("SIM service", "100", "JLEJNMMRIZCZHVLNLPDRDBSZEBEJRQJW");
        MainActivity main = signInAs("13800000401", "secret");

        // The drawer's shop row, then the product that renews devices.
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Position 4 of the drawer is the shop row. Idling the main looper runs what the click
        // posted before next reads the started screen.
        drawer.performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        final Activity shop = next(main);
        assertTrue(shop instanceof ProductListActivity);
        final ListView products = (ListView) shop.findViewById(R.id.lv_product);
        // Two waits before the tap: the count says the adapter holds the single product, and the
        // text says its name has been drawn.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return products.getAdapter().getCount() == 1;
            }
        });
        waitFor(() -> texts(shop).contains("SIM service"));
        products.performItemClick(null, 0, 0);
        final Activity devices = next(shop);
        final ListView myDevices = (ListView) devices.findViewById(R.id.lv_my_device);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return myDevices.getAdapter().getCount() == 1;
            }
        });
        waitFor(() -> texts(devices).contains("Grandma Wu"));
        myDevices.performItemClick(null, 0, 0);
        final DeviceRechargeActivity recharge = (DeviceRechargeActivity) next(devices);

        // The expected expiry is the watch's stored validity plus two years, same month and day.
        // Calendar.add turns a 29 February into 28 February when the target year is not a leap
        // year.
        Calendar valid = Calendar.getInstance();
        valid.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(backend.user(watch).getString("dValidity")));
        valid.add(Calendar.YEAR, 2);
        tap(recharge, R.id.btn_recharge_two);
        // The label must read the after_recharge prefix followed directly by that date in the
        // pattern given to Utils.getStringDate.
        assertEquals(recharge.getString(R.string.after_recharge) + Utils.getStringDate("yyyy年MM月dd日", valid.getTime()),
                ((TextView) recharge.findViewById(R.id.txt_recharge_introduce)).getText().toString());

        tap(recharge, R.id.rl_recharge);
        // The payment client answers unpaid: the screen says so and stays open for another try.
        waitForToast("支付失败");
        // The order row exists even though payment failed, so it is written before the payment
        // client answers.
        List<JSONObject> orders = backend.rows("orders");
        assertEquals(1, orders.size());
        assertEquals(watch, orders.get(0).getString("optId"));
        assertEquals("ZSTLTQRBMIHJAMYNTDBGQVTONJTFDWNH", orders.get(0).getString("productId"));
        // The pay row stays enabled and the screen unfinished, so the user can retry.
        assertTrue(recharge.findViewById(R.id.rl_recharge).isEnabled());
        assertTrue(!recharge.isFinishing());
    }
}
