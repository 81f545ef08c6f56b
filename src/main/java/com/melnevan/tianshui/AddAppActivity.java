/*
 * Lets the user add a contact in three ways: typing a mobile number, scanning a QR code, or
 * opening the contact list. A typed number is checked with Utils.isCellPhone and sent to the user
 * lookup endpoint. The reply decides between showing an error, forcing a new login, opening
 * FriendConfirmActivity with the found user, or offering an SMS download invite through
 * sendDownloadSMS. Scanned text comes back through onActivityResult under the CAMERA_SCAN request
 * code, where it is split into a scheme and a payload before being handed to addApp or addGroup.
 */
package com.melnevan.tianshui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MelnevanScanResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;

import java.util.List;

public class AddAppActivity extends TopBannerActivity {

    /**
     * These fields are filled by the generated injector, so they can only be used after
     * ButterKnife.inject in onCreate.
     */
    @InjectView(R.id.edt_app_num)
    EditText mEdtAppNum;
    @InjectView(R.id.ll_scan)
    LinearLayout mLlScan;
    @InjectView(R.id.ll_contact)
    LinearLayout mLlContact;

    /**
     * Request code passed to startActivityForResult for ScanActivity and matched again in
     * onActivityResult.
     */
    private final static int CAMERA_SCAN = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setActivityView runs before super.onCreate and ButterKnife.inject runs after it, so the
        // injected fields exist by the time InitView reads them.
        setActivityView(R.layout.activity_add_app, R.string.title_activity_add_app);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        InitView();
    }

    private void InitView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showRightText();
        setRightText(R.string.next_step, R.color.bg_white);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The trimmed text is validated before any request is made; an invalid number
                // shows error_tel and sends nothing.
                if (!Utils.isCellPhone(mEdtAppNum.getText().toString().trim())) {
                    AddAppActivity.this.showInfoPopup(AddAppActivity.this.getString(R.string.error_tel),
                            null);
                    return;
                }

                getTargetDetailFromPhoneNum(mEdtAppNum.getText().toString().trim());
            }
        });

        mLlScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddAppActivity.this, ScanActivity.class);
                // ScanActivity returns the decoded text in the result extra "userId".
                startActivityForResult(intent, CAMERA_SCAN);
            }
        });
        
        mLlContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, ContactListActivity.class));
			}
		});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_SCAN:
                if (resultCode == Activity.RESULT_OK) {

                    String deviceMd5 = data.getStringExtra("userId");
                    if(deviceMd5.contains("melnevan://") || deviceMd5.contains("Melnevan://")  || deviceMd5.contains("MELNEVAN://") || deviceMd5.startsWith("MELNEVAN-ID://") ) {
                        String[] str = deviceMd5.split("://");
                        if(str.length < 2) {
                            SafeCloudApp.toast(R.string.scan_fail);
                        } else if(str[1].contains("GROUP-")) {
                            addGroup(str[1].substring("GROUP-".length()));
                        } else if(str[0].equals("MELNEVAN-ID")) {
                            addApp(str[1], false);
                        } else if(str[0].equalsIgnoreCase("melnevan")) {
                            SafeCloudApp.toast(R.string.scan_fail);
                            return;
                        }

                    } else if (deviceMd5.contains(HomeClient.getQRHeader())) {
                        MelnevanScanResult scanResult =  MelnevanScanResult.parse(deviceMd5);
                        if (!TextUtils.isEmpty(scanResult.getMd5())) {
                            SafeCloudApp.toast(R.string.scan_fail);
                        } else {
                            if (!TextUtils.isEmpty(scanResult.getType()) && scanResult.getType().equals("1")) {
                                addApp(scanResult.getId(),false);
                            } else if (!TextUtils.isEmpty(scanResult.getType()) && scanResult.getType().equals("2")) {
                                addGroup(scanResult.getToken());
                            }
                        }
                    } else {
                        SafeCloudApp.toast(R.string.scan_fail);
                    }
                } else {
                    // A cancelled or unsuccessful scan also reports scan_fail.
                    SafeCloudApp.toast(R.string.scan_fail);
                }
                break;
        }
    }


    /**
     * Looks up a user by phone number with type "3". A progress popup stays up until the listener
     * runs, and the listener hides it first.
     */
    private void getTargetDetailFromPhoneNum(String phoneNum) {

        showProgressPopup();
        executeRequest("user/findUserInfoV2.action",
                new ApiParams().with("accounts", phoneNum).with("type", "3"),
                1,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();
                        if (response == null) {
                            // 没有获取到网络请求的数据
                            showInfoPopup(getString(R.string.data_null), null);
                        } else {
                            if (response.state == 0) {
                                // For state 0, the server message is shown as is.
                                showInfoPopup(response.message, null);
                            } else if (response.state == 1) {
                                // Codes under state 1 are acted on only when requestTime is later
                                // than getMyLoginTime(); otherwise the reply is dropped with no
                                // message.
                                if (requestTime > getMyLoginTime()) {
                                    if (response.code == 100) {
                                        showInfoPopup(getString(R.string.your_need_to_relogin),null);
                                        // After the relogin notice, the code waits 2000 ms, then
                                        // clears stored login data, opens LoginActivity and closes
                                        // this screen.
                                        new Handler().postDelayed(new Runnable() {    
                                            public void run() {   
                                                MainActivity.clearLoginInfo();
                                                Intent intent = new Intent(AddAppActivity.this.getApplication(), LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }   
                                            }, 2000);
                                    } else if (response.code == 301){
                                        showInfoPopup(getString(R.string.you_cant_add_device_num), null);
                                    } else {
                                        // Any other state-1 code offers to invite the number by
                                        // SMS through a two-button popup; its confirm button
                                        // closes the popup and calls sendDownloadSMS.
                                        if (!TextUtils.isEmpty(phoneNum)) {
                                            showInfoTwoBtnPopup(getString(R.string.invite_friend_to_download),
                                                    null,null, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            hideInfoTwoBtnPopup();
                                                            sendDownloadSMS(phoneNum);
                                                        }
                                                    },true);
                                        }

                                    }

                                }
                            } else if (response.state == 2 && !TextUtils.isEmpty(response.result)) {
                                // State 2 with a result holds a JSON array of CacheUserInfo. Only
                                // the first entry is used: it is serialized back to JSON for
                                // FriendConfirmActivity with type "confirmInfo", and this screen
                                // then finishes. An empty array leaves the user here after the
                                // toast.
                                SafeCloudApp.toast(response.message);
                                List<CacheUserInfo> users = JSONArray.parseArray(response.result, CacheUserInfo.class);
                                if (users == null || users.size() == 0) {
                                    // do nothing
                                } else {
                                    CacheUserInfo userInfo = users.get(0);
                                    Intent intent;
                                    intent = new Intent(AddAppActivity.this, FriendConfirmActivity.class);
                                    intent.putExtra("userInfo", JSON.toJSONString(userInfo));
                                    intent.putExtra("type", "confirmInfo");
                                    startActivity(intent);
                                    AddAppActivity.this.finish();
                                }
                            } else if (response.state == 2 && TextUtils.isEmpty(response.result)){
                                // State 2 with no result skips the invite popup and opens the SMS
                                // invite straight away.
                                SafeCloudApp.toast(response.message);
                                sendDownloadSMS(phoneNum);
                            } else {
                                // Any state other than 0, 1 or 2 is reported as a user that does
                                // not exist.
                                showInfoPopup(getString(R.string.search_user_doesnt_exist), null);
                            }
                        }
                    }
                });
    }

    /**
     * Builds an invitation text containing the current user's CName and the download address from
     * HomeClient.getUpgradeApp, and opens it through OnekeyShare on its ShortMessage platform.
     */
    private void sendDownloadSMS(String tel) {
        final OnekeyShare oks = new OnekeyShare();
        oks.setText("您好，好友" + getMyInfo().getCName() + "邀请您安装平安云客户端软件，共同参与智能地理、交互分享的生活。\n"
                + "下载地址：" + HomeClient.getUpgradeApp());
        // The recipient address is set only for a non-empty tel.
        if (!TextUtils.isEmpty(tel)) {
            oks.setAddress(tel);
        }
        oks.setSilent(false);
        oks.disableSSOWhenAuthorize();
        oks.setCallback(new OneKeyShareCallback());
        oks.setPlatform("ShortMessage");
        oks.show(AddAppActivity.this);
    }

}
