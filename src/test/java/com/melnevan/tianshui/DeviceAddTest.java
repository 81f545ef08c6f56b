/*
 * Robolectric tests of registering a watch from its 16-character serial. The short path goes from
 * the serial check screen, where the serial is typed or scanned, to the info screen where a type
 * and name are chosen, and ends on the friend list. The full path opens the registration form with
 * the type and serial already in its intent and fills every field, including the area picker and a
 * cropped avatar upload. Results are checked in the backend's users table, which deviceBySn
 * searches by serial. A serial that is already taken sends the user to a friend confirmation
 * screen, or leaves the info screen open with the backend's refusal.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceAddTest extends DeviceTestBase {

    /**
     * Linear scan of the backend's users rows; returns the first row with that serial, or null
     * when none has it.
     */
    private static JSONObject deviceBySn(String sn) {
        for (JSONObject u : backend.rows("users")) {
            if (sn.equals(u.getString("sn"))) return u;
        }
        return null;
    }

    @Test
    public void aCheckedSerialRegistersAChildWatch() {
        String me = signIn("13800000101", "secret", "Ann");
        Activity check = start(AddDeviceMd5Activity.class, new Intent());
        ((EditText) check.findViewById(R.id.edt_device_num)).setText("abcdef0123456789");
        tapRightText(check);
        Activity info = next(check);
        assertTrue(info instanceof AddDeviceInfoActivity);

        // The child option is stored as registration type 2, which the assertion below checks.
        tap(info, R.id.rl_child_device);
        ((EditText) info.findViewById(R.id.edt_device_name)).setText("Tom");
        tapRightText(info);
        assertTrue(next(info) instanceof FriendListActivity);

        JSONObject watch = deviceBySn("ABCDEF0123456789");
        assertEquals("Tom", watch.getString("cName"));
        assertEquals(2, watch.getIntValue("iRegType"));
        assertEquals("13800000101", watch.getString("cFirstConTel"));
        // The new watch is added to the registering account's friends.
        assertTrue(backend.friendsOf(me).contains(watch.getString("id")));
    }

    @Test
    public void aScannedCodeOfATakenSerialShowsTheRefusal() {
        signIn("13800000102", "secret", "Ben");
        String other = backend.addAccount("13800000103", "secret", "Cid");
        // The serial already belongs to a device registered by another account.
        String watch = backend.addDevice("0011223344556677", "Granny", 1, other);

        Activity check = start(AddDeviceMd5Activity.class, new Intent());
        // A code with the scheme in capitals fills the number as well.
        AddFriendTest.scan(check, R.id.ll_scan, "MELNEVAN://7766554433221100");
        assertEquals("7766554433221100", ((EditText) check.findViewById(R.id.edt_device_num)).getText().toString());
        // Opens the scan screen for a result. The request is peeked first, so that after
        // next(check) starts the screen its result can be handed back with returnResult.
        tap(check, R.id.ll_scan);
        Intent scanIntent = shadowOf(check).peekNextStartedActivityForResult().intent;
        Activity scan = next(check);
        ((EditText) scan.findViewById(R.id.edt_scan_result)).setText("melnevan://0011223344556677");
        tap(scan, R.id.btn_scan_confirm);
        returnResult(check, scanIntent, scan);
        assertEquals("0011223344556677", ((EditText) check.findViewById(R.id.edt_device_num)).getText().toString());

        tapRightText(check);
        // A taken serial shows the backend's message as a toast and moves on to a confirmation
        // screen for the existing device.
        waitForToast("This device is already registered");
        Activity confirm = next(check);
        assertTrue(confirm instanceof FriendConfirmActivity);
        // The confirmation screen's userInfo extra carries the existing device's id.
        assertTrue(confirm.getIntent().getStringExtra("userInfo").contains(watch));
    }

    @Test
    public void theFullFormRegistersAnElderWithEveryField() throws Exception {
        signIn("13800000104", "secret", "Dan");
        // The form gets the registration type and serial from the intent, so no check screen is
        // needed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistDeviceActivity.class)
                .putExtra("regType", 1).putExtra("serialNum", "FEDCBA9876543210");
        final RegistDeviceActivity form = start(RegistDeviceActivity.class, intent);
        ((EditText) form.findViewById(R.id.edt_elder_name)).setText("Grandpa Li");
        ((EditText) form.findViewById(R.id.edt_nick_name)).setText("Gramps");
        tap(form, R.id.radio_elder_female);
        tap(form, R.id.txt_elder_birthday);
        // The month is zero-based, as for the platform's date picker: 4 here is stored as
        // 1940-05-06.
        form.onDateSet(null, 1940, 4, 6);
        tap(form, R.id.txt_elder_blood_type);
        // The blood type popup is read from a private field, so one of its options can be clicked.
        Field f = RegistDeviceActivity.class.getDeclaredField("mPopupBloodType");
        f.setAccessible(true);
        ((PopupWindow) f.get(form)).getContentView().findViewById(R.id.blood_a).performClick();
        ((EditText) form.findViewById(R.id.edt_elder_medical_history)).setText("Asthma");
        ((EditText) form.findViewById(R.id.edt_second_contact_name)).setText("Eve");
        ((EditText) form.findViewById(R.id.edt_second_contact_num)).setText("13800000105");
        ((EditText) form.findViewById(R.id.edt_detail_addr)).setText("1 West Lake Road");

        // The area picker: the first province, city and area that the backend lists.
        tap(form, R.id.txt_province_city);
        Intent areaIntent = shadowOf(form).peekNextStartedActivityForResult().intent;
        final Activity area = next(form);
        // The area screen loads its lists from the backend; this waits until its response field is
        // set before confirming.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                Field areas = AddrSpinActivity.class.getDeclaredField("mAreaResponse");
                areas.setAccessible(true);
                return areas.get(area) != null;
            }
        });
        // Clicks the first Button in the area screen's window, which confirms the first province,
        // city and area listed. That choice is stored as cAdMc 110105.
        button(area.getWindow().getDecorView()).performClick();
        returnResult(form, areaIntent, area);

        // The avatar: a picture from the gallery, cropped, goes up to the file server.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // Writes a 60 by 60 JPEG at quality 80 to the cache directory, to stand as the gallery
        // pick.
        Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        tap(form, R.id.img_friend_avatar);
        Intent gallery = shadowOf(form).getNextStartedActivity();
        // The gallery result carries the picture's path in a uri extra, and the form answers by
        // starting the crop screen.
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("uri", picture.getPath()));
        Intent crop = shadowOf(form).getNextStartedActivity();
        assertTrue(crop.getComponent().getClassName().endsWith("ImageCropActivity"));
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("uri", picture.getPath()));
        // The upload has finished once the form's tRcode field is set; the form is only submitted
        // after that.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                Field key = RegistDeviceActivity.class.getDeclaredField("tRcode");
                key.setAccessible(true);
                return key.get(form) != null;
            }
        });

        tapRightText(form);
        assertTrue(next(form) instanceof FriendListActivity);
        JSONObject watch = deviceBySn("FEDCBA9876543210");
        assertEquals("Grandpa Li", watch.getString("cName"));
        assertEquals(1, watch.getIntValue("iRegType"));
        // The female choice is stored as "0".
        assertEquals("0", watch.getString("guaGender"));
        assertEquals("1940-05-06", watch.getString("birthday"));
        assertEquals(form.getString(R.string.blood_a), watch.getString("bloodType"));
        assertEquals("Asthma", watch.getString("medicalHistory"));
        assertEquals("13800000104", watch.getString("cFirstConTel"));
        assertEquals("13800000105", watch.getString("cSecondConTel"));
        // The area code comes from the first entries the backend lists.
        assertEquals("110105", watch.getString("cAdMc"));
        assertEquals("1 West Lake Road", watch.getString("addr"));
        // The avatar key stored on the device names a file the backend holds.
        assertTrue(backend.file(watch.getString("cAvatar")) != null);
    }

    @Test
    public void nextNeedsSixteenCharactersAndARefusedRegistrationShowsTheBackendMessage() {
        signIn("13800000106", "secret", "Fay");
        Activity check = start(AddDeviceMd5Activity.class, new Intent());
        EditText serial = (EditText) check.findViewById(R.id.edt_device_num);
        // Fifteen characters leave Next unclickable; adding a sixteenth enables it.
        serial.setText("ABCDEF012345678");
        assertFalse(check.findViewById(R.id.banner_right_text).isClickable());
        serial.setText("ABCDEF0123456780");
        assertTrue(check.findViewById(R.id.banner_right_text).isClickable());
        tapRightText(check);
        AddDeviceInfoActivity info = (AddDeviceInfoActivity) next(check);

        // Someone else registers the serial meanwhile.
        backend.addDevice("ABCDEF0123456780", "Taken", 1, backend.addAccount("13800000107", "secret", "Gus"));
        tap(info, R.id.rl_pet_device);
        ((EditText) info.findViewById(R.id.edt_device_name)).setText("Rex");
        tapRightText(info);
        // The backend's refusal text is shown in a popup on the info screen, and the screen stays
        // open.
        assertEquals("This device is already registered", infoPopup(info));
        assertFalse(info.isFinishing());
    }

    /**
     * Depth-first search for the first Button under the view; returns null if there is none.
     */
    private static Button button(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }
}
