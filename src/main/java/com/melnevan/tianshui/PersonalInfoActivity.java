/*
 * Shows and edits the signed-in user's profile (avatar, name, gender, phone, post, work times and
 * description), read from getMyInfo() in setDetailInfo once ButterKnife has bound the views in
 * onCreate. Edits to the name field and changes in the gender radio group run through isSaveable,
 * which turns the Save button white and clickable or grey and inert. Save, or leaving with unsaved
 * changes, leads to attemptEditMyInfo; it sends only the changed fields and, on success, updates
 * the cached profile. Choosing an avatar goes from the gallery to the crop screen to uploadImg. A
 * Bluetooth LE scan, driven by BleScanHandler messages, looks for a device whose name carries a
 * set prefix and signs in with the last saved location.
 */
package com.melnevan.tianshui;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.model.LatLng;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.location.LocationService;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.FileUtils;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.http.Header;

/**
 * The annotation only silences API-level lint for the BLE calls. onCreate and the rl_bt_sign click
 * still check SDK_INT before they use them.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PersonalInfoActivity extends TopBannerActivity {

    /**
     * These are request codes for startActivityForResult, told apart in onActivityResult.
     * REQUEST_ENABLE_BT (4), declared further down, must stay distinct from them.
     */
    private static final int GET_IMAGE = 0x0;
    private static final int SELECT_AREA_CODE = 0x1;
    private static final int CHANGEPHONE = 0x2;
    private static final int IMAGE_CROP = 0x3;
    @InjectView(R.id.img_user_avatar)
    ImageView imgUserAvatar;
    @InjectView(R.id.edt_user_name)
    EditText edtUserName;
    @InjectView(R.id.txt_user_tel)
    TextView txtUserTel;
    @InjectView(R.id.txt_post)
    TextView txtPost;
    @InjectView(R.id.txt_start_time)
    TextView txtStartTime;
    @InjectView(R.id.txt_end_time)
    TextView txtEndTime;
    @InjectView(R.id.txt_user_depict)
    TextView txtDepict;
    @InjectView(R.id.toggle_steal)
    ToggleButton tgl_steal;
    @InjectView(R.id.rl_my_QRCode)
    RelativeLayout rlMyQRCode;
    @InjectView(R.id.rl_modify_pwd)
    RelativeLayout rlModifyPwd;
    @InjectView(R.id.radio_user_gender)
    RadioGroup rgUserGender;
    @InjectView(R.id.radio_user_male)
    RadioButton rbtUserMale;
    @InjectView(R.id.radio_user_female)
    RadioButton rbtUserFemale;
    @InjectView(R.id.rl_query_track)
    RelativeLayout rlHistoryTrack;
    @InjectView(R.id.rl_data_statistic)
    RelativeLayout rlDataStatistic;
    /**
     * Holds the gender currently chosen in the radio group: "1" for male, "0" for female, as set
     * by the group's listener. isSaveable and attemptEditMyInfo compare it with the stored
     * guaGender, and a successful save writes it back to the profile.
     */
    private String gender = "1";
    /**
     * Holds the avatar path. setDetailInfo loads it from the stored cAvatar, and a successful
     * upload replaces it with the server's result, which is then sent as cAvatar and cached.
     */
    private String tRcode;

    /**
     * Request code for the system enable-Bluetooth prompt. Whether that prompt is open is saved
     * under SAVED_PENDING_REQUEST_ENABLE_BT so that a re-created activity keeps the flag.
     */
    private static final int REQUEST_ENABLE_BT = 0x4;
    private static final String SAVED_PENDING_REQUEST_ENABLE_BT = "PENDING_REQUEST_ENABLE_BT";
    /**
     * Message codes for BleScanHandler. A scan stops at the latest SCAN_INTERVAL_MS, that is 5000
     * ms, after it starts.
     */
    private static final int START_SCAN = 0;
    private static final int STOP_SCAN = 1;
    private static final int SCAN_INTERVAL_MS = 5000;

    /**
     * Created in onCreate only on API 18 and above, so it stays null on older systems. startLeScan
     * and stopLeScan receive this same instance, which is what lets the stop match the running
     * scan.
     */
    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * Filled just before the first START_SCAN is queued. Until then the handler's null checks make
     * both scan messages do nothing.
     */
    private BluetoothAdapter btAdapter;
    private BluetoothManager btManager;


    /**
     * Scan state shared by the scan callback and BleScanHandler. isScanning stops a second start
     * and a stop without a running scan. isFound chooses between signIn and the not-near popup.
     * bleDeviceMd5 holds the device name minus its prefix and is sent as deviceId.
     */
    private boolean isFound = false;
    private boolean isScanning = false;
    private String bleDeviceMd5;

    /**
     * True while the enable-Bluetooth prompt is open. The rl_bt_sign click sets it,
     * onActivityResult clears it for REQUEST_ENABLE_BT whatever the user chose, and onCreate
     * restores it from saved state.
     */
    private boolean pendingRequestEnableBt = false;

    /**
     * The handler is built in the constructor, not in onCreate, so scanHandler exists as soon as
     * the instance does. It reaches the activity only through a weak reference.
     */
    public PersonalInfoActivity() {
        scanHandler = new BleScanHandler(new WeakReference<PersonalInfoActivity>(this));
    }

    public BleScanHandler scanHandler;

    /**
     * Runs the scan on the looper of the thread that built the activity. START_SCAN begins an LE
     * scan and schedules a STOP_SCAN after SCAN_INTERVAL_MS. STOP_SCAN, whether from that timer or
     * from the callback on a match, ends the scan and acts on what was found.
     */
    public class BleScanHandler extends Handler {

        private WeakReference<PersonalInfoActivity> weakReference;

        public BleScanHandler(WeakReference<PersonalInfoActivity> hostActivity) {
            this.weakReference = hostActivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the activity has been collected, messages are ignored.
            PersonalInfoActivity activity = weakReference.get();
            if (null != activity) {
                // Removes queued copies of the message being handled, so each is processed once.
                // For example, when a match sends its own STOP_SCAN, the timed STOP_SCAN still
                // waiting in the queue is removed and the stop work does not run twice.
                if (msg.what == STOP_SCAN && activity.scanHandler.hasMessages(STOP_SCAN)) {
                    activity.scanHandler.removeMessages(STOP_SCAN);
                }
                if (msg.what == START_SCAN && activity.scanHandler.hasMessages(START_SCAN)) {
                    activity.scanHandler.removeMessages(START_SCAN);
                }
                switch (msg.what) {
                    case START_SCAN:
                        Logger.i("ble start");
                        // Ignored while a scan runs or while btAdapter is unset. The found flag
                        // and the device id are cleared before the scan begins, so an earlier
                        // match cannot carry over into this one.
                        if (!isScanning && null != btAdapter) {
                            showProgressPopup();
                            isFound = false;
                            bleDeviceMd5 = "";
                            btAdapter.startLeScan(leScanCallback);
                            isScanning = true;
                            // Timeout: if no matching device appears within 5000 ms, this message
                            // ends the scan with isFound still false, and the not-near popup is
                            // shown.
                            scanHandler.sendEmptyMessageDelayed(STOP_SCAN, SCAN_INTERVAL_MS);
                        }
                        break;
                    case STOP_SCAN:
                        Logger.i("ble stop");
                        // Sign-in, or the not-near popup, runs only for the STOP_SCAN that ends
                        // an active scan.
                        if (isScanning && null != btAdapter) {
                            hideProgressPopup();
                            btAdapter.stopLeScan(leScanCallback);
                            isScanning = false;
                            if (isFound) {
                                signIn();
                            } else {
                                showInfoPopup(getString(R.string.you_are_not_near_loacation), null);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Re-checks isSaveable on every change to the name field and styles Save to match. The gender
     * listener does the same, so both edits keep the button in step.
     */
    TextWatcher modifyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isSaveable()) {
                setRightText(R.string.save, R.color.bg_white);
                setRightClickable(true);
            } else {
                setRightText(R.string.save, R.color.text_grey);
                setRightClickable(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.inject must come before initView and setDetailInfo, because both use the
        // bound view fields.
        setActivityView(R.layout.activity_personal_info, R.string.title_activity_personal_info);
        super.onCreate(savedInstanceState);
        L.i("onCreate");
        ButterKnife.inject(PersonalInfoActivity.this);
        if (savedInstanceState != null) {
            // Restores the pending-prompt flag that onSaveInstanceState stored, so a re-created
            // activity does not open a second enable-Bluetooth prompt.
            pendingRequestEnableBt = savedInstanceState.getBoolean(SAVED_PENDING_REQUEST_ENABLE_BT, false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Accepts any device whose advertised name contains the prefix. The device id
                    // is the name with its first prefix-length characters dropped. For example,
                    // the prefix followed by "abc" gives bleDeviceMd5 "abc".
                    if (device.getName() != null && device.getName().contains("melnevan://")) {
                        isFound = true;
                        bleDeviceMd5 = device.getName().substring("melnevan://".length());
                        // Ends the scan at once instead of waiting for the timeout. The handler
                        // then drops the timed STOP_SCAN that is still queued.
                        scanHandler.sendEmptyMessage(STOP_SCAN);
                    }
                }
            };
        }

        initView(); //初始化基本参数
        setDetailInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //启动定位服务
        Intent intent = new Intent(activity, LocationService.class);
        // The service is started again on every resume. signIn reads the last location from
        // PrefsUtils and only shows a wait message when none is saved.
        startService(intent);
    }

    /**
     * Maps the toggle to the invisibility type. Unchecked sends type "1" and sets iShowFlag to 1;
     * checked sends "2" and sets flag 2. This matches how initView sets the toggle from the flag.
     * The local flag and the cache are updated without waiting for the request, which is given no
     * listener.
     */
    private void setSteal(boolean is) {
        if (!is) {
            getMyInfo().setIShowFlag(1);
            executeRequest("user/setInvisible.action", new ApiParams().with("type", "1"), 0, null);
        } else {
            getMyInfo().setIShowFlag(2);
            executeRequest("user/setInvisible.action", new ApiParams().with("type", "2"), 0, null);
        }
        SafeCloudApp.getmCache().saveCacheUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The profile is written as JSON under "myInfo" only when one exists. The pending
        // Bluetooth flag is always written.
        super.onSaveInstanceState(outState);
        //Keep the personal information when the system kill this activity
        L.i("Save Instance");
        if (getMyInfo() != null) {
            L.i("Save Instance: " + JSON.toJSONString(getMyInfo()));
            outState.putString("myInfo", JSON.toJSONString(getMyInfo()));
        }
        outState.putBoolean(SAVED_PENDING_REQUEST_ENABLE_BT, pendingRequestEnableBt);
    }

    /**
     * Back is handled on key up. With unsaved changes a two-button popup appears: one button
     * finishes the screen, the other calls attemptEditMyInfo. Without changes the screen simply
     * finishes. Menu is consumed by returning true, and every other key goes to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSaveable()) {
                showInfoTwoBtnPopup(getString(R.string.you_have_modified_info_not_saved), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                attemptEditMyInfo();
                            }
                        }, true);
            } else {
                finish();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // the menu key is consumed
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        // Does the same as the back key, but first hides the keyboard so the popup is not hidden
        // behind it.
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSaveable()) {
                    Utils.hideInput(activity);  //隐藏键盘
                    showInfoTwoBtnPopup(getString(R.string.you_have_modified_info_not_saved), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attemptEditMyInfo();
                        }
                    }, true);
                } else {
                    finish();
                }
            }
        });

        showRightText();
        // Save starts grey. The name watcher and the gender listener make it clickable only while
        // isSaveable returns true.
        setRightText(R.string.save, R.color.text_grey);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideInput(PersonalInfoActivity.this);  //隐藏键盘
                // Asks for confirmation first. The confirm button greys and disables Save before
                // calling attemptEditMyInfo, which re-enables it when no field changed, when the
                // request answers, and when the request fails.
                showInfoTwoBtnPopup(getString(R.string.pls_confirm_modify_personal_info), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        setRightClickable(false);
                        setRightText(R.string.save, R.color.text_grey);
                        attemptEditMyInfo();
                    }
                });
            }
        });

        // These views are sent to onClick, which switches on the view id. rl_avatar is looked up
        // directly because no field is bound to it.
        imgUserAvatar.setOnClickListener(this);
        rlModifyPwd.setOnClickListener(this);
        rlMyQRCode.setOnClickListener(this);
        findViewById(R.id.rl_avatar).setOnClickListener(this);
        rlDataStatistic.setOnClickListener(this);
        rlHistoryTrack.setOnClickListener(this);
        edtUserName.addTextChangedListener(modifyWatcher);
        L.i("show flag:" + getMyInfo().getIShowFlag());
        // An iShowFlag of 1 leaves the toggle unchecked, and any other value checks it. The toggle
        // is set before its listener is attached, so setting it here does not call setSteal or
        // send a request.
        if (getMyInfo().getIShowFlag() == 1) {
            tgl_steal.setChecked(false);
        } else {
            tgl_steal.setChecked(true);
        }

        tgl_steal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setSteal(isChecked);
            }
        });
        rgUserGender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Records "1" or "0" and highlights the chosen button's text, then restyles Save
                // the same way the name watcher does.
                if (checkedId == rbtUserMale.getId()) {
                    gender = "1";
                    rbtUserFemale.setTextColor(getResources().getColor(R.color.text_grey));
                    rbtUserMale.setTextColor(getResources().getColor(R.color.text_black));
                } else if (checkedId == rbtUserFemale.getId()) {
                    gender = "0";
                    rbtUserMale.setTextColor(getResources().getColor(R.color.text_grey));
                    rbtUserFemale.setTextColor(getResources().getColor(R.color.text_black));
                }
                if (isSaveable()) {
                    setRightText(R.string.save, R.color.bg_white);
                    setRightClickable(true);
                } else {
                    setRightText(R.string.save, R.color.text_grey);
                    setRightClickable(false);
                }
            }
        });
    }

    /**
     * Reports whether the name or gender differs from the stored profile. Gender counts as changed
     * only when a stored gender exists and differs. The name checks can then overwrite that
     * result: an empty field gives false even if the gender changed. For example, with stored name
     * "x" and gender "1": field "" and gender "0" gives false; field "xy" gives true; field "x"
     * and gender "0" stays true from the gender check.
     */
    private boolean isSaveable() {
        if (null == getMyInfo()) {
            return false;
        }

        boolean isChange = false;

        if (getMyInfo().getGuaGender() != null && !getMyInfo().getGuaGender().equals(gender)) {
            isChange = true;
        }

        if (TextUtils.isEmpty(edtUserName.getText().toString()) && TextUtils.isEmpty(getMyInfo().getCName())) {
            isChange = false;
        } else {
            if (!TextUtils.isEmpty(edtUserName.getText().toString()) && TextUtils.isEmpty(getMyInfo().getCName())) {
                isChange = true;
            } else if (TextUtils.isEmpty(edtUserName.getText().toString()) && !TextUtils.isEmpty(getMyInfo().getCName())) {
                isChange = false;
            } else if (!getMyInfo().getCName().equals(edtUserName.getText().toString())) {
                isChange = true;
            }
        }

        return isChange;
    }

    /**
     * Follows the same comparisons as isSaveable but builds the request, putting each changed
     * field into params. An empty name field stops with a prompt to enter a name. Only when
     * something changed is the id added and user/modifyUserInfo.action sent.
     */
    private void attemptEditMyInfo() {
        ApiParams params = new ApiParams();
        boolean isChange = false;

        if (getMyInfo().getGuaGender() != null && !getMyInfo().getGuaGender().equals(gender)) {
            params.put("guaGender", gender);
            isChange = true;
        }

        if (TextUtils.isEmpty(edtUserName.getText().toString()) && TextUtils.isEmpty(getMyInfo().getCName())) {
            // Both names are empty: only the prompt is shown and no request is sent.
            showInfoPopup(getString(R.string.pls_input_your_name), null);
        } else {
            if (!TextUtils.isEmpty(edtUserName.getText().toString()) && TextUtils.isEmpty(getMyInfo().getCName())) {
                params.put("cName", edtUserName.getText().toString());
                isChange = true;
            } else if (TextUtils.isEmpty(edtUserName.getText().toString()) && !TextUtils.isEmpty(getMyInfo().getCName())) {
                // The field was cleared but a name is stored. That is refused here rather than
                // sent as an empty name.
                showInfoPopup(getString(R.string.pls_input_your_name), null);
                return;
            } else if (!getMyInfo().getCName().equals(edtUserName.getText().toString())) {
                params.put("cName", edtUserName.getText().toString());
                isChange = true;
            }

            if (!isChange) {
                // Nothing differs. Save is re-enabled because the confirm button disabled it
                // before this call.
                showInfoPopup(getString(R.string.device_detail_has_not_changed), null);
                setRightClickable(true);
                setRightText(R.string.save, R.color.bg_white);
            } else {
                params.put("id", getMyInfo().getId());
                executeRequest("user/modifyUserInfo.action", params, 0, new Response.Listener<APIResult>() {
                            @Override
                            public void onResponse(APIResult result) {
                                setRightClickable(true);
                                setRightText(R.string.save, R.color.bg_white);
                                if (result == null) {
                                    showInfoPopup(getString(R.string.data_null), null);
                                } else if (result.state == 0 || result.state == 2) {
                                    SafeCloudApp.toast(result.message);
                                    // On state 0 or 2, both the current field and the current
                                    // gender are written to the cached profile, even if only one
                                    // of them was sent, and then the screen closes.
                                    TopBannerActivity.getMyInfo().setCName(edtUserName.getText().toString());
                                    TopBannerActivity.getMyInfo().setGuaGender(gender);
                                    SafeCloudApp.getmCache().saveCacheUserInfo();
                                    finish();
                                } else if (result.state == 1) {
                                    // A state-1 answer is acted on only when requestTime is later
                                    // than getMyLoginTime(). With code 100 the user is told to log
                                    // in again, and 2 seconds later the login is cleared and
                                    // LoginActivity opens. Any other code shows the server
                                    // message. signIn and uploadImg follow the same rules.
                                    if (requestTime > getMyLoginTime()) {
                                        if (result.code == 100) {
                                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                            new android.os.Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.clearLoginInfo();
                                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }, 2 * 1000);
                                        } else {
                                            showInfoPopup(result.message, null);
                                        }
                                    }
                                } else {
                                    showInfoPopup(getString(R.string.data_null), null);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                L.handleException(volleyError);
                                SafeCloudApp.toast(R.string.network_failed);
                                setRightClickable(true);
                                setRightText(R.string.save, R.color.bg_white);
                            }
                        }
                );
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case GET_IMAGE:
                if (resultCode == RESULT_OK && data != null) {
                    // The picked image and its turn are passed on to cropping. Only the cropped result
                    // reaches IMAGE_CROP and the upload.
                    String pickPicture = data.getExtras().getString("uri");
                    Intent startImageCrop = new Intent(activity, ImageCropActivity.class);
                    startImageCrop.putExtra("uri", pickPicture);
                    startImageCrop.putExtra("degree", data.getExtras().getInt("degree"));
                    startActivityForResult(startImageCrop, IMAGE_CROP);
                }
                break;
            case IMAGE_CROP:
                // The cropped file is shown right away as an 86 dp circle, then uploaded. The
                // shown avatar does not wait for the upload or its result.
                if (resultCode == RESULT_OK && data != null) {
                    String cameraPic = data.getExtras().getString("uri");
                    Picasso.with(this).load(Uri.fromFile(new File(cameraPic)))
                            .resize(Utils.dp2px(PersonalInfoActivity.this, 86), Utils.dp2px(PersonalInfoActivity.this, 86))
                            .transform(new CircleTransformation())
                            .placeholder(R.drawable.avatar_default)
                            .error(R.drawable.avatar_default)
                            .noFade()
                            .into(imgUserAvatar);
                    uploadImg(cameraPic);
                }
                break;
            case REQUEST_ENABLE_BT:
                // Cleared whatever the user chose in the prompt. No scan starts from here, so the
                // sign-in click has to be pressed again once Bluetooth is on.
                pendingRequestEnableBt = false;
                break;
            case CHANGEPHONE:
                if (resultCode == RESULT_OK) {
                    // Only the displayed number changes, taken from the newPhone extra. The cached
                    // profile is left alone here.
                    txtUserTel.setText(data.getExtras().getString("newPhone"));
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View view) {
        // The base class sees every click first; then the view id picks the action.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rl_query_track:
                Intent intent = new Intent(activity, TrackMapActivity.class);
                intent.putExtra("id", getMyInfo().getId());
                intent.putExtra("name", getMyInfo().getCName());
                // The track screen gets the user's id and name and the current time, formatted as
                // yyyy-MM-dd HH:mm:ss.
                intent.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
                startActivity(intent);
                break;
            case R.id.img_user_avatar:
                Intent startImageViewIntent = new Intent(PersonalInfoActivity.this, ImageViewActivity.class);
                // With no stored avatar, the viewer opens without an imagePath extra.
                if (!TextUtils.isEmpty(getMyInfo().getCAvatar())) {
                    startImageViewIntent.putExtra("imagePath", getMyInfo().getCAvatar());
                }
                startActivity(startImageViewIntent);

                overridePendingTransition(R.anim.image_activity_open, R.anim.image_activity_close);
                break;
            case R.id.rl_avatar:
                Intent startIntent = new Intent(this, ImageGalleryActivity.class);
                startActivityForResult(startIntent, GET_IMAGE);
                break;
            case R.id.rl_my_QRCode:
                startActivity(new Intent(this, MyQRCodeActivity.class));
                overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
                break;
            case R.id.rl_bt_sign:
                // Sign-in needs API 18, an adapter and the BLE feature. If Bluetooth is off and no
                // prompt is pending, the system prompt opens and the scan is left for a later
                // click. In every other case the scan starts, including while a prompt is still
                // pending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

                    if (mBluetoothAdapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        SafeCloudApp.toast(R.string.your_mobile_dont_support_BLE);
                        return;
                    }
                    if (!mBluetoothAdapter.isEnabled() && !pendingRequestEnableBt) {
                        pendingRequestEnableBt = true;
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                    } else {
                        scanMelnevanDevice();
                    }

                } else {
                    SafeCloudApp.toast(R.string.your_android_dont_support_BLE);
                }
                break;
            case R.id.rl_sign_history:
                startActivity(new Intent(activity, SignHistoryActivity.class));
                break;
            case R.id.rl_modify_pwd:
                startActivity(new Intent(this, ModifyPwdActivity.class));
                break;
            case R.id.txt_user_tel:
                startActivityForResult(new Intent(this, ChangeMobileNumActivity.class), CHANGEPHONE);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a sign-in at the last saved location. The point from PrefsUtils is converted from
     * GCJ-02 to WGS-84 and sent with the login's stId, the scanned device id and the saved
     * address. Without a saved location it only asks the user to wait.
     */
    private void signIn() {
        // 先检查最后定位位置
        if (null != PrefsUtils.getMyLastLocation()) { //定位成功
            showProgressPopup();
            //转换为国际标准坐标再上传
            LatLng myLatLng = PrefsUtils.getMyLastLocation();
            LatLng latLng = Utils.gcj02ToWgs84(myLatLng);
            // 发送打卡
            executeRequest("signIn/saveSignIn.action",
                    new ApiParams().with("stId", getMyLoginInfo().getStId())
                            .with("lon", latLng.longitude)
                            .with("lat", latLng.latitude)
                            .with("deviceId", TextUtils.isEmpty(bleDeviceMd5) ? "" : bleDeviceMd5)
                            .with("position", PrefsUtils.getAddress())
                    , 0,
                    new Response.Listener<APIResult>() {
                        @Override
                        public void onResponse(APIResult result) {
                            // Closes the progress popup opened above on any answer. States 0 and 2
                            // only show a toast; there is nothing to update locally.
                            hideProgressPopup();
                            if (result == null) {
                                showInfoPopup(getString(R.string.data_null), null);
                            } else if (result.state == 0 || result.state == 2) {
                                SafeCloudApp.toast(result.message);
                            } else if (result.state == 1) {
                                if (requestTime > getMyLoginTime()) {
                                    if (result.code == 100) {
                                        showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                        new android.os.Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MainActivity.clearLoginInfo();
                                                Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }, 2 * 1000);
                                    } else {
                                        showInfoPopup(result.message, null);
                                    }
                                }
                            } else {
                                showInfoPopup(getString(R.string.data_null), null);
                            }
                        }
                    }
            );

        } else { //定位失败时
            showInfoPopup(getString(R.string.pls_wait_get_address), null);
        }
    }

    /**
     * Looks up the adapter again each time before queuing START_SCAN, so the handler uses a
     * current btAdapter. The handler itself refuses a second start while a scan runs.
     */
    private void scanMelnevanDevice() {
        btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();

        scanHandler.sendEmptyMessage(START_SCAN);
    }

    //上传头像
    private void uploadImg(String imageUrl) {
        RequestParams params = new RequestParams();
        try {
            // If the file is missing, a toast appears and nothing is posted.
            FileUtils.saveResizedBitmap(activity, Uri.parse(imageUrl), "image0");
            params.put("filedata", new File(Utils.CACHE_FOLDER, "image0"));
        } catch (FileNotFoundException e) {
            L.handleException(e);
            SafeCloudApp.toast(R.string.cant_find_picture);
            return;
        }
        HomeClient.doPost("upload/uploadImg.action", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The progress popup covers only the upload request. onFinish closes it after
                // success or failure, before the follow-up profile request has answered.
                super.onStart();
                showProgressPopup();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                L.d(new String(responseBody));
                APIResult apiResult = JSON.parseObject(new String(responseBody), APIResult.class);
                if (apiResult == null) {
                    SafeCloudApp.toast(R.string.data_null);
                } else if (apiResult.state == 0) {
                    SafeCloudApp.toast(apiResult.message);
                } else if (apiResult.state == 1) {
                    SafeCloudApp.toast(apiResult.message);
                } else if (apiResult.state == 2 && apiResult.result != null) {
                    SafeCloudApp.toast(apiResult.message);
                    tRcode = apiResult.result;
                    L.i("debug: " + getMyInfo().getId() + " tRcode: " + tRcode);
                    executeRequest("user/modifyUserInfo.action",
                            new ApiParams().with("id", getMyInfo().getId()).with("cAvatar", tRcode),
                            0, new Response.Listener<APIResult>() {
                                @Override
                                public void onResponse(APIResult result) {
                                    if (result == null) {
                                        showInfoPopup(getString(R.string.data_null), null);
                                    } else if (result.state == 0 || result.state == 2) {
                                        SafeCloudApp.toast(result.message);
                                        getMyInfo().setCAvatar(tRcode);
                                        getMyLoginInfo().setCAvatar(tRcode);
                                        SafeCloudApp.getmCache().saveCacheUserInfo();
                                    } else if (result.state == 1) {
                                        if (requestTime > getMyLoginTime()) {
                                            if (result.code == 100) {
                                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                                new android.os.Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        MainActivity.clearLoginInfo();
                                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }, 2 * 1000);
                                            } else {
                                                showInfoPopup(result.message, null);
                                            }
                                        }
                                    } else {
                                        showInfoPopup(getString(R.string.data_null), null);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    L.handleException(volleyError);
                                    SafeCloudApp.toast(R.string.network_failed);
                                    setRightClickable(true);
                                }
                            }
                    );
                } else {
                    SafeCloudApp.toast(R.string.data_null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideProgressPopup();
            }
        });
    }

    /**
     * Fills the views from getMyInfo(). The avatar shows the default drawable until Picasso loads
     * the server image. That image is requested at 86 by 86 dp through addLitSuffix on the image
     * base URL, then center-cropped and made circular.
     */
    private void setDetailInfo() {
        tRcode = getMyInfo().getCAvatar();
        imgUserAvatar.setImageResource(R.drawable.avatar_default);
        L.i(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(),
                Utils.dp2px(PersonalInfoActivity.this, 86), Utils.dp2px(PersonalInfoActivity.this, 86)));
        if (!TextUtils.isEmpty(getMyInfo().getCAvatar())) {
            Picasso.with(this).load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(),
                    Utils.dp2px(PersonalInfoActivity.this, 86), Utils.dp2px(PersonalInfoActivity.this, 86)))
                    .resize(Utils.dp2px(PersonalInfoActivity.this, 86), Utils.dp2px(PersonalInfoActivity.this, 86))
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .placeholder(R.drawable.avatar_default)
                    .error(R.drawable.avatar_default)
                    .noFade()
                    .into(imgUserAvatar);
        }

        txtDepict.setText(getMyInfo().getDepict());
        if (!TextUtils.isEmpty(getMyInfo().getEndtime())) {
            // A fixed date is put in front of the stored time, so only the time varies. The HH点mm分
            // pattern prints just its hours and minutes.
            txtEndTime.setText(Utils.getStringDate("HH点mm分", "2000-01-01 " + getMyInfo().getEndtime()));
        }
        if (!TextUtils.isEmpty(getMyInfo().getStartTime())) {
            txtStartTime.setText(Utils.getStringDate("HH点mm分", "2000-01-01 " + getMyInfo().getStartTime()));
        }
        txtPost.setText(getMyInfo().getPost());
        // A null name is shown as an empty field. isSaveable treats that the same as an empty
        // stored name, so it does not count as a change.
        edtUserName.setText(getMyInfo().getCName() == null ? "" : getMyInfo().getCName());
        // An empty gender or "1" checks the male button, and anything else checks female. When the
        // checked button changes, the group listener sets gender to match.
        if (TextUtils.isEmpty(getMyInfo().getGuaGender()) || getMyInfo().getGuaGender().equals("1")) {
            rbtUserMale.setChecked(true);
        } else {
            rbtUserFemale.setChecked(true);
        }
        txtUserTel.setText(getMyInfo().getCTel() == null ? "" : getMyInfo().getCTel());
    }
}
