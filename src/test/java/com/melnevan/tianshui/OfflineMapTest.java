/*
 * Checks the offline map screen reached from map settings: searching a city, starting its
 * download, pausing it and deleting it. Each step advances the main looper clock through shown and
 * then checks the screen's texts joined into one string.
 */
package com.melnevan.tianshui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OfflineMapTest extends AppTestBase {

    /**
     * Runs main looper work due within ms, then turns texts(screen) into one string for contains
     * checks.
     */
    private static String shown(OfflineMap screen, long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return texts(screen).toString();
    }

    @Test
    public void mapSettingOpensOfflineMapsToSearchDownloadPauseAndDelete() {
        MapSetting setting = start(MapSetting.class, new Intent());
        setting.findViewById(R.id.rl_offline_map).performClick();
        final OfflineMap offline = (OfflineMap) next(setting);
        assertTrue(shown(offline, 0).contains(offline.getString(R.string.pls_search_add_city)));

        offline.findViewById(R.id.banner_right_button).performClick();
        ((EditText) offline.findViewById(R.id.top_banner_search_keywords)).setText("杭州");
        // After 50 ms the search for 杭州 lists 杭州市 as its only match.
        assertTrue(shown(offline, 50).contains("杭州市"));
        ListView search = (ListView) offline.findViewById(R.id.search_citylist);
        assertEquals(1, search.getAdapter().getCount());

        shadowOf(search).performItemClick(0);
        String downloading = shown(offline, 250);
        // After 250 ms the download shows the downloading label at 20%.
        assertTrue(downloading, downloading.contains("杭州市") && downloading.contains(offline.getString(R.string.is_downloading) + "20%"));

        ListView local = (ListView) offline.findViewById(R.id.localmaplist);
        // The operation button of the first local row pauses the download.
        local.getChildAt(0).findViewById(R.id.operation).performClick();
        String paused = shown(offline, 1000);
        // A further second passes; the label must be gone with 20% unchanged, showing the pause
        // held.
        assertTrue(paused, !paused.contains(offline.getString(R.string.is_downloading)) && paused.contains("20%"));

        // The long click is invoked through the listener itself; the positive button of the dialog
        // it opens deletes the map.
        local.getOnItemLongClickListener().onItemLongClick(local, local.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = shown(offline, 50);
        assertTrue(deleted, !deleted.contains("杭州市") && deleted.contains(offline.getString(R.string.pls_search_add_city)));
    }
}
