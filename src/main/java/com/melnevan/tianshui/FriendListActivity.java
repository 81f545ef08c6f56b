/*
 * Shows the user's contact entries as a swipeable, letter-indexed list. Each onResume reloads the
 * list through the app cache: it refreshes, fetches the sorted details, and copies them into
 * mFriendList, which the adapter shares. It then rebuilds alphaIndexer and sections, which map
 * each initial letter to the row where its group starts. Touching the side letter bar jumps to
 * that row and briefly shows a floating letter overlay, which initOverlay adds to the window and
 * onDestroy removes. Swiping a row offers a nickname change or deletion, and a tap or long press
 * opens a detail screen chosen by registration type. A scanned QR code is handed to addApp or
 * addGroup.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.FriendListAdapter;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MelnevanScanResult;
import com.melnevan.tianshui.model.CacheFriendListItem;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.MyLetterListView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PingYinUtil;
import com.melnevan.tianshui.utils.Utils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendListActivity extends TopBannerActivity {

    /**
     * Request code for ScanActivity, matched again in onActivityResult.
     */
    private static final int CAMERA_SCAN = 0;

    @InjectView(R.id.list_view) SwipeMenuListView mListView;
    @InjectView(R.id.MyLetterListView) MyLetterListView letterListView;
    @InjectView(R.id.img_null) ImageView imgNull;
    /**
     * Maps an initial letter to the index in mFriendList where that letter's run of rows begins.
     * It is rebuilt on every load and read by the letter bar.
     */
    private HashMap<String, Integer> alphaIndexer;
    private FriendListAdapter mAdapter;
    /**
     * The same list instance is given to FriendListAdapter in initView, so it is only cleared,
     * filled and trimmed in place. Assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<FriendListItem> mFriendList = new ArrayList<>();
    /**
     * Floating letter label attached straight to the WindowManager rather than to this activity's
     * layout, so it has to be removed explicitly in onDestroy.
     */
    private TextView overlay;
    /**
     * A single instance is kept so that removeCallbacks can cancel a pending hide before a new one
     * is posted.
     */
    private OverlayThread overlayThread;
    private Handler mHandler = new Handler();
    /**
     * One slot per row, holding a letter only at the first row of each letter group and null
     * elsewhere; for example, initials A, A, B give ["A", null, "B"].
     */
    private String[] sections;

    @Override protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_friend_list, R.string.title_activity_friend_list);
        super.onCreate(savedInstanceState);
        // Must run before initView, which uses mListView, letterListView and imgNull.
        ButterKnife.inject(this);
        initView();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading on every resume means that edits made in ChangeNickName or the detail screens
        // are visible after returning here.
        refreshFriendList();
    }

    /**
     * Two chained cache calls: refreshFriendList(1, ...) and, only on success,
     * getSortedFriendDetailList(activity, 2, ...). The progress popup stays up until the inner
     * response arrives or the refresh fails.
     */
    private void refreshFriendList() {
        showProgressPopup();
        SafeCloudApp.getmCache()
            .refreshFriendList(1, new CacheInitializer.InitialListener<String>() {

                @Override public void onInitialSucceed(String response) {
                    SafeCloudApp.getmCache()
                        .getSortedFriendDetailList(activity, 2,
                            new FileCache.UserInfoListener<List<FriendListItem>>() {

                                @Override
                                public void onResponse(List<FriendListItem> response) {
                                    hideProgressPopup();
                                    // A fresh map on each load keeps letters from a previous list
                                    // from surviving.
                                    alphaIndexer = new HashMap<>();
                                    mFriendList.clear();
                                    // The empty-state image is shown only when the cache returned
                                    // no entries.
                                    if (response.size() == 0) {
                                        imgNull.setVisibility(View.VISIBLE);
                                    } else {
                                        imgNull.setVisibility(View.GONE);
                                    }

                                    for (FriendListItem item : response) {
                                        mFriendList.add(item);
                                    }

                                    // Called after the shared list is refilled, so the adapter
                                    // redraws from the new contents.
                                    mAdapter.notifyDataSetInvalidated();

                                    // The ids for the alarm and location refreshers come from
                                    // FileCache.getCacheFriendList(), not from the rows just
                                    // shown.
                                    List<String> ids = new ArrayList<>();
                                    for (CacheFriendListItem item : FileCache.getCacheFriendList()) {
                                        ids.add(item.getCFriendId());
                                    }
                                    new AlarmRefresher()
                                        .refreshAlarmStatus(activity, ids);
                                    new LocationRefresher()
                                        .refreshLocationStatus(activity, ids);

                                    // A row starts a section when its initial differs from the
                                    // previous row's. Row 0 is compared with " ", so it normally
                                    // starts one. Example: initials A, A, B, B put A→0 and B→2 in
                                    // alphaIndexer.
                                    sections = new String[mFriendList.size()];
                                    for (int i = 0; i < mFriendList.size(); i++) {
                                        // Initials of the shown name (the nickname when set), as the
                                        // list's letter headers are.
                                        String currentStr = PingYinUtil
                                            .getAlpha(PingYinUtil.getPingyinName(TextUtils.isEmpty(mFriendList
                                                .get(i).getCNickname()) ? mFriendList.get(i).getCName() : mFriendList.get(i).getCNickname()));
                                        String previewStr =
                                            (i - 1) >= 0 ? PingYinUtil.getAlpha(PingYinUtil
                                                .getPingyinName(TextUtils.isEmpty(mFriendList.get(i - 1).getCNickname())
                                                    ? mFriendList.get(i - 1).getCName() : mFriendList.get(i - 1).getCNickname())) : " ";
                                        // If the same initial appears again after a different one,
                                        // put overwrites it, so the map keeps the later start
                                        // index.
                                        if (!previewStr.equals(currentStr)) {
                                            String name = currentStr;
                                            alphaIndexer.put(name, i);
                                            sections[i] = name;
                                        }
                                    }
                                }
                            });
                }

                // On failure the toast shows the cache's message, and the list keeps whatever it
                // showed before.
                @Override public void onInitialFailed(String response) {
                    SafeCloudApp.toast(response);
                    hideProgressPopup();
                }
            });
    }

    /**
     * For each alarm, the first row whose friend id equals the alarm's user id takes its alarm
     * type. Rows with a null id are skipped, and break stops at the first match per alarm. One
     * invalidate follows so all the changes are redrawn together.
     */
    @Override protected void onAlarmReceived(List<ALARM_INFO> alarmInfolist) {
        for (ALARM_INFO alarmInfo : alarmInfolist) {
            for (FriendListItem item : mFriendList) {
                if (item.getCFriendId() != null
                        && alarmInfo.getUserId().equals(item.getCFriendId())) {
                    item.setAlarmType(alarmInfo.getAlarmType());
                    break;
                }
            }
        }

        mAdapter.notifyDataSetInvalidated();
    }

    @Override public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_scan:
                // Scanning and adding contacts are both blocked until the user's own name is
                // filled in; an info popup asks for it instead.
                if (TextUtils.isEmpty(getMyInfo().getCName())) {
                    showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                } else {
                    startActivityForResult(new Intent(activity, ScanActivity.class), CAMERA_SCAN);
                }
                break;
            case R.id.rl_contacts:
                if (TextUtils.isEmpty(getMyInfo().getCName())) {
                    showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                    return;
                } else {
                    startActivity(new Intent(activity, ContactListActivity.class));
                }
                break;
            case R.id.rl_title_txt:
                // Tapping the title scrolls the list back to the first row.
                mListView.smoothScrollToPosition(0);
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CAMERA_SCAN:
                if (resultCode == RESULT_OK) {
                    // ScanActivity returns the scanned text in the "userId" extra.
                    String code = data.getStringExtra("userId");

                    // Two accepted formats: a "...://..." code in one of these three exact
                    // spellings or the app-id scheme, or a code containing HomeClient's QR header,
                    // parsed by MelnevanScanResult.
                    if (code.contains("melnevan://") || code.contains("Melnevan://")
                            || code.contains("MELNEVAN://") || code.contains("MELNEVAN-ID://")) {
                        String[] split = code.split("://");
                        if (split.length < 2) {
                            SafeCloudApp.toast(R.string.scan_fail);
                        } else if (split[1].contains("GROUP-")) {
                            addGroup(split[1].substring("GROUP-".length()));
                        } else if (split[0].equals("MELNEVAN-ID")) {
                            addApp(split[1], false);
                        } else if (split[0].equalsIgnoreCase("melnevan")) {
                            SafeCloudApp.toast(R.string.scan_fail);
                        }
                    } else if (code.contains(HomeClient.getQRHeader())) {
                        MelnevanScanResult result = MelnevanScanResult.parse(code);
                        // A code carrying an md5 value is reported as a failure. Type "1" adds the
                        // app by id, type "2" joins a group by token, and any other type does
                        // nothing.
                        if (!TextUtils.isEmpty(result.getMd5())) {
                            SafeCloudApp.toast(R.string.scan_fail);
                        } else if (!TextUtils.isEmpty(result.getType())
                                && result.getType().equals("1")) {
                            addApp(result.getId(), false);
                        } else if (!TextUtils.isEmpty(result.getType())
                                && result.getType().equals("2")) {
                            addGroup(result.getToken());
                        }
                    } else {
                        SafeCloudApp.toast(R.string.scan_fail);
                    }
                } else {
                    // A cancelled or unsuccessful scan also shows the failure toast.
                    SafeCloudApp.toast(R.string.scan_fail);
                }

                break;
        }
    }

    private void addFriend(String userId) {
        ApiParams params = new ApiParams();
        params.with("friendId", userId).with("addType", 2);
        executeRequest("friendship/sendFriendRequest.action",
                params, 0, new Response.Listener<APIResult>() {
                    @Override public void onResponse(APIResult response) {
                        setRightClickable(true);
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state != 0 && response.state != 2) {
                            if (response.state == 1) {
                                if (requestTime > getMyLoginTime()) {
                                    if (response.code == 100) {
                                        showInfoPopup(getString(R.string.your_need_to_relogin),
                                            null);
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                MainActivity.clearLoginInfo();
                                                Intent intent =
                                                    new Intent(getApplication(),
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
                                showInfoPopup(getString(R.string.data_null),
                                    null);
                            }
                        } else {
                            refreshFriendList();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        L.handleException(error);
                        SafeCloudApp.toast(R.string.network_failed);
                        setRightClickable(true);
                    }
                });
    }

    private void initView() {
        // back
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
        setTitltClick();

        // The adapter reads mFriendList directly; see the field note.
        mAdapter = new FriendListAdapter(this, mFriendList);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);

        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Only rows of view type 1 get menu items: index 0 is the grey nickname button and
            // index 1 is the orange delete icon, each 60dp wide. Rows of any other type get an
            // empty menu.
            @Override public void create(SwipeMenu menu) {
                // create "open" item
                switch (menu.getViewType()) {
                    case 1:
                        SwipeMenuItem openItem =
                            new SwipeMenuItem(
                                getApplicationContext());
                        // set item background
                        openItem.setBackground(new ColorDrawable(Color.rgb(0xCC, 0xCC, 0xCC)));
                        // set item width
                        openItem.setWidth(dp2px(60));
                        // set item title
                        openItem.setTitle(getString(R.string.nick_name));
                        // set item title fontsize
                        openItem.setTitleSize(18);
                        // set item title font color
                        openItem.setTitleColor(Color.WHITE);
                        // add to menu
                        menu.addMenuItem(openItem);

                        SwipeMenuItem deleteItem =
                            new SwipeMenuItem(
                                getApplicationContext());
                        // set item background
                        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x66, 0x00)));
                        // set item width
                        deleteItem.setWidth(dp2px(60));
                        // set a icon
                        deleteItem.setIcon(R.drawable.icon_delete);
                        // add to menu
                        menu.addMenuItem(deleteItem);
                        break;
                    default:
                        break;
                }
            }
        };
        mListView.setMenuCreator(creator);

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                final FriendListItem item = mFriendList.get(position);
                // index follows the order in which the items were added in the creator: 0 is
                // nickname, 1 is delete.
                switch (index) {
                    case 0:
                        Intent intent = new Intent(
                                FriendListActivity.this,
                                ChangeNickName.class);
                        // ChangeNickName receives the friend id, the row position, the name and
                        // the current nickname.
                        intent.putExtra("friendId", item.getCFriendId());
                        intent.putExtra("position", position);
                        intent.putExtra(
                                    "cName", item.getCName());
                        intent.putExtra(
                                "nickName", item.getCNickname());
                        startActivity(intent);
                        break;
                    case 1:
                        final String displayName =
                                (TextUtils.isEmpty(item.getCNickname()) ? item
                                        .getCName()
                                        : item.getCNickname());
                        String hint = getString(R.string.pls_confirm_delete_friend);
                        // App entries (regType 5) always get the delete-friend wording. Other
                        // entries get the unbind-device wording when Utils.isDeviceEditable
                        // accepts their id.
                        if (item.getIRegType() != 5 && Utils.isDeviceEditable(item.getCFriendId())) {
                            hint = getString(R.string.pls_confirm_unbind_your_device);
                        }
                        showInfoTwoBtnPopup(hint + displayName, null, new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                hideInfoTwoBtnPopup();
                                ApiParams params = new ApiParams();
                                params.put("friendId", mFriendList.get(position)
                                    .getCFriendId());
                                executeRequest("friendship/deleteFriend.action", params, 0,
                                    new Response.Listener<APIResult>() {
                                        @Override public void onResponse(APIResult response) {
                                            // state 0 or 2 means success. state 1 with code 100,
                                            // for a request sent after the last login, shows a
                                            // relogin popup and sends the user to LoginActivity
                                            // after 2000 ms. Other state 1 codes show the server
                                            // message, unless the request predates the login, in
                                            // which case nothing is shown. Any other state, or a
                                            // null response, shows data_null.
                                            if (response == null) {
                                                showInfoPopup(getString(R.string.data_null),
                                                    null);
                                            } else if (response.state != 0 && response.state != 2) {
                                                if (response.state == 1) {
                                                    if (requestTime > getMyLoginTime()) {
                                                        if (response.code == 100) {
                                                            showInfoPopup(getString(R.string.your_need_to_relogin),
                                                                null);
                                                            new Handler().postDelayed(new Runnable() {
                                                                public void run() {
                                                                    MainActivity.clearLoginInfo();
                                                                    Intent intent =
                                                                        new Intent(getApplication(),
                                                                            LoginActivity.class);
                                                                    startActivity(intent);
                                                                    finish();
                                                                }
                                                            }, 2000);
                                                        } else {
                                                            showInfoPopup(response.message,
                                                                null);
                                                        }
                                                    }
                                                } else {
                                                    showInfoPopup(getString(R.string.data_null),
                                                        null);
                                                }
                                            } else {
                                                // The entry is removed from the cache before it is
                                                // removed from the shared list, while its id can
                                                // still be read at position.
                                                SafeCloudApp.getmCache()
                                                    .deleteFriendListItem(mFriendList.get(position).getCFriendId());
                                                mFriendList.remove(position);
                                                // drop a header that no longer has any entries below it
                                                if (TextUtils.isEmpty(mFriendList.get(position - 1).getCFriendId()) && (position >= mFriendList.size() || TextUtils
                                                    .isEmpty(mFriendList.get(position).getCFriendId()))) {
                                                    mFriendList.remove(position - 1);
                                                }
                                                if (mFriendList.size() == 0) {
                                                    imgNull.setVisibility(View.VISIBLE);
                                                } else {
                                                    imgNull.setVisibility(View.GONE);
                                                }

                                                mAdapter.notifyDataSetInvalidated();
                                            }
                                        }
                                    });
                            }
                        });
                        break;
                    default:
                        break;
                }
                // Returning false tells SwipeMenuListView to close the menu after the click.
                return false;
            }
        });

        // set SwipeListener
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override public void onSwipeStart(int position) {
                // swipe start
            }

            @Override public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        // Long press and tap open the same screens. Type 5 goes to AppDetailActivity with
        // friendId; any other type goes to DeviceDetailActivity with regType and friendId. Rows
        // whose adapter item is null are ignored.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                                           View view, int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    int type =
                            ((FriendListItem) parent.getAdapter().getItem(position))
                                    .getIRegType();
                    Intent intent;
                    if (type == 5) {
                        intent = new Intent(FriendListActivity.this,
                                    AppDetailActivity.class);
                        intent.putExtra("friendId", ((FriendListItem) parent.getAdapter()
                                .getItem(position)).getCFriendId());
                        startActivity(intent);
                    } else {
                        intent = new Intent(FriendListActivity.this,
                                    DeviceDetailActivity.class);
                        intent.putExtra("regType", type);
                        intent.putExtra("friendId", ((FriendListItem) parent.getAdapter()
                                .getItem(position)).getCFriendId());
                        startActivity(intent);
                    }
                }
                // Returning true consumes the long press, so the tap listener below does not also
                // fire.
                return true;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    int type = ((FriendListItem) parent.getAdapter().getItem(position))
                                    .getIRegType();
                    if (type == 5) {
                        Intent intent = new Intent(FriendListActivity.this,
                                    AppDetailActivity.class);
                        intent.putExtra("friendId", ((FriendListItem) parent.getAdapter()
                                .getItem(position)).getCFriendId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(FriendListActivity.this,
                                    DeviceDetailActivity.class);
                        intent.putExtra("regType", type);
                        intent.putExtra("friendId", ((FriendListItem) parent.getAdapter()
                                .getItem(position)).getCFriendId());
                        startActivity(intent);
                    }
                }
            }
        });

        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        alphaIndexer = new HashMap<>();
        mHandler = new Handler();
        // A single hide task, shared by every letter touch (see LetterListViewListener).
        overlayThread = new OverlayThread();
        // The overlay is created once per activity and is removed in onDestroy.
        initOverlay();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        WindowManager windowManager =
            (WindowManager) getSystemService(WINDOW_SERVICE);
        // Pairs with addView in initOverlay. A view left in the WindowManager after the activity
        // is destroyed leaks its window.
        windowManager.removeViewImmediate(overlay);
    }

    private void initOverlay() {
        // Inflated with a null parent because it is attached to the window, not to a view group.
        overlay = (TextView) LayoutInflater.from(this).inflate(
                R.layout.component_letter_overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // Not focusable and not touchable, so touches pass through to the list beneath.
        // TRANSLUCENT lets the label's background blend with the list.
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

    /**
     * Converts dp to pixels with the screen density and truncates the result. Example: 60dp at
     * density 2.0 gives 120 px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(final String s) {
            // Letters with no section in the current list are ignored.
            if (alphaIndexer.get(s) != null) {
                int position = alphaIndexer.get(s);
                mListView.setSelection(position);
                // position is a section start, so sections[position] holds the touched letter.
                overlay.setText(sections[position]);
                overlay.setVisibility(View.VISIBLE);
                // The pending hide is cancelled and re-posted, so the label stays up while the
                // finger moves and disappears 1000 ms after the last letter change.
                mHandler.removeCallbacks(overlayThread);
                mHandler.postDelayed(overlayThread, 1000);
            }
        }
    }

    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            // Hidden with GONE; the next letter touch makes it visible again.
            overlay.setVisibility(View.GONE);
        }
    }
}
