package com.melnevan.tianshui;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Plays the system's download service, which Robolectric's shadow only records: each request is
 * fetched in the background from the address that it names and saved where it says.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        final ShadowRequest download = Shadow.extract(request);
        new Thread(new Runnable() {
            @Override public void run() {
                File to = new File(download.getDestination().getPath());
                to.getParentFile().mkdirs();
                try (InputStream in = new URL(download.getUri().toString()).openStream()) {
                    Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (Exception e) {
                    download.setStatus(DownloadManager.STATUS_FAILED);
                }
            }
        }).start();
        return id;
    }
}
