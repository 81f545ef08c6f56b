/*
 * Downloads the APK for the version named in the launching intent, shows progress, and hands the
 * finished file to the system installer only after checking that its package name and signatures
 * match the running app. onCreate installs at once if the versioned file is already cached;
 * otherwise it starts a DownloadManager job that writes under a fixed temporary name. A background
 * thread polls that job every three seconds while isDownloading is true, and statusMessage reacts
 * to each status; on success it renames the temporary file to the versioned name and installs it.
 * The single button cancels, installs or retries depending on isDownloading and isComplete.
 */
package com.melnevan.tianshui;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;

import java.io.File;
import java.util.Arrays;

public class UpgradeActivity extends TopBannerActivity {


    @InjectView(R.id.progress)
    ProgressBar prog_download;

    @InjectView(R.id.txt_download_status)
    TextView txtStatus;

    @InjectView(R.id.btn_install)
    TextView btnInstall;

    /**
     * Id returned by enqueue; the query filter and the cancel handler use it to refer to the
     * current job.
     */
    long downloadId;
    /**
     * filename is "ssHome" + verName + ".apk", so verName "2.1" gives "ssHome2.1.apk"; a missing
     * extra concatenates as "null".
     */
    String downloadUrl, filename;
    /**
     * Loop condition of the polling thread: set when a job is enqueued, and cleared on cancel,
     * failure, success or a vanished job.
     */
    boolean isDownloading;
    DownloadManager downloadManager;
    /**
     * Set only after a successful download; together with isDownloading it picks the button's
     * action in onClick.
     */
    private boolean isComplete;

