/*
 * Lets the current user sign up as a volunteer by picking one or more trait tags, optionally
 * giving an 18-character ID number, and accepting the terms. Each resume reloads the tag list from
 * the server into mVolunteerTags and builds a fresh adapter on it. Tapping a row flips that tag's
 * flag, and the register button reads those flags back. tryBecomeVolunteer checks the form and
 * calls becomeVolunteer. becomeVolunteer posts the choices; on success it sets the user's approval
 * state to 2, refreshes the cached user and opens the processing screen.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.VolunteerListViewAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.VolunteerTag;
import com.melnevan.tianshui.ui.ListViewInScrollView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 注册成为小微志愿者页面
 *
 */
public class MicroPowerBecomeVolunteerActivity extends TopBannerActivity{
    @InjectView(R.id.edt_user_id)
    EditText edtUserId;
    @InjectView(R.id.lst_volunteer)
    ListViewInScrollView lstVolunteer;
    @InjectView(R.id.tiaokuancheckbox)
    CheckBox cbPtotocol;
    @InjectView(R.id.btn_register)
    Button btnRegister;
    /**
     * The adapter is built from this same list, and row taps change its items in place. Each
     * successful load replaces the whole list.
     */
    private List<VolunteerTag> mVolunteerTags = new ArrayList<VolunteerTag>();
    VolunteerListViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_normal_become_volunteer,R.string.title_activity_normal_become_volunteer);
        super.onCreate(savedInstanceState);
        // Injection runs after super.onCreate, and initView runs after injection, because initView
        // uses the injected list view.
        ButterKnife.inject(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because the list is reloaded on every resume, returning to the screen replaces it with
        // the server's flags and drops the user's toggles.
        getVolunteerTags();
    }

    private void getVolunteerTags() {
        // Fetches the tags with no cache. States 1 and 0 only show the server message in a popup.
        // Any other state counts as success: the result is parsed as a JSON array of VolunteerTag
        // and a new adapter is set.
        executeRequest("traitType/findTraitTypeList.action",new ApiParams(), CacheType.NO_CACHE,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        if(response == null){
                            SafeCloudApp.toast(R.string.data_null);
                        }else if(response.state == 1){
                            showInfoPopup(response.message,null);
                        }else if(response.state == 0){
                            hideProgressPopup();
                            showInfoPopup(response.message, null);
                        }else {
                            SafeCloudApp.toast(response.message);
                            // Each array element becomes a VolunteerTag, and the list order is the
                            // row order that row positions index into.
                            mVolunteerTags = JSONArray.parseArray(response.result, VolunteerTag.class);
                            adapter = new VolunteerListViewAdapter(activity,mVolunteerTags);
                            lstVolunteer.setAdapter(adapter);
                        }
                    }
                });
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        lstVolunteer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes straight into mVolunteerTags. A flag of 1 becomes 0,
                // and any other value becomes 1.
                if(mVolunteerTags.get(position).getIDefaultFlag() == 1){
                    mVolunteerTags.get(position).setIDefaultFlag(0);
                }else{
                    mVolunteerTags.get(position).setIDefaultFlag(1);
                }
                // The refresh goes through ListViewInScrollView's own notifyDataSetChanged, not
                // the adapter's.
                lstVolunteer.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class handles shared clicks first. The link ids then open ProtocolWebActivity
        // and VolunteerProActivity.
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_register:
                tryBecomeVolunteer();
                break;
            case R.id.fuwutiaokuan:
                startActivity(new Intent(activity, ProtocolWebActivity.class));
                break;
            case R.id.volunteer_pro:
                startActivity(new Intent(activity,VolunteerProActivity.class));
                break;
        }
    }

    private void tryBecomeVolunteer(){
        // Disabled up front so repeated taps cannot submit twice. Each early return below enables
        // it again; on the submit path, becomeVolunteer's response and error listeners enable it.
        btnRegister.setClickable(false);
        // validate idnumber
        if(edtUserId.getText().toString().length() != 18 && edtUserId.getText().toString().length() > 0){
            edtUserId.requestFocus();
            showInfoPopup(getString(R.string.pls_input_correct_id),null);
            btnRegister.setClickable(true);
            return;
        }
        // validate tag
        StringBuilder tags = new StringBuilder();
        // Collects the ids of tags whose flag is 1. Each id is prefixed with a comma and the first
        // comma is removed afterwards, e.g. ids 3 and 7 give ",3,7", then "3,7".
        for(VolunteerTag item : mVolunteerTags){
            if(item.getIDefaultFlag() == 1){
                tags.append(",");
                tags.append(item.getId());
            }
        }
        if(tags.length() > 0){
            tags.deleteCharAt(0);
        }
        // No tag chosen leaves the string empty, and the user is asked to choose one.
        if(tags.toString().length() == 0){
            showInfoPopup(getString(R.string.pls_choose_volunteer_tag),null);
            btnRegister.setClickable(true);
            return;
        }
        // validate protocol agreement
        if(!cbPtotocol.isChecked()){
            showInfoPopup(getString(R.string.pls_read_and_confirm_protocol),null);
            btnRegister.setClickable(true);
            return;
        }
        // send request for becoming a volunteer
        becomeVolunteer(TextUtils.isEmpty(edtUserId.getText().toString()) ? getString(R.string.not_fill_yet):edtUserId.getText().toString(),tags.toString());

    }

    /**
     * Sends traitSwitch 1, the tag ids and the ID code, with a progress popup shown until a
     * response or error arrives. States 0 and 2 count as success. For state 1, the message shows
     * only when the request was sent after the latest login, and code 100 forces a relogin. Any
     * other state is reported as no data.
     */
    private void becomeVolunteer(String userId,String tags) {
        showProgressPopup();
        executeRequest("microPower/updateMicroPower.action",new ApiParams().with("traitSwitch", 1).with("traitType",tags)
                .with("idCode",userId), CacheType.NO_CACHE,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();
                        btnRegister.setClickable(true);
                        if(response == null){
                            showInfoPopup(getString(R.string.data_null),null);
                        }else if(response.state == 0 || response.state == 2){
                            SafeCloudApp.toast(response.message);
                            // update volunteer approval state
                            getMyInfo().setIVolApproveState(2);
                            // 更新缓存
                            SafeCloudApp.getmCache().refreshCacheUserInfo(getMyInfo().getId());
                            // Finishing after starting the processing screen takes this form off
                            // the back stack.
                            startActivity(new Intent(activity, MicroPowerVolunteerProcessingActivity.class));
                            finish();
                        }else if(response.state == 1){
                            // If the request was sent before the latest login, the response is
                            // dropped without a message.
                            if(requestTime>getMyLoginTime()){
                                if(response.code == 100){
                                    showInfoPopup(getString(R.string.your_need_to_relogin),null);
                                    // The 2000 ms delay keeps the relogin popup visible before
                                    // login data is cleared and the login screen opens.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override public void run() {
                                            // clear login info
                                            MainActivity.clearLoginInfo();
                                            Intent intent = new Intent(getApplication(),LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    },2000);
                                }else{
                                    showInfoPopup(response.message,null);
                                }
                            }
                        }else{
                            showInfoPopup(getString(R.string.data_null),null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure only the progress popup and the button are reset;
                        // nothing is retried.
                        L.handleException(error);
                        SafeCloudApp.toast(R.string.network_failed);
                        hideProgressPopup();
                        btnRegister.setClickable(true);
                    }
                });
    }
}
