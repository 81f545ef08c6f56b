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
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        Activity start = start(StartActivity.class, new Intent());
        assertTrue(next(start) instanceof LoginActivity);
    }

    @Test
    public void aSavedLoginSignsInAndOpensTheMainScreen() {
        backend.addAccount("13800000001", "secret", "Alice");
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        PrefsUtils.setLoginedName("13800000001");
        PrefsUtils.setLoginedPwd("secret");
        Activity start = start(StartActivity.class, new Intent());
        assertTrue(next(start) instanceof MainActivity);
        assertEquals("Alice", SafeCloudApp.getMyLoginInfo().getCName());
    }
}
