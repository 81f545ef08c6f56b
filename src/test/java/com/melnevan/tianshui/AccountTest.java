/*
 * Drives the sign-up, forgotten-password and visitor-upgrade screens the way a user would,
 * starting every test on the login screen reached from the start screen. Each test types into
 * fields, taps buttons and feeds a received SMS whose first run of 4 to 8 digits the app's SMS
 * receiver puts into the code field. It then checks both the screen that opens next and what the
 * backend recorded for the account. After each test, settle lets requests still in flight be
 * answered so they do not leak into the next test.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.melnevan.tianshui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Making an account: register, reset a forgotten password, turn a visitor into a member. */
public class AccountTest extends AppTestBase {

    private LoginActivity login;

    @Before
    public void openLoginScreen() {
        // With FIRST_START cleared, the screen the start screen opens next must be the login
        // screen, or the cast below fails.
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        login = (LoginActivity) next(start(StartActivity.class, new Intent()));
    }

    @After
    public void letRequestsInFlightBeAnswered() {
        settle();
    }

    @Test
    public void registerAVolunteerAndLandOnTheMainScreen() {
        tap(login, R.id.txt_first_login);
        Activity regist = next(login);
        type(regist, R.id.edt_user_phone, "13900000001");
        tap(regist, R.id.count_down);
        // The code is issued by an asynchronous request, so reading it before this wait could give
        // null.
        waitFor(() -> backend.lastSmsCode("13900000001") != null);
        // The code comes by SMS and fills itself in.
        receiveSms("10690000", "Your verification code is " + backend.lastSmsCode("13900000001") + ".");
        // The filled-in code must equal the issued one, which holds only because the receiver
        // matched the digits in the SMS body and not the sender number.
        assertEquals(backend.lastSmsCode("13900000001"), text(regist, R.id.edt_user_verify));
        type(regist, R.id.edt_user_name, "Erin");
        type(regist, R.id.edt_pwd, "abcd12");
        type(regist, R.id.edt_pwd2, "abcd12");
        // The first tag is chosen already; the user adds the second and gives an ID number.
        ViewGroup tags = regist.findViewById(R.id.lst_volunteer);
        // The tag list fills asynchronously. Clicking before all four tags are there could hit the
        // wrong child.
        waitFor(() -> tags.getChildCount() == 4);
        // The first tag is chosen already, so this click on the second tag is why cTraitType is
        // expected as "1,2".
        tags.getChildAt(1).performClick();
        type(regist, R.id.edt_user_id, "330106199001011234");
        // Then reads the terms and comes back: the chosen tags stay.
        tap(regist, R.id.fuwutiaokuan);
        Activity terms = next(regist);
        assertEquals("http://app.example/appstore/help/xieyi.html",
                shadowOf((WebView) terms.findViewById(R.id.wv_protocol)).getLastLoadedUrl());
        // Going back to the sign-up screen must keep the tags and ID number. Settling first lets
        // the resumed screen finish its work before the checkbox is set.
        FriendTest.returnTo(regist);
        settle();
        ((CheckBox) regist.findViewById(R.id.tiaokuancheckbox)).setChecked(true);
        tap(regist, R.id.btn_register);
        assertTrue(next(regist) instanceof MainActivity);
        JSONObject me = backend.user(SafeCloudApp.getMyLoginInfo().getId());
        assertEquals("Erin", me.getString("cName"));
        assertEquals("1,2", me.getString("cTraitType"));
        assertEquals("330106199001011234", me.getString("cIdCode"));
        // The typed password is what gets stored as the signed-in password, not some other form of
        // it.
        assertEquals("abcd12", PrefsUtils.getLoginedPwd());
    }

