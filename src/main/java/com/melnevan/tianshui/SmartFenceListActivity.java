/*
 * Shows the smart fences for the id passed in the intent, reloads them from the server on every
 * resume, and lets the user add, open, rename or delete a fence. The fences live in the static
 * mFenceList, which the adapter is built on; each server callback or local edit changes that list,
 * sets imgNull for the empty case and calls notifyDataSetChanged. Renaming goes through an edit
 * popup that posts a CHANGE_FENCE_NAME message to mSmartFenceHandler, which sends the request and
 * updates the entry. Deleting removes the entry locally first and then sends the request.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.FenceListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.FenceListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class SmartFenceListActivity extends TopBannerActivity {

    /**
     * Filled by ButterKnife.inject in onCreate; swiping a row reveals the rename and delete
     * buttons built in initView.
     */
    @InjectView(R.id.lv_fence)
    SwipeMenuListView       lvFence;
    /**
     * Made visible when mFenceList is empty after a load or delete, and hidden otherwise.
     */
    @InjectView(R.id.img_null)
    ImageView               imgNull;

    /**
     * Static, so one list is shared by every instance of this activity; initView clears it,
     * showFenceList refills it, and row positions from the list view index straight into it.
     */
    public static List<FenceListItem> mFenceList     = new ArrayList<>();

    private FenceListAdapter mFenceListAdapter;
    /**
     * The msg.what value passed to showEditPopup and matched in mSmartFenceHandler.
     */
    private final static int CHANGE_FENCE_NAME = 0;
    /**
     * Read from the intent extra "id"; sent as the "id" request parameter and compared with the
     * current user's id to decide whether adding is allowed.
     */
    String id;
    /**
     * Intent extra that selects the adapter's item view type; null or empty becomes "0".
     */
    String viewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_smart_fence_list, R.string.title_activity_smart_fence);
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("id");
        viewType = getIntent().getStringExtra("viewType");
        // Injection must come before initView, which uses lvFence and imgNull right away.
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
        // The add button appears only when id equals the current user's id or
        // Utils.isDeviceEditable(id) is true; a null id makes equals return false, so only the
        // second check counts.
        if (getMyInfo().getId().equals(id) || Utils.isDeviceEditable(id)) {
            showRightText();
            setRightText(R.string.add);
            setRightClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, AddSmartFenceActivity.class);
                    // fence_deviceId is passed only for ids that pass Utils.isDeviceEditable, the
                    // same rule the edit path below uses.
                    if (Utils.isDeviceEditable(id)) {
                        intent.putExtra("fence_deviceId", id);
                    }
                    startActivity(intent);
                }
            });
        }
        // Clearing the static list drops entries left by an earlier instance before the adapter is
        // built on it; the data itself arrives in onResume.
        mFenceList.clear();
        mFenceListAdapter = new FenceListAdapter(this, mFenceList);
        
        if (TextUtils.isEmpty(viewType))
            viewType = "0";
        // A non-numeric extra makes Integer.parseInt throw here; "1" selects view type 1, the only
        // type that gets swipe buttons.
        mFenceListAdapter.setItemViewType(Integer.parseInt(viewType));

        lvFence.setAdapter(mFenceListAdapter);
        lvFence.setDividerHeight(0);

        // step 1. create a MenuCreator

        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "Rename" item
                switch (menu.getViewType()) {
                    // Buttons are added in order, so Rename is index 0 and Delete index 1,
                    // matching onMenuItemClick; any other view type gets an empty menu.
                    case 1:
                        SwipeMenuItem renameItem1 = new SwipeMenuItem(getApplicationContext());
                        // set item background
                        renameItem1.setBackground(new ColorDrawable(Color.rgb(0xCC, 0xCC, 0xCC)));
                        // set item width
                        renameItem1.setWidth(Utils.dp2px(SmartFenceListActivity.this, 60));
                        // set item title
                        renameItem1.setTitle(getString(R.string.rename));
                        // set item title fontsize
                        renameItem1.setTitleSize(18);
                        // set item title font color
                        renameItem1.setTitleColor(Color.WHITE);
                        // add to menu
                        menu.addMenuItem(renameItem1);

                        SwipeMenuItem delItem1 = new SwipeMenuItem(getApplicationContext());
                        delItem1.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x66, 0x00)));
                        delItem1.setWidth(Utils.dp2px(SmartFenceListActivity.this, 60));
                        delItem1.setTitle(getString(R.string.del));
                        delItem1.setTitleSize(18);
                        delItem1.setTitleColor(Color.WHITE);
                        menu.addMenuItem(delItem1);
                        break;
                }
            }
        };
        // set creator
        lvFence.setMenuCreator(creator);

        lvFence.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {

            }

            @Override
            public void onSwipeEnd(int position) {

            }
        });

        // step 2. listener item click event
        lvFence.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // index is the button's place in the menu built above: 0 opens the rename popup, 1
                // asks to confirm deletion.
                switch (index) {
                    case 0:
                        // The popup gets the handler, CHANGE_FENCE_NAME and the row position;
                        // mSmartFenceHandler later reads that position back from the message data
                        // to find the fence.
                        showEditPopup(getString(R.string.pls_input_fence_name), mSmartFenceHandler, CHANGE_FENCE_NAME, position);
                        break;
                    case 1:

                        // Deletion runs only when the confirm button is pressed; the popup is
                        // hidden first, then the row at the captured position is removed.
                        showInfoTwoBtnPopup(getString(R.string.pls_confirm_delete_fence), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideInfoTwoBtnPopup();
                                deleteFence(position);
                            }
                        });

                        break;
                }

                // false : close the menu; true : not close the menu
                return false;
            }
        });

        //ListView单击响应事件
        lvFence.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // Rows whose item is null are ignored.
                if (adapterView.getAdapter().getItem(position) != null) {
                    FenceListItem item = (FenceListItem) adapterView.getAdapter().getItem(position);
                    // IAuto of 1 opens the fence on the map screen with its name, creation time
                    // and address; any other value opens AddSmartFenceActivity filled with radius,
                    // location, coordinates and fence_type 1.
                    if (item.getIAuto() == 1) {
                        Intent intent = new Intent(SmartFenceListActivity.this, SmartFenceMapActivity.class);
                        intent.putExtra("id", id);
                        intent.putExtra("fenceId", item.getId());
                        intent.putExtra("fenceName", item.getCName());
                        intent.putExtra("createTime", item.getCreateTime());
                        intent.putExtra("address", item.getAddress());
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(SmartFenceListActivity.this, AddSmartFenceActivity.class);
                        intent.putExtra("fence_id", item.getId());
                        intent.putExtra("fence_radius", item.getIRadius());
                        intent.putExtra("fence_name", item.getCName());
                        intent.putExtra("fence_loc", item.getAddress());
                        intent.putExtra("fence_lat", item.getLatitude());
                        intent.putExtra("fence_lon", item.getLongitude());
                        intent.putExtra("fence_type", 1);
                        if (Utils.isDeviceEditable(id)) {
                            intent.putExtra("fence_deviceId", id);
                        }
                        startActivity(intent);
                    }

                }

            }
        });


    }

    /**
     * 删除电子围栏
     */
    private void deleteFence(int position) {
        // Returns without sending a request when there are no fences.
        if (mFenceList == null || mFenceList.size() <= 0)
            return;
        // The id is read before the entry is removed, since removal shifts later items down;
        // deleting position 1 of [A, B, C] sends B's id and leaves [A, C].
        String fenceId = mFenceList.get(position).getId();
        ApiParams params = new ApiParams().with("fenceId", fenceId);
        if (Utils.isDeviceEditable(id)) {
            // The device id is added only for ids that pass Utils.isDeviceEditable.
            params.put("id", id);
        }

        //正式删除 不做判断了
        mFenceList.remove(position);
        //如果删除后数据为空显示空白图
        if (mFenceList.size() == 0)
            imgNull.setVisibility(View.VISIBLE);
        else
            imgNull.setVisibility(View.GONE);
        // The list and empty image change before the request is sent, and the response listener is
        // empty, so the row stays gone whatever the server answers; deleting the last remaining
        // fence leaves size 0 and shows imgNull.
        mFenceListAdapter.notifyDataSetChanged();
        executeRequest("fence/deleteUserFence.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list on first start and after returning from
        // AddSmartFenceActivity or SmartFenceMapActivity.
        showFenceList();
    }

    /**
     * 显示电子围栏列表
     */
    private void showFenceList(){
        ApiParams params = new ApiParams();
        params.put("id", id);

        // The progress popup is hidden at the top of the response listener, before any branch
        // runs.
        showProgressPopup();
        executeRequest("fence/findFenceList.action", params,0,new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                hideProgressPopup();
                // Null or state 0 shows a failure popup; state 1 shows the server message and only
                // updates imgNull, leaving the list as is; state 2 with a non-empty result
                // replaces the list; state 2 with an empty result and any other state fall to the
                // last branch.
                if(response == null){
                    showInfoPopup(getString(R.string.server_failed), null);
                }else if(response.state == 0){
                    showInfoPopup(getString(R.string.server_failed), null);
                }else if(response.state == 1){
                    //将相关信息展示到页面
                    showInfoPopup(response.message, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoPopup();
                        }
                    }, false);
                    if (mFenceList.size() == 0)
                        imgNull.setVisibility(View.VISIBLE);
                    else
                        imgNull.setVisibility(View.GONE);
                } else if (response.state == 2 && !TextUtils.isEmpty(response.result)) {
                    SafeCloudApp.toast(response.message);
                    // The result is parsed as a JSON array of FenceListItem; for "[]" the list
                    // ends up empty and imgNull is shown.
                    List<FenceListItem> list = JSONArray.parseArray(response.result, FenceListItem.class);
                    // The list is cleared and refilled in place, keeping the same list object the
                    // adapter was constructed with.
                    mFenceList.clear();
                    for (FenceListItem item : list) {
                        mFenceList.add(item);
                    }
                    if (mFenceList.size() == 0)
                        imgNull.setVisibility(View.VISIBLE);
                    else
                        imgNull.setVisibility(View.GONE);

                    mFenceListAdapter.notifyDataSetChanged();
                } else {
                    showInfoPopup(getString(R.string.server_failed), null);
                }
            }
        });
    }



    /**
     * new Handler() binds to the looper of the thread that constructs the activity, the main
     * thread, so handleMessage runs there and can touch the views.
     */
    private Handler mSmartFenceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHANGE_FENCE_NAME:
                    // The sender must put the new name under "edittext" and the row index under
                    // "position"; a missing position reads as 0.
                    final String fenceName = msg.getData().getString("edittext");
                    final int position = msg.getData().getInt("position");

                    ApiParams changeParams = new ApiParams();
                    changeParams.put("id", id);
                    changeParams.put("fenceName", fenceName);
                    // The fence id is taken from the list when the request is built; the same
                    // position is used again in the callback to store the new name.
                    changeParams.put("fenceId", mFenceList.get(position).getId());
                    String changeUrl = "fence/modifyFenceName.action";

                    showProgressPopup();

                    executeRequest(changeUrl, changeParams, 0, new Response.Listener<APIResult>() {
                        @Override
                        public void onResponse(APIResult response) {
                            hideProgressPopup();
                            if(response == null){
                                showInfoPopup(getString(R.string.data_null), null);
                            }else if(response.state == 0 || response.state == 2){
                                // States 0 and 2 both toast the message and write the new name
                                // into the local entry before refreshing.
                                SafeCloudApp.toast(response.message);
                                mFenceList.get(position).setCName(fenceName);
                                mFenceListAdapter.notifyDataSetChanged();
                            }else if(response.state == 1){
                                // State 1 is acted on only when requestTime is later than
                                // getMyLoginTime(); otherwise nothing is shown.
                                if(requestTime > getMyLoginTime()) {
                                    // Code 100 shows a relogin notice, then after 2000 ms clears
                                    // the login info, opens LoginActivity and finishes this
                                    // activity.
                                    if (response.code == 100) {
                                        showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                MainActivity.clearLoginInfo();
                                                Intent intent = new Intent(getApplication(),
                                                        LoginActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }

                                        }, 2000);
                                    } else {
                                        showInfoPopup(response.message, null);
                                    }
                                }
                            }else {
                                showInfoPopup(getString(R.string.data_null), null);
                            }
                        }
                    },new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // On a network error the exception is logged, a toast is shown and the
                            // progress popup hidden; the local name stays unchanged.
                            L.handleException(volleyError);
                            SafeCloudApp.toast(R.string.network_failed);
                            hideProgressPopup();
                        }
                    });
                    break;
            }
        }
    };

}
