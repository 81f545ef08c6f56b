/*
 * Starts StartActivity from different saved preference states and checks where it goes: the guide
 * on a first start, the login screen without a saved login, and the main screen, signed in as the
 * saved user, after a saved password or third-party login.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;

import com.melnevan.tianshui.utils.PrefsUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheGuide() {
        Activity start = start(StartActivity.class, new Intent());
        assertTrue(next(start) instanceof GuideActivity);
    }

    @Test
    public void withNoSavedLoginTheLoginScreenOpens() {
        // Clearing the first-start flag skips the guide, so only the missing saved login decides
        // which screen opens next.
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        Activity start = start(StartActivity.class, new Intent());
        assertTrue(next(start) instanceof LoginActivity);
    }

    @Test
    public void aSavedLoginSignsInAndOpensTheMainScreen() {
        signIn("13800000001", "secret", "Alice");
        assertEquals("Alice", SafeCloudApp.getMyLoginInfo().getCName());
    }

    @Test
    public void aSavedThirdPartyLoginSignsInTheSameWay() {
        // What the login screen saved after a sign-in through QQ.
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        // For a third-party login, the name slot holds the platform marker and the password slot
        // holds the platform user's fields as map text; the asserts below expect its outId and
        // type to reach the third-party login call.
        PrefsUtils.setLoginedName(LoginActivity.PLATFORM_LOGIN);
        PrefsUtils.setLoginedPwd("{outId=QQ_user, name=QQ user, type=2}");
        Activity start = start(StartActivity.class, new Intent());
        assertTrue(next(start) instanceof MainActivity);
        assertEquals("QQ user", SafeCloudApp.getMyLoginInfo().getCName());
        assertEquals("QQ_user", backend.lastParams("/superapp/account/updateThirdPartyLogin.action").get("outId"));
        assertEquals("2", backend.lastParams("/superapp/account/updateThirdPartyLogin.action").get("type"));
    }
}
