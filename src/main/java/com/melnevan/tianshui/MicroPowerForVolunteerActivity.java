/*
 * Shows a volunteer's micro power home: the user's avatar and welcome name, the numbers of
 * volunteers, help requests, helps given and users, and a completed count. onCreate sets the
 * layout and title, binds the views, draws placeholder counts and sends a trait type request.
 * onResume fetches the real counts and reloads the avatar and name each time the screen comes back
 * to the front. getMicroCount passes the parsed server result to showCount, and onClick sends taps
 * on the avatar, help, history and ranking views to other screens.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MicroPowerCount;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

public class MicroPowerForVolunteerActivity extends TopBannerActivity {

    /**
     * These fields are package-visible so the view injector in the same package can assign them
     * directly.
     */
    @InjectView(R.id.img_avatar)
    ImageView imgAvatar;
    @InjectView(R.id.txt_name)
    TextView txtName;
    @InjectView(R.id.txt_complete_mp)
    TextView txtCompleteMp;
    @InjectView(R.id.txt_volunteer_num)
    TextView txtCountVolunteer;
    @InjectView(R.id.txt_ask_help_num)
    TextView txtCountForHelper;
    @InjectView(R.id.txt_helped_num)
    TextView txtCountHelp;
    @InjectView(R.id.txt_goto_rank)
    TextView txtCountUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ButterKnife.inject has to run before initView, because initView's showCount writes into
        // the bound TextViews and would otherwise hit null fields.
        setActivityView(R.layout.activity_micro_power_for_volunteer, R.string.micro_power);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
        getVolunteerTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMicroCount();
        // The avatar URL is the image base URL plus the avatar path with a size suffix for 64dp
        // converted to pixels. The image is cropped to a circle, and the default avatar is shown
        // while it loads and if it fails.
        Picasso.with(this)
                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(), Utils.dp2px(this, 64), Utils.dp2px(this, 64)))
                .transform(new CircleTransformation())
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default)
                .noFade()
                .into(imgAvatar);
        // Every "xxx" in the welcome string is replaced with the user's name.
        txtName.setText(getResources().getString(R.string.welcome_to_mp).replace("xxx", getMyInfo().getCName()));
    }

    private void getVolunteerTag() {
        ApiParams params = new ApiParams();
        executeRequest("traitType/findTraitTypeList.action", params, 1, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult ret) {
            }
        });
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
        // Volunteering and the skill tags are changed on the modify screen.
        showRightText();
        setRightText(R.string.i12_modify);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, MicroPowerVolunteerModifyActivity.class));
            }
        });
        // A newly built MicroPowerCount is shown so the counters hold its initial values until the
        // server reply arrives.
        MicroPowerCount count = new MicroPowerCount();
        showCount(count);
    }

    public void getMicroCount() {
        // The popup is hidden at the top of the listener for any reply. A null reply toasts
        // data_null, and state 1 or 0 only toasts the message. Any other state toasts the message,
        // then parses ret.result with fastjson into MicroPowerCount and redraws the counts.
        showProgressPopup();
        ApiParams params = new ApiParams();
        executeRequest("microPower/findMicroPowerCount.action", params, 1, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult ret) {
                hideProgressPopup();
                if (ret == null) {
                    SafeCloudApp.toast(R.string.data_null);
                } else if (ret.state == 1) {
                    SafeCloudApp.toast(ret.message);
                } else if (ret.state == 0) {
                    hideProgressPopup();
                    SafeCloudApp.toast(ret.message);
                } else {
                    SafeCloudApp.toast(ret.message);
                    MicroPowerCount count = JSONObject.parseObject(ret.result, MicroPowerCount.class);
                    showCount(count);
                }
            }
        });
    }

    // Counts above 100000 are shown in thousands with a "k" suffix
    private void showCount(MicroPowerCount count) {
        // The test is strictly greater, so exactly 100000 still shows in full, while a count such
        // as 250000 is divided by 1000 before the suffix is added.
        String cvStr = "";
        if (count.getCountVolunteer() > 100000) {
            cvStr = count.getCountVolunteer() / 1000 + "k";
        } else {
            cvStr = count.getCountVolunteer() + "";
        }

        txtCountVolunteer.setText(cvStr);

        String cfStr = "";
        if (count.getCountForHelper() > 100000) {
            cfStr = count.getCountForHelper() / 1000 + "k";
        } else {
            cfStr = count.getCountForHelper() + "";
        }

        txtCountForHelper.setText(cfStr);

        String chStr = "";
        if (count.getCountHelp() > 100000) {
            chStr = count.getCountHelp() / 1000 + "k";
        } else {
            chStr = count.getCountHelp() + "";
        }

        txtCountHelp.setText(chStr);

        // Every "xxxx" in the user count text is replaced by the user count, and every "0" in the
        // completed text by the active count.
        txtCountUser.setText(getResources().getString(R.string.dangqian_pinganyun_yonghu).replace("xxxx", count.getCountUser() + ""));
        txtCompleteMp.setText(getResources().getString(R.string.complete_xx_mp).replace("0", count.getNumActive() + ""));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_avatar:
                // Visitors get a two-button popup whose confirm action closes it and opens
                // VisitorCompleteActivity. Registered users go straight to PersonalInfoActivity.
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
            case R.id.txt_i_need_help:
                startActivity(new Intent(this, MicroPowerMapForVolunteerActivity.class));
                break;
            case R.id.ll_mp_histroy:
                // The history screen is opened with type "helping", where the weak user's screen
                // passes "helped" instead.
                startActivity(new Intent(activity, MicroPowerMyHistoryActivity.class).putExtra("type", "helping"));
                break;
            case R.id.ll_mp_ranking_list:
                startActivity(new Intent(activity, MicroPowerRankingListActivity.class));
                break;
        }
    }
}
