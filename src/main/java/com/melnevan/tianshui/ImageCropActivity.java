/*
 * Lets the user crop an image to a square. The caller passes a file path and a rotation in degrees
 * as the uri and degree extras. Each onResume runs PicProcessTask, which writes a screen-width
 * thumbnail copy in the background and then shows it in the cropper. The rotate button adds
 * quarter turns to the view. The crop button saves the cropped square over the thumbnail path and
 * returns that path as the uri extra with RESULT_OK. thumbMap is the state these steps share: the
 * task sets it, and the crop handler writes to it and returns it.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.edmodo.cropper.CropImageView;

public class ImageCropActivity extends TopBannerActivity {

    private static final int DEFAULT_ASPECT_RATIO_VALUES = 1;
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final int ON_TOUCH = 1;
    @InjectView(R.id.ll_rotate)
    LinearLayout llRotate;
    @InjectView(R.id.ll_crop)
    LinearLayout llCrop;
    @InjectView(R.id.CropImageView)
    CropImageView cropImageView;
    String filePath;

    /**
     * thumbMap is the path of the working copy. It is null until PicProcessTask finishes, and it
     * is also the file the cropped result overwrites.
     */
    String thumbMap;

    Bitmap croppedImage;
    Context ctx;
    /**
     * degree is the incoming rotation, used only when the thumbnail is made. rotate is the user's
     * added rotation; it grows by 90 per tap without wrapping, so five taps give 450.
     */
    int degree;
    int rotate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_image_crop, R.string.title_activity_image_crop);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        filePath = getIntent().getStringExtra("uri");
        degree = getIntent().getIntExtra("degree", 0);
        ctx = this;
        initView();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        cropImageView.setGuidelines(ON_TOUCH);
        // Sets the aspect ratio to 1/1.
        cropImageView.setFixedAspectRatio(true);
        // The 1:1 ratio is applied through a post delayed 1500 ms on the main thread, not right
        // away; fixed-ratio mode is already on from the line above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
            }
        }, 1500);

        llRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate += ROTATE_NINETY_DEGREES;
                // This turns the view itself; the same accumulated angle reaches the saved file as
                // the last argument of saveBitmapToSDCard.
                cropImageView.setRotation(rotate);
            }
        });
        llCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                croppedImage = cropImageView.getCroppedImage();
                // Only the width is checked, which matches the fixed 1:1 crop: a 600x600 crop
                // becomes 450x450, and a 300x300 crop is saved as is.
                if (croppedImage.getWidth() > 450) {
                    croppedImage = Bitmap.createScaledBitmap(croppedImage, 450, 450, true);
                }
                // The crop is written over thumbMap. On success that same path goes back to the
                // caller; on failure a toast is shown and the screen closes without setting a
                // result.
                boolean sd = Utils.saveBitmapToSDCard(croppedImage, thumbMap, true, 80, rotate);
                if (sd) {
                    Intent resultIntent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("uri", thumbMap);
                    resultIntent.putExtras(bundle);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    SafeCloudApp.toast("保存失败");
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPostExecute or onCancelled hides this popup. The task runs on every resume, so coming
        // back to this screen rebuilds the thumbnail and reloads the cropper.
        showProgressPopup();
        PicProcessTask ProcessTask = new PicProcessTask(filePath, degree);
        ProcessTask.execute((Void) null);
    }

    public class PicProcessTask extends AsyncTask<Void, Void, Boolean> {
        private String imageFilePath;
        private int degree;

        PicProcessTask(String imageFilePath, int degree) {
            this.imageFilePath = imageFilePath;
            this.degree = degree;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The screen width in pixels and the incoming degree are passed to the thumbnail save,
            // and the returned path becomes thumbMap.
            thumbMap = Utils.saveThumbBitmapToSDCard(imageFilePath, Utils.CACHE_FOLDER, dm.widthPixels, degree);
            // The result is always true; only thumbMap carries the outcome of the save.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            hideProgressPopup();
            if (success) {
                // Decoding runs on the main thread once the background write is done; this is the
                // first image the cropper receives.
                cropImageView.setImageBitmap(BitmapFactory.decodeFile(thumbMap));
            }
        }

        @Override
        protected void onCancelled() {
            hideProgressPopup();
        }
    }
}
