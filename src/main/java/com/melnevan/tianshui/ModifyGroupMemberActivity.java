/*
 * Shows the user's friends as a searchable checklist with letter sections, for adding people to
 * one group of at most twenty including current members. Current member ids come from the file
 * cache and friends from the app cache each time the screen resumes. showFriendList turns them
 * into a sorted list with letter header rows. renewAndGetSelectItems merges the adapter's checks
 * into newSelectedItems, so picks survive searches, rebuilds and recreation. Saving sends only the
 * new picks' ids, joined by a pipe, and a letter overlay added to the window shows the touched
 * section until it is removed on destroy.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.ModifyGroupMemberAdapter;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MelnevanScanResult;
import com.melnevan.tianshui.model.CacheGroupMemberListItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.MyLetterListView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PingYinUtil;
import com.melnevan.tianshui.utils.PinyinComparator;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ModifyGroupMemberActivity extends TopBannerActivity {

    /**
     * Bound by ButterKnife.inject in onCreate; header rows and friend rows share this one list.
     */
    @InjectView(R.id.list_view)
    ListView mListView;
    @InjectView(R.id.MyLetterListView)
    MyLetterListView letterListView;

    /**
     * Preferences key holding one friend id to check when the list is next built; it is cleared
     * once a row matches.
     */
    public static String NEW_SELECTED_ID = "newSelectedId";
    /**
     * Request code that ties the scan screen's result back to onActivityResult.
     */
    private static final int CAMERA_SCAN = 0;
    private ModifyGroupMemberAdapter mAdapter;
    /**
     * Rows as shown: friend items in pinyin order, with header items between them that carry only
     * a letter as their name and no friend id.
     */
    private List<FriendListItem> mDisplayList = new ArrayList<>();//显示列表
    /**
     * Friends checked but not yet saved; renewAndGetSelectItems keeps picks hidden by a search
     * filter here.
     */
    private List<FriendListItem> newSelectedItems = new ArrayList<>();
    /**
     * Friends matching the current search text; rebuilt on every keystroke.
     */
    private List<CacheUserInfo> mSearchFriendList;
    /**
     * Full friend list from the cache; the search filters this list and the saved state stores it.
     */
    private List<CacheUserInfo> mSourceFriendList;
    /**
     * Ids of current group members; their rows can't be toggled, and they count toward the limit
     * of twenty.
     */
    private List<String> selectedFriends;
    /**
     * True while at least one position is checked in the adapter; the save button acts only then.
     */
    private boolean isChanged;
    private int oldNum;


    //字母
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Indexed like mDisplayList; it holds a letter only at the first row of each section and null
     * elsewhere.
     */
    private String[] sections;
    private Handler mHandler = new Handler();
    private OverlayThread overlayThread;
    private TextView overlay;
    /**
     * Group being edited, taken from the intent's groupId extra.
     */
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_modify_group_member, R.string.title_activity_add_group_member);
        super.onCreate(savedInstanceState);
        // Rebuilds the three lists from the JSON strings written by onSaveInstanceState. Leaving
        // selectedFriends null makes refreshFriendList read the members from the cache again.
        if (savedInstanceState != null) {
            String selected = savedInstanceState.getString("selected");
            String source = savedInstanceState.getString("source");
            String newSelected = savedInstanceState.getString("newSelected");
            if (!TextUtils.isEmpty(selected)) {
                selectedFriends = JSONArray.parseArray(selected, String.class);
            }
            if (!TextUtils.isEmpty(source)) {
                mSourceFriendList = JSONArray.parseArray(source, CacheUserInfo.class);
            }
            if (!TextUtils.isEmpty(newSelected)) {
                newSelectedItems = JSONArray.parseArray(newSelected, FriendListItem.class);
            }
        }

        groupId = getIntent().getStringExtra("groupId");
        // Views must be injected before initView touches mListView and letterListView.
        ButterKnife.inject(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the friends on every resume, so the list updates after returning from the
        // contacts or scan screens.
        refreshFriendList();
    }

    /**
     * 加载好友列表
     */
    private void refreshFriendList() {
        // Member ids are read from the cache only once; later resumes reuse this list.
        if (selectedFriends == null) {
            selectedFriends = new ArrayList<>();
            for (CacheGroupMemberListItem item : FileCache.getCacheGroupMemberList(groupId)) {
                selectedFriends.add(item.getId());
            }
        }
        // Title count is members plus new picks. For example, 5 members and 3 picks give "(8"
        // followed by the of-twenty suffix.
        setTitle(getString(R.string.title_activity_add_group_member) +
                "(" + (selectedFriends.size() + renewAndGetSelectItems().size()) + getString(R.string.of_twenty_person) + ")");
        SafeCloudApp.getmCache().getFriendDetailList(activity, 0, new FileCache.UserInfoListener<List<CacheUserInfo>>() {
            @Override
            public void onResponse(List<CacheUserInfo> response) {
                // An empty response replaces the source with an empty list but leaves the shown
                // rows as they were, so a later search finds nothing.
                mSourceFriendList = new ArrayList<CacheUserInfo>();
                if (response.size() > 0) {
                    mSourceFriendList = response;
                    showFriendList(mSourceFriendList);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Scanning and phone contacts both need the user's own name to be filled in; otherwise
            // a prompt asks for it.
            case R.id.rl_scan://扫描二维码
                if (!TextUtils.isEmpty(getMyInfo().getCName())) {
                    startActivityForResult(new Intent(activity, ScanActivity.class), CAMERA_SCAN);
                } else {
                    showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                }
                break;
            case R.id.rl_contacts://手机通讯录
                if (!TextUtils.isEmpty(getMyInfo().getCName())) {
                    startActivity(new Intent(activity, ContactListActivity.class));
                } else {
                    showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_SCAN:
                MelnevanScanResult result;

                if (resultCode == RESULT_OK) {
                    String code = data.getStringExtra("userId");
                    // 判断URI头
                    if (!code.contains("melnevan://") && !code.contains("Melnevan://") && !code.contains("MELNEVAN://")
                            && !code.contains("MELNEVAN-ID://")) {
                        if (code.contains(HomeClient.getQRHeader())) {
                            result = MelnevanScanResult.parse(code);
                            if (!TextUtils.isEmpty(result.getMd5())) {
                                SafeCloudApp.toast(R.string.scan_fail);
                                return;
                            }
                            // 判断类型
                            if (!TextUtils.isEmpty(result.getType()) && result.getType().equals("1")) {
                                addApp(result.getId(), true);
                            } else if (!TextUtils.isEmpty(result.getType()) && result.getType().equals("2")) {
                                addGroup(result.getToken());
                            }
                        } else {
                            SafeCloudApp.toast(R.string.scan_fail);
                        }
                    } else {

                        String[] split = code.split("://");
                        // String.split drops trailing empty parts, so a bare scheme ending in
                        // "://" yields one part and fails here.
                        if (split.length < 2) {
                            SafeCloudApp.toast(R.string.scan_fail);
                            return;
                        }
                        if (split[1].contains("GROUP-")) {
                            addGroup(split[1].substring("GROUP-".length()));
                            return;
                        }

                        if (split[0].equals("MELNEVAN-ID")) {
                            addApp(split[1], true);
                        } else if (split[0].equalsIgnoreCase("melnevan")) {
                            SafeCloudApp.toast(R.string.scan_fail);
                        }
                    }
                } else {
                    SafeCloudApp.toast(R.string.scan_fail);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 刷新并获取选择的列表
     */
    private List<FriendListItem> renewAndGetSelectItems() {
        // Before the first list build there is no adapter, so the stored picks are returned
        // unchanged.
        if (mAdapter != null && mDisplayList != null) {
            List<String> displayId = new ArrayList<>();
            for (FriendListItem friendListItem : mDisplayList) {
                if (!TextUtils.isEmpty(friendListItem.getCFriendId())) {
                    displayId.add(friendListItem.getCFriendId());
                }
            }
            // Picks whose rows are on screen are dropped and replaced by the adapter's current
            // checks, while picks hidden by a search stay. Example: stored {a,b}, shown rows b and
            // c with c checked, result {a,c}.
            List<FriendListItem> toDelArray = new ArrayList<>();
            for (FriendListItem toDel : newSelectedItems) {
                if (displayId.contains(toDel.getCFriendId())) {
                    toDelArray.add(toDel);
                }
            }
            newSelectedItems.removeAll(toDelArray);
            for (FriendListItem item : mAdapter.getSelectItems()) {
                newSelectedItems.add(item);
            }
        }
        // Returns the field itself, so every caller shares the same list and sees later merges.
        return newSelectedItems;
    }

    /**
     * 显示好友列表
     */
    private void showFriendList(List<CacheUserInfo> source) {
        // Must run before mDisplayList is cleared below, so the old adapter's checks are matched
        // against the rows they were made on.
        final int newSelected = renewAndGetSelectItems().size();
        setTitle(getString(R.string.title_activity_add_group_member) +
                "(" + (selectedFriends.size() + newSelected) + getString(R.string.of_twenty_person) + ")");
        // Copies each cached friend into a list item, turning null or empty avatar, name and
        // nickname into empty strings.
        final FriendListItem[] ItemArray = new FriendListItem[source.size()];
        for (int i = 0; i < source.size(); i++) {
            CacheUserInfo responseItem = source.get(i);
            ItemArray[i] = new FriendListItem();
            ItemArray[i].setCFriendId(responseItem.getId());
            ItemArray[i].setCAvatar(TextUtils.isEmpty(responseItem.getCAvatar()) ? "" : responseItem.getCAvatar());
            ItemArray[i].setCName(TextUtils.isEmpty(responseItem.getCName()) ? "" : responseItem.getCName());
            ItemArray[i].setCNickname(TextUtils.isEmpty(responseItem.getFriendNickname()) ? "" : responseItem.getFriendNickname());
            ItemArray[i].setIRegType(responseItem.getIRegType());
        }
        Arrays.sort(ItemArray, new PinyinComparator()); // 排序
        mDisplayList.clear();
        for (int i = 0; i < ItemArray.length; i++) {
            // Only friends with reg type 5, or whose id Utils.isDeviceEditable accepts, are
            // listed; others are left out of search results too.
            if (ItemArray[i].getIRegType() == 5 || Utils.isDeviceEditable(ItemArray[i].getCFriendId())) {
                //当前联系人的昵称笔记信息
                String currentStr;
                if (TextUtils.isEmpty(ItemArray[i].getCNickname())) {
                    currentStr = ItemArray[i].getCName();
                } else {
                    currentStr = ItemArray[i].getCNickname();
                }
                //当前数据源 该条目的昵称或者姓名的首字母
                String currentAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(currentStr));
                //前面数据源 该条目的昵称或者姓名的首字母
                String previewAlpha;
                // Compares with the last row added, which may be a header whose name is its
                // letter. The blank used before the first row forces a header there. Sorted Bao,
                // Chen, Cui give B header, Bao, C header, Chen, Cui.
                if (!mDisplayList.isEmpty()) {
                    FriendListItem previewItem = mDisplayList.get(mDisplayList.size() - 1);
                    String previewStr;
                    if (TextUtils.isEmpty(previewItem.getCNickname())) {
                        previewStr = previewItem.getCName();
                    } else {
                        previewStr = previewItem.getCNickname();
                    }
                    previewAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(previewStr));
                } else {
                    previewAlpha = " ";
                }

                if (!previewAlpha.equals(currentAlpha)) {//当前条目或者前面条目不存在通通都要设置成字母
                    FriendListItem alphaItem = new FriendListItem();
                    alphaItem.setCName(currentAlpha);
                    mDisplayList.add(alphaItem);
                }
                mDisplayList.add(ItemArray[i]);//把当前条目加进去
            }
        }

        // A new adapter replaces the old one on each rebuild, receiving the member ids and the
        // carried-over picks.
        mAdapter = new ModifyGroupMemberAdapter(this, mDisplayList, selectedFriends);
        mAdapter.setIsSelected(newSelectedItems);
        mListView.setAdapter(mAdapter);

        // 选中保存的新成员
        if (!PrefsUtils.load(NEW_SELECTED_ID, "").equals("")) {
            for (int i = 0; i < mDisplayList.size(); i++) {
                L.i("devtag", mDisplayList.get(i).getCFriendId() + "(" + i + ")");

                if (mDisplayList.get(i).getCFriendId() != null && mDisplayList.get(i).getCFriendId().equals(PrefsUtils.load(NEW_SELECTED_ID, ""))) {
                    L.i("devtag", mDisplayList.get(i).getCFriendId() + "(" + "sss" + ")");

                    // Checks are keyed by row position in the current display list, not by friend
                    // id.
                    mAdapter.getIsSelected().put(i, true);
                    PrefsUtils.refresh(NEW_SELECTED_ID, "");
                    mAdapter.notifyDataSetChanged();
                    setRightText(R.string.save, R.color.text_white);
                    isChanged = true;
                    setTitle(getString(R.string.title_activity_add_group_member) +
                            "(" + (selectedFriends.size() + renewAndGetSelectItems().size()) + getString(R.string.of_twenty_person) + ")");
                    break;
                }
            }
        }
        // Second pass builds the letter index, with an entry at each row whose alpha differs from
        // the row before. For B header, Bao, C header, Chen, Cui, this gives B to 0 and C to 2,
        // provided a header's letter maps to itself; the other sections entries stay null.
        alphaIndexer = new HashMap<>();
        sections = new String[mDisplayList.size()];

        for (int i = 0; i < mDisplayList.size(); i++) {
            //当前数据源 该条目的昵称或者姓名的首字母
            String currentStr = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(displayName(mDisplayList.get(i))));
            //前面数据源 该条目的昵称或者姓名的首字母
            String previewStr = (i - 1) >= 0 ? PingYinUtil.getAlpha(PingYinUtil.getPingyinName(displayName(mDisplayList.get(i - 1)))) : " ";
            if (!previewStr.equals(currentStr)) {//当前条目或者前面条目不存在通通都要设置成字母
                String name = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(displayName(mDisplayList.get(i))));
                alphaIndexer.put(name, i);
                sections[i] = name;
            }
        }
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        // Back closes the screen without saving anything.
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        showRightText();
        // Save starts grey; it turns white once any row is checked.
        setRightText(R.string.save, R.color.text_grey);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping save while nothing is checked does nothing.
                if (isChanged) {
                    if (oldNum != renewAndGetSelectItems().size()) {
                        showInfoTwoBtnPopup("请确认保存群成员修改", null,
                                new View.OnClickListener() {// 取消
                                    @Override
                                    public void onClick(View view) {
                                        hideInfoTwoBtnPopup();
                                        finish();
                                    }
                                }, new View.OnClickListener() {// 确认
                                    @Override
                                    public void onClick(View view) {
                                        // Only picks that aren't already members are sent, with
                                        // ids joined by "|". For a, b and c the string is "a|b|c"
                                        // once the trailing pipe is removed. With no such picks
                                        // the screen just closes.
                                        List<FriendListItem> list = renewAndGetSelectItems();
                                        StringBuffer str = new StringBuffer();
                                        List<CacheGroupMemberListItem> toAdd = new ArrayList<>();
                                        for (FriendListItem item : list) {
                                            if (!selectedFriends.contains(item.getCFriendId())) {
                                                str.append(item.getCFriendId());
                                                str.append("|");
                                                CacheGroupMemberListItem addItem = new CacheGroupMemberListItem();
                                                addItem.setId(item.getCFriendId());
                                                addItem.setCNickname(item.getCName());
                                                toAdd.add(addItem);
                                            }
                                        }
                                        if (str.lastIndexOf("|") != -1) {
                                            str.deleteCharAt(str.lastIndexOf("|"));
                                            ApiParams params = new ApiParams();
                                            params.put("groupId", groupId);
                                            params.put("ids", str.toString());
                                            showProgressPopup();
                                            executeRequest("friendgroup/addGroupMember.action", params, 0, new Response.Listener<APIResult>() {
                                                @Override
                                                public void onResponse(APIResult response) {
                                                    hideProgressPopup();
                                                    if (response == null) {
                                                        showInfoPopup(getString(R.string.data_null), null);
                                                    } else if (response.state == 0 || response.state == 2) {
                                                        SafeCloudApp.toast(response.message);
                                                        SafeCloudApp.getmCache().addGroupMemberListItem(groupId, toAdd);
                                                        finish();
                                                    } else if (response.state == 1
                                                            && requestTime > getMyLoginTime()) {
                                                        if (response.code == 100) {
                                                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                                            // relogin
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
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // On a network error the exception is logged, a
                                                    // toast is shown and the progress popup is hidden.
                                                    L.handleException(error);
                                                    SafeCloudApp.toast(R.string.network_failed);
                                                    hideProgressPopup();
                                                }
                                            });
                                        } else {
                                            finish();
                                        }
                                    }
                                }, false);
                    } else {
                        finish();
                    }
                }
            }
        });

        // Search box shared from the banner activity.
        getSearchEdt().setHint(R.string.pls_search_contact);
        TextWatcher searchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Matches the nickname, or the name when the nickname is empty, as a
                // case-sensitive substring. Each keystroke rebuilds the list and its letter index,
                // and empty text restores the full list.
                String newText = s.toString();
                if (!TextUtils.isEmpty(newText)) {
                    mSearchFriendList = new ArrayList<>();
                    for (CacheUserInfo item : mSourceFriendList) {
                        String cName;
                        if (TextUtils.isEmpty(item.getFriendNickname())) {
                            cName = item.getCName();
                        } else {
                            cName = item.getFriendNickname();
                        }
                        if (!TextUtils.isEmpty(cName) && cName.contains(newText)) {
                            mSearchFriendList.add(item);
                        }
                    }
                    showFriendList(mSearchFriendList);
                } else {
                    showFriendList(mSourceFriendList);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        getSearchEdt().addTextChangedListener(searchWatcher);
        // Zero divider height leaves no line between rows.
        mListView.setDividerHeight(0);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows, which have no friend id, and current members ignore clicks.
                if (parent.getAdapter().getItem(position) != null
                        && !TextUtils.isEmpty(((FriendListItem) parent.getAdapter()
                        .getItem(position)).getCFriendId()) && !selectedFriends.contains(((FriendListItem) parent.getAdapter()
                        .getItem(position)).getCFriendId())) {// 筛选出已经不是群成员的值
                    // A click unchecks freely, and checks only while members plus new picks are
                    // fewer than 20. Otherwise the full-group popup shows instead.
                    if (((ModifyGroupMemberAdapter.ContactListViewHolder) view.getTag()).mCheckbox.isChecked()
                            || selectedFriends.size() + renewAndGetSelectItems().size() < 20) {
                        ModifyGroupMemberAdapter.ContactListViewHolder holder =
                                ((ModifyGroupMemberAdapter.ContactListViewHolder) view.getTag());
                        holder.mCheckbox.toggle();
                        // The new check state is stored by position, which renewAndGetSelectItems
                        // later reads back through the adapter.
                        mAdapter.getIsSelected().put(position, holder.mCheckbox.isChecked());

                        final int newSelected = renewAndGetSelectItems().size();

                        setTitle(getString(R.string.title_activity_add_group_member) +
                                "(" + (selectedFriends.size() + newSelected)
                                + getString(R.string.of_twenty_person) + ")");
                        // Save state is recomputed: it is white and isChanged is true only while
                        // some position in the adapter's map is true.
                        setRightText(R.string.save, R.color.text_grey);
                        isChanged = false;
                        for (int i = 0; i < mAdapter.getIsSelected().size(); i++) {
                            if (mAdapter.getIsSelected().get(i).equals(true)) {
                                setRightText(R.string.save, R.color.text_white);
                                isChanged = true;
                                break;
                            }
                        }
                    } else {
                        showInfoPopup(getString(R.string.this_group_have_twenty_person_already), null);
                    }
                }
            }
        });

        // Touching a letter on the side bar jumps the list through LetterListViewListener.
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        // The index starts empty, so letter touches do nothing until the first list build fills
        // it.
        alphaIndexer = new HashMap<>();
        mHandler = new Handler();
        overlayThread = new OverlayThread();
        initOverlay();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        hideSearch();
        // Each list is stored as a JSON string, and onCreate parses it back.
        if (selectedFriends != null) {
            outState.putString("selected", JSON.toJSONString(selectedFriends));
        }
        if (mSourceFriendList != null) {
            outState.putString("source", JSON.toJSONString(mSourceFriendList));
        }
        if (newSelectedItems != null) {
            outState.putString("newSelected", JSON.toJSONString(newSelectedItems));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The overlay was added straight to the window manager in initOverlay, not to the layout,
        // so it has to be removed here.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.removeViewImmediate(overlay);
    }

    //设置显示的字母
    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            // Letters with no section in the current list are ignored.
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                // Jumps to the section's first row. The positions in alphaIndexer are exactly
                // where sections holds a letter, so the overlay always gets one.
                mListView.setSelection(position);
                overlay.setText(sections[position]);//显示对应的字母
                overlay.setVisibility(View.VISIBLE);
                // Removing the pending hide first means rapid touches keep the overlay up until
                // one second after the last touch.
                mHandler.removeCallbacks(overlayThread);
                mHandler.postDelayed(overlayThread, 1000);
            }
        }
    }

    /**
     * 设置显示线程
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            // Posted through mHandler, so the overlay is hidden on the thread that created that
            // handler.
            overlay.setVisibility(View.GONE);
        }
    }

    private void initOverlay() {
        // Inflated without a parent and kept invisible until the first letter touch.
        overlay = (TextView) LayoutInflater.from(this)
                .inflate(R.layout.component_letter_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // Not focusable and not touchable, so touches pass through to the list beneath; a
        // translucent format keeps its background see-through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(overlay, lp);
    }

    private String displayName(FriendListItem item) {
        // Prefers the nickname over the name, the same rule that groups rows under headers.
        return TextUtils.isEmpty(item.getCNickname()) ? item.getCName() : item.getCNickname();
    }

    private int dp2px(final int dp) {
        // Converts dp to pixels using screen density; for example, 10 dp at density 2.0 gives 20
        // px, with the cast dropping any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

}
