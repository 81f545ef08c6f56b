/*
 * Screen for creating a friend group: the user picks one of four group types, enters a name, picks
 * members, and for types 3 and 4 also sets an end date and an optional tagged place, then submits.
 * onClick switches the type and launches the member and place pickers, onActivityResult stores
 * their results, and onDateSet fills the end date. The right-banner button calls addGroup, which
 * checks the inputs, builds the request parameters from that shared state and posts them. mType,
 * selectedFriends, groupTag and targetAddress are the state that these handlers fill in and
 * addGroup reads. isCreateGroup keeps a second submit from starting while one is already running.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 此界面已经废弃
 */
public class ChooseGroupTypeActivityDeprecate extends TopBannerActivity {
    @InjectView(R.id.rl_family_group)
    RelativeLayout rlFamilyGroup;
    @InjectView(R.id.rl_friend_group)
    RelativeLayout rlFriendGroup;
    @InjectView(R.id.rl_activity_group)
    RelativeLayout rlActivityGroup;
    @InjectView(R.id.rl_customize_group)
    RelativeLayout rlCustomizeGroup;

    @InjectView(R.id.edt_group_name)
    EditText edtGroupName;

    @InjectView(R.id.txt_add_friend_hint)
    TextView txtAddFriendHint;
    @InjectView(R.id.rl_circle_1)
    RelativeLayout rlAvatar1;
    @InjectView(R.id.rl_circle_2)
    RelativeLayout rlAvatar2;
    @InjectView(R.id.rl_circle_3)
    RelativeLayout rlAvatar3;
    @InjectView(R.id.rl_circle_4)
    RelativeLayout rlAvatar4;

    @InjectView(R.id.img_circle_1)
    ImageView imgAvatar1;
    @InjectView(R.id.img_circle_2)
    ImageView imgAvatar2;
    @InjectView(R.id.img_circle_3)
    ImageView imgAvatar3;
    @InjectView(R.id.img_circle_4)
    ImageView imgAvatar4;

    @InjectView(R.id.img_circle_add)
    ImageView imgAdd;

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

    @InjectView(R.id.txt_group_introduction)
    TextView txtGroupIntroduction;

    private int mType = 1;  //群类型，1-家庭群，2-朋友群，3-活动群，4-自定义群

    /**
     * Guard read by the confirm button's click handler. addGroup sets it to true on entry, and
     * every exit path sets it back to false: each failed check, the response handler and the error
     * handler.
     */
    boolean isCreateGroup = false;  // 正在创建群时

    /**
     * Shared by three places: onClick serialises the list for the member picker, onActivityResult
     * replaces it with the picker's answer, and addGroup turns it into the "ids" parameter. It
     * starts empty rather than null, so size() works before any member has been picked.
     */
    List<FriendListItem> selectedFriends = new ArrayList<FriendListItem>();

    /**
     * Request codes that onActivityResult uses to tell which picker returned.
     */
    private static final int ADD_GROUP_MEMBER = 0;
    private static final int SELECT_TAG = 1; //选择活动主题

