/*
 * Shows the micro power home screen for a normal user: avatar, welcome line, a volunteer button
 * whose look follows the user's approval state, and community counts fetched from the server.
 * onCreate binds the views and wires the back button. It then fills the counts from a new
 * MicroPowerCount so the labels have text before the server replies, and requests a trait type
 * list. Each onResume fetches the counts again, reloads the avatar as a circle and restyles the
 * volunteer button from getMyInfo(). Taps on the avatar, help texts, volunteer button and ranking
 * row open popups or other screens, and visitors are first asked to register.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class MicroPowerForNormalActivity extends TopBannerActivity {

    @InjectView(R.id.img_avatar)
    ImageView imgAvatar;

    @InjectView(R.id.txt_name)
    TextView txtName;

    @InjectView(R.id.txt_i_need_help)
    TextView txtJoinVolunteer;

    @InjectView(R.id.txt_volunteer_num)
    TextView txtCountVolunteer;

    @InjectView(R.id.txt_ask_help_num)
    TextView txtCountForHelper;

    @InjectView(R.id.txt_helped_num)
    TextView txtCountHelp;

    @InjectView(R.id.txt_goto_rank)
    TextView txtCountUser;

    @InjectView(R.id.rl_questions)
    RelativeLayout rlQuestion;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_micro_power_for_normal, R.string.micro_power);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
        getVolunteerTag();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate, so the counts request is
        // sent each time the screen returns to the foreground.
        getMicroCount();
        // The URL is the image host plus whatever Utils.addLitSuffix returns for the stored avatar
        // path with a width and height of 64dp in pixels. The default avatar shows while loading
        // and on failure, and CircleTransformation crops the image to a circle.
        Picasso
                .with(this)
                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(),Utils.dp2px(this,64),Utils.dp2px(this,64)))
                .transform(new CircleTransformation())
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default)
                .noFade()
                .into(imgAvatar);

        // Approval states 1 and 4 show the orange join-volunteer button and the questions row.
        // State 2 shows a grey label on a transparent background and hides the questions row while
        // keeping its space. Any other state leaves the button, the row and the welcome line as
        // they were.
        if (getMyInfo().getIVolApproveState() == 1 || getMyInfo().getIVolApproveState() == 4){
            txtJoinVolunteer.setText(R.string.join_volunteer);
            txtJoinVolunteer.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_orange_bg));
            txtJoinVolunteer.setTextColor(getResources().getColor(R.color.text_white));
            rlQuestion.setVisibility(View.VISIBLE);
            // String.replace swaps every xxx in the welcome text for the user's name.
            txtName.setText(getResources().getString(R.string.welcome_to_mp).replace("xxx", getMyInfo().getCName()));
        }else if(getMyInfo().getIVolApproveState() == 2){
            txtJoinVolunteer.setText(R.string.volunteer_processing);
            txtJoinVolunteer.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_null)));
            txtJoinVolunteer.setTextColor(getResources().getColor(R.color.text_grey));
            rlQuestion.setVisibility(View.INVISIBLE);
            txtName.setText(getResources().getString(R.string.welcome_to_mp).replace("xxx", getMyInfo().getCName()));
        }
    }

    private void getVolunteerTag(){
        executeRequest("traitType/findTraitTypeList.action", new ApiParams(), 1, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
            }
        });
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MicroPowerForNormalActivity.this.finish();
            }
        });
        // Gives the count labels initial text from a freshly constructed MicroPowerCount until
        // getMicroCount's reply replaces it.
        showCount(new MicroPowerCount());
    }

    public void getMicroCount() {
        // Every branch of the reply listener hides the progress popup before doing anything else.
        showProgressPopup();
        executeRequest("microPower/findMicroPowerCount.action", new ApiParams(), 1, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                hideProgressPopup();
                if (response == null) {
                    SafeCloudApp.toast(R.string.data_null);
                    return;
                } else if (response.state == 1) {
                    SafeCloudApp.toast(response.message);
                } else if (response.state == 0) {
                    hideProgressPopup();
                    SafeCloudApp.toast(response.message);
                } else {
                    SafeCloudApp.toast(response.message);
                    // fastjson maps the JSON string in result onto MicroPowerCount's fields.
                    MicroPowerCount item = JSONObject.parseObject(response.result, MicroPowerCount.class);
                    showCount(item);
                }
            }
        });
    }

    /**
     * Each of the first three counts is shown in full up to 100000. Above that it is divided by
     * 1000 and given a k suffix, so with integer counts 123456 becomes "123k" while 100000 stays
     * "100000".
     */
    private void showCount(MicroPowerCount item) {
        String count = "";
        if (item.getCountVolunteer()> 100000) {
            count = item.getCountVolunteer()/1000 + "k";
        } else {
            count = item.getCountVolunteer() + "";
        }
        txtCountVolunteer.setText(count);

        if (item.getCountForHelper() > 100000) {
            count = item.getCountForHelper()/1000 + "k";
        } else {
            count = item.getCountForHelper() + "";
        }
        txtCountForHelper.setText(count);

        if (item.getCountHelp() > 100000) {
            count = item.getCountHelp()/1000 + "k";
        } else {
            count = item.getCountHelp() + "";
        }
        txtCountHelp.setText(count);
        // The user count is always shown in full; it replaces the xxxx placeholder in the
        // dangqian_pinganyun_yonghu text.
        txtCountUser.setText(getResources().getString(R.string.dangqian_pinganyun_yonghu).replace("xxxx", item.getCountUser() + ""));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.img_avatar:
                // A visitor gets a registration prompt whose confirm button opens
                // VisitorCompleteActivity; a registered user goes straight to
                // PersonalInfoActivity.
                if (isVisitor()) {
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                } else {
                    startActivity(new Intent(activity, PersonalInfoActivity.class));
                }
                break;
            case R.id.txt_what_is_mp:
                showLeftInfoPopup(getString(R.string.mp_des), getString(R.string.what_is_mp_q));
                break;
            case R.id.txt_what_is_volunteer:
                showLeftInfoPopup(getString(R.string.volunteer_des), getString(R.string.what_is_volunteer_q));
                break;
            case R.id.txt_i_need_help:
                if (isVisitor()) {
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                } else {
                    // Only approval state 1 opens MicroPowerBecomeVolunteerActivity; any other
                    // state, 4 included, ignores the tap.
                    if (getMyInfo().getIVolApproveState() ==1){
                        startActivity(new Intent(this, MicroPowerBecomeVolunteerActivity.class));
                    }
                }
                break;
            case R.id.ll_mp_ranking_list:
                startActivity(new Intent(activity, MicroPowerRankingListActivity.class));
                break;
            default:
                break;
        }
    }

}