    /**
     * Partial data is written under this name, so onCreate's check for the versioned file never
     * finds an unfinished download.
     */
    private String downloadingName = "ssHomeDownloading.apk";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_upgrade);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        downloadUrl = getIntent().getStringExtra("download");
        String verName = getIntent().getStringExtra("verName");
        filename = "ssHome" + verName + ".apk";

        File file = new File(Utils.CACHE_FOLDER + File.separator + filename);
        File downloadingFile = new File(Utils.CACHE_FOLDER + File.separator + downloadingName);
        // A cached APK for this version skips the download; installAPK still verifies it and
        // deletes it if the check fails.
        if (file.exists()) {
            installAPK();

        } else {
            if (downloadingFile.exists()) {
                downloadingFile.delete();
            }
            switchToDownloadMode();
            startDownLoad();
            initView();
        }


    }

    /**
     * Only the view updates are posted to the UI thread; the flags change at once on the calling
     * thread, which may be the polling thread.
     */
    private void switchToDownloadMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtStatus.setText(R.string.download_pending);
                btnInstall.setText(R.string.cancel);
                btnInstall.setTextColor(getResources().getColor(R.color.text_black));
            }
        });
        isComplete = false;
        isDownloading = true;
    }

    /**
     * Clearing isDownloading here ends the polling loop, so the success branch runs only once.
     */
    private void switchToInstallMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prog_download.setProgress(100);
                txtStatus.setText(R.string.downloadComplete);
                btnInstall.setText(R.string.install);
                btnInstall.setTextColor(getResources().getColor(R.color.text_orange));
            }
        });
        isComplete = true;
        isDownloading = false;
    }

    private void initView() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_install:
                // The confirm listener removes the job, stops polling, deletes any versioned file
                // and closes the screen.
                if (isDownloading) {//取消下载
                    showInfoPopup(getString(R.string.be_sure_cancel_download), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadManager.remove(downloadId);
                            isDownloading = false;
                            File file = new File(Utils.CACHE_FOLDER + File.separator + filename);
                            if (file.exists()) {
                                file.delete();
                            }
                            finish();
                        }
                    }, true);

                } else if (isComplete) {//安装
                    installAPK();

                } else { //重试
                    // Neither flag set means the last attempt failed or vanished, so a new job is
                    // enqueued and a new polling thread started.
                    startDownLoad();
                }
                break;

        }
    }


    /**
     * On a failed check the file is deleted so the next launch downloads again; in both cases the
     * activity finishes.
     */
    private void installAPK() {
        File apk = new File(Utils.CACHE_FOLDER + File.separator + filename);
        if (!isSignedAsThisApp(apk)) {
            apk.delete();
            SafeCloudApp.toast(getString(R.string.downlong_failed));
            finish();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        startActivity(intent);
        finish();

    }

    /**
     * Returns true only if the archive parses, has at least one signature, declares this app's
     * package name, and its signature array equals the installed app's element by element and in
     * order; a missing own package gives false.
     */
    private boolean isSignedAsThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    private void startDownLoad() {
        // 先用 downloadManager 下载
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        String folderName = "melnevan/safecloud/photo_cache";
        // The destination folder must exist before the job is enqueued.
        File picCache = new File(Utils.CACHE_FOLDER);
        if (!picCache.exists()) {
            picCache.mkdirs();
        }
        File file = new File(Utils.CACHE_FOLDER + File.separator + downloadingName);
        if (file.exists()) {
            file.delete();
        }
        // The folder is not a standard public one, so it is named by its path.
        request.setDestinationUri(Uri.fromFile(new File(picCache, downloadingName)));
        // enqueue returns at once; the transfer runs in the system download service, so progress
        // is only known by querying it.
        downloadId = downloadManager.enqueue(request);

        // Set before the thread starts, otherwise its loop would exit at once on the retry path,
        // which skips switchToDownloadMode.
        isDownloading = true;

        // 再开启横向进度条
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 轮询,刷新进度条
                while (isDownloading) {
                    try {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        Cursor cursor = downloadManager.query(q);
                        // An empty cursor means the job no longer exists, for example after it was
                        // removed on cancel, so polling stops.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            isDownloading = false;
                            continue;
                        }
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        L.i("bytes_downloaded:" + bytes_downloaded + "  bytes_total:" + bytes_total);
                        // The total size is not positive until the server reports it; skipping
                        // then avoids a division by zero.
                        if (bytes_total > 0) {
                            // The long product avoids int overflow for files above about 21 MB;
                            // 5,242,880 of 10,485,760 bytes gives 50.
                            final int dl_progress = (int) (bytes_downloaded * 100L / bytes_total);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    prog_download.setProgress(dl_progress);
                                    txtStatus.setText(getString(R.string.downloading) + (dl_progress + "%"));
                                }
                            });
                        }
                        // Called on every poll for its side effects: it handles failure, re-shows
                        // the pending state and triggers install on success.
                        L.i(statusMessage(cursor));
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // A cleared flag takes effect only after this sleep ends.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Maps the job's status to a log message and acts on the states that change the screen.
     */
    private String statusMessage(Cursor c) {
        String msg;
        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_FAILED: {
                // Polling ends and the button tries again.
                isDownloading = false;
                final int errorCode = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnInstall.setText(R.string.try_again);
                        SafeCloudApp.toast(getString(R.string.downlong_failed) + " 错误码: " + errorCode);
                    }
                });
                msg = "Download failed! Reason: " + errorCode;
                break;
            }
            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;
            case DownloadManager.STATUS_PENDING:
                // Runs on each poll while the job waits, keeping the pending text and cancel
                // button shown.
                switchToDownloadMode();
                msg = "Download pending!";
                break;
            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                switchToInstallMode();
                //下载成功重命名文件
                File file = new File(Utils.CACHE_FOLDER + File.separator + filename);
                File downloadingFile = new File(Utils.CACHE_FOLDER + File.separator + downloadingName);
                if (downloadingFile.exists()) {
                    // The versioned name lets installAPK find the file, and lets a later launch
                    // skip the download.
                    downloadingFile.renameTo(file);
                }

                // installAPK may toast, which only the UI thread can do.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installAPK();
                    }
                });
                msg = "Download complete!";
                break;
            default:
                msg = "Download is nowhere in sight";
                break;
        }
        return (msg);
    }

    /**
     * Every exit, including cancel, failed verification and installer launch, uses this
     * transition.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
    }

}
