package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.amap.api.maps.model.LatLng;
import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.UnreadMessage;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Side menu screen showing the user's avatar, name and unread-message icon, with entries for
 * profile, friends, history, SOS, feedback and logout.
 */
public class MenuActivity extends TopBannerActivity {


    @InjectView(R.id.img_user_avatar)
    ImageView imgAvatar;
    @InjectView(R.id.txt_user_name)
    TextView txtName;
    @InjectView(R.id.img_msg_center)
    ImageView imgMsgCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_menu, R.string.title_activity_menu);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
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
    }

    /**
     * Runs on every return to this screen, so the unread icon, avatar and name are reloaded each
     * time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getNewMessageNum();
        if (!TextUtils.isEmpty(getMyInfo().getCAvatar())) {
            // The same 86 dp size goes to both addLitSuffix and resize, so the requested image and
            // the displayed size agree.
            Picasso.with(this).load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(),
                    Utils.dp2px(MenuActivity.this, 86), Utils.dp2px(MenuActivity.this, 86)))
                    .resize(Utils.dp2px(MenuActivity.this, 86), Utils.dp2px(MenuActivity.this, 86))
                    .centerCrop().transform(new CircleTransformation())
                    .placeholder(R.drawable.avatar_default).error(R.drawable.avatar_default)
                    .noFade().into(imgAvatar);
        }
        // getCName may be null, in which case an empty name is shown.
        txtName.setText(getMyInfo().getCName()==null ? "" : getMyInfo().getCName());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_micro_power:
                // Checks run in order: help-me flag 1 wins over volunteer approval state 3, and
                // everyone else gets the normal screen.
                if (getMyInfo().getIHelpMeFlag() == 1) {
                    startActivity(new Intent(MenuActivity.this, MicroPowerForWeakActivity.class));
                } else if (getMyInfo().getIVolApproveState() == 3) {
                    startActivity(new Intent(MenuActivity.this, MicroPowerForVolunteerActivity.class));
                } else {
                    startActivity(new Intent(MenuActivity.this, MicroPowerForNormalActivity.class));
                }
                break;
            case R.id.rl_offline_map:
                startActivity(new Intent(activity, OfflineMap.class));
                break;
            case R.id.rl_avatar:
                // Visitors get a registration prompt, and confirming it opens
                // VisitorCompleteActivity. Registered users go straight to their profile.
                if (isVisitor()) {
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                } else {
                    startActivity(new Intent(activity, PersonalInfoActivity.class));
                }
                break;
            case R.id.img_qrcode:
                startActivity(new Intent(activity, MyQRCodeActivity.class));
                // Must follow startActivity so these animations apply to that transition.
                overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
                break;
            case R.id.rl_msg_center:
                startActivity(new Intent(MenuActivity.this, MessageCategoryActivity.class));
                break;
            case R.id.rl_my_friend:
                startActivity(new Intent(activity, FriendListActivity.class));
                break;
            case R.id.rl_my_history:
                startActivity(new Intent(activity, InformationActivity.class).putExtra("type", 1));
                break;
            case R.id.rl_sos:
                // The first listener only closes the popup. The second one sends the SOS.
                showInfoTwoBtnPopup(getString(R.string.pls_confirm_send_sos), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        // No request is sent when no last location is stored.
                        if (PrefsUtils.getMyLastLocation() != null) {
                            ApiParams sosParam = new ApiParams();
                            LatLng gcjLatLng = PrefsUtils.getMyLastLocation();
                            // The stored location is GCJ-02 and is converted to WGS-84 before
                            // upload. Coordinates are sent as decimal strings.
                            LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
                            sosParam.put("lon", "" + wgsLatLng.longitude);
                            sosParam.put("lat", "" + wgsLatLng.latitude);
                            sosParam.put("sos", "1");
                            executeRequest("track/uploadClientPositioning.action", sosParam, 0, new Response.Listener<APIResult>() {
                                @Override
                                public void onResponse(APIResult response) {
                                    // Set to 1 on any response delivered to this listener.
                                    getMyInfo().setIShowFlag(1);
                                }
                            });
                        }
                    }
                }, true);
                break;
            case R.id.rl_about_safe_cloud:
                startActivity(new Intent(activity, AboutActivity.class));
                break;
            case R.id.txt_logout:
                showInfoTwoBtnPopup(getString(R.string.pls_confirm_logout), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logout is reported to the caller as RESULT_OK. No login data is cleared
                        // here.
                        setResult(RESULT_OK, new Intent());
                        finish();
                    }
                });
                break;
            case R.id.rl_feedback:
                startActivity(new Intent(activity, FeedbackActivity.class));
                break;
        }
    }

    /**
     * Response states: null or unknown shows data_null, 0 shows the server message, 1 is an error
     * where code 100 forces relogin, and 2 carries the unread count.
     */
    private void getNewMessageNum() {
        ApiParams params = new ApiParams();
        executeRequest("message/findUnreadMessage.action", params, 1, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {

                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    // Errors from requests sent before the latest login are ignored, so a late
                    // reply cannot end a newer session.
                    if (requestTime > getMyLoginTime()){
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            // The relogin notice stays for 2000 ms. After that, login data is
                            // cleared, LoginActivity is opened and this screen closes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2) {
                  SafeCloudApp.toast(response.message);
                    // The icon change is posted to a Handler on the thread running this listener.
                    final UnreadMessage unreadMessage = JSON.parseObject(response.result, UnreadMessage.class);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            // Zero unread shows the idle icon, and any other count shows the
                            // new-message icon.
                            if (unreadMessage.getUnreadMessage() == 0) {
                                imgMsgCenter.setImageResource(R.drawable.icon_menu_msg_center_idle);
                            } else {
                                imgMsgCenter.setImageResource(R.drawable.icon_menu_msg_center_new);
                            }
                        }
                    });
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });
    }
}
