/*
 * Runs remote listening on a watch from end to end. From the device detail screen the user asks
 * the watch to record. The resulting 70_0 message is then found in the message center and opened.
 * On the recording screen the voice icon is tapped twice: the first tap downloads the audio
 * through DownloadManager to the app's local voice path, the second plays it. The same recording
 * id, taken from the "optId" extra, ties together the download URL, the local file and the
 * backend's stored bytes.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.melnevan.tianshui.adapter.MessageVoicePlayClickListener;
import com.melnevan.tianshui.model.MessageListItem;
import com.melnevan.tianshui.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemoteListeningTest extends DeviceTestBase {

    @Test
    public void theWatchRecordsOnRequestAndTheRecordingPlays() throws Exception {
        String watch = myWatch("13800000501", "3333444455556666", "Grandpa Zhou", 1);
        DeviceDetailActivity detail = start(DeviceDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
                        .putExtra("friendId", watch).putExtra("regType", 1));
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(detail).contains("Grandpa Zhou");
            }
        });
        // The recording request needs a confirmation, and success is reported by a toast, not a
        // popup.
        tap(detail, R.id.rl_remote_recording);
        confirm(detail);
        waitForToast("The watch is recording");
        // The request must name the watch opened in the detail screen.
        assertEquals(watch, backend.lastParams("/superapp/device/remoteRecording.action").get("id"));

        // The recording arrives among the device messages; tapping it opens the recording.
        final Activity messages = start(MessageCenterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageCenterActivity.class).putExtra("type", "0"));
        final ListView lv = (ListView) messages.findViewById(R.id.lv_message);
        // A one-element array lets the anonymous Callable hand back the matching row index; it
        // stays -1 until a row is found.
        final int[] row = {-1};
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    Object item = lv.getAdapter().getItem(i);
                    // Rows are matched by optType 70_0, not by position, since the list may hold
                    // other device messages.
                    if (item instanceof MessageListItem && "70_0".equals(((MessageListItem) item).getCOptType())) {
                        row[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        // Clicks the found row with no view; position and id are both the row index.
        lv.performItemClick(null, row[0], row[0]);
        final Activity recording = next(messages);
        assertTrue(recording instanceof RemoteAudioDetailActivity);
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return texts(recording).contains("Grandpa Zhou");
            }
        });
        // The recording's id, used for both the download URL and the local file name.
        String file = recording.getIntent().getStringExtra("optId");

        // The first tap fetches the recording from the audio host, here the backend stand-in.
        tap(recording, R.id.iv_voice);
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);
        // Exactly one download is enqueued by the first tap.
        assertEquals(1, shadowDm.getRequestCount());
        // The request is looked up under 0 and then 1, so the check holds whichever of those ids
        // the single request got.
        DownloadManager.Request request = shadowDm.getRequest(0) != null ? shadowDm.getRequest(0) : shadowDm.getRequest(1);
        assertEquals(backend.baseUrl() + "audio/" + file, shadowOf(request).getUri().toString());
        final File saved = new File(shadowOf(request).getDestination().getPath());
        assertEquals(Utils.getVoiceLocalUrl(file), saved.getPath());
        final byte[] kept = backend.file(file);
        // The download is written asynchronously; the test waits until the file exists and its
        // bytes equal what the backend stored.
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return saved.exists() && Arrays.equals(kept, Files.readAllBytes(saved.toPath()));
            }
        });
        // Registers the saved path with ShadowMediaPlayer, with a 3000 ms duration and no
        // preparation delay, so the player can be prepared on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // The second tap plays it.
        tap(recording, R.id.iv_voice);
        // The static isPlaying flag shows that the second tap started playback, not another
        // download.
        assertTrue(MessageVoicePlayClickListener.isPlaying);
    }
}
