/*
 * Exercises the login screen from a cold start. Before each test the backend's version is set and
 * the first-start flag is cleared, so StartActivity leads straight to LoginActivity; after each
 * test, settle() waits for late responses. Tests type credentials or tap a platform button, then
 * check the next screen, the app's stored login info and what the backend recorded. Platform
 * avatars are served through FetchingDownloadManager.ANSWERS, keyed by image host, and the copied
 * file is compared byte for byte.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import static com.melnevan.tianshui.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in on the login screen: phone and password, the version gate, visitor, platforms. */
public class LoginTest extends AppTestBase {

    private LoginActivity login;

    @Before
    public void openLoginScreen() {
        backend.setVersion(120, 100, "1.2", "", "");
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        // With no saved login the start screen gets the servers' addresses and opens the login screen.
        login = (LoginActivity) next(start(StartActivity.class, new Intent()));
    }

    @After
    public void letRequestsInFlightBeAnswered() {
        // Gives responses still in flight time to arrive before the next test starts.
        settle();
    }

    @Test
    public void signInWithPhoneAndPassword() {
        String id = backend.addAccount("13800000011", "secret", "Bob");
        type(login, R.id.edt_account, "13800000011");
        type(login, R.id.edt_password, "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        assertTrue(next(login) instanceof MainActivity);
        assertEquals(id, SafeCloudApp.getMyLoginInfo().getId());
        assertEquals("13800000011", PrefsUtils.getLoginedName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        backend.addAccount("13800000012", "secret", "Carol");
        // The checks run in order: empty account, then empty password, then a wrong password. Each
        // popup is confirmed before the next click.
        login.findViewById(R.id.sign_in_button).performClick();
        waitForPopup(login.getString(R.string.error_field_required));
        confirmPopup();
        type(login, R.id.edt_account, "13800000012");
        login.findViewById(R.id.sign_in_button).performClick();
        waitForPopup(login.getString(R.string.pls_input_pwd));
        confirmPopup();
        type(login, R.id.edt_password, "wrong1");
        login.findViewById(R.id.sign_in_button).performClick();
        waitForPopup("Wrong password");
        // A refused login leaves no login info stored.
        assertEquals(null, SafeCloudApp.getMyLoginInfo());
    }

    @Test
    public void aForcedUpgradeHoldsLoginAndLeadsToTheDownload() throws Exception {
        backend.addAccount("13800000013", "secret", "Dan");
        // A download server that answers nothing yet: the download still runs when it is cancelled.
        ServerSocket silent = new ServerSocket(0);
        String apk = "http://127.0.0.1:" + silent.getLocalPort() + "/tianshui-2.0.apk";
        // A required newer version makes the login click show the upgrade message before any login
        // request is sent, so login.action must not appear among the backend's paths.
        backend.setVersion(130, 125, "2.0", "A new version is required", apk);
        type(login, R.id.edt_account, "13800000013");
        type(login, R.id.edt_password, "secret");
        login.findViewById(R.id.sign_in_button).performClick();
        waitForPopup("A new version is required");
        assertFalse(backend.paths().contains("/superapp/account/login.action"));
        popup().findViewById(R.id.bt_confirm).performClick();
        Activity upgrade = next(login);
        assertTrue(upgrade instanceof UpgradeActivity);
        // The upgrade screen enqueues a download of exactly the apk URL set on the backend.
        assertEquals(apk, shadowOf(lastDownload(upgrade)).getUri().toString());
        tap(upgrade, R.id.btn_install);
        waitForPopup(upgrade.getString(R.string.be_sure_cancel_download));
        confirmPopup();
        assertTrue(upgrade.isFinishing());
        // The socket is kept open until the end, so the download connects but never gets an
        // answer.
        silent.close();
    }

    @Test
    public void signInAsAVisitor() {
        TelephonyManager tm = (TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id set here is the one the backend must record as the visitor's _machine.
        shadowOf(tm).setDeviceId("356938035643809");
        login.findViewById(R.id.btn_visitor_login).performClick();
        assertTrue(next(login) instanceof MainActivity);
        assertTrue(TopBannerActivity.isVisitor());
        assertEquals("356938035643809", backend.user(SafeCloudApp.getMyLoginInfo().getId()).getString("_machine"));
    }

    @Test
    public void signInThroughQQCopiesTheAvatar() throws Exception {
        // Each platform login fetches its avatar from its own host. The bytes registered here are
        // what the backend must end up storing.
        byte[] avatar = answer("qzapp.qlogo.example");
        tap(login, R.id.qq_login);
        assertTrue(next(login) instanceof MainActivity);
        // A platform login saves PLATFORM_LOGIN as the remembered name instead of a phone number.
        assertEquals(LoginActivity.PLATFORM_LOGIN, PrefsUtils.getLoginedName());
        assertEquals("QQ user", SafeCloudApp.getMyLoginInfo().getCName());
        assertAvatarCopied("2", avatar);
    }

    @Test
    public void signInThroughWechatAndWeibo() throws Exception {
        byte[] avatar = answer("wx.qlogo.example");
        tap(login, R.id.wechat_login);
        assertTrue(next(login) instanceof MainActivity);
        assertEquals("Wechat user", SafeCloudApp.getMyLoginInfo().getCName());
        assertAvatarCopied("3", avatar);
        // Before the second platform login, pending answers are let in, the login info is cleared,
        // and a new LoginActivity is started.
        settle();
        MainActivity.clearLoginInfo();
        LoginActivity again = start(LoginActivity.class, new Intent());
        avatar = answer("tva1.sinaimg.example");
        tap(again, R.id.weibo_login);
        assertTrue(next(again) instanceof MainActivity);
        assertEquals("Weibo user", SafeCloudApp.getMyLoginInfo().getCName());
        assertAvatarCopied("4", avatar);
    }

    /** Has the platform's image host, which this machine can't reach, answer with an avatar. */
    private static byte[] answer(String host) throws Exception {
        // The host is part of the bytes, so each platform's avatar differs and a mix-up fails the
        // comparison.
        byte[] avatar = ("avatar from " + host).getBytes("UTF-8");
        FetchingDownloadManager.ANSWERS.put(host, avatar);
        return avatar;
    }

    /** The system downloads the platform's avatar; then the app uploads it and saves its key. */
    private static void assertAvatarCopied(String platformType, byte[] avatar) throws Exception {
        String id = SafeCloudApp.getMyLoginInfo().getId();
        // The third-party login call must carry the platform's type. The user's cAvatar key is
        // then polled until the backend holds a file for it, and that file is compared with the
        // served bytes.
        assertEquals(platformType, backend.lastParams("/superapp/account/updateThirdPartyLogin.action").get("type"));
        waitFor(() -> backend.file(backend.user(id).getString("cAvatar")) != null);
        assertArrayEquals(avatar, backend.file(backend.user(id).getString("cAvatar")));
    }
}