    /**
     * Stays null until the place picker returns RESULT_OK. The rl_tag click handler falls back to
     * the last saved location while it is null.
     */
    private LatLonPoint groupTag;   //活动主题对应的位置信息
    private String targetAddress;   //活动主题的地址信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and title are registered before super.onCreate. ButterKnife.inject runs only
        // after that, and initView then depends on every injected field being non-null.
        setActivityView(R.layout.activity_choose_group_type, R.string.title_activity_choose_group_type);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listeners are attached again on each resume. setOnClickListener replaces any earlier
        // listener, so repeating this does not stack handlers. The activity itself is the
        // listener, and its onClick switches on the view ID.
        rlFamilyGroup.setOnClickListener(this);
        rlFriendGroup.setOnClickListener(this);
        rlActivityGroup.setOnClickListener(this);
        rlCustomizeGroup.setOnClickListener(this);
        imgAdd.setOnClickListener(this);
        rlTimeLimit.setOnClickListener(this);
        rlTag.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The four type branches each select exactly one row and set mType. The time-limit and
            // tag rows are shown only for types 3 and 4, which are also the only types for which
            // addGroup asks for an end date.
            case R.id.rl_family_group:
                rlFamilyGroup.setSelected(true);
                rlFriendGroup.setSelected(false);
                rlActivityGroup.setSelected(false);
                rlCustomizeGroup.setSelected(false);
                rlTimeLimit.setVisibility(View.GONE);
                rlTag.setVisibility(View.GONE);
                txtGroupIntroduction.setText(R.string.introduction_of_family);
                mType = 1;
                break;
            case R.id.rl_tag:
                // Opens the place picker centred on the current tag if one exists, otherwise on
                // the last location saved in preferences. The current label goes along as
                // "targetName", or an empty string if nothing has been chosen yet.
                Intent startAddr = new Intent(this, PickAddrActivity.class);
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
            case R.id.rl_time_limit:
                // Checking isAdded stops a second tap from showing the same dialog fragment twice.
                // The selectable years run from the current year to ten years on; for a current
                // year Y the range is Y to Y+10.
                if (!datePickerDialog.isAdded()) {
                    int year = Integer.parseInt(Utils.getStringDate("yyyy", new Date()));
                    datePickerDialog.setYearRange(year, year + 10);
                    datePickerDialog.show(getSupportFragmentManager(), "datepicker");
                }
                break;
            case R.id.rl_friend_group:
                rlFamilyGroup.setSelected(false);
                rlFriendGroup.setSelected(true);
                rlActivityGroup.setSelected(false);
                rlCustomizeGroup.setSelected(false);
                rlTimeLimit.setVisibility(View.GONE);
                rlTag.setVisibility(View.GONE);
                txtGroupIntroduction.setText("");
                mType = 2;
                break;
            case R.id.rl_activity_group:
                rlFamilyGroup.setSelected(false);
                rlFriendGroup.setSelected(false);
                rlActivityGroup.setSelected(true);
                rlCustomizeGroup.setSelected(false);
                rlTimeLimit.setVisibility(View.VISIBLE);
                rlTag.setVisibility(View.VISIBLE);
                txtGroupIntroduction.setText(R.string.introduction_of_activity);
                mType = 3;
                break;
            case R.id.rl_customize_group:
                rlFamilyGroup.setSelected(false);
                rlFriendGroup.setSelected(false);
                rlActivityGroup.setSelected(false);
                rlCustomizeGroup.setSelected(true);
                rlTimeLimit.setVisibility(View.VISIBLE);
                rlTag.setVisibility(View.VISIBLE);
                txtGroupIntroduction.setText("");
                mType = 4;
                break;
            case R.id.img_circle_add:
                Intent intent = new Intent(this, AddGroupMemberActivity.class);
                // The current selection is sent as a JSON string so that the member picker can
                // open with those friends already marked. The picker's answer comes back in
                // onActivityResult under a different key, "friendIds".
                if (selectedFriends != null) {
                    String members = JSON.toJSONString(selectedFriends);
                    intent.putExtra("selectedFriends", members);
                }
                startActivityForResult(intent, ADD_GROUP_MEMBER);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only when resultCode is RESULT_OK. A cancelled picker leaves the
        // members, tag and labels as they were.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_GROUP_MEMBER:
                if (resultCode == RESULT_OK) {
                    // The picker's JSON array replaces the whole selection instead of adding to
                    // it. The same list later supplies the ids that addGroup sends.
                    selectedFriends = JSONArray.parseArray(data.getStringExtra("friendIds"), FriendListItem.class);
                    int size = selectedFriends.size();

                    // All four slots are hidden and the hint is shown first. Without this, picking
                    // fewer friends than last time would leave old avatars on screen.
                    rlAvatar1.setVisibility(View.GONE);
                    rlAvatar2.setVisibility(View.GONE);
                    rlAvatar3.setVisibility(View.GONE);
                    rlAvatar4.setVisibility(View.GONE);
                    txtAddFriendHint.setVisibility(View.VISIBLE);

                    if (selectedFriends.size() >= 1) {
                        rlAvatar1.setVisibility(View.VISIBLE);
                        txtAddFriendHint.setVisibility(View.GONE);
                        // The slots are filled from the end of the list backwards: slot 1 gets
                        // index size-1, slot 2 gets size-2, and so on. With six friends, for
                        // example, slots 1 to 4 show indices 5, 4, 3 and 2, and the first two
                        // friends are not shown. Each image is requested at a 40dp square through
                        // addLitSuffix, then resized, centre-cropped and clipped to a circle, with
                        // the default avatar used while loading and on error.
                        Picasso.with(activity)
                                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(selectedFriends.get(size - 1).getCAvatar(), Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)))
                                .resize(Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)).
                                        centerCrop()
                                .transform(new CircleTransformation()).placeholder(R.drawable.avatar_default)
                                .error(R.drawable.avatar_default).into(imgAvatar1);
                    }

                    if (selectedFriends.size() >= 2) {
                        rlAvatar2.setVisibility(View.VISIBLE);
                        Picasso.with(activity)
                                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(selectedFriends.get(size - 2).getCAvatar(), Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)))
                                .resize(Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)).
                                        centerCrop()
                                .transform(new CircleTransformation()).placeholder(R.drawable.avatar_default)
                                .error(R.drawable.avatar_default).into(imgAvatar2);
                    }

                    if (selectedFriends.size() >= 3) {
                        rlAvatar3.setVisibility(View.VISIBLE);
                        Picasso.with(activity)
                                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(selectedFriends.get(size - 3).getCAvatar(), Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)))
                                .resize(Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)).
                                        centerCrop()
                                .transform(new CircleTransformation()).placeholder(R.drawable.avatar_default)
                                .error(R.drawable.avatar_default).into(imgAvatar3);
                    }

                    if (selectedFriends.size() >= 4) {
                        rlAvatar4.setVisibility(View.VISIBLE);
                        Picasso.with(activity)
                                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(selectedFriends.get(size - 4).getCAvatar(), Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)))
                                .resize(Utils.dp2px
                                        (this, 40), Utils.dp2px
                                        (this, 40)).
                                        centerCrop()
                                .transform(new CircleTransformation()).placeholder(R.drawable.avatar_default)
                                .error(R.drawable.avatar_default).into(imgAvatar4);
                    }
                    // Shows one more than the number of selected friends. For example, three
                    // friends display "4", matching the "1" that initView shows when nobody has
                    // been picked.
                    txtMemberNum.setText("" + (selectedFriends.size() + 1));
                }
                break;
            case SELECT_TAG:
                if (resultCode == RESULT_OK) {
                    // Reads the label, coordinates and full address that the place picker returns.
                    // lat and lon are read in that order because the LatLonPoint constructor takes
                    // latitude first.
                    String addr = data.getExtras().getString(
                            "targetName");

                    groupTag = new LatLonPoint(data.getExtras().getDouble("lat"),
                            data.getExtras().getDouble("lon"));

                    targetAddress = data.getExtras().getString("cTargetAddress");

                    txtTagAddr.setText(addr);
                }
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        super.onDateSet(datePickerDialog, year, month, day);
        // The date picker's month is zero-based, so 1 is added. For example, year Y, month 0, day
        // 5 formats as "Y-01-05".
        String Date = String.format("%04d-%02d-%02d", year, (month + 1), day);
        Date date = new Date();
        // The chosen date is rejected only when the current time is later than 23:59:59 of that
        // date. Today is therefore accepted, and only past days trigger the popup.
        if (date.getTime() > Utils.getDate(Date + " 23:59:59").getTime()) {//选当前日期以后的时间
            showInfoPopup(getString(R.string.pls_select_date_after_today), null);
        } else {
            txtTimeLimit.setText(String.format("%04d-%02d-%02d", year, (month + 1), day));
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
                // Visitors get a popup that leads to VisitorCompleteActivity and never reach
                // addGroup.
                if (isVisitor()) {
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                } else if (!isCreateGroup) {
                    // Only one submit runs at a time. Taps on the button while a request is
                    // pending do nothing.
                    addGroup();
                }
            }
        });

        // These defaults match the initial mType of 1: family row selected, family introduction
        // shown, date and tag rows hidden, and a member count of 1.
        txtMemberNum.setText("1");
        rlFamilyGroup.setSelected(true);
        txtGroupIntroduction.setText(R.string.introduction_of_family);

        rlTag.setVisibility(View.GONE);
        rlTimeLimit.setVisibility(View.GONE);
    }

    private void addGroup() {
        // The flag is set before any check, so each early return below has to clear it again.
        // Otherwise the confirm button would stay dead.
        isCreateGroup = true;
        ApiParams params = new ApiParams();

        // An empty group name stops the submit before any parameter is used. The params built so
        // far are simply discarded.
        if (TextUtils.isEmpty(edtGroupName.getText().toString())) {
            showInfoPopup(getString(R.string.pls_input_group_name), null);
            isCreateGroup = false;
            return;
        }

        params.put("groupName", edtGroupName.getText().toString());
        params.put("type", "" + mType);

        // With no friends picked, an empty "ids" value is sent.
        if (selectedFriends.size() == 0) {
            params.put("ids", "");
        } else {
            StringBuffer ids = new StringBuffer();
            for (FriendListItem item : selectedFriends) {
                ids.append(item.getCFriendId());
                ids.append("|");
            }
            // Each id is appended with a following "|", and the last one is removed here. For
            // example, ids a, b and c build "a|b|c|", which becomes "a|b|c". This line runs only
            // when the list is not empty, so lastIndexOf always finds a "|".
            ids.deleteCharAt(ids.lastIndexOf("|"));
            params.put("ids", ids.toString());
        }

        // Types 3 and 4 need an end date. The place fields are added only if a tag label has been
        // set.
        if (mType == 3 || mType == 4) {
            if (TextUtils.isEmpty(txtTimeLimit.getText().toString())) {
                showInfoPopup(getString(R.string.pls_choose_group_time_limit), null);
                isCreateGroup = false;
                return;
            }
            params.put("endTime", txtTimeLimit.getText().toString());

            if (!TextUtils.isEmpty(txtTagAddr.getText().toString())) {
                // The stored tag coordinates are passed through Utils.gcj02ToWgs84 before they are
                // sent, so the request carries the converted latitude and longitude, not the
                // values the picker returned.
                LatLng wgsLatlng = Utils.gcj02ToWgs84(new LatLng(groupTag.getLatitude(), groupTag.getLongitude()));
                params.put("targetName", txtTagAddr.getText().toString());
                params.put("lat", "" + wgsLatlng.latitude);
                params.put("lon", "" + wgsLatlng.longitude);
                params.put("cTargetAddress", targetAddress);
            }
        }

        // Posts to the addGroup endpoint. Both the response listener and the error listener clear
        // isCreateGroup first, so the button works again after any outcome.
        executeRequest("friendgroup/addGroup.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                isCreateGroup = false;
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else {
                    // States 0 and 2 both count as success. The server message is shown, cached
                    // group info is refreshed, and the screen closes at once without waiting for
                    // that refresh to finish.
                    if (response.state == 0 || response.state == 2) {
                        SafeCloudApp.toast(response.message);
                        // Only a successful refresh sends the local reloadGroupList broadcast that
                        // lets other screens rebuild their group lists. A failed refresh only
                        // shows a toast asking the user to refresh.
                        SafeCloudApp.getmCache().refreshGroupInfo(new CacheInitializer.InitialListener<String>() {
                            @Override
                            public void onInitialSucceed(String response) {
                                Intent intent = new Intent();
                                intent.setAction("com.snowball.sshome.reloadGroupList");
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                            }

                            @Override
                            public void onInitialFailed(String response) {
                                SafeCloudApp.toast(getString(R.string.pls_refresh_group_info));
                            }
                        });
                        finish();
                    } else {
                        // Failures are reported only when requestTime is later than
                        // getMyLoginTime(). A reply to a request sent before the latest login
                        // produces no popup.
                        if (requestTime > getMyLoginTime()) {
                            // Code 100 shows a relogin prompt. After a 2000 ms delay, the
                            // Handler's runnable clears the stored login info, opens LoginActivity
                            // and closes this screen.
                            if (response.code == 100) {
                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        // execute in ui thread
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
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and parse errors are logged and shown as a generic network-failure
                // toast. The screen stays open with its inputs, so the user can submit again.
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                isCreateGroup = false;
            }
        });
    }

}
