/*
 * Lets the user enter a 16-character device code by typing it, by scanning a QR code or by picking
 * a Bluetooth LE device, then asks the server at device/checkDevice.action whether that code can
 * be added. A text watcher enables the banner's next-step button only at exactly 16 trimmed
 * characters. The scanner and Bluetooth screens both return through onActivityResult and fill the
 * same edit field, which fires that watcher. Tapping next disables the button until the request
 * answers, and the reply decides whether to open the device info screen, force a relogin, offer a
 * friend confirmation or close.
 */
package com.melnevan.tianshui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MelnevanScanResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.HasBondResponse;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

/**
 * 添加设备输入MD5码
 */
public class AddDeviceMd5Activity extends TopBannerActivity implements View.OnClickListener {

    /**
     * Bound by ButterKnife.inject in onCreate through the injector's inject method.
     */
    @InjectView(R.id.edt_device_num)
    EditText mEdtDeviceNum;
    @InjectView(R.id.ll_scan)
    LinearLayout mScan;
    @InjectView(R.id.ll_blue_tooth)
    LinearLayout mBlueTooth;
    /**
     * Request codes for startActivityForResult, so onActivityResult can tell a scan result from a
     * Bluetooth result.
     */
    private static final int SCAN_DEVICE = 0;
    private static final int BLUETOOTH_DEVICE = 1;

