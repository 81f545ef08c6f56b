/*
 * Collects a name, and optionally a phone number, for a device whose serial arrives in the "md5"
 * extra, and registers it with the server. The user picks the elder, child or pet tile; this sets
 * mType and the label of the name field, and mType then decides whether the name is sent as name
 * or nickname. A shared TextWatcher enables and colours the Complete button as the fields fill,
 * and the button's click handler checks the same fields again before calling attemptSaveDevice.
 * The server reply either opens FriendListActivity, forces a new login, or shows a message.
 */
package com.melnevan.tianshui;

import android.content.Intent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

public class AddDeviceInfoActivity extends TopBannerActivity implements View.OnClickListener {

    @InjectView(R.id.rl_elder_device)
    RelativeLayout mElderDevice;
    @InjectView(R.id.rl_child_device)
    RelativeLayout mChildDevice;
    @InjectView(R.id.rl_pet_device)
    RelativeLayout mPetDevice;
    @InjectView(R.id.rl_car_device)
    RelativeLayout mCarDevice;

    @InjectView(R.id.edt_device_name)
    EditText mEdtDeviceName;
    @InjectView(R.id.txt_device_name)
    TextView mTxtDeviceName;

    @InjectView(R.id.edt_device_tel)
    EditText mEdtDeviceTel;
    @InjectView(R.id.rl_device_tel)
    RelativeLayout rlDeviceTel;

    private static final int SCAN_DEVICE = 0;
    private static final int BLUETOOTH_DEVICE = 1;

    /**
     * These values are sent as regType; mType starts at ADD_ELDER to match the elder tile that
     * initView selects.
     */
    private static final int ADD_ELDER = 1;
    private static final int ADD_CHILD = 2;
    private static final int ADD_PET = 3;
    private static final int ADD_CAR = 4;
    /**
     * Read once from the "showTel" extra. When it is true, the phone row is shown, watched and
     * required, and its value is sent as tel.
     */
    private boolean isShowTel;

