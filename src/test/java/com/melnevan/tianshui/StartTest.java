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
        signIn("13800000001", "secret", "Alice");
        assertEquals("Alice", SafeCloudApp.getMyLoginInfo().getCName());
    }
}
