/*
 * Lets the user write a message, attach at most nine pictures from the camera or from an album,
 * and send it to the server. Pressing send checks the text, then uploadImg uploads imgList one
 * picture at a time, each onFinish starting the next and collecting the server's names in
 * uploadedImgList. After the last picture, publish posts the text with the comma-joined names, but
 * only if every upload returned a name. imgList is shared by the grid adapter, the delete popup
 * and onActivityResult, so each change is followed by notifyDataSetChanged. Picking from an album
 * goes through AlbumActivity, then PublishImageGridActivity, whose result list is appended.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.GridSelectedAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.FileUtils;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class PublishActivity extends TopBannerActivity {
    /**
     * Request codes for onActivityResult: the camera, the album folder choice, then the picture
     * choice inside that folder, in that order.
     */
    private static final int TAKE_PICTURE = 0;
    private static final int CHOOSE_FOLDER = 1;
    private static final int CHOOSE_PIC = 2;
    /**
     * Intent key that tells PublishImageGridActivity how many pictures imgList already holds; it
     * is also used as the prefix of a log line.
     */
    public static final String EXTRA_ALREADY_SELECTED = "alreadySelected";
    public static final int TYPE_PUBLIC = 0;
    public static final int TYPE_TEAM = 1;

    @InjectView(R.id.grid_img)
    GridView gridSelectedImg;
    @InjectView(R.id.edt_publish_content)
    EditText edtContent;

    private int type;
    private GridSelectedAdapter adapter;
    private List<String> imgList = new ArrayList<>();
    /**
     * Names returned by the upload service, in upload order; cleared when the upload of index 0
     * starts.
     */
    private ArrayList<String> uploadedImgList = new ArrayList<>();
    /**
     * File the camera was told to write to; saved in the instance state so a camera result that
     * arrives after this activity is recreated still finds the file.
     */
    private String path = "";
    /**
     * Passed from the starting intent to the save request unchanged.
     */
    private String msgType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_publish, R.string.title_activity_publish);
        super.onCreate(savedInstanceState);
        // Restores the camera target file written by onSaveInstanceState.
        if (savedInstanceState != null)
            path = savedInstanceState.getString("path", path);
        // Fills gridSelectedImg and edtContent, so it has to run before initView, which uses both.
        ButterKnife.inject(this);
        // Falls back to TYPE_PUBLIC when the intent has no "type" extra.
        type = getIntent().getIntExtra("type", TYPE_PUBLIC);
        msgType = getIntent().getStringExtra("msgType");
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", path);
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
        showRightText();
        setRightText(R.string.send);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text blocks sending even when pictures are attached. With no pictures the
                // message is published at once; otherwise the upload chain starts at index 0 and
                // ends in publish.
                if (TextUtils.isEmpty(edtContent.getText().toString())) {
                    showInfoPopup(getString(R.string.pls_input_msg_content), null);
                } else if (imgList.size() == 0) {
                    publish(null);
                } else {
                    uploadImg(0);
                }
            }
        });
        // The adapter gets imgList itself, so the grid reflects every later add or remove after
        // notifyDataSetChanged.
        adapter = new GridSelectedAdapter(this, imgList);
        gridSelectedImg.setAdapter(adapter);
        gridSelectedImg.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridSelectedImg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // With 3 pictures at positions 0 to 2, the add cell is at position 3, which equals
                // imgList.size().
                if (position == imgList.size()) { //点击的是末尾的添加按钮
                    new PopupChooseImageWindows(activity, gridSelectedImg);
                } else {
                    // Hides the keyboard so it does not cover the delete popup.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtContent.getWindowToken(), 0);
                    new PopupDelImageWindows(activity, position);
                }
            }
        });
    }

    /**
     * Sends the message with stId and msgType, plus content when the text is not empty. A null or
     * empty imgStrings sends no "imgs" field.
     */
    private void publish(ArrayList<String> imgStrings) {
        ApiParams params = new ApiParams().with("stId", getMyLoginInfo().getStId()).with("msgType", msgType);
        if (!TextUtils.isEmpty(edtContent.getText().toString()))
            params.with("content", edtContent.getText().toString());
        if (imgStrings != null && imgStrings.size() > 0) {
            // Puts a comma before every name and then drops the first character, so ["a","b"]
            // becomes ",a,b" and then "a,b".
            StringBuilder stringBuilder = new StringBuilder();
            for (String item : imgStrings) {
                stringBuilder.append(",");
                stringBuilder.append(item);
            }
            stringBuilder.deleteCharAt(0);
            params.put("imgs", stringBuilder.toString());
        }
        // In the upload path the progress popup is already up from uploadImg; it is hidden here
        // once the save response arrives.
        showProgressPopup();
        executeRequest("monitoryInfo/saveMonitoryInfo.action", params, 0,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0 || response.state == 2) {
                            SafeCloudApp.toast(response.message);
                            finish();
                        } else if (response.state == 1) {
                            // The else below belongs to the code check, so when requestTime is not
                            // later than getMyLoginTime() no message is shown at all.
                            if (requestTime > getMyLoginTime())
                                if (response.code == 100) {
                                    showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                    // After 2000 ms the stored login is cleared, LoginActivity is
                                    // opened and this screen closes.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MainActivity.clearLoginInfo();
                                            Intent intent = new Intent(getApplication(),
                                                    LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 2000);
                                } else
                                    showInfoPopup(response.message, null);
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                });
    }

    /**
     * Full-screen popup at the bottom of parent offering camera, album and cancel; building the
     * object shows it at once.
     */
    public class PopupChooseImageWindows extends PopupWindow {
        public PopupChooseImageWindows(final Context mContext, View parent) {
            View view = View.inflate(mContext, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
            setWidth(LayoutParams.MATCH_PARENT);
            setHeight(LayoutParams.MATCH_PARENT);
            // Integer.MIN_VALUE as an ARGB colour is 0x80000000, a half-transparent black dimming
            // the screen behind the buttons.
            setBackgroundDrawable(new PaintDrawable(Integer.MIN_VALUE));
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();
            Button bt1 = (Button) view
                    .findViewById(R.id.item_popupwindows_camera);
            Button bt2 = (Button) view
                    .findViewById(R.id.item_popupwindows_Photo);
            Button bt3 = (Button) view
                    .findViewById(R.id.item_popupwindows_cancel);
            bt1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // photo() starts the camera with a new target file; the popup is then
                    // dismissed.
                    photo();
                    dismiss();
                }
            });
            bt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AlbumActivity.class);
                    // The album's result comes back as CHOOSE_FOLDER, and onActivityResult then
                    // opens the picture grid for that folder.
                    startActivityForResult(intent, CHOOSE_FOLDER);
                    dismiss();
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * 删除图片的弹窗
     */
    public class PopupDelImageWindows extends PopupWindow {
        /**
         * Reuses the choose-image layout with the camera button hidden and the album button
         * relabelled as delete; position is the grid index captured when the popup was opened.
         */
        public PopupDelImageWindows(Context mContext, final int position) {
            View view = View.inflate(mContext, R.layout.item_popupwindows, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
                    R.anim.push_bottom_in_2));
            setWidth(LayoutParams.MATCH_PARENT);
            setHeight(LayoutParams.MATCH_PARENT);
            setBackgroundDrawable(new PaintDrawable(Integer.MIN_VALUE));
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            // Anchored to the activity's root_content view rather than to the grid.
            showAtLocation(activity.findViewById(R.id.root_content),
                    Gravity.BOTTOM, 0, 0);
            update();
            Button bt1 = (Button) view
                    .findViewById(R.id.item_popupwindows_camera);
            Button bt2 = (Button) view
                    .findViewById(R.id.item_popupwindows_Photo);
            Button bt3 = (Button) view
                    .findViewById(R.id.item_popupwindows_cancel);
            bt1.setVisibility(View.GONE);
            bt2.setText(R.string.delete);
            bt2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // position is an int, so this is List.remove(int) and removes by index, not by
                    // value.
                    imgList.remove(position);
                    adapter.notifyDataSetChanged();
                    dismiss();
                }
            });
            bt3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * 拍照
     */
    public void photo() {
        // The target file in Utils.CACHE_FOLDER is named after the current time in milliseconds.
        // Its path is stored before launch because onActivityResult reads path to find the photo.
        Intent openCameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Utils.CACHE_FOLDER, String.valueOf(System
                .currentTimeMillis()));
        path = file.getPath();
        Uri imageUri = Uri.fromFile(file);
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, TAKE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE:
                // A photo taken while nine pictures are already held is not added.
                if (imgList.size() < 9 && resultCode == RESULT_OK) {
                    // When the stored orientation is not a multiple of 360 degrees, a rotated copy
                    // is written to path + "_rev" and path switches to it. If that write throws
                    // IOException, the original file is used.
                    if (FileUtils.readPictureDegree(path) % 360 != 0) {
                        try {
                            FileUtils.saveBitmapToSDCard(FileUtils.revitionImageSize(activity, path, FileUtils
                                    .readPictureDegree(path)), path + "_rev", true, 80);
                            path = path + "_rev";
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    imgList.add("file://" + path);
                    adapter.notifyDataSetChanged();
                }
                break;
            case CHOOSE_FOLDER:
                if (resultCode == RESULT_OK) {
                    // Forwards the folder's "imagelist" from AlbumActivity together with the
                    // current count, so the grid can apply the nine-picture limit.
                    Intent intent = new Intent(activity, PublishImageGridActivity.class);
                    intent.putExtra("imagelist", data.getSerializableExtra("imagelist"));
                    intent.putExtra(EXTRA_ALREADY_SELECTED, imgList.size());
                    startActivityForResult(intent, CHOOSE_PIC);
                }
                break;
            case CHOOSE_PIC:
                if (resultCode == RESULT_OK) {
                    List<String> pics = (List<String>) data.getSerializableExtra("imagelist");
                    // Adds pictures in order while fewer than nine are held and shows a toast for
                    // each one left over. For example, with 7 held and 4 returned, 2 are added and
                    // 2 toasts appear.
                    for (String item : pics) {
                        if (imgList.size() < 9) {
                            imgList.add("file://" + item);
                            L.i(EXTRA_ALREADY_SELECTED + item);
                        } else
                            SafeCloudApp.toast("最多选择9张图片");
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads imgList[i] after FileUtils.saveResizedBitmap writes it to cache file "image"+i.
     * onFinish runs after success or failure, so a failed upload does not stop the chain. It
     * leaves uploadedImgList short, and the final check then asks the user to try again.
     */
    private void uploadImg(final int i) {
        RequestParams params = new RequestParams();
        try {
            FileUtils.saveResizedBitmap(activity, Uri.parse(imgList.get(i)), "image" + i);
            params.put("filedata", new File(Utils.CACHE_FOLDER, "image" + i));
        } catch (FileNotFoundException e) {
            L.handleException(e);
            SafeCloudApp.toast(R.string.cant_find_picture);
            // A missing file ends the chain with no publish. Progress is hidden only when i > 0,
            // because for index 0 onStart has not yet run to show it.
            if (i > 0)
                hideProgressPopup();
            return;
        }
        HomeClient.doPost("upload/uploadImg.action", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showProgressPopup();
                // Clearing here, on the first picture only, lets a second press of send start from
                // an empty list.
                if (i == 0)
                    uploadedImgList.clear();
            }

            @Override
            public void onSuccess(final int i, final Header[] headers, final byte[] bytes) {
                APIResult response = JSONObject.parseObject(new String(bytes), APIResult.class);
                // A body that parses to null is skipped without any message, and its picture is
                // not counted.
                if (response != null) {
                    if (response == null) {
                        showInfoPopup(getString(R.string.data_null), null);
                    } else if (response.state == 0 || response.state == 2) {
                        SafeCloudApp.toast(response.message);
                        uploadedImgList.add(response.result);//将上传后的图片名字放进list
                    } else if (response.state == 1) {
                        if (requestTime > getMyLoginTime())
                            if (response.code == 100) {
                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.clearLoginInfo();
                                        Intent intent = new Intent(getApplication(),
                                                LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 2000);
                            } else
                                showInfoPopup(response.message, null);
                    } else {
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                SafeCloudApp.toast(R.string.network_failed);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // With 3 pictures where the second upload failed, at i == 2 uploadedImgList holds
                // 2 names, not 3, so the try-again popup is shown instead of publishing.
                if (i == imgList.size() - 1) {//如果所有图片上传结束
                    if (uploadedImgList.size() == imgList.size())
                        publish(uploadedImgList);//执行最后发布步骤
                    else {
                        hideProgressPopup();
                        showInfoPopup(getString(R.string.try_again), null);
                    }
                } else
                    uploadImg(i + 1);
            }
        });
    }
}
