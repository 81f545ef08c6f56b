package com.melnevan.tianshui;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import butterknife.InjectView;
import butterknife.Optional;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.FriendListPopAdapter;
import com.melnevan.tianshui.adapter.HlvAvatarAdapter;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.GroupMemberListItem;
import com.melnevan.tianshui.model.TokenId;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.dragLayout.DragLayout;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.igexin.sdk.PushManager;
import com.nineoldandroids.view.ViewHelper;

import it.sephiroth.android.library.widget.AdapterView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends TopBannerActivity  implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
        LocationSource, AMapLocationListener, SensorEventListener, AMapNaviListener,
        GeocodeSearch.OnGeocodeSearchListener{

    private static Marker curFriendMarker;

    @InjectView(R.id.dl)
    DragLayout dragLayout;
    @InjectView(R.id.img_stealth)
    ImageView imgStealth;
    @InjectView(R.id.img_drawer)
    ImageView img_drawer;
    @Optional
    @InjectView(R.id.img_menu)
    ImageView img_menu;

    private PopupWindow mpopupMenu;
    private PopupWindow mpopupFriendList;

    private FriendListPopAdapter mFriendListAdapter;
    private HlvAvatarAdapter mHlvAvatarAdapter;

    private static int pageMode = 0; //0:group; 1:friend
    private static String curFriendId = "";
    private static List<FriendListItem> mFriendList = new ArrayList<>();
    private static CacheUserInfo curFriendInfo = new CacheUserInfo();
    private static String curGroupId = "";
    private static GroupListItem mCurGroupInfo = new GroupListItem();
    private PopupWindow mpopupGroupList;
    private static List<GroupMemberListItem> mGroupMemberListForHLv = new ArrayList<>();
    private static List<Marker> mMarkerList = new ArrayList<>();
    private static List<CacheUserInfo> mGroupMemberListFromCache = new ArrayList<>();
    private static List<String> curGroupMemberIds = new ArrayList<>();

    /**
     * Each drawer item is run by a one-shot drag listener, so its action starts only after the
     * drawer has finished closing. The close call at the end of this method is what triggers it.
     */
    private void selectItem(final int position) {
        dragLayout.setDragListener(new DragLayout.DragListener() {
            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {
                // Positions 0 to 6 match the drawer rows. Any other position opens nothing and
                // only reaches initDragLayout.
                switch (position) {
                    case 0:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, FriendListActivity.class));
                        break;
                    case 1:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, GroupListActivity.class));
                        break;
                    case 2:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, MessageCategoryActivity.class));
                        break;
                    case 3:
                        // SOS asks for confirmation first. If no last location is stored, the tap
                        // only hides the popup and nothing is sent.
                        showInfoPopup(getString(R.string.pls_confirm_send_sos), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideInfoPopup();
                                if (PrefsUtils.getMyLastLocation() != null) {
                                    ApiParams sosParam = new ApiParams();
                                    LatLng gcjLatLng = PrefsUtils.getMyLastLocation();
                                    // The stored location is in GCJ-02, the AMap coordinate
                                    // system, and is converted to WGS-84 before it is uploaded.
                                    LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
                                    sosParam.put("lon", "" + wgsLatLng.longitude);
                                    sosParam.put("lat", "" + wgsLatLng.latitude);
                                    sosParam.put("road", PrefsUtils.get("road", ""));
                                    sosParam.put("sos", "1");
                                    executeRequest("track/uploadClientPositioning.action", sosParam, 0, new Response.Listener<APIResult>() {
                                        @Override
                                        public void onResponse(APIResult obj) {
                                            // The response body is not checked. Any successful
                                            // response sets the show flag and the online icon.
                                            getMyInfo().setIShowFlag(1);
                                            imgStealth.setImageResource(R.drawable.icon_online);
                                            // The avatar strip holds group members, so it is only
                                            // refreshed in group mode.
                                            if (pageMode == 0) {
                                                for (GroupMemberListItem item : mGroupMemberListForHLv) {
                                                    if (getMyInfo().getId().equals(item.getCGuardianId()))
                                                        item.setOnLine(false);
                                                }
                                                mHlvAvatarAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        }, true);
                        break;
                    case 4:
                        MainActivity.this.startActivity(new Intent(activity, ProductListActivity.class));
                        break;
                    case 5:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, SettingActivity.class));
                        break;
                    case 6:
                        showInfoTwoBtnPopup(getString(R.string.pls_confirm_logout), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                logout();
                            }
                        });
                        break;
                }

                // This runs after every branch, including the SOS and logout branches, whose
                // actions happen later in their popups.
                initDragLayout();

            }

            @Override
            public void onDrag(float percent) {
                ViewHelper.setAlpha(img_drawer, 1 - percent);
            }
        });
        // Closing the drawer fires onClose above, which performs the chosen item.
        dragLayout.close();

    }

    private void logout() {
        finish();
        ApiParams params = new ApiParams();
        // The phone number must be read here, before clearLoginInfo below wipes the stored login.
        params.put("loginname", getMyInfo().getCTel());
        params.put("loginType", "1");
        // Logout does not wait for the server. The response is ignored, and local state is cleared
        // right away whether or not the request succeeds.
        executeRequest("account/logout.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult obj) {


            }
        });

        clearLoginInfo();
        clearDisplayInfor();
        clearHxInfo();

        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        // Push delivery is stopped last, after the login screen has been started.
        PushManager.getInstance().stopService(getApplicationContext());
    }

    private void clearHxInfo() {
        SafeCloudApp.getInstance().logout(null);
    }

    /**
     * This only drops references to the list popups. Later calls build new ones instead of reusing
     * ones tied to the old session.
     */
    private void clearDisplayInfor() {
        if(mpopupGroupList != null) {
            mpopupGroupList = null;
        }

        if(mpopupFriendList != null) {
            mpopupFriendList = null;
        }

        curGroupId = "";
        curFriendId = "";

        // Each marker's info window is hidden before the marker is removed and destroyed. The list
        // is then emptied so no destroyed marker is touched again.
        for(Marker item : mMarkerList) {
            if (item.isInfoWindowShown())
                item.hideInfoWindow();
            item.remove();
            item.destroy();
        }
        mMarkerList.clear();

        if(curFriendMarker != null) {
            if(curFriendMarker.isInfoWindowShown()) {
                curFriendMarker.hideInfoWindow();
            }
            curFriendMarker.remove();
            curFriendMarker.destroy();
            curFriendMarker = null;
        }
    }

    /**
     * This is static so it can run without an activity instance, for example from the delayed
     * re-login handler in getShareToken. It resets the view to group mode.
     */
    public static void clearLoginInfo() {
        PrefsUtils.clearLoginInfo();
        SafeCloudApp.clearMyLoginInfo();
        SafeCloudApp.getmCache().clearCache();
        // mCurGroupInfo becomes null here, while curFriendInfo gets a fresh empty object. Code
        // that reads mCurGroupInfo must run after it has been set again.
        mCurGroupInfo = null;
        mGroupMemberListForHLv.clear();
        mGroupMemberListFromCache.clear();
        curGroupMemberIds.clear();
        mFriendList.clear();
        pageMode = 0;
        curFriendId = "";
        curFriendInfo = new CacheUserInfo();
        MessageCenterActivity.mHashMapMsgList = new HashMap<>();
    }

    private void shake() {
        img_drawer.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake));
    }

    /**
     * The root view dismisses the menu when the area outside the content is tapped. The content
     * view takes focus so it can receive the back key.
     */
    private void showMenu() {
        View popupView = View.inflate(this, R.layout.popup_menu_main, null);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
            }
        });
        View popupContent = popupView.findViewById(R.id.popup_menu_main);
        popupContent.setFocusable(true);
        popupContent.setFocusableInTouchMode(true);
        popupContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    mpopupMenu.dismiss();
                    return true;
                }
                return false;
            }
        });
        View rl_add_friend = popupView.findViewById(R.id.pop_add_friend);
        rl_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                startActivity(new Intent(activity, ChooseFriendTypeActivity.class));
            }
        });
        View rl_add_group = popupView.findViewById(R.id.pop_add_group);
        rl_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                startActivity(new Intent(activity, AddGroupActivity.class));
            }
        });
        View rl_scan = popupView.findViewById(R.id.pop_scan);
        rl_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                // Request code 1 identifies the scan result in onActivityResult.
                startActivityForResult(new Intent(activity, ScanActivity.class), 1);
            }
        });
        View rl_share = popupView.findViewById(R.id.pop_share);
        rl_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                getShareToken();
            }
        });
        View rl_feed_back = popupView.findViewById(R.id.pop_feed_back);
        rl_feed_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                startActivity(new Intent(activity, FeedbackActivity.class));
            }
        });
        // The window is created only once and then reused. Its settings are applied only on the
        // first call.
        if (mpopupMenu == null) {
            // The menu spans the full width under the banner and wraps its content in height. It
            // is focusable so the back key reaches the content.
            mpopupMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mpopupMenu.setAnimationStyle(R.style.TopInTopOut);
            mpopupMenu.setFocusable(true);
            mpopupMenu.setBackgroundDrawable(new PaintDrawable(0));
            mpopupMenu.setOutsideTouchable(false);
            mpopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The menu icon goes back to its closed state on every dismissal, however the
                    // menu was closed.
                    img_menu.setImageResource(R.drawable.icon_menu_close);
                }
            });
        }
        mpopupMenu.showAsDropDown(findViewById(R.id.top_banner_layout));
        // The icon is only switched to open while the activity is not finishing.
        if (!isFinishing()) {
            mpopupMenu.update();
            img_menu.setImageResource(R.drawable.icon_menu_open);
        }

    }

    /**
     * The share target depends on pageMode. Mode 1 shares the current friend and uses userShare.
     * Otherwise the current group is shared through groupShare.
     */
    private void getShareToken() {
        showProgressPopup();
        ApiParams params = new ApiParams();
        String url;
        String share_tital = "";
        String share_body = "";
        String share_img = null;
        if(pageMode == 1) {
            // With no friend or group selected, this shows a hint, hides the progress popup and
            // sends no request.
            if(TextUtils.isEmpty(curFriendId)) {
                showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                hideProgressPopup();
                return;
            }
            else {
                params.put("userId", curFriendId);
                url = "friendship/userShare.action";
                // Registration type 5 gets the friend wording. Every other type is described as a
                // device.
                if (curFriendInfo.getIRegType() == 5) {
                    // The friend's nickname is preferred. The name is used only when the nickname
                    // is empty.
                    share_tital = (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                            curFriendInfo.getCName() : curFriendInfo.getFriendNickname()) + getString(R.string.share);
                    share_body = getMyInfo().getCName() + getString(R.string.at) +
                            Utils.getStringDate("yyyy-MM-dd", new Date()) +
                            getString(R.string.jiang) +
                            (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                                    curFriendInfo.getCName() : curFriendInfo.getFriendNickname())
                            + getString(R.string.share_friend_body);

                    share_img = curFriendInfo.getCAvatar();
                }
                else {
                    share_tital = getString(R.string.device) + (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                            curFriendInfo.getCName() : curFriendInfo.getFriendNickname()) + getString(R.string.share);
                    share_body = getMyInfo().getCName() + getString(R.string.at) +
                            Utils.getStringDate("yyyy-MM-dd", new Date()) +
                            getString(R.string.jiang) +
                            (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                                    curFriendInfo.getCName() : curFriendInfo.getFriendNickname())
                            + getString(R.string.share_device_body);
                    share_img = curFriendInfo.getCAvatar();
                }
            }
        }
        else {
            if(TextUtils.isEmpty(curGroupId)) {
                showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                hideProgressPopup();
                return;
            }
            else {
                params.put("groupId",curGroupId);
                url = "friendgroup/groupShare.action";
                // Group shares carry no image, so share_img stays null.
                share_tital = mCurGroupInfo.getGroupName() + getString(R.string.group_share);
                share_body = getMyInfo().getCName() + getString(R.string.at) +
                        Utils.getStringDate("yyyy-MM-dd", new Date()) +
                        getString(R.string.jiang) +
                        mCurGroupInfo.getGroupName() + getString(R.string.share_group_body);
            }
        }
        // Final copies are needed so the response listener below can capture them.
        final String cShare_tital = share_tital;
        final String cShare_body = share_body;
        final String cShare_img = share_img;
        executeRequest(url, params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult obj) {
                hideProgressPopup();

                if (obj == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else {
                    // State 0 shows the server message. State 2 with a non-empty result carries
                    // the share token. State 2 with an empty result falls through to the generic
                    // data_null message.
                    if(obj.state == 0) {
                        showInfoPopup(obj.message, null);
                    }
                    else if (obj.state==2 && !TextUtils.isEmpty(obj.result)) {
                        SafeCloudApp.toast(obj.message);
                        TokenId tokenId = JSON.parseObject(obj.result, TokenId.class);
                        showShareMenu(tokenId.getTokenId(), cShare_img, cShare_tital, cShare_body);
                    }
                    else if (obj.state == 1) {
                        // A state 1 reply counts only if the request was sent after the current
                        // login. Replies to older requests are dropped without any message.
                        if(requestTime > getMyLoginTime()) {
                            // Code 100 means the session is no longer valid. The login is cleared
                            // and the login screen opened.
                            if (obj.code==100){
                                showInfoPopup(getString(R.string.your_need_to_relogin), null);

                                // The 2000 ms delay leaves the re-login message on screen before
                                // the activity finishes. The Handler posts to the thread that
                                // created it.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        clearLoginInfo();
                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                        startActivity(intent);

                                        MainActivity.this.finish();
                                    }
                                }, 2000);
                            }
                            else {
                                showInfoPopup(obj.message, null);
                            }
                        }
                    } else {
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                // The progress popup is hidden on network failure too, so it never stays up.
                hideProgressPopup();
            }
        });


    }

    /**
     * A new adapter and a new popup are built on every call, both over the shared static friend
     * list.
     */
    private void showFriendList() {
        View popupView = View.inflate(this, R.layout.popup_friend_list, null);
        ListView lst_friend = (ListView) popupView.findViewById(R.id.lst_friend);
        RelativeLayout rl_add_friend = (RelativeLayout) popupView.findViewById(R.id.rl_add_friend);
        mFriendListAdapter = new FriendListPopAdapter(MainActivity.this, mFriendList);
        lst_friend.setAdapter(mFriendListAdapter);

        // The first row whose friend id equals curFriendId is preselected. Rows with an empty id
        // are skipped.
        for(int i = 0; i < mFriendList.size(); i++) {
            if(!TextUtils.isEmpty(mFriendList.get(i).getCFriendId()) && mFriendList.get(i).getCFriendId().equals(curFriendId)) {
                mFriendListAdapter.setSeleted(i);
                break;
            }
        }

        lst_friend.setDividerHeight(0);
        lst_friend.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The popup closes on every tap. Picking the current friend or a row with an empty
                // id changes nothing else.
                mpopupFriendList.dismiss();
                if(parent.getAdapter().getItem(position) != null){
                    String selectedFriendId = ((FriendListItem)parent.getAdapter().getItem(position)).getCFriendId();
                    if(!TextUtils.isEmpty(selectedFriendId) && !selectedFriendId.equals(curFriendId)) {
                        curFriendId = selectedFriendId;
                        // The old friend's marker is cleared before the new friend's data loads,
                        // so the two markers are never on the map at the same time.
                        if(curFriendMarker != null) {
                            if(curFriendMarker.isInfoWindowShown()) {
                                curFriendMarker.hideInfoWindow();
                            }
                            curFriendMarker.remove();
                            curFriendMarker.destroy();
                            curFriendMarker = null;
                        }

                        SafeCloudApp.getmCache().getCacheUserInfo(activity, curFriendId, -1, new FileCache.UserInfoListener<CacheUserInfo>() {
                            @Override
                            public void onResponse(CacheUserInfo response) {
                                curFriendInfo = response;
                                setTitle(TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                                        curFriendInfo.getCName() : curFriendInfo.getFriendNickname());

                                // The location refresh covers only the newly selected friend.
                                List<String> curFriendIds = new ArrayList<>();
                                curFriendIds.add(curFriendId);
                                LocationRefresher refresher = new LocationRefresher();
                                refresher.refreshLocationStatus(activity, curFriendIds);
                            }
                        });
                    }

                }
            }
        });

        rl_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupFriendList.dismiss();
                startActivity(new Intent(activity, ChooseFriendTypeActivity.class));
            }
        });

        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupFriendList.dismiss();
            }
        });
        View popupContent = popupView.findViewById(R.id.popup_friend_list);
        popupContent.setFocusable(true);
        popupContent.setFocusableInTouchMode(true);
        popupContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    mpopupFriendList.dismiss();
                    return true;
                }
                return false;
            }
        });

        // This popup fills the screen so taps outside the list land on the root view and dismiss
        // it.
        mpopupFriendList = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        mpopupFriendList.setAnimationStyle(R.style.TopInTopOut);
        mpopupFriendList.setFocusable(true);
        mpopupFriendList.setBackgroundDrawable(new PaintDrawable());
        mpopupFriendList.setOutsideTouchable(false);

        mpopupFriendList.showAsDropDown(findViewById(R.id.top_banner_layout));
        if (!isFinishing()) {
            mpopupFriendList.update();
            showTriangle(R.drawable.icon_drawer_triangle_up);
        }
        // The listener is set after showing. Dismissals only come from later UI events on this
        // thread, so none is missed.
        mpopupFriendList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showTriangle(R.drawable.icon_drawer_triangle_down);
            }
        });

    }

}
