/*
 * Shows a grid of device photos plus a camera tile and returns the chosen image. getImages queries
 * MediaStore on a worker thread for JPEG and PNG files and keeps paths from camera, screenshot,
 * wallpaper and WeiXin folders. It then posts SCAN_OK to mHandler, and handleMessage installs the
 * adapter on the main thread. Picking a photo returns its plain path with degree 0. Picking the
 * camera tile starts the camera writing into a cache file whose Uri sits in the static
 * cameraFilePath and survives recreation, and onActivityResult returns that path with the photo's
 * rotation, using the uri and degree extra names that ImageCropActivity reads.
 */
package com.melnevan.tianshui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.melnevan.tianshui.adapter.ShowImageAdapter;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ImageGalleryActivity extends TopBannerActivity implements Handler.Callback {

    private final static int SCAN_OK = 0;
    private final static int CAMERA = 1;
    /**
     * The worker thread fills list, and the adapter reads it only after SCAN_OK; index 0 always
     * holds the camera marker string.
     */
    private List<String> list = new ArrayList<String>();
    private Handler mHandler = new Handler(this);
    /**
     * The field is static, so the path outlives this instance while the camera app is in front;
     * the bundle in onSaveInstanceState and onCreate carries it as well.
     */
    private static Uri cameraFilePath;
    private GridView mGridView;
    private ShowImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_show_image);
        super.onCreate(savedInstanceState);
        mGridView = (GridView) findViewById(R.id.grid);
        // The media scan runs on each creation; after recreation the pending camera path is also restored.
        getImages();
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("cameraFilePath");
            if (path != null) {
                cameraFilePath = Uri.fromFile(new File(path));
            }
        }

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = list.get(position);
                // The camera tile is the literal marker "camera", and it is checked before any
                // entry is treated as a file.
                if (path.equals("camera")) {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    Random ran = new Random(System.currentTimeMillis());
                    if (!new File(Utils.CACHE_FOLDER).exists()) {
                        new File(Utils.CACHE_FOLDER).mkdirs();
                    }
                    // The file name is a random int from 0 to 99, seeded with the clock, for
                    // example CACHE_FOLDER/42.jpg; EXTRA_OUTPUT tells the camera to write there.
                    String cameraPath = Utils.CACHE_FOLDER + File.separator + ran.nextInt(100) + ".jpg";
                    File picture = new File(cameraPath);
                    cameraFilePath = Uri.fromFile(picture);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFilePath);
                    startActivityForResult(intent, CAMERA);
                } else {
                    path = path.substring("file://".length());
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", path);
                    // Gallery picks always report degree 0; only camera shots read their rotation
                    // from the file.
                    bundle.putInt("degree", 0);
                    resultIntent.putExtras(bundle);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA:
                // A cancelled capture leaves the picker open with no result set.
                if (resultCode == RESULT_OK) {
                    // cameraFilePath comes from the static field or, after recreation, from the
                    // restore in onCreate; the rotation read from the saved photo is returned
                    // along with its path.
                    int degree = Utils.readPictureDegree(cameraFilePath.getPath());
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", cameraFilePath.getPath());
                    bundle.putInt("degree", degree);
                    resultIntent.putExtras(bundle);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFilePath != null) {
            outState.putString("cameraFilePath", cameraFilePath.getPath());
        }
    }

    private void getImages() {
        // Without mounted external storage the scan is skipped, so even the camera tile is not
        // added and no progress popup appears.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();
            return;
        }
        showProgressPopup();
        new Thread(new Runnable() {

            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = ImageGalleryActivity.this.getContentResolver();
                // Rows are sorted ascending by DATE_MODIFIED, so the oldest matching photos follow
                // the camera tile first.
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"},
                        MediaStore.Images.Media.DATE_MODIFIED);
                // Clearing the list and adding the marker again keeps the camera tile first on
                // every scan.
                list.clear();
                list.add("camera");
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // This is a substring match on the whole path, with only the listed casings.
                    // For example, /DCIM/Camera/x.jpg and /Pictures/Screenshots/y.png pass, while
                    // /Download/z.jpg does not.
                    if (path.contains("Screenshots") || path.contains("screenshots") ||
                            path.contains("Camera") || path.contains("camera") ||
                            path.contains("Wallpaper") || path.contains("wallpaper") ||
                            path.contains("WeiXin") || path.contains("weiXin")) {
                        File picFile = new File(path);
                        // Entries whose file no longer exists on disk are dropped.
                        if (picFile.exists()) {
                            list.add("file://" + path);
                        }
                    }
                }
                mCursor.close();
                // Control passes to handleMessage on the main thread, where the progress popup and
                // grid can be touched.
                mHandler.sendEmptyMessage(SCAN_OK);
            }
        }).start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SCAN_OK:
                hideProgressPopup();
                adapter = new ShowImageAdapter(ImageGalleryActivity.this, list);
                mGridView.setAdapter(adapter);
                break;
        }
        // Returning false lets the Handler's own handleMessage see the message as well.
        return false;
    }
}
