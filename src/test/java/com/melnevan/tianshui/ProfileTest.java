/*
 * Drives the signed-in user's own profile screen against the test backend. Before each test a
 * fresh account signs in, the side menu opens, and tapping its avatar row reaches
 * PersonalInfoActivity, held in info. Each test then edits one thing there: name and gender,
 * invisible mode, avatar, QR code, password or phone. It checks the change in the backend's stored
 * user record and in what the app keeps locally, through TopBannerActivity.getMyInfo or
 * PrefsUtils. settle runs after every test.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.melnevan.tianshui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My own profile, reached from the side menu: name, gender, avatar, invisible mode, QR code, password, phone. */
public class ProfileTest extends AppTestBase {

    /**
     * Static, so the count survives the new instance JUnit makes for each test: the first test
     * signs in as 13700000001, the second as 13700000002, and so on, keeping each test's account
     * apart.
     */
    private static int accounts;
    /**
     * Backend id returned by signIn, used as the key for every backend.user lookup below.
     */
    private String me;
    private String phone;
    /**
     * The profile activity opened in setup that every test works on.
     */
    private Activity info;

    @Before
    public void openMyProfile() {
        phone = "1370000000" + (++accounts);
        me = signIn(phone, "pass1", "Ivy");
        Activity menu = start(MenuActivity.class, new Intent());
        tap(menu, R.id.rl_avatar);
        // next returns the activity the menu tap started; the type check fails setup at once if
        // the avatar row leads anywhere else.
        info = next(menu);
        assertTrue(info instanceof PersonalInfoActivity);
    }

    @After
    public void letRequestsInFlightBeAnswered() {
        // Gives answers to requests a test left pending a chance to be handled before the test
        // ends.
        settle();
    }

    @Test
    public void editNameAndGender() {
        assertEquals("Ivy", text(info, R.id.edt_user_name));
        type(info, R.id.edt_user_name, "Ivy Lee");
        ((RadioButton) info.findViewById(R.id.radio_user_male)).setChecked(true);
        // Saving first asks for confirmation, so nothing reaches the backend until confirmPopup;
        // the activity finishing marks the save as done before the stored and cached values are
        // read.
        tap(info, R.id.banner_right_text);
        waitForPopup(info.getString(R.string.pls_confirm_modify_personal_info));
        confirmPopup();
        waitFor(() -> info.isFinishing());
        assertEquals("Ivy Lee", backend.user(me).getString("cName"));
        // Checking the male button is stored as "1" in guaGender.
        assertEquals("1", backend.user(me).getString("guaGender"));
        assertEquals("Ivy Lee", myInfo().getCName());
    }

    @Test
    public void invisibleMode() {
        ToggleButton steal = info.findViewById(R.id.toggle_steal);
        steal.performClick();
        // The expected flag follows the toggle's own state, 2 when checked and 1 when not, so the
        // test holds whatever state it starts in; the second click checks the change back.
        waitFor(() -> backend.user(me).getIntValue("iShowFlag") == (steal.isChecked() ? 2 : 1));
        steal.performClick();
        waitFor(() -> backend.user(me).getIntValue("iShowFlag") == (steal.isChecked() ? 2 : 1));
    }