    /**
     * Exact trimmed length the watcher requires before next step becomes clickable.
     */
    private static final int DEVICE_MD5_LENGTH = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is registered before super.onCreate and views are injected after it; initView
        // uses the injected fields, so it must come last.
        setActivityView(R.layout.activity_add_device_md5, R.string.add_device);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        showRightText();
        setRightText(R.string.next_step, R.color.text_grey);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input shows a prompt and leaves next disabled; otherwise the button is
                // disabled to block further taps until a checkDeviceMd5 callback re-enables it.
                String deviceNum = mEdtDeviceNum.getText().toString().trim();
                if (TextUtils.isEmpty(deviceNum)) {
                    showInfoPopup(getString(R.string.pls_input_serial_num), null);
                    setRightClickable(false);
                } else {
                    setRightClickable(false);
                    checkDeviceMd5();
                }
            }
        });

        SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.pls_input_target_device_num));
        // Colours characters 3 to 5 of the hint orange, since the end index 6 is exclusive.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 3, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEdtDeviceNum.setHint(spannable);
        mEdtDeviceNum.addTextChangedListener(textWatcher);
        // A caller can prefill the field through the deviceId extra; the watcher is added first,
        // so setText runs it and a 16-character id enables next at once.
        String deviceId = getIntent().getStringExtra("deviceId");
        if (!TextUtils.isEmpty(deviceId)) {
            mEdtDeviceNum.setText(deviceId);
        }
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field's current text rather than s and trims it; for example 16 characters
            // plus a trailing space still count as 16 and enable next in white, while 15 or 17
            // grey it out.
            if (mEdtDeviceNum.getText().toString().trim().length() == DEVICE_MD5_LENGTH) {
                setRightClickable(true);
                setRightText(R.string.next_step, R.color.bg_white);
            } else {
                setRightClickable(false);
                setRightText(R.string.next_step, R.color.text_grey);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set on every resume; setting them again replaces the same listener.
        mScan.setOnClickListener(this);
        mBlueTooth.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first for its own banner handling.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_scan:
                startActivityForResult(new Intent(this, ScanActivity.class), SCAN_DEVICE);
                break;
            case R.id.ll_blue_tooth:
                // BLE APIs need API 18 (Jelly Bean MR2); older systems only get a toast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    SafeCloudApp.toast(R.string.your_android_dont_support_BLE);
                } else {
                    final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    // Checks if Bluetooth is supported on the device.
                    if (mBluetoothAdapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                        SafeCloudApp.toast(R.string.your_mobile_dont_support_BLE);
                    } else {
                        // Reached only when an adapter exists and the system reports the BLE
                        // feature.
                        startActivityForResult(new Intent(this, BluetoothSignActivity.class), BLUETOOTH_DEVICE);
                    }
                }
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCAN_DEVICE:
                if (resultCode == RESULT_OK) {
                    // The scanner returns the raw QR text in the userId extra.
                    String code = data.getStringExtra("userId");
                    if (code.contains("melnevan://") || code.contains("Melnevan://") || code.contains("MELNEVAN://")
                            || code.contains("MELNEVAN-ID://")) {
                        String[] split = code.split("://");
                        if (split.length < 2) {
                            SafeCloudApp.toast(R.string.scan_fail);
                        } else if (split[1].contains("GROUP-")) {
                            // A payload such as GROUP-42 passes 42 to addGroup, whatever the
                            // scheme.
                            addGroup(split[1].substring("GROUP-".length()));
                        } else {
                            if (split[0].equals("MELNEVAN-ID")) {
                                String id = split[1];
                                addApp(id, false);
                            } else if (split[0].equalsIgnoreCase("melnevan")) {
                                String md5 = split[1];
                                mEdtDeviceNum.setText(md5);
                            }
                        }
                    } else if (code.contains(HomeClient.getQRHeader())) {
                        MelnevanScanResult result = MelnevanScanResult.parse(code);
                        if (!TextUtils.isEmpty(result.getMd5())) {
                            mEdtDeviceNum.setText(result.getMd5());
                        } else if (!TextUtils.isEmpty(result.getType()) && result.getType().equals("1")) {
                            String clientId = result.getId();
                            addApp(clientId, false);
                        } else if (!TextUtils.isEmpty(result.getType()) && result.getType().equals("2")) {
                            addGroup(result.getToken());
                        }
                    } else {
                        SafeCloudApp.toast(R.string.scan_fail);
                    }
                } else {
                    // Cancelled or failed scans show the failure toast, unlike the Bluetooth
                    // branch, which ignores a non-OK result.
                    SafeCloudApp.toast(R.string.scan_fail);
                }
                break;
            case BLUETOOTH_DEVICE:
                if (resultCode == RESULT_OK) {
                    // The Bluetooth screen returns the code as deviceMd5; setting it runs the
                    // watcher just as typing would.
                    String deviceId = data.getStringExtra("deviceMd5");
                    mEdtDeviceNum.setText(deviceId);
                }

                break;
        }
    }

    // Checks the entered device MD5 with the server.
    private void checkDeviceMd5() {
        // The sn is sent trimmed and upper-cased, and the same form is passed on as the md5 extra,
        // so lower-case and upper-case input check the same device.
        executeRequest("device/checkDevice.action", new ApiParams().with("sn", mEdtDeviceNum.getText().toString().trim().toUpperCase()), 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                // Next is re-enabled on any reply, including a null one.
                setRightClickable(true);
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                    return;
                }
                // State 0, or state 2 with a non-empty result, counts as success and opens the
                // info screen with showTel false.
                if (response.state == 0 || (response.state == 2 && !TextUtils.isEmpty(response.result))) {
                    Intent intent = new Intent(activity, AddDeviceInfoActivity.class);
                    intent.putExtra("md5", mEdtDeviceNum.getText().toString().trim().toUpperCase());
                    intent.putExtra("showTel", false);
                    startActivity(intent);
                } else if (response.state == 1) {
                    // State 1 replies are acted on only when requestTime is later than the stored
                    // login time; otherwise nothing is shown.
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            // The relogin popup stays up for 2000 ms before login data is cleared
                            // and the login screen replaces this one.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else if (response.code == 302) {
                            SafeCloudApp.toast(response.message);
                            // Code 302 carries the bound user in result; its id is looked up
                            // through the file cache, and only a non-null user opens the friend
                            // confirmation with type adddirectly.
                            HasBondResponse item = JSONObject.parseObject(response.result, HasBondResponse.class);
                            SafeCloudApp.getmCache().getCacheUserInfo(activity, item.getId(), 1, new FileCache.UserInfoListener<CacheUserInfo>() {
                                @Override
                                public void onResponse(CacheUserInfo cacheUserInfo) {
                                    if (cacheUserInfo != null) {
                                        Intent intent = new Intent(activity, FriendConfirmActivity.class);
                                        intent.putExtra("userInfo", JSON.toJSONString(cacheUserInfo));
                                        intent.putExtra("type", "adddirectly");
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            // Any other state 1 code shows the server message and closes the
                            // screen.
                            SafeCloudApp.toast(response.message);
                            finish();
                        }
                    }
                } else {
                    // Any state other than 0, 1 or 2, or state 2 with an empty result, is shown as
                    // empty data.
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are logged and toasted, and next is made tappable again so the
                // user can retry.
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                setRightClickable(true);
            }
        });
    }

}
