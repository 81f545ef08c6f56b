/*
 * Lists the devices the user may edit and opens a recharge screen for the tapped one. Each
 * onResume reloads the friend detail list from the app cache and keeps only entries that
 * Utils.isDeviceEditable accepts. Those entries are copied into mDeviceList, and the screen
 * toggles between the list and an empty image. The adapter built in initView holds that same list
 * instance, so the list must be refilled in place rather than replaced.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.adapter.MyDeviceListAdapter;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyDeviceListActivity extends TopBannerActivity {

    @InjectView(R.id.lv_my_device)
    ListView lvMyDevice;

    @InjectView(R.id.img_null)
    ImageView imgNull;

    private MyDeviceListAdapter mMyDeviceAdapter;
    /**
     * Shared with mMyDeviceAdapter; in this class it is only cleared and refilled, never
     * reassigned, so the adapter always sees the current data.
     */
    private List<FriendListItem> mDeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_my_device_list, R.string.title_activity_my_device_list);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading in onResume refreshes the list each time the screen comes back to the front;
        // the progress popup is hidden as soon as the callback starts.
        showProgressPopup();
        SafeCloudApp.getmCache().getFriendDetailList(this, 1, new FileCache.UserInfoListener<List<CacheUserInfo>>() {
            @Override
            public void onResponse(List<CacheUserInfo> response) {
                hideProgressPopup();
                // An empty response leaves mDeviceList and the adapter untouched; it only swaps
                // the list for the empty image.
                if (response.size() == 0) {
                    //空数据
                    imgNull.setVisibility(View.VISIBLE);
                    lvMyDevice.setVisibility(View.GONE);
                } else {

                    mDeviceList.clear();
                    for (CacheUserInfo responseItem : response) {
                        //判断是否可以编辑
                        if (Utils.isDeviceEditable(responseItem.getId())) {

                            // Only devices that pass the editability check become rows; each
                            // cached entry is copied into a new FriendListItem.
                            FriendListItem toAdd = new FriendListItem();
                            toAdd.setCFriendId(responseItem.getId());
                            // TextUtils.isEmpty is true for both null and "", so a missing avatar,
                            // name or nickname becomes an empty string.
                            toAdd.setCAvatar(TextUtils.isEmpty(responseItem.getCAvatar()) ? "" : responseItem.getCAvatar());
                            toAdd.setCName(TextUtils.isEmpty(responseItem.getCName()) ? "" : responseItem.getCName());
                            toAdd.setCNickname(TextUtils.isEmpty(responseItem.getFriendNickname()) ? "" : responseItem.getFriendNickname());
                            toAdd.setSimValid(responseItem.getDValidity());
                            mDeviceList.add(toAdd);
                        }
                    }

                    // Tells the adapter the refilled list replaces the old rows; with three cached
                    // entries of which one is editable, the list shows one row.
                    mMyDeviceAdapter.notifyDataSetInvalidated();


                    // A non-empty response can still yield no editable devices, so visibility is
                    // decided again from the filtered list.
                    if (mDeviceList.size() == 0) {
                        //空数据
                        imgNull.setVisibility(View.VISIBLE);
                        lvMyDevice.setVisibility(View.GONE);
                    } else {
                        imgNull.setVisibility(View.GONE);
                        lvMyDevice.setVisibility(View.VISIBLE);
                    }
                }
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

        setTitltClick();

        mMyDeviceAdapter = new MyDeviceListAdapter(this, mDeviceList);
        lvMyDevice.setAdapter(mMyDeviceAdapter);
        lvMyDevice.setDividerHeight(0);
        lvMyDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Null items are skipped; the tapped item's id and SIM validity go to
                // DeviceRechargeActivity as the "id" and "valid" extras.
                if (parent.getAdapter().getItem(position) != null) {
                    FriendListItem item = (FriendListItem) parent.getAdapter().getItem(position);
                    Intent recharge = new Intent(activity, DeviceRechargeActivity.class);
                    recharge.putExtra("id", item.getCFriendId());
                    recharge.putExtra("valid", item.getSimValid());
                    startActivity(recharge);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // A click on the title view scrolls the list smoothly back to the first row.
            case R.id.rl_title_txt:
                //回到顶部
                lvMyDevice.smoothScrollToPosition(0);
                break;
        }
    }
}