    @Test
    public void uploadAnAvatar() throws Exception {
        File photo = new File(info.getCacheDir(), "photo.png");
        // A real 300 by 200 PNG on disk gives the gallery and crop results an existing path to
        // point at.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", photo);
        tap(info, R.id.rl_avatar);
        // The gallery is started for a result, and the test answers it by hand with a "uri" extra;
        // the crop step that follows is answered with the same path.
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(ImageGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("uri", photo.getPath()));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("uri", photo.getPath()));
        // Saved on the backend, then kept by the app when the answer arrives.
        waitFor(() -> !backend.user(me).getString("cAvatar").isEmpty()
                && backend.user(me).getString("cAvatar").equals(myInfo().getCAvatar()));
        // backend.file finds stored bytes under the avatar key only if the upload went through.
        assertNotNull(backend.file(backend.user(me).getString("cAvatar")));
        assertEquals(backend.user(me).getString("cAvatar"), myInfo().getCAvatar());
    }

    @Test
    public void myQRCode() {
        tap(info, R.id.rl_my_QRCode);
        Activity code = next(info);
        assertTrue(code instanceof MyQRCodeActivity);
        assertEquals("Ivy", text(code, R.id.txt_name));
        // The QR request is sent asynchronously, so the test waits for its path to appear before
        // reading the ak parameter it carried.
        waitFor(() -> backend.paths().contains("/superapp/qr/getMyQrCodeV2.action"));
        assertEquals(SafeCloudApp.getMyLoginInfo().getCAk(),
                backend.lastParams("/superapp/qr/getMyQrCodeV2.action").get("ak"));
    }

    @Test
    public void changeThePassword() {
        tap(info, R.id.rl_modify_pwd);
        Activity modify = next(info);
        // Three attempts in turn: a wrong old password, then a confirmation that does not match,
        // then a valid change. Only the fields that differ are retyped; edt_pwd keeps "pass2"
        // throughout.
        type(modify, R.id.edt_old_pwd, "wrong");
        type(modify, R.id.edt_pwd, "pass2");
        type(modify, R.id.edt_pwd2, "pass2");
        tap(modify, R.id.banner_right_text);
        waitForPopup(modify.getString(R.string.error_invalid_password));
        confirmPopup();
        type(modify, R.id.edt_old_pwd, "pass1");
        type(modify, R.id.edt_pwd2, "pass3");
        tap(modify, R.id.banner_right_text);
        waitForPopup(modify.getString(R.string.pwd_not_match));
        confirmPopup();
        type(modify, R.id.edt_pwd2, "pass2");
        tap(modify, R.id.banner_right_text);
        waitForPopup("The password was changed");
        confirmPopup();
        assertTrue(modify.isFinishing());
        // The backend record and the saved login password must both hold the new value.
        assertEquals("pass2", backend.user(me).getString("_pwd"));
        assertEquals("pass2", PrefsUtils.getLoginedPwd());
    }

    @Test
    public void changeTheLoginPhoneNumber() {
        assertEquals(phone, text(info, R.id.txt_user_tel));
        tap(info, R.id.txt_user_tel);
        // The pending intent is peeked and kept so that the change screen's result can be
        // delivered back to info by hand later.
        ShadowActivity.IntentForResult started = shadowOf(info).peekNextStartedActivityForResult();
        Activity change = next(info);
        assertTrue(change instanceof ChangeMobileNumActivity);
        // An empty number is rejected with a popup before any code is asked for.
        tap(change, R.id.btn_register);
        waitForPopup(change.getString(R.string.pls_input_phone_num));
        confirmPopup();
        type(change, R.id.edt_user_phone, "13700000099");
        tap(change, R.id.count_down);
        // The SMS code is read from the backend once count_down has asked for it, then typed in as
        // a user would.
        waitFor(() -> backend.lastSmsCode("13700000099") != null);
        type(change, R.id.edt_user_verify, backend.lastSmsCode("13700000099"));
        tap(change, R.id.btn_register);
        // A correct code without a password still stops at the password prompt.
        waitForPopup(change.getString(R.string.input_pwd));
        confirmPopup();
        type(change, R.id.edt_pwd, "pass1");
        tap(change, R.id.btn_register);
        waitForPopup("The phone number was changed");
        confirmPopup();
        assertTrue(change.isFinishing());
        // The test hands change's result code and intent to info itself; info's displayed number
        // only updates after that.
        shadowOf(info).receiveResult(started.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("13700000099", text(info, R.id.txt_user_tel));
        assertEquals("13700000099", backend.user(me).getString("cTel"));
        assertEquals("13700000099", PrefsUtils.getLoginedName());
    }

    /**
     * The locally cached record of the signed-in user.
     */
    private static CacheUserInfo myInfo() {
        return TopBannerActivity.getMyInfo();
    }
}
