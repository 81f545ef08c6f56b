package com.melnevan.tianshui;

import android.app.DownloadManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the system's download service, which Robolectric's shadow only records: each request is
 * fetched in the background from the address that it names and saved where it says.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {

    /** What a host that this machine can't reach (a sign-in platform's) answers, as a test sets it. */
    static final Map<String, byte[]> ANSWERS = new ConcurrentHashMap<String, byte[]>();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        final ShadowRequest download = Shadow.extract(request);
        new Thread(new Runnable() {
            @Override public void run() {
                File to = new File(download.getDestination().getPath());
                to.getParentFile().mkdirs();
                byte[] answer = ANSWERS.get(download.getUri().getHost());
                try (InputStream in = answer != null ? new ByteArrayInputStream(answer)
                        : new URL(download.getUri().toString()).openStream()) {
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
