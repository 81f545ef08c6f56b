/*
 * Shows one group's detail screen: a header inside the comment list holds member avatars, type,
 * name, valid date, tag address and action rows, with group comments below it. onCreate reads
 * groupId, the host flag and a nickname from the launching intent, and initView builds the header
 * and every click handler. Each onResume measures the avatar column count and requests the group
 * detail. The detail's success handler fills the header and only then requests the member list,
 * because that request reads groupDetailInfo. Most server replies are split by state: 0 shows the
 * message, 1 with code 100 forces a relogin, and 2 carries the payload. Edits by the host are sent
 * to the server and, on success, copied into the cached group list in FileCache.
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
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
import com.melnevan.tianshui.adapter.CommentListViewAdapter;
import com.melnevan.tianshui.adapter.GridGroupDetailAvatarAdapter;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheGroupMemberList;
import com.melnevan.tianshui.model.CacheGroupMemberListItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.CommentItem;
import com.melnevan.tianshui.model.GroupDetailInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.TokenId;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.xlistview.XListView;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupDetailActivityDeprecate extends TopBannerActivity implements XListView.IXListViewListener {

    private final static int CHANGE_NICK_NAME = 0;
    private GridView gridAvatar;
    private GridGroupDetailAvatarAdapter mGridAvatarAdapter;
    /**
     * Avatar columns that fit the screen width, set in onResume and read by GetMemberList. Being
     * static, it is shared by every instance of this activity.
     */
    private static int iColumnNo;
    /**
     * Static member list shared with the grid adapter, which is given this same object in
     * initView. displayOnHlv refills it in place, and the grid click handler indexes it by
     * position.
     */
    private static List<CacheUserInfo> mGroupMemberList = new ArrayList<>();
    /**
     * Parsed group detail; it stays null until the first successful detail response, and most
     * handlers below read it.
     */
    private GroupDetailInfo groupDetailInfo;
    TextView txtGroupMemberNum;
    TextView txtTagAddr;
    TextView txtGroupValidDate;
    ImageView imgGroupType;
    TextView txtGroupType;
    EditText edtGroupName;
    RelativeLayout rlClearChat;
    /**
     * Assigned by the generated view injector when ButterKnife.inject runs in onCreate.
     */
    @InjectView(R.id.lv_group_comment)
    XListView lvGroupCommentList;


    private LayoutInflater mInflater;
    private View mHeaderView;

    private String myGroupNickName;
    private TextView txtGroupOp;
    private String groupId;
    /**
     * Decides whether the Save button and name editing are enabled, whether the op row deletes or
     * quits the group, and whether the tag row can be edited or cleared.
     */
    private boolean isGroupHost = false;

    /**
     * Static comment list; mTailId holds the commentId of its last entry and serves as the paging
     * cursor for loading more.
     */
    private static List<CommentItem> mCommentItemList;
    private CommentListViewAdapter mCommentAdapter;
    private String mTailId;
    /**
     * Request code for PickAddrActivity, matched again in onActivityResult.
     */
    private static final int SELECT_TAG = 0;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_group_detail, R.string.title_activity_group_detail);
        super.onCreate(savedInstanceState);
        // Must run after the layout is set, because the injector requires lv_group_comment to be
        // present in the view tree.
        ButterKnife.inject(this);
        // A missing groupId extra gives null, and a missing host flag defaults to false (not
        // host).
        groupId = getIntent().getStringExtra("groupId");
        isGroupHost = getIntent().getBooleanExtra("isGroupHost", false);
        myGroupNickName = getIntent().getStringExtra("groupNickName");
        mContext = this;

        // initView uses lvGroupCommentList, so it has to come after the injection.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int iScreenWidth = dm.widthPixels;
        // For a 1080-pixel-wide screen where 32 dp and 60 dp come to 96 and 180 px, the result is
        // (1080 - 96) / 180 = 984 / 180 = 5 columns by integer division.
        iColumnNo = (iScreenWidth - Utils.dp2px(getApplicationContext(), 32)) / Utils.dp2px(getApplicationContext(), 60);
        // The detail is reloaded on every resume, so edits made in screens opened from here show
        // on return.
        GetGroupDetail();
    }

    /**
     * Asks for the first N members of the group. N is iColumnNo - 1 while the group is below the
     * app's member limit, which leaves one cell for the add entry that displayOnHlv appends.
     * Otherwise N is iColumnNo. For example, with 5 columns a non-full group shows 4 avatars plus
     * the add cell. It reads groupDetailInfo, so it is only called after the detail has been
     * parsed.
     */
    private void GetMemberList() {
        ApiParams params = new ApiParams();
        params.put("groupId", groupId);
        params.put("dataVer", "0");
        if (groupDetailInfo.getMemberNum() < SafeCloudApp.getGroupMaxMember())
            params.put("num", "" + (iColumnNo - 1));
        else
            params.put("num", "" + iColumnNo);
        SafeCloudApp.getmCache().refreshGroupMemberList(groupId, null);
        executeRequest("friendgroup/findgroupMemberListV2.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    // The relogin path runs only when this request was sent after the current
                    // login time, so replies to requests from an earlier session are ignored.
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            // The relogin message stays up for 2000 ms; then the stored login is
                            // cleared, LoginActivity opens and this screen finishes.
                            new Handler().postDelayed(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              MainActivity.clearLoginInfo();
                                                              Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                              startActivity(intent);
                                                              finish();
                                                          }
                                                      }

                                    , 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2) {
                    SafeCloudApp.toast(response.message);
                    // The payload is nested: the outer CacheGroupMemberList's result is itself a
                    // JSON array of member items, and only their ids are kept.
                    CacheGroupMemberList structure = com.alibaba.fastjson.JSON.parseObject(response.result, CacheGroupMemberList.class);
                    List<CacheGroupMemberListItem> list = JSONArray.parseArray(structure.getResult(), CacheGroupMemberListItem.class);
                    List<String> ids = new ArrayList<>();
                    for (CacheGroupMemberListItem item : list) {
                        ids.add(item.getId());
                    }
                    // Resolves the ids to full CacheUserInfo records through the cache; the
                    // callback fills the avatar grid.
                    SafeCloudApp.getmCache().getGroupMemberDetailTopNUserInfo(activity, groupId, ids, -1, new FileCache.UserInfoListener<List<CacheUserInfo>>() {
                        @Override
                        public void onResponse(List<CacheUserInfo> response) {
                            // An empty result leaves the previous avatars in the list, but the
                            // adapter is still invalidated below.
                            if (response.size() > 0) {
                                displayOnHlv(response);
                                List<String> ids = new ArrayList<>();
                                for (CacheUserInfo item : response) {
                                    ids.add(item.getId());
                                }
                                // Requests alarm state for the displayed members; onAlarmReceived
                                // writes alarm types into mGroupMemberList by matching ids.
                                new AlarmRefresher().refreshAlarmStatus(activity, ids);

                            }
                            mGridAvatarAdapter.notifyDataSetInvalidated();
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
            for (ALARM_INFO item : alarmInfo) {
                for (CacheUserInfo memberItem : mGroupMemberList) {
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
        // Redraws even when no alarm matched, so the grid reflects the list as it now stands.
        mGridAvatarAdapter.notifyDataSetInvalidated();
    }

    //显示成员列表
    private void displayOnHlv(List<CacheUserInfo> list) {
        // The list is refilled in place, not replaced, because this object is the one the grid
        // adapter was built with.
        mGroupMemberList.clear();
        for (CacheUserInfo item : list) {
            mGroupMemberList.add(item);
        }

        // The tail entry has an empty id; the grid click handler treats an empty id as the
        // add-member cell and opens ModifyGroupMemberActivity.
        CacheUserInfo tailItem = new CacheUserInfo();

        // The add cell appears only while the member count is below the app's maximum, matching
        // the smaller N requested in GetMemberList.
        if (groupDetailInfo.getMemberNum() < SafeCloudApp.getGroupMaxMember()) {
            tailItem.setId("");
            mGroupMemberList.add(tailItem);
        }

        mGridAvatarAdapter.notifyDataSetInvalidated();
    }

    private void GetGroupDetail() {
        ApiParams params = new ApiParams();
        params.put("groupId", groupId);
        // The progress popup stays up until the reply arrives; hideProgressPopup is the first
        // thing the listener does.
        showProgressPopup();
        executeRequest("friendgroup/findgroupDetailInfo.action", params, 2, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                hideProgressPopup();
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              MainActivity.clearLoginInfo();
                                                              Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                              startActivity(intent);
                                                              finish();
                                                          }
                                                      }

                                    , 2000);
                        } else {
                            showInfoPopup(response.message, null);
                            // Unlike the other requests, a state-1 error here also closes the
                            // screen, since nothing can be shown without the detail.
                            finish();
                        }
                    }
                } else if (response.state == 2 && response.result != null) {
                    SafeCloudApp.toast(response.message);
                    groupDetailInfo = JSON.parseObject(response.result, GroupDetailInfo.class);
                    txtGroupMemberNum.setText("" + groupDetailInfo.getMemberNum());
                    // Passes the host's id to the avatar adapter.
                    mGridAvatarAdapter.setGroupHostId(groupDetailInfo.getCGuardianId());
                    edtGroupName.setText(groupDetailInfo.getGroupName());
                    setTitle(groupDetailInfo.getGroupName());
                    // Called only after groupDetailInfo is set, because GetMemberList and
                    // displayOnHlv read its member count.
                    GetMemberList();

                    // Types 3 and 4 show the valid-date and tag rows; every other type hides both
                    // rows.
                    if (groupDetailInfo.getIType() == 3 || groupDetailInfo.getIType() == 4) {
                        findViewById(R.id.rl_group_valid_date).setVisibility(View.VISIBLE);
                        findViewById(R.id.rl_tag).setVisibility(View.VISIBLE);
                        SpannableStringBuilder spannable = new SpannableStringBuilder(
                                Utils.getStringDate("yyyy年MM月dd日", groupDetailInfo.getDEndTime() + " 01:01:01"));
                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 0, 4,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
                        spannable.setSpan(new AbsoluteSizeSpan(Utils.dp2px(mContext, 12)),
                                4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的大小

                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 5, 7,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
                        spannable.setSpan(new AbsoluteSizeSpan(Utils.dp2px(mContext, 12)),
                                7, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的大小

                        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 8, 10,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的颜色
                        spannable.setSpan(new AbsoluteSizeSpan(Utils.dp2px(mContext, 12)),
                                10, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置指定位置文字的大小

                        txtGroupValidDate.setText(spannable);
                        txtTagAddr.setText(groupDetailInfo.getTargetName());
                    } else {
                        findViewById(R.id.rl_group_valid_date).setVisibility(View.GONE);
                        findViewById(R.id.rl_tag).setVisibility(View.GONE);
                    }
                    // Icon and label map type 1 to family, 2 to friend and 3 to activity; any
                    // other type, 4 included, falls to customize.
                    if (groupDetailInfo.getIType() == 1) {
                        imgGroupType.setImageResource(R.drawable.icon_family_group);
                        txtGroupType.setText(R.string.family_group);
                    } else if (groupDetailInfo.getIType() == 2) {
                        imgGroupType.setImageResource(R.drawable.icon_friend_group);
                        txtGroupType.setText(R.string.friend_group);
                    } else if (groupDetailInfo.getIType() == 3) {

                        imgGroupType.setImageResource(R.drawable.icon_activity_group);
                        txtGroupType.setText(R.string.activity_group);
                    } else {
                        imgGroupType.setImageResource(R.drawable.icon_customize_group);
                        txtGroupType.setText(R.string.customize_group);
                    }
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });

    }

    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen icon. The
     * icon opens StartActivity with type 0 and this groupId, and the duplicate flag is false. The
     * confirmation popup is shown as soon as the broadcast is sent; no reply from the launcher is
     * awaited. It reads groupDetailInfo for the shortcut title.
     */
    private void addGroupShortcut() {
        Intent shortCut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        shortCut.putExtra("android.intent.extra.shortcut.NAME", groupDetailInfo.getGroupName());// 快捷方式的标题

        shortCut.putExtra("duplicate", false);// 是否允许此快捷方式重复创建

        Intent pi = new Intent(getApplicationContext(), StartActivity.class);
        pi.putExtra("type", 0);
        pi.putExtra("groupId", groupId);

        shortCut.putExtra(
                "android.intent.extra.shortcut.INTENT", pi);// 快捷方式的动作
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
                .fromContext(this, R.drawable.melnevan_shortcut);
        shortCut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                iconRes);// 快捷方式的图标
        sendBroadcast(shortCut);

        showInfoPopup(getString(R.string.have_create_shortcut), null);
    }

    /**
     * With isRefresh true, it fetches the first page and replaces the whole list. Otherwise it
     * sends historyOrNewest "1" and the current mTailId as commentId to fetch the next page, and
     * appends the results. The two modes also pass different cache types to executeRequest.
     */
    private void GetComments(boolean isRefresh) {
        ApiParams param = new ApiParams();
        param.put("groupId", groupId);
        int cacheType = 2;
        if (!isRefresh) {
            param.put("historyOrNewest", "1");
            param.put("commentId", mTailId);
            cacheType = 0;
        }
        executeRequest("friendgroup/findGroupCommentPageList.action", param, cacheType, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                // Runs before any branch, so the list's refresh and load-more indicators stop
                // whatever the outcome.
                stopLoad();
                if (response == null) {
                    SafeCloudApp.toast(R.string.data_null);
                } else if (response.state == 0) {
                    SafeCloudApp.toast(response.message);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              MainActivity.clearLoginInfo();
                                                              Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                              startActivity(intent);
                                                              finish();
                                                          }
                                                      }

                                    , 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2 && response.result != null) {
                    SafeCloudApp.toast(response.message);
                    if (isRefresh) {
                        // A refresh replaces the static list with a new object, so a new adapter
                        // is built on it; the adapter from initView still holds the old list.
                        mCommentItemList = JSONArray.parseArray(response.result, CommentItem.class);
                        mCommentAdapter = new CommentListViewAdapter(mContext, mCommentItemList);
                        lvGroupCommentList.setAdapter(mCommentAdapter);
                    } else {
                        List<CommentItem> tempList = JSONArray.parseArray(response.result, CommentItem.class);
                        // A null or empty page turns off pull-to-load, so no further load-more
                        // requests are started from the list.
                        if (tempList == null || tempList.size() == 0) {
                            lvGroupCommentList.setPullLoadEnable(false);
                            SafeCloudApp.toast(R.string.there_is_no_more_comment);
                        } else {
                            for (CommentItem i : tempList) {
                                // Older pages are appended after the existing comments, in the
                                // order the server sent them.
                                mCommentItemList.add(i);
                            }
                            mCommentAdapter.notifyDataSetChanged();
                        }
                    }
                    // The cursor moves to the last comment. If the list is empty, the previous
                    // mTailId is kept.
                    if (!mCommentItemList.isEmpty()) {
                        mTailId = mCommentItemList.get(mCommentItemList.size() - 1).getCommentId();
                    }
                } else {
                    SafeCloudApp.toast(R.string.data_null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure logs the error and shows a toast; stopLoad still runs so the
                // indicators do not hang.
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                stopLoad();
            }
        });
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh from XListView always reloads the first page.
        GetComments(true);
    }

    @Override
    public void onLoadMore() {
        // With no cursor, meaning no comment has been loaded, no request is sent; the user is told
        // there is nothing more, and the footer is stopped.
        if (!TextUtils.isEmpty(mTailId)) {
            GetComments(false);
        } else {
            SafeCloudApp.toast(R.string.there_is_no_more_comment);
            stopLoad();
        }
    }

    /**
     * Stops both list indicators and stamps the refresh time with the current local time as
     * yyyy-MM-dd HH:mm:ss.
     */
    private void stopLoad() {
        lvGroupCommentList.stopRefresh();
        lvGroupCommentList.stopLoadMore();
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new java.util.Date());
        lvGroupCommentList.setRefreshTime(date);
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
        // Two taps on the title within 400 ms scroll the comment list back to the top; every tap
        // records its time for the next comparison.
        setTitltClick();
        findViewById(R.id.rl_title_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long systemCurrentMillis = System.currentTimeMillis();
                if (systemCurrentMillis - lastTitleClickMillis < 400) {
                    if (lvGroupCommentList != null)
                        lvGroupCommentList.smoothScrollToPosition(0);
                }
                lastTitleClickMillis = systemCurrentMillis;
            }
        });

        if (mInflater == null) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // Pull-to-refresh and load-more both start disabled; this activity is still registered so
        // that XListView can call onRefresh and onLoadMore.
        lvGroupCommentList.setPullLoadEnable(false);
        lvGroupCommentList.setPullRefreshEnable(false);
        lvGroupCommentList.setXListViewListener(this);

        //添加頭部
        mHeaderView = mInflater.inflate(R.layout.component_header_group_detail_xlist, null);
        txtGroupMemberNum = (TextView) mHeaderView.findViewById(R.id.txt_group_member_num);
        gridAvatar = (GridView) mHeaderView.findViewById(R.id.grid_avatar);
        txtGroupValidDate = (TextView) mHeaderView.findViewById(R.id.txt_group_valid_date);
        txtTagAddr = (TextView) mHeaderView.findViewById(R.id.txt_tag_addr);
        txtGroupType = (TextView) mHeaderView.findViewById(R.id.txt_group_type);
        imgGroupType = (ImageView) mHeaderView.findViewById(R.id.img_group_type);
        edtGroupName = (EditText) mHeaderView.findViewById(R.id.edt_group_name);
        rlClearChat = (RelativeLayout) mHeaderView.findViewById(R.id.rl_clear_chat);
        txtGroupOp = (TextView) mHeaderView.findViewById(R.id.txt_group_op);

        mHeaderView.findViewById(R.id.rl_share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The share row stays unclickable until the share request answers or fails. Both
                // paths in getShareToken re-enable it, which blocks repeated requests.
                mHeaderView.findViewById(R.id.rl_share).setClickable(false);
                getShareToken();
            }
        });

        mHeaderView.findViewById(R.id.rl_group_qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR screen opens only once the detail has loaded, and it receives the whole
                // detail as a JSON string extra.
                if (groupDetailInfo != null) {
                    Intent groupQR = new Intent(activity, GroupQRCodeActivity.class);
                    groupQR.putExtra("groupInfo", JSON.toJSONString(groupDetailInfo));
                    startActivity(groupQR);
                    overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
                }


            }
        });
        rlClearChat.setVisibility(View.VISIBLE);
        rlClearChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, the chat conversation mapped to this group is cleared. If no
                // mapped chat group id exists, nothing is cleared.
                showInfoTwoBtnPopup(getResources().getString(
                        R.string.Whether_to_empty_all_chats), null,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                hideInfoTwoBtnPopup();
                                String delContact = MainActivity.getHXGroupId(groupId);
                                if (delContact != null) {
                                    // 删除当前会话的聊天记录记录
                                    EMChatManager.getInstance().clearConversation(delContact);
                                }

                            }
                        });

            }
        });
        // The header is added before setAdapter is called at the end of initView; older Android
        // ListViews reject a header added after the adapter is set.
        lvGroupCommentList.addHeaderView(mHeaderView);
        // The adapter receives the static member list, which displayOnHlv and onAlarmReceived
        // later change in place.
        mGridAvatarAdapter = new GridGroupDetailAvatarAdapter(this, groupId, this, mGroupMemberList);
        gridAvatar.setAdapter(mGridAvatarAdapter);

        mHeaderView.findViewById(R.id.rl_group_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGroupMemberListActivity();
            }
        });
        // For the host, a Save button appears grey and disabled, and the name field becomes
        // editable.
        if (isGroupHost) {
            showRightText();
            setRightText(R.string.save, R.color.text_grey);
            setRightClickable(false);
            setRightClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Save is disabled before the request is sent, so a second tap cannot send it
                    // twice.
                    setRightClickable(false);
                    upgradeGroupName();
                }
            });
            edtGroupName.setEnabled(true);
            edtGroupName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final String groupNewName = edtGroupName.getText().toString();
                    // Save turns white and clickable only for a non-empty name that differs from
                    // the loaded one. For example, with "Hiking" loaded, typing "Hiking2" enables
                    // it, and going back to "Hiking" greys it out again.
                    if (!TextUtils.isEmpty(groupNewName) && !groupNewName.equals(groupDetailInfo.getGroupName())) {

                        setRightText(R.string.save, R.color.bg_white);

                        setRightClickable(true);
                    } else {

                        setRightText(R.string.save, R.color.text_grey);
                        setRightClickable(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // The host's op row reads delete group; other users see quit group. Both confirm and
            // then call the same deleteGroup action.
            txtGroupOp.setText(getString(R.string.del_group));

        } else {
            hideRightText();
            edtGroupName.setEnabled(false);

            txtGroupOp.setText(getString(R.string.quit_group));

        }

        txtGroupOp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String body = new String();
                if (isGroupHost)
                    body = getString(R.string.pls_confirm_dismiss_group);
                else
                    body = getString(R.string.pls_confirm_quit_group);

                // The confirmation text is the prompt followed directly by the group name.
                showInfoTwoBtnPopup(body + groupDetailInfo.getGroupName(), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        ApiParams params = new ApiParams();
                        params.put("groupId", groupId);
                        executeRequest("friendgroup/deleteGroup.action", params, 0, new Response.Listener<APIResult>() {
                            @Override
                            public void onResponse(APIResult response) {
                                if (response == null) {
                                    showInfoPopup(getString(R.string.data_null), null);
                                } else if (response.state != 0 && response.state != 2) {
                                    if (response.state == 1) {
                                        if (requestTime > getMyLoginTime()) {
                                            if (response.code == 100) {
                                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                                new Handler().postDelayed(new Runnable() {
                                                                              @Override
                                                                              public void run() {
                                                                                  MainActivity.clearLoginInfo();
                                                                                  Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                                                  startActivity(intent);
                                                                                  finish();
                                                                              }
                                                                          }

                                                        , 2000);
                                            } else {
                                                showInfoPopup(response.message, null);
                                            }
                                        }
                                    } else
                                        showInfoPopup(getString(R.string.data_null), null);
                                } else {
                                    // On success the group is removed from the cache and its chat
                                    // conversation is cleared. The cached group list is then
                                    // refreshed and the screen closes.
                                    SafeCloudApp.getmCache().deleteGroupListItem(groupId);

                                    String delContact = MainActivity.getHXGroupId(groupId);
                                    if (delContact != null) {

                                        // 删除当前会话的聊天记录记录
                                        EMChatManager.getInstance().clearConversation(delContact);
                                    }
                                    SafeCloudApp.getmCache().refreshGroupList(1, null);
                                    finish();
                                }
                            }
                        });
                    }
                });

            }
        });
        gridAvatar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes mGroupMemberList directly. The tail entry, with its empty
                // id, opens ModifyGroupMemberActivity to add members; any real member opens the
                // member list.
                Object item = parent.getAdapter().getItem(position);
                if (item != null) {
                    String targetId = mGroupMemberList.get(position).getId();
                    if (TextUtils.isEmpty(targetId)) {
                        Intent intent = new Intent(GroupDetailActivityDeprecate.this,
                                ModifyGroupMemberActivity.class);
                        intent.putExtra("groupId", groupId);
                        startActivity(intent);
                    } else {
                        goToGroupMemberListActivity();
                    }
                }
            }
        });

        findViewById(R.id.rl_add_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showInfoTwoBtnPopup(getString(R.string.pls_confirm_add_group_shortcut_on_desktop), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        addGroupShortcut();
                    }
                });
            }
        });
        findViewById(R.id.rl_tag).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only the host gets the clear-tag confirmation. Returning true consumes the long
                // press even for other users, so the tag's click handler does not also fire.
                if (isGroupHost)
                    showInfoTwoBtnPopup(getString(R.string.pls_confirm_delete_tag), getString(R.string.pls_confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            hideInfoTwoBtnPopup();
                            showProgressPopup();
                            ApiParams params = new ApiParams();
                            params.put("groupId", groupId);
                            executeRequest("friendgroup/deleteTarget.action", params, 0, new Response.Listener<APIResult>() {
                                @Override
                                public void onResponse(APIResult response) {
                                    hideProgressPopup();
                                    if (response == null) {
                                        showInfoPopup(getString(R.string.data_null), null);
                                    } else if (response.state == 0 | response.state == 2) {
                                        SafeCloudApp.toast(response.message);
                                        txtTagAddr.setText("");
                                        // The local detail drops the tag name and zeroes both
                                        // coordinates; the tap handler later reads zero as having
                                        // no location.
                                        groupDetailInfo.setTargetName(null);
                                        groupDetailInfo.setILat(0);
                                        groupDetailInfo.setILon(0);
                                        List<GroupListItem> list = new ArrayList<>();
                                        // Every cached group is copied into a new list, with the
                                        // matching group's tag fields cleared, and the list is
                                        // stored back.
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
                                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                                new Handler().postDelayed(new Runnable() {
                                                                              @Override
                                                                              public void run() {
                                                                                  MainActivity.clearLoginInfo();
                                                                                  Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                                                  startActivity(intent);
                                                                                  finish();
                                                                              }
                                                                          }

                                                        , 2000);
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
                                    SafeCloudApp.toast(R.string.network_failed);
                                    hideProgressPopup();
                                }
                            });
                        }
                    });
                return true;
            }
        });
        findViewById(R.id.rl_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the host can open the address picker.
                if (isGroupHost) {
                    Intent startAddr = new Intent(GroupDetailActivityDeprecate.this, PickAddrActivity.class);
                    // Stored coordinates are passed through wgs84ToGcj02 before going to the
                    // picker. A zero latitude or longitude counts as no tag, and the last known
                    // location is used instead.
                    if (groupDetailInfo != null && groupDetailInfo.getILon() != 0 && groupDetailInfo.getILat() != 0) {
                        LatLng gcjLatLng = Utils.wgs84ToGcj02(new LatLng(groupDetailInfo.getILat(), groupDetailInfo.getILon()));
                        startAddr.putExtra("lon", gcjLatLng.longitude);
                        startAddr.putExtra("lat", gcjLatLng.latitude);
                    } else {
                        LatLng point = PrefsUtils.getMyLastLocation();
                        startAddr.putExtra("lon", point.longitude);
                        startAddr.putExtra("lat", point.latitude);
                    }
                    // An empty or null target name is sent as "".
                    if (TextUtils.isEmpty(groupDetailInfo.getTargetName())) {
                        startAddr.putExtra("targetName", "");
                    } else {
                        startAddr.putExtra("targetName", groupDetailInfo.getTargetName());
                    }
                    startActivityForResult(startAddr, SELECT_TAG);
                }
            }
        });

        //初始化列表数据
        mCommentItemList = new ArrayList<>();
        mCommentAdapter = new CommentListViewAdapter(mContext, mCommentItemList);
        lvGroupCommentList.setAdapter(mCommentAdapter);
    }

    /**
     * Sends the edited name. On state 0 or 2, the new name is copied into groupDetailInfo, the
     * title and the matching cached group list entry. State 1 shows only the server message.
     */
    private void upgradeGroupName() {

        final String newName = edtGroupName.getText().toString();
        executeRequest("friendgroup/updateGroupInfo.action", new ApiParams().with("groupId", groupId).with("groupName", newName), 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                hideProgressPopup();
                if (response == null) {
                    showInfoPopup(getString(R.string.server_failed), null);
                } else if (response.state == 0 | response.state == 2) {

                    SafeCloudApp.toast(response.message);
                    groupDetailInfo.setGroupName(newName);
                    setTitle(newName);

                    // The cached group list is rebuilt with the renamed entry and saved back, so
                    // other screens that read the cache see the new name.
                    List<GroupListItem> list = new ArrayList<>();
                    for (GroupListItem item : FileCache.getCacheGroupList()) {
                        if (item.getId().equals(groupDetailInfo.getId())) {
                            item.setGroupName(newName);
                        }
                        list.add(item);
                    }
                    FileCache.setCacheGroupList(list);

                } else if (response.state == 1) {
                    showInfoPopup(response.message, null);
                } else {
                    showInfoPopup(getString(R.string.server_failed), null);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressPopup();

                L.handleException(error);
                showInfoPopup(getString(R.string.server_failed), null);
            }
        });

    }

    /**
     * Requests a share token for the group. On success, it builds a title from the group name and
     * a body from the user's name, today's date as yyyy-MM-dd and the group name, then opens the
     * share menu with that token.
     */
    private void getShareToken() {
        ApiParams params = new ApiParams();
        params.put("groupId", groupId);
        showProgressPopup();
        executeRequest("friendgroup/groupShare.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                hideProgressPopup();
                // Re-enabled on every reply, matching the disable in the share row's click
                // handler.
                mHeaderView.findViewById(R.id.rl_share).setClickable(true);
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 2 && !TextUtils.isEmpty(response.result)) {
                    SafeCloudApp.toast(response.message);
                    TokenId token = JSON.parseObject(response.result, TokenId.class);
                    String title = groupDetailInfo.getGroupName() + getString(R.string.group_share);
                    String body = getMyInfo().getCName() + getString(R.string.at) + Utils.getStringDate("yyyy-MM-dd", new Date()) + getString(R.string.jiang) + groupDetailInfo.getGroupName() + getString(R.string.share_group_body);
                    showShareMenu(token.getTokenId(), null, title, body);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              MainActivity.clearLoginInfo();
                                                              Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                              startActivity(intent);
                                                              finish();
                                                          }
                                                      }

                                    , 2000);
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
                mHeaderView.findViewById(R.id.rl_share).setClickable(true);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
            }
        });

    }

    /**
     * Opens the full member list with the group id, the host flag and the host's id from the
     * loaded detail.
     */
    private void goToGroupMemberListActivity() {

        Intent groupMemberList = new Intent(GroupDetailActivityDeprecate.this, GroupMemberListActivity.class);
        groupMemberList.putExtra("groupId", groupId);
        groupMemberList.putExtra("isGroupHost", isGroupHost);
        groupMemberList.putExtra("groupHostId", groupDetailInfo.getCGuardianId());
        startActivity(groupMemberList);

    }

    /**
     * Handles the picker result for SELECT_TAG only, and only when it returns RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_TAG: {
                if (resultCode == RESULT_OK) {
                    final String targetName = data.getExtras().getString("targetName");
                    LatLng gcjLatLng = new LatLng(data.getExtras()
                            .getDouble("lat"), data.getExtras().getDouble("lon"));
                    // The picked point is converted with gcj02ToWgs84, so the server and
                    // groupDetailInfo keep the same coordinate form that the tap handler converts
                    // back for the picker.
                    final LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
                    final String cTargetAddress = data.getExtras().getString("cTargetAddress");
                    showProgressPopup();
                    // Latitude and longitude are sent as decimal strings built by concatenation,
                    // along with the target name and address.
                    executeRequest("friendgroup/updateGroupInfo.action", new ApiParams().with("groupId", groupId).with("targetName", targetName).with("lat", "" + wgsLatLng.latitude).with("lon", "" + wgsLatLng.longitude).with("cTargetAddress", cTargetAddress), 0, new Response.Listener<APIResult>() {
                        @Override
                        public void onResponse(APIResult response) {
                            hideProgressPopup();
                            if (response == null) {
                                showInfoPopup(getString(R.string.server_failed), null);
                            } else if (response.state == 0 | response.state == 2) {

                                SafeCloudApp.toast(response.message);
                                groupDetailInfo.setTargetName(targetName);
                                groupDetailInfo.setILat(wgsLatLng.latitude);
                                groupDetailInfo.setILon(wgsLatLng.longitude);
                                txtTagAddr.setText(groupDetailInfo.getTargetName());

                                List<GroupListItem> list = new ArrayList<>();
                                for (GroupListItem item : FileCache.getCacheGroupList()) {
                                    if (item.getId().equals(groupDetailInfo.getId())) {
                                        item.setILat((wgsLatLng.latitude));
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
                                showInfoPopup(getString(R.string.server_failed), null);
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressPopup();
                            L.handleException(error);
                            showInfoPopup(getString(R.string.server_failed), null);
                        }
                    });
                }
                break;
            }
        }
    }
}