    private int mType = 1;
    /**
     * Serial sent as sn in the registration request; it comes from the "md5" extra and is not
     * checked here.
     */
    private String deviceMd5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_add_device_info, R.string.add_device);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        deviceMd5 = getIntent().getStringExtra("md5");
        isShowTel = getIntent().getBooleanExtra("showTel", false);
        initView();
    }


    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddDeviceInfoActivity.this.finish();
            }
        });


        showRightText();
        setRightText(R.string.complete, R.color.text_grey);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mType == ADD_CAR) {

                } else {
                    // The name is tested untrimmed while the phone is trimmed, so a name made only
                    // of spaces passes but a phone made only of spaces fails.
                    if (TextUtils.isEmpty(mEdtDeviceName.getText().toString())){
                        setRightClickable(false);
                        showInfoPopup(getString(R.string.pls_input_device_name),null);
                        return;
                    }
                    if (isShowTel) {
                        String deviceTel = mEdtDeviceTel.getText().toString().trim();
                        if (TextUtils.isEmpty(deviceTel)) {
                            showInfoPopup(getString(R.string.pls_input_device_tel),null);
                            setRightClickable(false);
                            return;
                        }
                    }
                    // The button is disabled before the request so a second tap cannot send it
                    // again; both the response listener and the error listener turn it back on.
                    setRightClickable(false);
                    attemptSaveDevice();
                }
            }
        });

        mElderDevice.setSelected(true);
        SpannableStringBuilder style = new SpannableStringBuilder(getString(R.string.pls_input_target_device_num));
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)),3,6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // One watcher serves both fields. The phone field is watched only when isShowTel is set,
        // because otherwise it plays no part in the check.
        mEdtDeviceName.addTextChangedListener(tw);

        if (isShowTel) {
            rlDeviceTel.setVisibility(View.VISIBLE);
            mEdtDeviceTel.addTextChangedListener(tw);
        } else {
            rlDeviceTel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners for the three tiles are set on every resume. The car tile gets no listener and
        // is made unclickable, so onClick never selects it.
        mElderDevice.setOnClickListener(this);
        mChildDevice.setOnClickListener(this);
        mPetDevice.setOnClickListener(this);
        mCarDevice.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        // Each case marks only the tapped tile as selected, sets the label (nick_name for pets,
        // name otherwise) and stores the matching type; any other id goes to default and changes
        // nothing.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_elder_device:
                mElderDevice.setSelected(true);
                mChildDevice.setSelected(false);
                mPetDevice.setSelected(false);
                mCarDevice.setSelected(false);
                mTxtDeviceName.setText(R.string.name);
                mType = ADD_ELDER;
                break;
            case R.id.rl_child_device:
                mElderDevice.setSelected(false);
                mChildDevice.setSelected(true);
                mPetDevice.setSelected(false);
                mCarDevice.setSelected(false);
                mTxtDeviceName.setText(R.string.name);
                mType = ADD_CHILD;
                break;
            case R.id.rl_pet_device:
                mElderDevice.setSelected(false);
                mChildDevice.setSelected(false);
                mPetDevice.setSelected(true);
                mCarDevice.setSelected(false);
                mTxtDeviceName.setText(R.string.nick_name);
                mType = ADD_PET;
                break;
            default:
                break;

        }
    }

    /**
     * Builds the registration form: regType as mType in text (for example "3" for a pet), sn, the
     * current user's name and phone as first contact, and guaGender fixed at "0". The entered text
     * goes in as nickname for pets or as name for elder and child, and tel is added only when the
     * phone row is shown.
     */
    private void attemptSaveDevice() {
        ApiParams params = new ApiParams();

        params.put("regType", mType + "");
        params.put("sn", deviceMd5);
        params.put("firstConName", getMyInfo().getCName());
        params.put("firstConTel", getMyInfo().getCTel());
        params.put("guaGender", "0");
        if (mType == ADD_PET) {
            params.put("nickname", mEdtDeviceName.getText().toString());
        } else if (mType == ADD_ELDER){
            params.put("name", mEdtDeviceName.getText().toString());
        } else if (mType == ADD_CHILD) {
            params.put("name", mEdtDeviceName.getText().toString());
        }

        if(isShowTel){
            params.put("tel",mEdtDeviceTel.getText().toString());
        }

        executeRequest("device/registerDevice.action", params, 0,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        setRightClickable(true);
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0 || response.state == 2) {
                            SafeCloudApp.toast(response.message);
                            Intent intent = new Intent(activity, FriendListActivity.class);
                            startActivity(intent);
                            AddDeviceInfoActivity.this.finish();
                        } else if (response.state == 1) {
                            // State-1 codes are handled only when requestTime is later than
                            // getMyLoginTime(). Code 100 shows the relogin notice and, after 2000
                            // ms, clears login data and opens LoginActivity; any other code shows
                            // the server message.
                            if (requestTime > getMyLoginTime()) {
                               if (response.code == 100) {
                                   showInfoPopup(getString(R.string.your_need_to_relogin),null);

                                   new Handler().postDelayed(new Runnable() {
                                       public void run() {

                                           MainActivity.clearLoginInfo();
                                           Intent intent = new Intent(AddDeviceInfoActivity.this.getApplication(), LoginActivity.class);
                                           startActivity(intent);
                                           AddDeviceInfoActivity.this.finish();
                                       }
                                   }, 2000);

                               } else {
                                   showInfoPopup(response.message, null);
                               }
                            }
                        } else {
                            // 没有获取到网络请求的数据
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure is logged, shown as network_failed, and the button is enabled
                // again.
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                setRightClickable(true);
            }
        });
    }

    /**
     * The watcher is created with the activity, before onCreate, but it reads isShowTel only when
     * text changes, by which time onCreate has set it.
     */
    TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The button is enabled and white when the name is non-empty and, if the phone row is
            // shown, the phone is non-empty too; otherwise it is disabled and grey. For example,
            // with isShowTel true, a name of "Ann" and an empty phone, the button stays grey.
            if (((isShowTel && !TextUtils.isEmpty(mEdtDeviceTel.getText().toString())) || !isShowTel)
                    && !TextUtils.isEmpty(mEdtDeviceName.getText().toString())) {
                setRightClickable(true);
                setRightText(R.string.complete, R.color.bg_white);
            } else {
                setRightClickable(false);
                setRightText(R.string.complete, R.color.text_grey);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
