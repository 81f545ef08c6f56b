/*
 * Robolectric tests of the settings screens: the invisible toggle, version checks and the upgrade
 * download, the about page, feedback, logout from the side menu, the crash screen and the web page
 * screen. Before each test, a new backend account is signed in, and main keeps the screen that the
 * sign-in returns. After each test, settle() runs the main looper until the backend has had no new
 * request for half a second, with a ten-second limit. Requests one test starts therefore finish
 * before the next test begins. The tests check their results in backend state, toasts, popups and
 * the Robolectric shadows of WebView and DownloadManager.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.melnevan.tianshui.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, about, feedback, the side menu and its logout, the upgrade, the crash screen, web pages. */
public class SettingsTest extends AppTestBase {

    /**
     * Static, so the count carries across tests and each test gets its own phone number; the first
     * test uses 13600000001.
     */
    private static int accounts;
    private String me;
    private Activity main;

    @Before
    public void signInFromTheStart() {
        String phone = "1360000000" + (++accounts);
        me = backend.addAccount(phone, "pass1", "Jo");
        main = signInAs(phone, "pass1");
    }

    @After
    public void letRequestsInFlightBeAnswered() {
        // Without this wait, a request still in flight from one test could be answered during the
        // next one and change its backend state.
        settle();
    }

    @Test
    public void settingsTurnOnInvisibleAndOfferTheNewVersion() {
        Activity settings = start(SettingActivity.class, new Intent());
        ToggleButton steal = settings.findViewById(R.id.toggle_steal);
        assertFalse(steal.isChecked());
        steal.performClick();
        // Turning on the toggle must set the user's iShowFlag to 2 on the backend.
        waitFor(() -> backend.user(me).getIntValue("iShowFlag") == 2);
        // The installed version is the newest one...
        backend.setVersion(120, 100, "1.2", "", "");
        tap(settings, R.id.rl_check_new_version);
        waitFor(() -> ShadowToast.showedToast(settings.getString(R.string.alreadyNewestVer)));
        // ...until a newer one comes out.
        String apk = backend.baseUrl() + "imageServer/imgService/tianshui-2.0.apk";
        // A newer record, 2.0, whose notes must appear in the popup and whose APK URL must be the
        // one that UpgradeActivity asks DownloadManager to fetch.
        backend.setVersion(130, 100, "2.0", "Faster maps", apk);
        tap(settings, R.id.rl_check_new_version);
        waitForPopup("Faster maps");
        confirmPopup();
        Activity upgrade = next(settings);
        assertTrue(upgrade instanceof UpgradeActivity);
        assertEquals(apk, shadowOf(lastDownload(upgrade)).getUri().toString());
    }

