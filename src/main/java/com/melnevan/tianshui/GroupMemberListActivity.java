/*
 * Shows a group's members sorted by the pinyin of their group nickname, with a letter header row
 * before each new initial. A side letter bar jumps to a header and briefly shows that letter in a
 * floating overlay, and swipe menus let the group host rename or remove a member. onCreate reads
 * the group id, host flag and host id from the intent, then initView wires the views. Each
 * onResume reloads members from the cache, rebuilds the shared static list mGroupMemberList and
 * the letter index, and asks for alarm status, which onAlarmReceived applies. Renames go through
 * GroupMemberListHandler, which receives the edit popup's text as a Message, while deletes call
 * the server straight from the menu listener.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.GroupMemberListAdapter;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.MyLetterListView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.GroupMemberPinyinComparator;
import com.melnevan.tianshui.utils.PingYinUtil;
import com.melnevan.tianshui.utils.Utils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class GroupMemberListActivity extends TopBannerActivity {

    /**
     * Static, so it is shared by every instance of this activity. Header rows live in it too, as
     * entries with an empty id and only a group nickname set. initView passes it to the adapter,
     * and every change to it is followed by notifyDataSetInvalidated.
     */
    private static List<CacheUserInfo> mGroupMemberList = new ArrayList<>();
    /**
     * The Message what value that carries a nickname edit to GroupMemberListHandler.
     */
    private static final int CHANGE_NICK_NAME = 0;
    private Handler mHandler = new Handler();
    /**
     * Taken from the intent; the swipe menus get items only when it is true.
     */
    boolean isGroupHost = false;
    private GroupMemberListAdapter mAdapter;
    @InjectView(R.id.list_view)
    SwipeMenuListView mListView;
    @InjectView(R.id.MyLetterListView) MyLetterListView letterListView;
    private HashMap<String, Integer> alphaIndexer;//存放存在的汉语拼音首字母和与之对应的列表位置
    /**
     * Sized to the whole list, but only the positions where a new initial starts are filled; every
     * other slot stays null.
     */
    private String[] sections;//存放存在的汉语拼音首字母

    /**
     * Posted on mHandler to hide the overlay one second after the last letter touch.
     */
    private OverlayThread overlayThread; //隐藏首字母提示框
    private TextView overlay;//正中显示的首字母
    private String groupHostId;
    @InjectView(R.id.rl_add_friend) RelativeLayout mRlAddFriend;

    /**
     * Holds the activity only through a WeakReference, so messages still queued on it do not keep
     * the activity reachable.
     */
    public GroupMemberListHandler handler = new GroupMemberListHandler(new WeakReference<GroupMemberListActivity>(this));
    /**
     * Static so the static GroupMemberListHandler can read it directly when it builds the rename
     * request.
     */
    private static String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and title go to TopBannerActivity before its onCreate runs.
        setActivityView(R.layout.activity_group_member_list, R.string.title_activity_group_member_list);
        super.onCreate(savedInstanceState);
        groupId = this.getIntent().getStringExtra("groupId");
        isGroupHost = this.getIntent().getBooleanExtra("isGroupHost", false);
        groupHostId = this.getIntent().getStringExtra("groupHostId");
        // Must come before initView, which uses mListView, letterListView and mRlAddFriend
        // straight away.
        ButterKnife.inject(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so members added in ModifyGroupMemberActivity appear on return.
        showProgressPopup();
        SafeCloudApp.getmCache().getGroupMemberDetailList(activity, groupId, 2, new FileCache.UserInfoListener<ArrayList<CacheUserInfo>>() {
            @Override
            public void onResponse(ArrayList<CacheUserInfo> response) {
                hideProgressPopup();
                // An empty response leaves the list, the letter index and the add row exactly as
                // they were.
                if (response.size() > 0) {
                    // The members are copied into an array so Arrays.sort can order them with
                    // GroupMemberPinyinComparator.
                    CacheUserInfo ItemArray[] = new CacheUserInfo[response.size()];
                    for (int i = 0; i < response.size(); i++) {
                        ItemArray[i] = response.get(i);
                    }

                    Arrays.sort(ItemArray, new GroupMemberPinyinComparator());
                    // The add-member row shows only while the group is below its maximum; for
                    // example, with a maximum of 50, 49 members show it and 50 hide it.
                    if (response.size() < SafeCloudApp.getGroupMaxMember()) {
                        mRlAddFriend.setVisibility(View.VISIBLE);
                    } else {
                        mRlAddFriend.setVisibility(View.GONE);
                    }
                    // The shared list is cleared and rebuilt from the sorted array, with a header
                    // row inserted wherever the initial changes.
                    mGroupMemberList.clear();
                    for (int i = 0; i < ItemArray.length; i++) {
                        String currentStr = ItemArray[i].getGroupNickname();
                        String currentAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(currentStr));
                        // Starts as a single space, so the first member gets a header whenever its
                        // initial differs from that.
                        String previewAlpha = " ";
                        if (i - 1 >= 0) {
                            String previewStr = ItemArray[i - 1].getGroupNickname();
                            previewAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(previewStr));
                        }
                        // For example, sorted members with initials A, A, B give the rows [A
                        // header, m1, m2, B header, m3].
                        if (!previewAlpha.equals(currentAlpha)) {
                            CacheUserInfo alphaItem = new CacheUserInfo();
                            alphaItem.setGroupNickname(currentAlpha);
                            mGroupMemberList.add(alphaItem);
                        }
                        mGroupMemberList.add(ItemArray[i]);
                    }
                    mAdapter.notifyDataSetInvalidated();
                    List<String> ids = new ArrayList<>();
                    // Ids come from the raw response, so header rows, which have no id, are never
                    // included.
                    for (CacheUserInfo item : response) {
                        ids.add(item.getId());
                    }
                    new AlarmRefresher().refreshAlarmStatus(activity, ids);
                    // The index is built over the rebuilt list, headers included, so each stored
                    // value is a row the list view can jump to. For example, if rows 0 to 4 yield
                    // initials A, A, A, B, B, then A maps to 0 and B to 3, with sections[0] = "A"
                    // and sections[3] = "B".
                    alphaIndexer = new HashMap<>();
                    sections = new String[mGroupMemberList.size()];

                    for (int i = 0; i < mGroupMemberList.size(); i++) {
                        String currentStr = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(mGroupMemberList.get(i).getGroupNickname()));
                        String previewStr = (i - 1) >= 0 ? PingYinUtil.getAlpha(PingYinUtil.getPingyinName(mGroupMemberList.get(i - 1).getGroupNickname())) : " ";
                        // Only the first row of each run of equal initials is recorded; a later
                        // duplicate initial would overwrite the map entry.
                        if (!previewStr.equals(currentStr)) {
                            String name = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(mGroupMemberList.get(i).getGroupNickname()));
                            alphaIndexer.put(name, i);
                            sections[i] = name;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onAlarmReceived(List<ALARM_INFO> alarmInfo) {
        super.onAlarmReceived(alarmInfo);
        // An empty alarm list skips the refresh entirely.
        if (alarmInfo.size() > 0) {
            for (ALARM_INFO info : alarmInfo) {
                for (CacheUserInfo item : mGroupMemberList) {
                    if (info.getUserId().equals(item.getId())) {
                        if (TextUtils.isEmpty(info.getAlarmType())) {
                            item.setAlarmType("");
                        } else {
                            item.setAlarmType(info.getAlarmType());
                        }

                        // Stops at the first matching member, so each alarm updates at most one
                        // row.
                        break;
                    }
                }
            }
            // Refreshes once after every alarm has been applied, not once per alarm.
            mAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Runs once from onCreate, after the views have been injected.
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
        // The adapter is bound to the shared static list, which onResume fills later.
        mAdapter = new GroupMemberListAdapter(this, mGroupMemberList);
        mListView.setAdapter(mAdapter);
        mAdapter.setGroupHostId(groupHostId);
        mListView.setDividerHeight(0);

        // Menu items depend on the adapter's view type: type 0 gets none, type 1 gets rename then
        // delete, and type 2 gets rename only. Types 1 and 2 get their items only for the group
        // host.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                switch (menu.getViewType()) {
                    case 0:
                        break;
                    case 1:

                        if (isGroupHost) {

                            SwipeMenuItem openItem = new SwipeMenuItem(
                                    getApplicationContext());
                            openItem.setBackground(new ColorDrawable(Color.rgb(0xCC,
                                    0xCC, 0xCC)));
                            // 60 dp is converted to pixels so the button width matches screen
                            // density.
                            openItem.setWidth(dp2px(60));
                            openItem.setTitle(getString(R.string.nick_name));
                            openItem.setTitleSize(18);
                            openItem.setTitleColor(Color.WHITE);
                            // add to menu
                            menu.addMenuItem(openItem);

                            SwipeMenuItem deleteItem = new SwipeMenuItem(
                                    getApplicationContext());
                            deleteItem.setBackground(new ColorDrawable(Color.rgb(255,
                                    0x66, 0)));
                            deleteItem.setWidth(dp2px(60));
                            deleteItem.setIcon(R.drawable.icon_delete);
                            // add to menu
                            menu.addMenuItem(deleteItem);
                        }
                        break;
                    case 2:
                        if (isGroupHost) {
                            SwipeMenuItem openItem = new SwipeMenuItem(
                                    getApplicationContext());
                            openItem.setBackground(new ColorDrawable(Color.rgb(0xCC,
                                    0xCC, 0xCC)));
                            openItem.setWidth(dp2px(60));
                            openItem.setTitle(getString(R.string.nick_name));
                            openItem.setTitleSize(18);
                            openItem.setTitleColor(Color.WHITE);
                            // add to menu
                            menu.addMenuItem(openItem);
                        }
                        break;
                }
            }
        };

        mListView.setMenuCreator(creator);


        // index follows the order the items were added: 0 is rename and 1 is delete.
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // The member is captured now, so the delete request below sends this member's id.
                final CacheUserInfo item = mGroupMemberList.get(position);
                switch (index) {
                    case 0:
                        // The popup's result reaches GroupMemberListHandler, which reads the text
                        // under "edittext" and the row under "position" from the message data.
                        showEditPopup(getString(R.string.pls_input_nick_name), handler,
                                CHANGE_NICK_NAME, position);
                        break;
                    case 1:
                        showInfoTwoBtnPopup(getString(R.string.pls_confirm_delete_group_member), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideInfoTwoBtnPopup();
                                executeRequest("friendgroup/deleteMember.action",
                                        new ApiParams()
                                                .with("groupId", groupId)
                                                .with("id", item.getId()),
                                        CacheType.NO_CACHE,
                                        new Response.Listener<APIResult>() {
                                            @Override
                                            public void onResponse(APIResult response) {
                                                if (response == null) {
                                                    showInfoPopup(getString(R.string.server_failed), null);
                                                    return;
                                                } else if (response.state == 0 || response.state == 2) {
                                                    SafeCloudApp.toast(response.message);
                                                    // After the member is removed, the row now above it
                                                    // is checked. If that row is a header and nothing
                                                    // follows it, or the next row is another header, the
                                                    // header is dropped too. For example, deleting m1
                                                    // from [A header, m1, B header, m2] leaves [A
                                                    // header, B header, m2], so the A header at position
                                                    // 0 is removed.
                                                    mGroupMemberList.remove(position);
                                                    if (TextUtils.isEmpty(mGroupMemberList.get(position - 1).getId())) {
                                                        //如果是首字母
                                                        if (position >= mGroupMemberList.size() || TextUtils.isEmpty(mGroupMemberList.get(position).getId())) {
                                                            //后边没有人或者是首字母
                                                            mGroupMemberList.remove(position - 1);
                                                        }
                                                    }
                                                    // The cache is updated too, so the next onResume
                                                    // does not bring the member back.
                                                    SafeCloudApp.getmCache().deleteGroupMemberListItem(groupId, item.getId());
                                                    mAdapter.notifyDataSetInvalidated();
                                                } else {
                                                    if (response.state == 1) {
                                                        // A state-1 reply is acted on only when the request
                                                        // was sent after the latest login; otherwise nothing
                                                        // is shown.
                                                        if (requestTime > TopBannerActivity.getMyLoginTime()) {
                                                            // Code 100 shows the re-login notice, then after
                                                            // 2000 ms clears login info, opens LoginActivity and
                                                            // finishes this screen.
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
                                                                }, 2000);
                                                            } else {
                                                                showInfoPopup(response.message, null);

                                                            }
                                                        }
                                                    } else {
                                                        // Any state other than 0, 1 or 2 shows the generic
                                                        // server failure message.
                                                        showInfoPopup(getString(R.string.server_failed), null);
                                                    }
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Network errors are logged and reported; the list
                                                // is left unchanged.
                                                L.handleException(error);
                                                showInfoPopup(getString(R.string.server_failed), null);
                                            }
                                        }

                                );
                            }
                        });
                        break;
                }
                // false : close the menu; true : not close the menu
                return true;
            }
        });

        // set SwipeListener
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        // Only rows with a non-empty id, which excludes headers, do anything when tapped.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    String targetId = mGroupMemberList.get(position).getId();
                    int regtype = mGroupMemberList.get(position).getIRegType();
                    if (!TextUtils.isEmpty(targetId)) {
                        // A user who is neither a friend nor the current user is fetched from the
                        // cache and opened in FriendConfirmActivity as JSON. Friends and the
                        // current user open AppDetailActivity when their reg type is 5, and
                        // DeviceDetailActivity with that reg type otherwise.
                        if (!Utils.isFriend(targetId) && !targetId.equals(TopBannerActivity.getMyInfo().getId())) {
                            SafeCloudApp.getmCache().getCacheUserInfo(activity, targetId, -1, new FileCache.UserInfoListener<CacheUserInfo>() {
                                @Override
                                public void onResponse(CacheUserInfo response) {
                                    if (response != null && !TextUtils.isEmpty(response.getId())) {
                                        Intent addIntent = new Intent(activity, FriendConfirmActivity.class);
                                        addIntent.putExtra("userInfo", JSON.toJSONString(response));
                                        addIntent.putExtra("type", "confirmInfo");
                                        startActivity(addIntent);
                                    } else {
                                        // A missing or id-less user info is logged and shown as a
                                        // toast instead of opening a screen.
                                        L.i(getString(R.string.should_not_happen));
                                        SafeCloudApp.toast(getString(R.string.cant_find_userinfo));
                                    }
                                }
                            });
                        } else {
                            if (mGroupMemberList.get(position).getIRegType() == 5) {
                                Intent intent = new Intent(GroupMemberListActivity.this, AppDetailActivity.class);
                                intent.putExtra("friendId", targetId);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(GroupMemberListActivity.this, DeviceDetailActivity.class);
                                intent.putExtra("regType", regtype);
                                intent.putExtra("friendId", targetId);
                                startActivity(intent);
                            }
                        }

                    }
                }
            }
        });

        // Touching a letter scrolls to its header through LetterListViewListener.
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        // Starts empty, so letter touches before the first load find nothing and are ignored.
        alphaIndexer = new HashMap<String, Integer>();
        mHandler = new Handler();
        overlayThread = new OverlayThread();
        // The overlay is added to the window here once and removed again in onDestroy.
        initOverlay();
        mRlAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding members happens in ModifyGroupMemberActivity; onResume reloads the list
                // when this screen returns.
                Intent intent = new Intent(GroupMemberListActivity.this, ModifyGroupMemberActivity.class);
                intent.putExtra("groupId", groupId);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The overlay was added straight to the window manager, so it must be removed here or the
        // window would outlive the activity.
        windowManager.removeViewImmediate(overlay);
    }

    /**
     * 初始化汉语拼音首字母弹出提示框
     */
    private void initOverlay() {
        // Inflated with no parent because the window manager hosts it, not this activity's layout.
        overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.component_letter_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // Wraps its content and cannot be touched or focused, so touches pass through to the list
        // below; the translucent format keeps its transparent areas see-through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    private int dp2px(int dp) {
        // For example, 60 dp on a screen with density 2.0 gives 120 px; the cast truncates any
        // fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * 设置触摸字母控件响应OnTouchingLetterChangedListener事件
     */
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // Letters with no members in the group are ignored.
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                mListView.setSelection(position);
                // sections uses the same list position as the index, so it holds the letter
                // recorded at that header.
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // Cancels any pending hide, so repeated touches restart the one-second timer
                // instead of the overlay vanishing mid-drag.
                mHandler.removeCallbacks(overlayThread);
                mHandler.postDelayed(overlayThread, 1000);
            }
        }

    }

    /**
     * 隐藏首字母提示框
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            // Hides the overlay again after the delay set in LetterListViewListener.
            overlay.setVisibility(View.GONE);
        }

    }

    /**
     * Static, so it holds no implicit reference to the activity. It reaches the activity through
     * the weak reference and uses the static groupId and mGroupMemberList directly.
     */
    private static class GroupMemberListHandler extends Handler {
        private WeakReference<GroupMemberListActivity> weakReference;
         public GroupMemberListHandler(WeakReference<GroupMemberListActivity> wk) {
             weakReference = wk;
         }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final GroupMemberListActivity activity = weakReference.get();
            // If the activity has already been collected, the message is dropped.
            if (activity != null) {
                // Clears any queued duplicate rename messages, so only this one is processed.
                if (activity.handler.hasMessages(CHANGE_NICK_NAME)) {
                    activity.handler.removeMessages(CHANGE_NICK_NAME);
                }
                switch (msg.what) {
                    case CHANGE_NICK_NAME:
                        final String nickName = msg.getData().getString("edittext");
                        // An empty nickname is rejected before any request is sent.
                        if (TextUtils.isEmpty(nickName)) {
                            activity.showInfoPopup(activity.getString(R.string.nick_name_cant_be_null), null);
                            return;
                        }
                        final int position = msg.getData().getInt("position");
                        ApiParams params = new ApiParams();
                        params.put("groupId", groupId);
                        // Uses the member at the row the popup was opened for, read from the list
                        // as it stands now.
                        params.put("id", mGroupMemberList.get(position).getId());
                        params.put("nickname", nickName);
                        activity.showProgressPopup();
                        activity.executeRequest("friendgroup/modifyGroupNickname.action", params, CacheType.NO_CACHE,
                                new Response.Listener<APIResult>() {
                                    @Override
                                    public void onResponse(APIResult response) {
                                        activity.hideProgressPopup();
                                        // A null reply or any state other than 0, 1 or 2 shows the
                                        // data-empty message.
                                        if (response == null) {
                                            activity.showInfoPopup(activity.getString(R.string.data_null), null);
                                            return;
                                        } else if (response.state == 0 || response.state == 2) {

                                            SafeCloudApp.toast(response.message);
                                            // Updates the row in place, without re-sorting; the
                                            // member moves to its new letter section only when
                                            // onResume rebuilds the list.
                                            mGroupMemberList.get(position).setGroupNickname(nickName);

                                            // The cache is renamed too, so the next reload from
                                            // the cache shows the new nickname.
                                            SafeCloudApp.getmCache().renameGroupMemberListItem(groupId, mGroupMemberList.get(position).getId(), nickName);
                                            activity.mAdapter.notifyDataSetInvalidated();
                                        } else {
                                            if (response.state == 1) {
                                                // Follows the same state-1 rules as delete: the
                                                // reply is acted on only for requests newer than the
                                                // last login, and code 100 forces a re-login after
                                                // 2000 ms.
                                                if (requestTime > TopBannerActivity.getMyLoginTime()) {
                                                    if (response.code == 100) {
                                                        activity.showInfoPopup(activity.getString(R.string.your_need_to_relogin), null);
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                MainActivity.clearLoginInfo();
                                                                Intent intent = new Intent(activity, LoginActivity.class);
                                                                activity.startActivity(intent);
                                                                activity.finish();
                                                            }
                                                        }, 2000);
                                                    } else {
                                                        activity.showInfoPopup(response.message, null);
                                                    }
                                                }
                                            } else {
                                                activity.showInfoPopup(activity.getString(R.string.data_null), null);
                                            }
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // On a network error the progress popup closes and a toast
                                        // is shown; the nickname stays unchanged.
                                        activity.hideProgressPopup();
                                        L.handleException(error);
                                        SafeCloudApp.toast(R.string.network_failed);
                                    }
                                }
                        );
                        break;
                }
            }
        }
    }
}
