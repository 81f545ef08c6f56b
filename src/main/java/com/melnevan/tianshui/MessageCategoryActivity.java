package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.MessageCategoryListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MsgCategoryItem;
import com.melnevan.tianshui.ui.TopBannerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists message categories. Tapping one opens MessageCenterActivity with the category id as
 * "type".
 */
public class MessageCategoryActivity extends TopBannerActivity {

    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place, never
     * replaced.
     */
    List<MsgCategoryItem> msgCategoryList = new ArrayList<>();
    MessageCategoryListAdapter msgCategoryAdapter;

    @InjectView(R.id.lv_msg_category) ListView lvMsgCategory;
    @InjectView(R.id.img_null) ImageView imgNull;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_message_category, R.string.title_activity_message_category);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
    }

    /**
     * Categories are reloaded on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getMessageCategory();
    }

    private void getMessageCategory() {
        showProgressPopup();
        ApiParams params = new ApiParams();
        executeRequest("message/findMessageCategory.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                // The progress popup is hidden before any branch, so every response path closes
                // it.
                hideProgressPopup();
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()){
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo(); // 清空登录数据,重新登录
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2 && !TextUtils.isEmpty(response.result)) {
                    SafeCloudApp.toast(response.message);
                    // Cleared only once new data has arrived, so a failed request keeps the
                    // previous list.
                    msgCategoryList.clear();
                    List<MsgCategoryItem> list = JSONArray.parseArray(response.result, MsgCategoryItem.class);
                    for (MsgCategoryItem item : list) {
                        msgCategoryList.add(item);
                    }
                    msgCategoryAdapter.notifyDataSetChanged();
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
                // 是否显示提示信息
                if (msgCategoryList == null || msgCategoryList.size() == 0) {
                    imgNull.setVisibility(View.VISIBLE);
                } else {
                    imgNull.setVisibility(View.GONE);
                }
            }
        });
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
        msgCategoryAdapter = new MessageCategoryListAdapter(this, msgCategoryList);
        lvMsgCategory.setAdapter(msgCategoryAdapter);
        lvMsgCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Null items are ignored, so nothing opens for them.
                if (adapterView.getAdapter().getItem(i) != null) {
                    MsgCategoryItem msgCategoryItem = (MsgCategoryItem) adapterView.getAdapter().getItem(i);
                    startActivity(new Intent(activity, MessageCenterActivity.class).putExtra("type", msgCategoryItem.getId())    );
                }
            }
        });
    }
}
