/*
 * Lets the user build a new friend group from a name, an optional end date, an optional map
 * location and a set of members, then submits it to the server. Members are kept in
 * selectedFriends: the current user first, then the chosen friends, then an "add" entry and, once
 * friends exist, a "del" entry. The grid adapter shows this same list, so each rebuild by
 * processSelectedFriends is followed by notifyDataSetChanged. Members and location are picked in
 * other activities started for a result and read back in onActivityResult. The confirm button
 * calls addGroup, and isCreateGroup blocks a second submit while a request is pending.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.GridAddGroupAvatarAdapter;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.MyGridView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AddGroupActivity extends TopBannerActivity {

    /**
     * Request codes that let onActivityResult tell the location picker's result from the member
     * picker's.
     */
    private static final int SELECT_TAG = 1;
    private static final int ADD_GROUP_MEMBER = 0;

    @InjectView(R.id.edt_group_name)
    EditText edtGroupName;
    @InjectView(R.id.rl_time_limit)
    RelativeLayout rlTimeLimit;
    @InjectView(R.id.txt_time_limit)
    TextView txtTimeLimit;
    @InjectView(R.id.rl_tag)
    RelativeLayout rlTag;
    @InjectView(R.id.txt_tag_addr)
    TextView txtTagAddr;
    @InjectView(R.id.txt_member_num)
    TextView txtMemberNum;
    @InjectView(R.id.grid_avatar)
    MyGridView gridView;

    /**
     * Built over selectedFriends itself, so changes to that list appear once the adapter is
     * notified.
     */
    private GridAddGroupAvatarAdapter mAdapter;

    /**
     * Set only from a SELECT_TAG result, together with the label in txtTagAddr. addGroup converts
     * it from GCJ-02 to WGS-84 before sending.
     */
    private LatLonPoint groupTag;
    private String targetAddress;

    /**
     * Set to true at the start of addGroup. It is cleared on an empty name, on any response and on
     * a network error.
     */
    boolean isCreateGroup = false;

    /**
     * Layout with n chosen friends: [me, add] when n is 0, otherwise [me, f1..fn, add, del], so it
     * holds n + 3 items.
     */
    List<FriendListItem> selectedFriends = new ArrayList<FriendListItem>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fields are bound before initView, which reads txtMemberNum and gridView and would hit
        // null fields otherwise.
        setActivityView(R.layout.activity_add_group, R.string.title_activity_choose_group_type);
        super.onCreate(savedInstanceState);

        ButterKnife.inject(this);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clicks on both rows are routed to this activity's onClick.
        rlTimeLimit.setOnClickListener(this);
        rlTag.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_time_limit:
                // The isAdded check keeps a quick second tap from showing the picker twice.
                // Selectable years run from the current year Y up to Y + 10.
                if (!datePickerDialog.isAdded()) {
                    int year = Integer.parseInt(Utils.getStringDate("yyyy", new Date()));
                    datePickerDialog.setYearRange(year, year + 10);
                    datePickerDialog.show(getSupportFragmentManager(), "datepicker");
                }
                break;
            case R.id.rl_tag:
                Intent startAddr = new Intent(this, PickAddrActivity.class);
                // The map opens on the previously chosen tag, or on the last stored location when
                // none has been chosen yet.
                if (groupTag != null) {
                    startAddr.putExtra("lon", groupTag.getLongitude());
                    startAddr.putExtra("lat", groupTag.getLatitude());
                } else {
                    LatLng point = PrefsUtils.getMyLastLocation();
                    startAddr.putExtra("lon", point.longitude);
                    startAddr.putExtra("lat", point.latitude);
                }
                if (TextUtils.isEmpty(txtTagAddr.getText().toString())) {
                    startAddr.putExtra("targetName", "");
                } else {
                    startAddr.putExtra("targetName", txtTagAddr.getText().toString());
                }
                startActivityForResult(startAddr, SELECT_TAG);
                break;
            // The whole list, including the current user and the add/del entries, is sent as JSON
            // so the picker can show what is already chosen.
            case R.id.img_circle_add:
                Intent intent = new Intent(this, AddGroupMemberActivity.class);
                if (selectedFriends != null) {
                    intent.putExtra("selectedFriends", JSON.toJSONString(selectedFriends));
                }
                startActivityForResult(intent, ADD_GROUP_MEMBER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_GROUP_MEMBER:
                if (resultCode == RESULT_OK) {
                    // The "friendIds" extra holds a JSON array of FriendListItem.
                    List<FriendListItem> list = new ArrayList<FriendListItem>();
                    list = JSONArray.parseArray(data.getStringExtra("friendIds"), FriendListItem.class);
                    processSelectedFriends(list);
                    // processSelectedFriends changed the list the adapter shows, so the grid must
                    // be redrawn.
                    mAdapter.notifyDataSetChanged();
                    // the chosen friends plus the group creator
                    txtMemberNum.setText("" + (list.size() + 1));
                }
                break;
            case SELECT_TAG:
                if (resultCode == RESULT_OK) {
                    // The picker returns label, lat, lon and cTargetAddress in its extras.
                    // LatLonPoint takes latitude first.
                    String addr = data.getExtras().getString("targetName");
                    groupTag = new LatLonPoint(data.getExtras().getDouble("lat"), data.getExtras().getDouble("lon"));
                    targetAddress = data.getExtras().getString("cTargetAddress");
                    txtTagAddr.setText(addr);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds selectedFriends in place, without replacing the list, because the adapter holds it.
     * Example with friends [A, B]: clear, then [A, B], then [me, A, B], then [me, A, B, add], then
     * [me, A, B, add, del]. When selectedFriends is empty the friends argument is ignored and only
     * [me, add] is built. This is why initView can pass selectedFriends itself without clearing it
     * first.
     */
    private void processSelectedFriends(List<FriendListItem> friends) {
        FriendListItem myItem = new FriendListItem();
        myItem.setCAvatar(getMyInfo().getCAvatar());
        myItem.setCName(getMyInfo().getCName());
        myItem.setCFriendId(getMyInfo().getId());
        // This is the same value that the grid click handler checks to open AppDetailActivity
        // instead of DeviceDetailActivity.
        myItem.setIRegType(5);

        // The ids "add" and "del" are sentinel values that the grid click handler matches to open
        // the member picker or to toggle edit mode.
        FriendListItem addItem = new FriendListItem();
        addItem.setCFriendId("add");

        FriendListItem delItem = new FriendListItem();
        delItem.setCFriendId("del");

        if (selectedFriends.size() == 0) {
            selectedFriends.add(0, myItem);
            selectedFriends.add(addItem);
        } else {
            selectedFriends.clear();
            selectedFriends.addAll(friends);
            selectedFriends.add(0, myItem);
            selectedFriends.add(addItem);
            if (friends.size() != 0) {      //至少在这组里有两个人
                selectedFriends.add(delItem);
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        super.onDateSet(datePickerDialog, year, month, day);

        // The picker's month is zero-based, so one is added; month 0 is written as 01.
        String Date1 = String.format("%04d-%02d-%02d" , year , month+1 , day );
        Date date =  new Date();
        // The chosen day is compared at 23:59:59, so today is accepted and only earlier days are
        // rejected.
        if (date.getTime() > Utils.getDate(Date1 + " 23:59:59").getTime()) {
            showInfoPopup(getString(R.string.pls_select_date_after_today), null);
        } else {
            txtTimeLimit.setText(String.format("%04d-%02d-%02d" , year , month+1 , day ));
        }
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
        setRightText(R.string.confirm, R.color.bg_white);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visitors are offered a registration screen instead of creating a group.
                if (isVisitor()) {
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                } else {
                    if (!isCreateGroup) {  //防止创建群组重复提交
                        addGroup();
                    }
                }
            }
        });

        // The creator is the only member at the start.
        txtMemberNum.setText("1");

        // selectedFriends is still empty here, so this builds [me, add] before the adapter is
        // created.
        processSelectedFriends(selectedFriends);
        mAdapter = new GridAddGroupAvatarAdapter(activity, selectedFriends);
        gridView.setAdapter(mAdapter);
        // The current user's id is passed to the adapter as the group host.
        mAdapter.setGroupHostId(getMyInfo().getId());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    // position indexes selectedFriends directly, which relies on the adapter
                    // showing items in list order.
                    final String targetId = selectedFriends.get(position).getCFriendId();
                    if (targetId.equals("add")) {
                        Intent intent = new Intent(AddGroupActivity.this, AddGroupMemberActivity.class);
                        if (selectedFriends != null) {
                            intent.putExtra("selectedFriends", JSON.toJSONString(selectedFriends));
                        }
                        startActivityForResult(intent, ADD_GROUP_MEMBER);
                    } else if (targetId.equals("del")) {
                        // Each tap on "del" toggles the adapter's edit mode.
                        if (mAdapter.isEditable()) {
                            mAdapter.setEditable(false);
                        } else {
                            mAdapter.setEditable(true);
                        }
                    } else if (targetId.equals(getMyInfo().getId())) {   //个人信息
                        startActivity(new Intent(activity, PersonalInfoActivity.class));
                    } else {
                        showProgressPopup();
                        // The user's details are fetched through the cache, and the progress popup
                        // is hidden in the callback. A null response only hides the popup.
                        SafeCloudApp.getmCache().getCacheUserInfo(activity, targetId, 1, new FileCache.UserInfoListener<CacheUserInfo>() {
                            @Override
                            public void onResponse(CacheUserInfo response) {
                                hideProgressPopup();
                                if (response != null) {
                                    // Friends open a detail screen chosen by registration type.
                                    // Anyone else opens FriendConfirmActivity with the user info
                                    // as JSON and type "adddirectly".
                                    if (Utils.isFriend(targetId)) {
                                        if (response.getIRegType() == 5) {
                                            startActivity(new Intent(activity, AppDetailActivity.class)
                                                    .putExtra("friendId", response.getId()));
                                        } else {
                                            startActivity(new Intent(activity, DeviceDetailActivity.class)
                                                    .putExtra("friendId", response.getId())
                                                    .putExtra("regType", response.getIRegType()));
                                        }
                                    } else {
                                        startActivity(new Intent(activity, FriendConfirmActivity.class)
                                                .putExtra("userInfo", JSON.toJSONString(response))
                                                .putExtra("type", "adddirectly"));
                                    }

                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void addGroup() {
        // The flag is set before validation and reset right away when the name is empty.
        isCreateGroup = true;
        ApiParams params = new ApiParams();
        if (TextUtils.isEmpty(edtGroupName.getText().toString())) {
            showInfoPopup(getString(R.string.pls_input_group_name), null);
            isCreateGroup = false;
        } else {
            params.put("groupName", edtGroupName.getText().toString());
            // At most three items means no friend was chosen, since the list is [me, add] then, so
            // an empty ids value is sent.
            if (selectedFriends.size() <= 3) {
                params.put("ids", "");
            } else {
                StringBuffer ids = new StringBuffer();
                List<FriendListItem> list = new ArrayList<FriendListItem>();
                list.addAll(selectedFriends);
                // This drops the current user at the front and the "del" and "add" entries at the
                // end. Example: [me, A, B, add, del] becomes [A, B], which is joined as "A|B|" and
                // trimmed to "A|B".
                list.remove(0);
                list.remove(list.size() - 1);
                list.remove(list.size() - 1);
                for (FriendListItem item : list) {
                    ids.append(item.getCFriendId());
                    ids.append("|");
                }
                ids.deleteCharAt(ids.lastIndexOf("|"));
                params.put("ids", ids.toString());
            }

            // endTime is sent as yyyy-MM-dd, and only when a date was picked.
            if (!TextUtils.isEmpty(txtTimeLimit.getText().toString())) {
                params.put("endTime", txtTimeLimit.getText().toString());
            }
            if (!TextUtils.isEmpty(txtTagAddr.getText().toString())) {
                // A non-empty label implies groupTag was set, since both come from the same
                // SELECT_TAG result. Coordinates are sent as WGS-84 strings.
                LatLng wgsLatlng = Utils.gcj02ToWgs84(new LatLng(groupTag.getLatitude(), groupTag.getLongitude()));
                params.put("targetName", txtTagAddr.getText().toString());
                params.put("lat", wgsLatlng.latitude + "");
                params.put("lon", wgsLatlng.longitude + "");
                params.put("cTargetAddress", targetAddress);
            }

            executeRequest("friendgroup/addGroup.action", params, 0, new Response.Listener<APIResult>() {
                @Override
                public void onResponse(final APIResult response) {
                    isCreateGroup = false;
                    if (response == null) {
                        showInfoPopup(getString(R.string.data_null), null);
                    } else if (response.state == 0 || response.state == 2) {
                        SafeCloudApp.toast(response.message);
                        SafeCloudApp.getmCache().refreshGroupInfo(new CacheInitializer.InitialListener<String>() {
                            @Override
                            public void onInitialSucceed(String s) {
                                Intent intent = new Intent();
                                intent.setAction("com.snowball.sshome.reloadGroupList");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }

                            @Override
                            public void onInitialFailed(String s) {
                                SafeCloudApp.toast(getString(R.string.pls_refresh_group_info));
                            }
                        });
                        finish();
                    } else if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);

                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            };
                            // After two seconds the login data is cleared, LoginActivity is opened
                            // and this screen closes.
                            handler.postDelayed(runnable, 2 * 1000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The flag is cleared so that the user can submit again after a network
                    // failure.
                    L.handleException(error);
                    SafeCloudApp.toast(R.string.network_failed);
                    isCreateGroup = false;
                }
            });
        }

    }
}