    @Test
    public void anUpgradeThatIsNotThisAppIsNotInstalled() throws Exception {
        // The backend serves a file at the upgrade URL, but its bytes are not an APK.
        backend.putFile("tianshui-2.0.apk", "not an android package".getBytes("UTF-8"));
        Intent intent = new Intent().putExtra("download", backend.baseUrl() + "imageServer/imgService/tianshui-2.0.apk")
                .putExtra("verName", "2.0");
        Activity upgrade = start(UpgradeActivity.class, intent);
        DownloadManager.Request request = lastDownload(upgrade);
        // The download finishes, then the screen rejects the file and closes. The status reads
        // complete, the toast reads failed, and no ssHome2.0.apk is left in the download's folder.
        waitFor(() -> upgrade.isFinishing());
        assertEquals(upgrade.getString(R.string.downloadComplete), text(upgrade, R.id.txt_download_status));
        assertEquals(upgrade.getString(R.string.downlong_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(new File(shadowOf(request).getDestination().getPath()).getParent(), "ssHome2.0.apk").exists());
    }

    @Test
    public void aFailedUpgradeDownloadIsTriedAgain() {
        // Nothing was put on the backend under this name, so the download fails.
        Intent intent = new Intent().putExtra("download", backend.baseUrl() + "imageServer/imgService/tianshui-2.1.apk")
                .putExtra("verName", "2.1");
        Activity upgrade = start(UpgradeActivity.class, intent);
        // Waits until the install button offers to try again and a toast has been shown.
        waitFor(() -> upgrade.getString(R.string.try_again).equals(text(upgrade, R.id.btn_install))
                && ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(upgrade.getString(R.string.downlong_failed)));
        tap(upgrade, R.id.btn_install);
        // Tapping try again must start a second DownloadManager request, bringing the count to 2.
        assertEquals(2, shadowOf((DownloadManager) upgrade.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void aboutShowsTheBundledPageAndTheVersion() throws Exception {
        Activity settings = start(SettingActivity.class, new Intent());
        tap(settings, R.id.rl_about_safe_cloud);
        Activity about = next(settings);
        String page = shadowOf((WebView) about.findViewById(R.id.wv_about_us)).getLastLoadedUrl();
        assertEquals("file:///android_asset/about/index.html", page);
        // Opening the asset proves the bundled page exists; closing the stream releases it.
        about.getAssets().open("about/index.html").close();
        // Tapping the title shows the version in a toast that begins with ver:1.2.
        tap(about, R.id.rl_title_txt);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ver:1.2"));
    }

    @Test
    public void sendFeedback() {
        Activity settings = start(SettingActivity.class, new Intent());
        tap(settings, R.id.rl_feedback);
        Activity feedback = next(settings);
        // Sending with no text only brings up the prompt to enter feedback.
        tap(feedback, R.id.banner_right_text);
        waitForPopup(feedback.getString(R.string.pls_input_feedback));
        confirmPopup();
        ((RadioButton) feedback.findViewById(R.id.rbt_crash)).setChecked(true);
        type(feedback, R.id.edt_feedback, "The map froze");
        tap(feedback, R.id.banner_right_text);
        waitForPopup(feedback.getString(R.string.thanks_for_your_valuable_advice));
        confirmPopup();
        assertTrue(feedback.isFinishing());
        List<JSONObject> sent = backend.rows("feedback");
        assertEquals("The map froze", sent.get(0).getString("content"));
        // The crash category is sent as type 1, and the row is tied to the signed-in user through
        // _user.
        assertEquals("1", sent.get(0).getString("type"));
        assertEquals(me, sent.get(0).getString("_user"));
    }

    @Test
    public void theSideMenuLogsOut() {
        tap(main, R.id.img_drawer);
        // Peeked, not taken, so next(main) can still return the menu; the same intent is then used
        // to hand the menu's result back to main.
        Intent menuIntent = shadowOf(main).peekNextStartedActivity();
        Activity menu = next(main);
        assertTrue(menu instanceof MenuActivity);
        assertEquals("Jo", text(menu, R.id.txt_user_name));
        tap(menu, R.id.txt_logout);
        waitForPopup(menu.getString(R.string.pls_confirm_logout));
        confirmPopup();
        assertTrue(menu.isFinishing());
        // Robolectric does not deliver the menu's result to main by itself; passing it back is
        // what makes main open LoginActivity.
        shadowOf(main).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        assertTrue(next(main) instanceof LoginActivity);
        waitFor(() -> backend.paths().contains("/superapp/account/logout.action"));
        // Logging out must clear the saved password and the login info held by the app.
        assertNull(PrefsUtils.getLoginedPwd());
        assertNull(SafeCloudApp.getMyLoginInfo());
    }

    @Test
    public void theCrashScreenSendsTheLogAndRestarts() {
        // Extra key that the CustomActivityOnCrash library uses to pass the stack trace to the
        // error screen.
        Intent crash = new Intent().putExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE",
                "java.lang.IllegalStateException: boom\n\tat com.melnevan.tianshui.MainActivity.onResume");
        Activity screen = start(CustomErrorActivity.class, crash);
        waitFor(() -> !backend.rows("crashLogs").isEmpty());
        assertTrue(backend.rows("crashLogs").get(0).getString("crashInfo").startsWith("java.lang.IllegalStateException: boom"));
        // Moves the main looper one second ahead so the error screen's delayed restart runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(next(screen) instanceof StartActivity);
    }

    @Test
    public void webPages() throws Exception {
        Activity volunteer = start(VolunteerProActivity.class, new Intent());
        assertEquals("file:///android_asset/Melnevan.htm",
                shadowOf((WebView) volunteer.findViewById(R.id.wv_protocol)).getLastLoadedUrl());
        volunteer.getAssets().open("Melnevan.htm").close();
        // A system message's content: a web address is opened, other text shown as a page.
        Activity link = start(WebViewActivity.class, new Intent().putExtra("type", 1)
                .putExtra("content", " " + backend.baseUrl() + "websafe/notice.html "));
        // The content is padded with spaces, and the page must load its address without them.
        assertEquals(backend.baseUrl() + "websafe/notice.html",
                shadowOf((WebView) link.findViewById(R.id.wv_content)).getLastLoadedUrl());
        Activity text = start(WebViewActivity.class, new Intent().putExtra("type", 1)
                .putExtra("content", "<b>Service resumes at 8:00</b>"));
        // Content that is not an address is loaded as HTML data, not as a URL.
        assertEquals("<b>Service resumes at 8:00</b>",
                shadowOf((WebView) text.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data);
    }
}
