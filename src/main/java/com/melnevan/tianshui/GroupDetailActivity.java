/*
 * Shows and edits one chat group's details: member avatars, group name, the user's nickname in the
 * group, dissolve date, tag location and group type. onResume fetches the detail from the server,
 * and only that request's success path then fetches the member list. The member list fills a
 * static list shared with the avatar grid adapter and appends "add" and "del" sentinel entries.
 * Edits to the name, nickname or date run modifyWatcher and isSaveable, which enable the save
 * text; save calls upgrade, which sends only the changed fields. Other handlers quit or delete the
 * group, set or delete the tag through the address picker, share, clear chat history and add a
 * launcher shortcut, and several copy successful changes into the cached group list.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.model.LatLng;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.GridGroupDetailAvatarAdapter;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheGroupMemberList;
import com.melnevan.tianshui.model.CacheGroupMemberListItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupDetailInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.TokenId;
import com.melnevan.tianshui.ui.MyGridView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupDetailActivity extends TopBannerActivity {

    private final static int CHANGE_NICK_NAME = 0;
    /**
     * Request code for the address picker started from the tag row; onActivityResult matches it
     * before sending the chosen target to the server.
     */
    private final static int SELECT_TAG = 0;
    /**
     * Bound by ButterKnife.inject in onCreate rather than by findViewById. It is made clickable
     * only when the loaded group has an end date, so the date picker in onClick can only be
     * reached for groups that already have one.
     */
    @InjectView(R.id.rl_group_valid_date)
    RelativeLayout rlGroupValidDate;
    TextView txtGroupMemberNum, txtGroupValidDate, txtTagAddr,
            txtGroupType;
    EditText edtGroupName, edtMyGroupName;
    ImageView imgGroupType;
    RelativeLayout rlClearChat;
    /**
     * groupId comes from the launching intent, and every server request here sends it as groupId.
     * myGroupNickName is the last saved nickname, the baseline isSaveable and upgrade compare the
     * editor against; it is replaced only after the server accepts a new one.
     */
    private String groupId,
            myGroupNickName;
    private TextView txtGroupOp;
    private MyGridView gridAvatar;
    private GridGroupDetailAvatarAdapter mGridAvatarAdapter;
    /**
     * Null until GetGroupDetail succeeds. GetMemberList is started only from that success path, so
     * displayOnHlv can read the member count from it; the click handlers that can run earlier
     * check it for null first.
     */
    private GroupDetailInfo groupDetailInfo;
    /**
     * Read from the intent and false when absent. It decides whether the group name is editable,
     * whether the grid gets a "del" cell, whether the tag can be changed and which text the bottom
     * action shows.
     */
    private boolean isGroupHost;
    private Context mContext;
    // 群成员头像列表
    private static List<CacheUserInfo> mGroupMemberList = new ArrayList<>();
    /**
     * Pending dissolve date as yyyy-MM-dd. It starts empty, is set to the server's end date on
     * each detail load that has one and is replaced by onDateSet. It therefore differs from
     * groupDetailInfo's end date only after the user picks a new day.
     */
    private String targetEndDate = "";
    /**
     * Attached to the nickname editor, to the group name editor for the host, and to the date text
     * once a loaded group has a date. After any change it re-runs isSaveable and styles the save
     * text white and clickable, or grey and disabled.
     */
    TextWatcher modifyWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Re-evaluated from scratch on each edit, so typing a value back to the saved one
            // disables save again.
            if (isSaveable()) {
                setRightText(R.string.save, R.color.bg_white);
                setRightClickable(true);
            } else {
                setRightText(R.string.save, R.color.text_grey);
                setRightClickable(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setActivityView is called before super.onCreate, and ButterKnife.inject and initView
        // come after both, because they look views up in this layout.
        setActivityView(R.layout.activity_group_detail,
                R.string.title_activity_group_detail);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        // Without the isGroupHost extra the screen works in member mode.
        groupId = getIntent().getStringExtra("groupId");
        isGroupHost = getIntent().getBooleanExtra("isGroupHost", false);
        // Read before initView, which puts this nickname into the editor and uses it as the
        // unchanged baseline.
        myGroupNickName = SafeCloudApp.getmCache().getMyGroupNickName(groupId);
        mContext = this;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The detail is reloaded on every resume, so returning from the member editor or the
        // address picker shows fresh data. The member list follows from the detail's success path,
        // not from here.
        GetGroupDetail();
    }

    /**
     * Fetches the member ids, resolves them to user info through the cache and shows them in the
     * avatar grid. dataVer is always sent as "0".
     */
    private void GetMemberList() {
        final ApiParams params = new ApiParams();
        params.put("groupId", groupId);
        params.put("dataVer", "0");

        // The cache's own member list for this group is refreshed with no listener attached, apart
        // from the request below.
        SafeCloudApp.getmCache().refreshGroupMemberList(groupId, null);
        executeRequest(
                "friendgroup/findgroupMemberListV2.action",
                params, 0,
                new Response.Listener<APIResult>() {

                    @Override
                    public void onResponse(final APIResult response) {
                        // A null response, state 0 and any unknown state show a popup. state 1 is
                        // acted on only when requestTime is later than getMyLoginTime, so
                        // responses to requests started before the current login are ignored.
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0) {
                            showInfoPopup(response.message, null);
                        } else if (response.state == 1) {
                            if (requestTime > getMyLoginTime()) {
                                // Code 100 shows the relogin message, then after 2000 ms clears
                                // the stored login, opens LoginActivity and finishes this screen.
                                // The delay leaves the popup visible for a moment before the
                                // screen changes.
                                if (response.code == 100) {
                                    showInfoPopup(
                                            getString(R.string.your_need_to_relogin),
                                            null);
                                    new Handler().postDelayed(
                                            new Runnable() {
                                                public void run() {
                                                    // 清除登录信息
                                                    MainActivity.clearLoginInfo();
                                                    // 返回登录界面
                                                    Intent intent = new Intent(
                                                            getApplication(),
                                                            LoginActivity.class);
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
                            // The result is parsed in two steps. The outer object carries the item
                            // list as a JSON string in getResult, which JSONArray then turns into
                            // items, and only their ids are kept for the cache lookup.
                            CacheGroupMemberList structure = JSON.parseObject(
                                    response.result, CacheGroupMemberList.class);

                            final List<CacheGroupMemberListItem> list = JSONArray
                                    .parseArray(structure.getResult(),
                                            CacheGroupMemberListItem.class);
                            final List<String> ids = new ArrayList<String>();
                            for (CacheGroupMemberListItem item : list) {
                                ids.add(item.getId());
                            }
                            // The ids go to the cache, which answers through the listener with
                            // user info for the grid rather than with a return value.
                            SafeCloudApp.getmCache().getGroupMemberDetailTopNUserInfo(
                                    activity, groupId,
                                    ids, -1,
                                    new FileCache.UserInfoListener<List<CacheUserInfo>>() {

                                        @Override
                                        public void onResponse(
                                                List<CacheUserInfo> response) {

                                            // An empty answer leaves the previous list in place.
                                            // Otherwise the grid is refilled and alarm status is
                                            // refreshed for exactly the members the cache
                                            // returned.
                                            if (response.size() > 0) {
                                                displayOnHlv(response);
                                                List<String> ids = new ArrayList<String>();
                                                for (CacheUserInfo item : response) {
                                                    ids.add(item.getId());
                                                }
                                                new AlarmRefresher().refreshAlarmStatus(activity, ids);
                                            }
                                            // Invalidated even when the answer is empty.
                                            mGridAvatarAdapter
                                                    .notifyDataSetInvalidated();
                                        }
                                    });

                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                });
    }

    @Override
    protected void onAlarmReceived(List<ALARM_INFO> alarmInfo) {
        super.onAlarmReceived(alarmInfo);
        if (alarmInfo.size() > 0) {
            for (ALARM_INFO item : alarmInfo
                    ) {
                for (CacheUserInfo memberItem : mGroupMemberList
                        ) {
                    if (memberItem.getId().equals(item.getUserId())) {
                        if (TextUtils.isEmpty(item.getAlarmType())) {
                            memberItem.setAlarmType("");
                            break;
                        } else {
                            memberItem.setAlarmType(item.getAlarmType());
                            break;
                        }
                    }
                }
            }
        }
        mGridAvatarAdapter
                .notifyDataSetInvalidated();
    }

    /**
     * Rebuilds the shared list in place: the real members, then an "add" sentinel while the group
     * has room, then a "del" sentinel for the host. The sentinels are plain CacheUserInfo objects
     * that carry only an id, which the grid click handler compares against.
     */
    private void displayOnHlv(List<CacheUserInfo> list) {
        mGroupMemberList.clear();
        for (CacheUserInfo item : list) {
            mGroupMemberList.add(item);
        }


        final CacheUserInfo addItem = new CacheUserInfo();
        // Example: with memberNum 4 and a maximum of 5 the add entry is appended; at 5 it is not,
        // so a full group shows no add cell.
        if (groupDetailInfo.getMemberNum() < SafeCloudApp.getGroupMaxMember()) {
            addItem.setId("add");
            mGroupMemberList.add(addItem);
        }
        if (isGroupHost) {
            // The size check counts the add entry too. Two members plus add give 3 and get a del
            // entry, while one member plus add gives 2 and gets none. A full group with no add
            // entry needs at least 3 members.
            if (mGroupMemberList.size() > 2) {
                // 群主
                CacheUserInfo delItem = new CacheUserInfo();
                delItem.setId("del");
                mGroupMemberList.add(delItem);
            }
        }
        mGridAvatarAdapter
                .notifyDataSetInvalidated();

    }

    /**
     * Fetches the group detail under a progress popup and fills the header views. On success it
     * stores groupDetailInfo, which many handlers depend on, and starts GetMemberList.
     */
    private void GetGroupDetail() {
        final ApiParams params = new ApiParams();
        params.put("groupId", groupId);
        showProgressPopup();
        executeRequest(
                "friendgroup/findgroupDetailInfo.action", params,
                2, new Response.Listener<APIResult>() {

                    @Override
                    public void onResponse(final APIResult response) {
                        hideProgressPopup();

                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0) {
                            showInfoPopup(response.message, null);
                        } else if (response.state == 1) {
                            if (requestTime > getMyLoginTime()) {
                                if (response.code == 100) {
                                    showInfoPopup(
                                            getString(R.string.your_need_to_relogin),
                                            null);
                                    new Handler().postDelayed(
                                            new Runnable() {
                                                public void run() {
                                                    // 清除登录信息
                                                    MainActivity.clearLoginInfo();
                                                    // 返回登录界面
                                                    Intent intent = new Intent(
                                                            getApplication(),
                                                            LoginActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }, 2000);
                                } else {
                                    showInfoPopup(response.message, null);
                                    // Unlike the other handlers, a state 1 response without code
                                    // 100 also closes the screen here.
                                    finish();
                                }
                            }
                        } else if (response.state == 2) {
                            // A state 2 response with no result is treated like missing data.
                            if (response.result != null) {
                                SafeCloudApp.toast(response.message);
                                // Assigned before the editors are filled, so modifyWatcher, which
                                // setText below can fire, compares against the new values and
                                // finds nothing to save.
                                groupDetailInfo = JSON.parseObject(
                                        response.result,
                                        GroupDetailInfo.class);
                                txtGroupMemberNum
                                        .setText(groupDetailInfo.getMemberNum()
                                                + "");
                                // The adapter gets the host id before the member list arrives, so
                                // the avatars can be drawn knowing which member is the host.
                                mGridAvatarAdapter.setGroupHostId(groupDetailInfo
                                        .getCGuardianId());
                                // For the host this setText fires modifyWatcher. Since the text
                                // equals getGroupName, the save text stays disabled.
                                edtGroupName.setText(groupDetailInfo
                                        .getGroupName());
                                GroupDetailActivity.this
                                        .setTitle(groupDetailInfo.getGroupName());
                                // 获取群聊成员信息
                                GetMemberList();

                                // A non-empty end time is shown as a styled date, the row becomes
                                // clickable and targetEndDate starts equal to it, so isSaveable
                                // sees no change. An empty end time shows the forever text and
                                // keeps the row unclickable, and targetEndDate then stays empty on
                                // a first load.
                                if (!TextUtils
                                        .isEmpty(groupDetailInfo.getDEndTime())) {
                                    // A fixed time of day is appended to the yyyy-MM-dd end time
                                    // so it can be reformatted as yyyy年MM月dd日解散, a 13-character
                                    // string.
                                    SpannableStringBuilder builder = new SpannableStringBuilder(
                                            Utils.getStringDate("yyyy年MM月dd日解散",
                                                    groupDetailInfo.getDEndTime() + " 01:01:01"));
                                    ForegroundColorSpan yearSpan = new ForegroundColorSpan(
                                            getResources().getColor(R.color.text_orange));
                                    AbsoluteSizeSpan yearSizeSpan = new AbsoluteSizeSpan(
                                            Utils.dp2px(mContext, 12));
                                    // Span offsets follow that 13-character layout: 0-4 are the
                                    // year digits, 4 is 年, 5-7 the month, 7 is 月, 8-10 the day and
                                    // 10-13 日解散. The digit ranges are coloured orange and the unit
                                    // characters set to 12 dp, so a different date format would
                                    // shift every index.
                                    builder.setSpan(yearSpan, 0, 4,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    builder.setSpan(yearSizeSpan, 4, 5,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ForegroundColorSpan monthSpan = new ForegroundColorSpan(
                                            getResources().getColor(R.color.text_orange));
                                    AbsoluteSizeSpan monthSizeSpan = new AbsoluteSizeSpan(
                                            Utils.dp2px(mContext, 12));
                                    builder.setSpan(monthSpan, 5, 7,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    builder.setSpan(monthSizeSpan, 7, 8,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ForegroundColorSpan daySpan = new ForegroundColorSpan(
                                            getResources().getColor(R.color.text_orange));
                                    AbsoluteSizeSpan daySizeSpan = new AbsoluteSizeSpan(
                                            Utils.dp2px(mContext, 12));
                                    builder.setSpan(daySpan, 8, 10,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    builder.setSpan(daySizeSpan, 10, 13,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    txtGroupValidDate
                                            .setText(builder);
                                    // Enables the date picker row only for a group that already
                                    // has a dissolve date.
                                    rlGroupValidDate.setClickable(true);
                                    // The watcher is attached to the date text only here, so only
                                    // a group that already had a date turns a picked date into a
                                    // saveable change.
                                    txtGroupValidDate.addTextChangedListener(modifyWatcher);
                                    targetEndDate = groupDetailInfo.getDEndTime();
                                } else {
                                    txtGroupValidDate
                                            .setText(R.string.forever);
                                    // Keeps the picker unreachable for a group without an end
                                    // date.
                                    rlGroupValidDate.setClickable(false);
                                }

                                // An empty target name clears the text, so a tag from a previous
                                // load doesn't linger after a reload.
                                if (TextUtils.isEmpty(groupDetailInfo
                                        .getTargetName())) {
                                    txtTagAddr.setText("");
                                } else {
                                    txtTagAddr.setText(groupDetailInfo
                                            .getTargetName());
                                }

                                // Types 1, 2 and 3 each pick their own icon and label. Any other
                                // value, including 0, falls back to the customize group icon and
                                // text.
                                if (groupDetailInfo.getIType() == 1) {
                                    imgGroupType
                                            .setImageResource(R.drawable.icon_family_group);
                                    txtGroupType
                                            .setText(R.string.family_group);
                                } else if (groupDetailInfo.getIType() == 2) {
                                    imgGroupType
                                            .setImageResource(R.drawable.icon_friend_group);
                                    txtGroupType
                                            .setText(R.string.friend_group);
                                } else if (groupDetailInfo.getIType() == 3) {
                                    imgGroupType
                                            .setImageResource(R.drawable.icon_activity_group);
                                    txtGroupType
                                            .setText(R.string.activity_group);
                                } else {
                                    imgGroupType
                                            .setImageResource(R.drawable.icon_customize_group);
                                    txtGroupType
                                            .setText(R.string.customize_group);
                                }
                            } else {
                                showInfoPopup(getString(R.string.data_null), null);
                            }
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                });
    }

    /**
     * Asks the launcher to add a home screen shortcut by broadcasting INSTALL_SHORTCUT. The
     * shortcut is named after the group and opens StartActivity with type 0 and this groupId. It
     * reads the name from groupDetailInfo, so the detail has to be loaded before this runs.
     */
    private void addGroupShortcut() {
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");

        // 快捷方式的标题
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, groupDetailInfo
                .getGroupName());

        // 快捷方式是否可以产生重复
        shortcut.putExtra("duplicate", false);

        // 快捷方式的动作
        Intent pi = new Intent(getApplicationContext(), StartActivity.class);
        // These extras travel inside the shortcut and reach StartActivity when the shortcut is
        // tapped.
        pi.putExtra("type", 0);
        pi.putExtra("groupId", groupId);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, pi);
        // The icon is passed as a resource reference from this app's context rather than as a
        // bitmap.
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                this, R.drawable.melnevan_shortcut);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut);
        // The popup confirms only that the broadcast was sent; whether a launcher acts on it is
        // not checked.
        showInfoPopup(getString(R.string.have_create_shortcut), null);

    }

    /**
     * Wires the banner buttons, finds the views and registers the click handlers. It runs once
     * from onCreate before any data has loaded, so handlers that need groupDetailInfo either check
     * it or rely on being reached only after later callbacks.
     */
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
        // Save starts grey and disabled, and only modifyWatcher enables it.
        setRightText(R.string.save, R.color.text_grey);
        setRightClickable(false);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before upgrade so repeated taps don't resend. It becomes clickable
                // again only when modifyWatcher next runs.
                setRightClickable(false);
                upgrade();
            }
        });
        txtGroupMemberNum = (TextView) findViewById(R.id.txt_group_member_num);
        gridAvatar = (MyGridView) findViewById(R.id.grid_avatar);
        txtGroupValidDate = (TextView) findViewById(R.id.txt_group_valid_date);
        txtTagAddr = (TextView) findViewById(R.id.txt_tag_addr);
        txtGroupType = (TextView) findViewById(R.id.txt_group_type);
        imgGroupType = (ImageView) findViewById(R.id.img_group_type);
        edtGroupName = (EditText) findViewById(R.id.edt_group_name);
        edtMyGroupName = (EditText) findViewById(R.id.edt_my_group_name);
        rlClearChat = (RelativeLayout) findViewById(R.id.rl_clear_chat);
        txtGroupOp = (TextView) findViewById(R.id.txt_group_op);

        // The watcher is added before setText, so filling in the cached nickname runs it.
        // isSaveable returns false at that point because groupDetailInfo is still null.
        edtMyGroupName.addTextChangedListener(modifyWatcher);
        edtMyGroupName.setText(myGroupNickName);

        findViewById(R.id.rl_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The row stays unclickable until getShareToken's response or error makes it
                // clickable again, so a second tap can't start another share request meanwhile.
                findViewById(R.id.rl_share).setClickable(false);
                // 获得分享token
                getShareToken();
            }
        });

        findViewById(R.id.rl_group_qrcode).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Ignored until the detail has loaded. The QR screen gets the whole detail
                        // as a JSON string.
                        if (groupDetailInfo != null) {
                            Intent groupQR = new Intent(activity,
                                    GroupQRCodeActivity.class);
                            groupQR.putExtra("groupInfo",
                                    JSON.toJSONString(groupDetailInfo));
                            startActivity(groupQR);
                            overridePendingTransition(R.anim.qrcode_activity_open,
                                    R.anim.qrcode_activity_close);
                        }
                    }
                });
        // Clearing history needs only the group id, so it also works before the detail loads.
        rlClearChat.setVisibility(View.VISIBLE);
        rlClearChat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The conversation is cleared after confirmation, and only when MainActivity finds
                // a chat id for this group.
                showInfoTwoBtnPopup(getResources().getString(
                        R.string.Whether_to_empty_all_chats), null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideInfoTwoBtnPopup();
                                String delContact = MainActivity
                                        .getHXGroupId(groupId);
                                if (delContact != null) {
                                    EMChatManager.getInstance()
                                            .clearConversation(
                                                    delContact);
                                }
                            }
                        });
            }
        });

        // Passes the shared static list itself, which is why later updates change it in place and
        // invalidate instead of resetting the adapter.
        mGridAvatarAdapter = new GridGroupDetailAvatarAdapter(this, groupId,
                this, mGroupMemberList);
        gridAvatar.setAdapter(mGridAvatarAdapter);
        findViewById(R.id.rl_group_member).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Leaves the grid's edit mode before opening the member list.
                        quitEditMode();
                        goToGroupMemberListActivity();
                    }
                });

        // Only the host can edit the group name, so only then does its editor get the watcher. The
        // bottom action reads as delete for the host and as quit for members.
        if (isGroupHost) {
            edtGroupName.setEnabled(true);
            edtGroupName.addTextChangedListener(modifyWatcher);
            txtGroupOp.setText(getString(R.string.del_group));
        } else {
            edtGroupName.setEnabled(false);
            txtGroupOp.setText(getString(R.string.quit_group));
        }
        // Both roles send the same deleteGroup request, and only the confirmation text differs.
        // Nothing happens before the detail loads, because the message appends the group name.
        txtGroupOp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 群主 - '删除当前群'
                // 成员 - '退出当前群'
                String body = new String();
                if (isGroupHost) {
                    body = getString(R.string.pls_confirm_dismiss_group);
                } else {
                    // 群成员退出群
                    body = getString(R.string.pls_confirm_quit_group);
                }
                if (groupDetailInfo == null) {
                    return;
                }
                showInfoTwoBtnPopup(body + groupDetailInfo.getGroupName(),
                        null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideInfoTwoBtnPopup();
                                // 退出群或解散群
                                ApiParams params = new ApiParams();
                                params.put("groupId", groupId);
                                // Here state 0 and state 2 both count as done: the group is
                                // dropped from the cache, its chat history is cleared, the group
                                // list is refreshed and the screen closes.
                                executeRequest("friendgroup/deleteGroup.action",
                                        params, 0,
                                        new Response.Listener<APIResult>() {

                                            @Override
                                            public void onResponse(
                                                    final APIResult response) {
                                                if (response == null) {
                                                    showInfoPopup(
                                                            getString(R.string.data_null),
                                                            null);
                                                } else if (response.state == 0
                                                        || response.state == 2) {
                                                    SafeCloudApp.getmCache().deleteGroupListItem(groupId);

                                                    String delContact = MainActivity
                                                            .getHXGroupId(groupId);
                                                    if (delContact != null) {

                                                        EMChatManager
                                                                .getInstance()
                                                                .clearConversation(
                                                                        delContact);
                                                    }
                                                    // Refreshed after the local delete so the group list
                                                    // reflects the removal. finish then leaves a screen
                                                    // whose group no longer exists.
                                                    SafeCloudApp.getmCache().refreshGroupList(1, null);
                                                    finish();
                                                } else if (response.state == 1) {
                                                    // Uses the same deferred sign-out path as
                                                    // GetMemberList; other state 1 codes just show the
                                                    // message.
                                                    if (requestTime > getMyLoginTime()) {
                                                        if (response.code == 100) {
                                                            showInfoPopup(
                                                                    getString(R.string.your_need_to_relogin),
                                                                    null);
                                                            new Handler()
                                                                    .postDelayed(
                                                                            new Runnable() {
                                                                                public void run() {
                                                                                    // 清除登录信息
                                                                                    MainActivity
                                                                                            .clearLoginInfo();
                                                                                    // 返回登录界面
                                                                                    Intent intent = new Intent(
                                                                                            getApplication(),
                                                                                            LoginActivity.class);
                                                                                    startActivity(intent);
                                                                                    finish();
                                                                                }
                                                                            }, 2000);
                                                        } else {
                                                            showInfoPopup(
                                                                    response.message,
                                                                    null);
                                                        }
                                                    }
                                                } else {
                                                    showInfoPopup(
                                                            getString(R.string.data_null),
                                                            null);
                                                }
                                            }
                                        });
                            }
                        });
            }
        });

        // Position maps straight into mGroupMemberList, which the adapter also shows, so the
        // sentinels are found by id. add opens member editing, del toggles the adapter's edit
        // mode, the user's own id opens their profile, and anyone else is loaded from the cache
        // first.
        gridAvatar.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // A null adapter item is ignored, and this is checked before the list is indexed.
                if (parent.getAdapter().getItem(position) == null) {
                    return;
                }

                final String targetId = mGroupMemberList.get(position).getId();
                if (targetId.equals("add")) {
                    Intent intent = new Intent(GroupDetailActivity.this,
                            ModifyGroupMemberActivity.class);
                    intent.putExtra("groupId", groupId);
                    startActivity(intent);
                } else if (targetId.equals("del")) {
                    // 群主退出编辑模式
                    if (mGridAvatarAdapter.isEditable()) {
                        // The same del cell both enters and leaves edit mode, depending on the
                        // adapter's current state.
                        quitEditMode();
                    } else {
                        // 进入编辑模式
                        enterEditMode();
                    }
                } else if (targetId.equals(getMyInfo().getId())) {
                    // 自己的资料
                    startActivity(new Intent(activity, PersonalInfoActivity.class));
                } else {
                    // 群成员，包括群主
                    showProgressPopup();
                    // A screen opens only if the cache returns info. Friends go to
                    // AppDetailActivity when their iRegType is 5 and to DeviceDetailActivity
                    // otherwise, with regType. Non-friends go to FriendConfirmActivity with the
                    // info as JSON and the type adddirectly.
                    SafeCloudApp.getmCache().getCacheUserInfo(activity, targetId, 1,
                            new FileCache.UserInfoListener<CacheUserInfo>() {

                                @Override
                                public void onResponse(CacheUserInfo response) {
                                    hideProgressPopup();
                                    if (response != null) {
                                        if (Utils.isFriend(targetId)) {
                                            if (response.getIRegType() == 5) {
                                                startActivity(new Intent(
                                                        activity,
                                                        AppDetailActivity.class)
                                                        .putExtra("friendId", response.getId()));
                                            } else {
                                                startActivity(new Intent(
                                                        activity,
                                                        DeviceDetailActivity.class)
                                                        .putExtra(
                                                                "friendId", response.getId())
                                                        .putExtra(
                                                                "regType",
                                                                response.getIRegType()));
                                            }
                                        } else {
                                            startActivity(
                                                    new Intent(activity, FriendConfirmActivity.class)
                                                            .putExtra("userInfo", JSON.toJSONString(response))
                                                            .putExtra("type", "adddirectly"));
                                        }
                                    }
                                }
                            });
                }
            }
        });

        // Asks for confirmation before broadcasting the shortcut request.
        findViewById(R.id.rl_add_shortcut).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showInfoTwoBtnPopup(
                                getString(R.string.pls_confirm_add_group_shortcut_on_desktop),
                                null, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        hideInfoTwoBtnPopup();
                                        addGroupShortcut();

                                    }
                                });

                    }
                });

        // Only the host can delete the tag, after confirming. Returning true consumes the long
        // press in every case, so Android does not also deliver the click that would open the
        // address picker.
        findViewById(R.id.rl_tag).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                if (isGroupHost) {
                    showInfoTwoBtnPopup(getString(R.string.pls_confirm_delete_tag), getString(R.string.pls_confirm), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();

                            showProgressPopup();
                            ApiParams params = new ApiParams();
                            params.put("groupId", groupId);
                            // On state 0 or 2 the target is cleared in groupDetailInfo and in the
                            // cached group list. The zero coordinates written here are what the
                            // tag click later reads as no target.
                            executeRequest("friendgroup/deleteTarget.action", params, 0,
                                    new Response.Listener<APIResult>() {

                                        @Override
                                        public void onResponse(APIResult response) {
                                            hideProgressPopup();
                                            if (response == null) {
                                                showInfoPopup(
                                                        getString(R.string.data_null),
                                                        null);
                                            } else if (response.state == 0 |
                                                    response.state == 2) {
                                                SafeCloudApp.toast(response.message);
                                                txtTagAddr
                                                        .setText("");
                                                groupDetailInfo.setTargetName(null);
                                                groupDetailInfo.setILat(0);
                                                groupDetailInfo.setILon(0);
                                                // The cached list is copied item by item, the
                                                // matching group's target fields are cleared, and
                                                // the whole list is written back through
                                                // setCacheGroupList.
                                                List<GroupListItem> list = new ArrayList<>();
                                                for (GroupListItem item : FileCache.getCacheGroupList()) {
                                                    if (item.getId().equals(groupDetailInfo.getId())) {
                                                        item.setTargetName(null);
                                                        item.setCTargetAddress(null);
                                                        item.setILat(0);
                                                        item.setILon(0);
                                                    }
                                                    list.add(item);
                                                }
                                                FileCache.setCacheGroupList(list);
                                            } else if (response.state == 1) {
                                                if (requestTime > getMyLoginTime()) {
                                                    if (response.code == 100) {
                                                        showInfoPopup(
                                                                getString(R.string.your_need_to_relogin),
                                                                null);
                                                        new Handler()
                                                                .postDelayed(
                                                                        new Runnable() {
                                                                            public void run() {
                                                                                // 清除登录信息
                                                                                MainActivity
                                                                                        .clearLoginInfo();
                                                                                // 返回登录界面
                                                                                Intent intent = new Intent(
                                                                                        getApplication(),
                                                                                        LoginActivity.class);
                                                                                startActivity(intent);
                                                                                finish();
                                                                            }
                                                                        }, 2000);
                                                    } else {
                                                        showInfoPopup(
                                                                response.message,
                                                                null);
                                                    }
                                                }
                                            } else {
                                                showInfoPopup(
                                                        getString(R.string.data_null),
                                                        null);
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                        // A network error logs, toasts and hides the progress
                                        // popup, and the tag text is left unchanged.
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            L.handleException(error);
                                            SafeCloudApp
                                                    .toast(R.string.network_failed);
                                            hideProgressPopup();
                                        }
                                    });
                        }
                    });

                }
                return true;
            }
        });

        // Host only. The picker opens on the existing target when one is stored, otherwise on the
        // last known location, and its result arrives in onActivityResult under SELECT_TAG.
        findViewById(R.id.rl_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGroupHost) {
                    Intent startAddr = new Intent(GroupDetailActivity.this,
                            PickAddrActivity.class);
                    // Stored coordinates are WGS84 and the picker is given GCJ-02, hence the
                    // conversion. A zero latitude or longitude counts as no target, which matches
                    // what the tag delete writes.
                    if (groupDetailInfo != null && groupDetailInfo.getILon() != 0 && groupDetailInfo.getILat() != 0) {
                        LatLng gcjLatLng = Utils.wgs84ToGcj02(new LatLng(
                                groupDetailInfo.getILat(), groupDetailInfo.getILon()));
                        startAddr.putExtra("lon", gcjLatLng.longitude);
                        startAddr.putExtra("lat", gcjLatLng.latitude);
                    } else {
                        // Fallback when no target is set or the detail hasn't loaded.
                        LatLng point = PrefsUtils.getMyLastLocation();
                        startAddr.putExtra("lon", point.longitude);
                        startAddr.putExtra("lat", point.latitude);
                    }
                    if (groupDetailInfo == null
                            || TextUtils.isEmpty(groupDetailInfo.getTargetName())) {
                        // The picker always gets a targetName extra, empty when there is none.
                        startAddr.putExtra("targetName", "");
                    } else {
                        startAddr.putExtra("targetName",
                                groupDetailInfo.getTargetName());
                    }
                    startActivityForResult(startAddr, SELECT_TAG);
                }
            }
        });
    }


    /**
     * True when at least one of the nickname, group name or end date differs from its saved value.
     * It returns false while the user info or the detail is missing, so edits made before the
     * detail loads leave save disabled.
     */
    private boolean isSaveable() {
        boolean dirty = false;
        if (getMyInfo() == null || groupDetailInfo == null) {
            return dirty;
        }

        String myGroupNewName = new String();
        myGroupNewName = edtMyGroupName.getText().toString();
        // The nickname counts only when it is non-empty and differs from the last saved one, so
        // clearing the field never enables save.
        dirty |= !TextUtils.isEmpty(myGroupNewName)
                && !myGroupNewName.equals(myGroupNickName);

        String groupNewName = new String();
        groupNewName = edtGroupName.getText().toString();
        // The group name uses the same rule against groupDetailInfo's current name, which
        // upgradeGroupName updates after a successful rename.
        dirty |= !TextUtils.isEmpty(groupNewName)
                && !groupNewName.equals(groupDetailInfo.getGroupName());

        // The first three clauses together require both the stored and the pending end date to be
        // non-empty, and the last needs them to differ. Example: a group loaded with an end date
        // keeps targetEndDate equal to it and gives false, and picking another day in onDateSet
        // makes it true. A group without an end date always gives false here.
        dirty |= (!TextUtils.isEmpty(groupDetailInfo.getDEndTime()) || !TextUtils
                .isEmpty(targetEndDate))
                && !(!TextUtils.isEmpty(groupDetailInfo.getDEndTime()) && TextUtils
                .isEmpty(targetEndDate))
                && !(TextUtils.isEmpty(groupDetailInfo.getDEndTime()) && !TextUtils
                .isEmpty(targetEndDate))
                && !groupDetailInfo.getDEndTime().equals(targetEndDate);
        return dirty;
    }


    /**
     * upgradeGroupName runs on every save and decides itself whether the name or date changed. The
     * nickname request is sent separately and only when it differs, so one save can make two
     * requests.
     */
    private void upgrade() {
        upgradeGroupName();
        String myGroupNewName = new String();
        myGroupNewName = edtMyGroupName.getText().toString();
        if (!TextUtils.isEmpty(myGroupNewName)
                && !myGroupNewName.equals(myGroupNickName)) {
            upgradeMyGroupName();
        }
    }

    /**
     * Sends the editor's current text as this user's nickname in the group. On state 0 or 2 both
     * the cache entry and myGroupNickName take the new text, so isSaveable stops reporting the
     * nickname as changed.
     */
    private void upgradeMyGroupName() {
        // 修改我的群昵称
        ApiParams params = new ApiParams();
        params.put("groupId", groupId);
        params.put("id", getMyInfo().getId());
        params.put("nickname", edtMyGroupName.getText().toString());
        showProgressPopup();
        executeRequest("friendgroup/modifyGroupNickname.action", params,
                0,
                new Response.Listener<APIResult>() {

                    @Override
                    public void onResponse(final APIResult response) {

                        hideProgressPopup();

                        if (response == null) {
                            showInfoPopup(activity.getString(R.string.data_null), null);
                        } else if (response.state == 0 | response.state == 2) {
                            SafeCloudApp.getmCache().renameGroupMemberListItem(groupId, getMyInfo().getId(), edtMyGroupName.getText().toString());
                            myGroupNickName = edtMyGroupName.getText().toString();
                        } else if (response.state == 1) {
                            if (requestTime > getMyLoginTime()) {
                                if (response.code == 100) {
                                    showInfoPopup(activity
                                                    .getString(R.string.your_need_to_relogin),
                                            null);
                                    new Handler().postDelayed(
                                            new Runnable() {
                                                public void run() {
                                                    // 清除登录信息
                                                    MainActivity.clearLoginInfo();
                                                    // 返回登录界面
                                                    Intent intent = new Intent(
                                                            activity,
                                                            LoginActivity.class);
                                                    activity.startActivity(intent);
                                                    activity.finish();
                                                }
                                            }, 2000);
                                } else {
                                    showInfoPopup(response.message, null);
                                }
                            }
                        } else {
                            showInfoPopup(activity.getString(R.string.data_null), null);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressPopup();
                        L.handleException(error);
                        SafeCloudApp.toast(R.string.network_failed);
                    }
                });
    }

    /**
     * Edit mode lives only in the adapter. The del cell toggles it, and opening the member list
     * turns it off.
     */
    private void quitEditMode() {
        mGridAvatarAdapter.setEditable(false);
    }

    private void enterEditMode() {
        mGridAvatarAdapter.setEditable(true);
    }

    /**
     * Builds one updateGroupInfo request from whichever of the name and end date changed, using
     * the same tests as isSaveable, and sends nothing when neither did.
     */
    private void upgradeGroupName() {
        // 修改群名称和解散日期
        final ApiParams params = new ApiParams().with("groupId", groupId);
        // The name is captured once here, and the callback uses this value rather than rereading
        // the editor.
        final String groupNewName = edtGroupName.getText().toString();
        if (!TextUtils.isEmpty(groupNewName)
                && !groupNewName.equals(groupDetailInfo.getGroupName())) {
            params.with("groupName", groupNewName);
        }
        if ((!TextUtils.isEmpty(groupDetailInfo.getDEndTime()) || !TextUtils
                .isEmpty(targetEndDate))
                && !(!TextUtils.isEmpty(groupDetailInfo.getDEndTime()) && TextUtils
                .isEmpty(targetEndDate))
                && !(TextUtils.isEmpty(groupDetailInfo.getDEndTime()) && !TextUtils
                .isEmpty(targetEndDate))
                && !groupDetailInfo.getDEndTime().equals(targetEndDate)) {
            params.with("endTime", targetEndDate);
        }
        // params also records what is being sent: it is read back here and in the callback to
        // decide what to update locally.
        if (!TextUtils.isEmpty(params.get("groupName"))
                || !TextUtils.isEmpty(params.get("endTime"))) {
            executeRequest("friendgroup/updateGroupInfo.action", params, 0,
                    new Response.Listener<APIResult>() {
                        @Override
                        public void onResponse(APIResult response) {
                            hideProgressPopup();
                            if (response == null) {
                                showInfoPopup(
                                        getString(R.string.server_failed),
                                        null);
                            } else if (response.state == 0
                                    || response.state == 2) {
                                // On success the new name goes into the detail, the title and the
                                // cached group list, and the end time goes only into
                                // groupDetailInfo. After that isSaveable sees both as unchanged.
                                SafeCloudApp.toast(response.message);
                                if (!TextUtils.isEmpty(params.get("groupName"))) {
                                    groupDetailInfo.setGroupName(groupNewName);
                                    GroupDetailActivity.this.setTitle(groupNewName);
                                    // The cached list is rebuilt with the matching item renamed
                                    // and written back whole.
                                    List<GroupListItem> list = new ArrayList<>();
                                    for (GroupListItem item : FileCache.getCacheGroupList()) {
                                        if (item.getId().equals(groupDetailInfo.getId())) {
                                            item.setGroupName(groupNewName);
                                        }
                                        list.add(item);
                                    }
                                    FileCache.setCacheGroupList(list);
                                }
                                if (!TextUtils.isEmpty(params.get("endTime"))) {
                                    groupDetailInfo.setDEndTime(targetEndDate);
                                }
                            } else if (response.state == 1) {
                                // A state 1 response only shows the message here, with no sign-out
                                // path.
                                showInfoPopup(response.message, null);
                            } else {
                                showInfoPopup(
                                        getString(R.string.server_failed),
                                        null);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressPopup();
                            L.handleException(error);
                            showInfoPopup(
                                    getString(R.string.server_failed),
                                    null);
                        }
                    });
        }
    }

    /**
     * Opens the date picker for the end date row. isAdded stops the dialog fragment from being
     * shown twice. For a current year N the selectable years run from N to N+10.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_group_valid_date:
                if (!datePickerDialog.isAdded()) {
                    int year = Integer.parseInt(Utils.getStringDate("yyyy", new Date()));
                    datePickerDialog.setYearRange(year, year + 10);
                    datePickerDialog.show(getSupportFragmentManager(),
                            "datepicker");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Acts on the address picker result only when it returns RESULT_OK, so cancelling changes
     * nothing. The picked point comes back in GCJ-02 and is converted to WGS84 before sending, the
     * reverse of the tag click, so stored coordinates stay in one system.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_TAG:
                if (resultCode == RESULT_OK) {
                    final String targetName = data.getExtras().getString(
                            "targetName");
                    LatLng gcjLatLng = new LatLng(data.getExtras().getDouble(
                            "lat"), data.getExtras().getDouble("lon"));
                    final LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
                    final String cTargetAddress = data.getExtras().getString(
                            "cTargetAddress");
                    showProgressPopup();
                    // Name, coordinates as strings and address are sent together to the same
                    // update action used for the name and date.
                    executeRequest(
                            "friendgroup/updateGroupInfo.action",
                            new ApiParams().with("groupId", groupId)
                                    .with("targetName", targetName)
                                    .with("lat", wgsLatLng.latitude + "")
                                    .with("lon", wgsLatLng.longitude + "")
                                    .with("cTargetAddress", cTargetAddress),
                            0, new Response.Listener<APIResult>() {
                                @Override
                                public void onResponse(APIResult response) {
                                    hideProgressPopup();
                                    if (response == null) {
                                        showInfoPopup(
                                                getString(R.string.server_failed),
                                                null);
                                    } else if (response.state == 0
                                            || response.state == 2) {
                                        // Local state changes only after success: the detail, the
                                        // tag text and the matching cached group entry. The
                                        // address is set only on that cached entry.
                                        SafeCloudApp.toast(response.message);
                                        groupDetailInfo.setTargetName(targetName);
                                        groupDetailInfo.setILat(wgsLatLng.latitude);
                                        groupDetailInfo
                                                .setILon(wgsLatLng.longitude);
                                        txtTagAddr.setText(groupDetailInfo
                                                .getTargetName());
                                        List<GroupListItem> list = new ArrayList<>();
                                        for (GroupListItem item : FileCache.getCacheGroupList()) {
                                            if (item.getId().equals(groupDetailInfo.getId())) {
                                                item.setILat(wgsLatLng.latitude);
                                                item.setILon(wgsLatLng.longitude);
                                                item.setTargetName(targetName);
                                                item.setCTargetAddress(cTargetAddress);
                                            }
                                            list.add(item);
                                        }
                                        FileCache.setCacheGroupList(list);
                                    } else if (response.state == 1) {
                                        showInfoPopup(response.message, null);
                                    } else {
                                        showInfoPopup(
                                                getString(R.string.server_failed),
                                                null);
                                    }
                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    hideProgressPopup();
                                    L.handleException(error);
                                    showInfoPopup(
                                            getString(R.string.server_failed),
                                            null);
                                }
                            });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Takes the day from the picker and rejects days before today. Otherwise it stores the day in
     * targetEndDate and shows it styled like the loaded date.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year,
                          int month, int day) {
        super.onDateSet(datePickerDialog, year, month, day);
        // month + 1 turns the picker's month into a 1-based one, and the %02d fields pad single
        // digits so the string matches the yyyy-MM-dd form of the stored end time.
        String Date = String.format("%04d-%02d-%02d", year, month + 1, day);
        Date date = new Date();
        // The picked day is compared at 23:59:59, so today itself is accepted and only earlier
        // days show the popup.
        if (date.getTime() > Utils.getDate(
                Date + " 23:59:59").getTime()) {
            showInfoPopup(getString(R.string.pls_select_date_after_today), null);
        } else {
            // targetEndDate is set before setText because the text change fires modifyWatcher when
            // it is attached, and isSaveable must then see the new date.
            targetEndDate = String.format("%04d-%02d-%02d", year,
                    month + 1, day);
            // Uses the same 13-character layout and span offsets as in GetGroupDetail.
            SpannableStringBuilder builder = new SpannableStringBuilder(
                    Utils.getStringDate("yyyy年MM月dd日解散", targetEndDate + " 01:01:01"));
            ForegroundColorSpan yearSpan = new ForegroundColorSpan(
                    getResources().getColor(R.color.text_orange));
            AbsoluteSizeSpan yearSizeSpan = new AbsoluteSizeSpan(
                    Utils.dp2px(mContext, 12));
            builder.setSpan(yearSpan, 0, 4,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(yearSizeSpan, 4, 5,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan monthSpan = new ForegroundColorSpan(
                    getResources().getColor(R.color.text_orange));
            AbsoluteSizeSpan monthSizeSpan = new AbsoluteSizeSpan(
                    Utils.dp2px(mContext, 12));
            builder.setSpan(monthSpan, 5, 7,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(monthSizeSpan, 7, 8,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan daySpan = new ForegroundColorSpan(
                    getResources().getColor(R.color.text_orange));
            AbsoluteSizeSpan daySizeSpan = new AbsoluteSizeSpan(
                    Utils.dp2px(mContext, 12));
            builder.setSpan(daySpan, 8, 10,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(daySizeSpan, 10, 13,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGroupValidDate.setText(builder);
        }
    }

    /**
     * Requests a share token for the group and opens the share menu with it. The response and the
     * error both make the share row clickable again.
     */
    private void getShareToken() {
        final ApiParams params = new ApiParams();
        params.put("groupId", groupId);

        showProgressPopup();
        executeRequest("friendgroup/groupShare.action", params, 0,
                new Response.Listener<APIResult>() {

                    @Override
                    public void onResponse(APIResult response) {
                        hideProgressPopup();

                        findViewById(R.id.rl_share).setClickable(true);
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0) {
                            showInfoPopup(response.message, null);
                        } else if (response.state == 2
                                && !TextUtils.isEmpty(response.result)) {
                            SafeCloudApp.toast(response.message);
                            TokenId token = JSON.parseObject(
                                    response.result,
                                    TokenId.class);
                            // The title and body come from the group name, the user's name and
                            // today's date as yyyy-MM-dd, joined by string resources.
                            String title = groupDetailInfo
                                    .getGroupName()
                                    + getString(R.string.group_share);
                            String body = getMyInfo().getCName()
                                    + getString(R.string.at)
                                    + Utils.getStringDate("yyyy-MM-dd", new Date())
                                    + getString(R.string.jiang)
                                    + groupDetailInfo.getGroupName()
                                    + getString(R.string.share_group_body);

                            showShareMenu(token.getTokenId(), null, title, body);
                        } else if (response.state == 1) {
                            if (requestTime > getMyLoginTime()) {
                                if (response.code == 100) {
                                    showInfoPopup(
                                            getString(R.string.your_need_to_relogin),
                                            null);
                                    new Handler().postDelayed(
                                            new Runnable() {
                                                public void run() {
                                                    // 清除登录信息
                                                    MainActivity.clearLoginInfo();
                                                    // 返回登录界面
                                                    Intent intent = new Intent(
                                                            getApplication(),
                                                            LoginActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }, 2000);
                                } else {
                                    showInfoPopup(response.message, null);
                                }
                            }
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        L.handleException(error);
                        findViewById(R.id.rl_share).setClickable(true);
                        SafeCloudApp.toast(R.string.network_failed);
                        hideProgressPopup();
                    }
                });
    }

    /**
     * Opens the member list with the group id, the host flag and the host's id. Nothing starts
     * until the detail has loaded, because the host id comes from it.
     */
    private void goToGroupMemberListActivity() {
        Intent groupMemberList = new Intent(this,
                GroupMemberListActivity.class);
        groupMemberList.putExtra("groupId", groupId);
        groupMemberList.putExtra("isGroupHost", isGroupHost);
        if (groupDetailInfo == null) {
            return;
        }
        groupMemberList.putExtra("groupHostId",
                groupDetailInfo.getCGuardianId());
        startActivity(groupMemberList);
    }
}