    @Test
    public void registerRefusesEmptyFieldsAndAWrongCode() {
        tap(login, R.id.txt_first_login);
        Activity regist = next(login);
        // The checks run in a fixed order: phone, then password, then matching passwords, and only
        // after that the server's code check. Each popup must be confirmed before the next
        // attempt.
        tap(regist, R.id.btn_register);
        waitForPopup(regist.getString(R.string.pls_input_cell_phone_num));
        confirmPopup();
        type(regist, R.id.edt_user_phone, "13900000002");
        type(regist, R.id.edt_user_verify, "000000");
        type(regist, R.id.edt_user_name, "Finn");
        tap(regist, R.id.btn_register);
        waitForPopup(regist.getString(R.string.input_pwd));
        confirmPopup();
        type(regist, R.id.edt_pwd, "abcd");
        type(regist, R.id.edt_pwd2, "abce");
        ((CheckBox) regist.findViewById(R.id.tiaokuancheckbox)).setChecked(true);
        tap(regist, R.id.btn_register);
        waitForPopup(regist.getString(R.string.pwd_not_match));
        confirmPopup();
        type(regist, R.id.edt_pwd2, "abcd");
        ((ToggleButton) regist.findViewById(R.id.toggle_volunteer)).setChecked(false);
        tap(regist, R.id.btn_register);
        waitForPopup("Wrong verification code");
        // A refused code must leave no account behind for the number.
        assertEquals(null, backend.userIdByPhone("13900000002"));
    }

    @Test
    public void resetAForgottenPasswordAndSignInWithIt() {
        // The account exists with an old password, so only a successful reset lets "new1" sign in
        // below.
        backend.addAccount("13900000003", "old1", "Gail");
        tap(login, R.id.txt_forget_pwd);
        Activity find = next(login);
        type(find, R.id.edt_user_phone, "13900000003");
        tap(find, R.id.count_down);
        waitFor(() -> backend.lastSmsCode("13900000003") != null);
        receiveSms("10690000", "Code " + backend.lastSmsCode("13900000003"));
        type(find, R.id.edt_pwd, "new1");
        type(find, R.id.edt_pwd2, "new1");
        tap(find, R.id.btn_register);
        waitForPopup("The password was changed");
        confirmPopup();
        // Confirming the success popup closes the reset screen, so the login screen underneath is
        // still usable.
        assertTrue(find.isFinishing());
        type(login, R.id.edt_account, "13900000003");
        type(login, R.id.edt_password, "new1");
        tap(login, R.id.sign_in_button);
        assertTrue(next(login) instanceof MainActivity);
        assertEquals("Gail", SafeCloudApp.getMyLoginInfo().getCName());
    }

    @Test
    public void aVisitorBecomesAMember() {
        TelephonyManager tm = (TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE);
        // A known device id is set on the telephony shadow before the visitor login is tapped.
        shadowOf(tm).setDeviceId("356938035643810");
        tap(login, R.id.btn_visitor_login);
        assertTrue(next(login) instanceof MainActivity);
        String id = SafeCloudApp.getMyLoginInfo().getId();
        Activity complete = start(VisitorCompleteActivity.class, new Intent());
        type(complete, R.id.edt_user_phone, "13900000004");
        tap(complete, R.id.count_down);
        waitFor(() -> backend.lastSmsCode("13900000004") != null);
        receiveSms("10690000", "Your code: " + backend.lastSmsCode("13900000004"));
        type(complete, R.id.edt_user_name, "Hank");
        type(complete, R.id.edt_pwd, "pass1");
        type(complete, R.id.edt_pwd2, "pass1");
        ((CheckBox) complete.findViewById(R.id.tiaokuancheckbox)).setChecked(true);
        ((ToggleButton) complete.findViewById(R.id.toggle_volunteer)).setChecked(false);
        tap(complete, R.id.btn_register);
        waitFor(() -> complete.isFinishing());
        assertEquals("Registration complete", ShadowToast.getTextOfLatestToast());
        assertFalse(TopBannerActivity.isVisitor());
        assertEquals("13900000004", backend.user(id).getString("cTel"));
        // After the upgrade, the stored login name is the new phone number.
        assertEquals("13900000004", PrefsUtils.getLoginedName());
    }
}
