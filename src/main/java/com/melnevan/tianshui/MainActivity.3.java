package com.melnevan.tianshui;

import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import butterknife.InjectView;
import butterknife.Optional;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.location.LocationService;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.capricorn.ArcRayMenu;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.squareup.picasso.Picasso;
import it.sephiroth.android.library.widget.HListView;
import java.util.ArrayList;
import java.util.List;

/**
 * Main map screen. pageMode 0 shows the current group (curGroupId, mCurGroupInfo, tag and member
 * markers); any other value shows the current friend (curFriendId, curFriendInfo). onResume
 * handles only 0 and 1.
 */
public class MainActivity extends TopBannerActivity
        implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
        LocationSource, AMapLocationListener, SensorEventListener,
        AMapNaviListener, GeocodeSearch.OnGeocodeSearchListener {

    private AMap mAMap;
    private PopupWindow mpopupFriendList;
    private PopupWindow mpopupGroupList;
    private boolean isMapLoaded;
    private boolean isOpPopup;
    /**
     * These fields are static, so they outlive this activity instance and are shared by every
     * instance in the process. Markers kept here must be removed and nulled or cleared when the
     * mode changes, as onResume does.
     */
    private static Marker curFriendMarker;
    private static Marker mTagMarker;
    private static int pageMode = 0;
    private static String curFriendId = "";
    private static CacheUserInfo curFriendInfo = new CacheUserInfo();
    private static String curGroupId = "";
    private static GroupListItem mCurGroupInfo = new GroupListItem();
    private boolean shouldUpgrade;
    public boolean isConflict;
    private boolean isCurrentAccountRemoved;

    @InjectView(R.id.amap_view)
    MapView mMapView;

    @Optional
    @InjectView(R.id.img_menu)
    ImageView img_menu;

    @InjectView(R.id.arc_menu)
    ArcRayMenu arcRayMenu;

    @InjectView(R.id.dialog_bg)
    ImageView bgMenu;

    @InjectView(R.id.img_info)
    ImageView imgInfo;

    @InjectView(R.id.img_user_avatar)
    ImageView img_avatar;

    @InjectView(R.id.img_tag)
    ImageView imgTag;

    @InjectView(R.id.img_stealth)
    ImageView imgStealth;

    @InjectView(R.id.txt_user_name)
    TextView txtUserName;

    @InjectView(R.id.img_locating)
    ImageView imgLocating;

    @InjectView(R.id.img_triangle)
    ImageView imgTriangle;

    @InjectView(R.id.h_lv_avatar)
    HListView hListView;

    ServiceConnection conn;
    private LocationRefreshHandler handler;

    private static List<Marker> mMarkerList = new ArrayList<>();
    private long exitTime;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and menu are reported as handled. Only other keys reach the superclass.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (arcRayMenu.isExpanded()) {
                    arcRayMenu.animateSwitch();
                } else if (isOpPopup) {
                    // With a popup open, back only clears the flag.
                    isOpPopup = !isOpPopup;
                } else {
                    // second back press within two seconds closes the screen
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        SafeCloudApp.toast(R.string.exit_confirm);
                        exitTime = System.currentTimeMillis();
                    } else {
                        clearDisplayInfor();
                        finish();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void showTriangle(int resId) {
        imgTriangle.setImageResource(resId);
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_tag:
                Animation bounceAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
                imgTag.startAnimation(bounceAnim);
                // The tag button only works in group mode with a tag marker that has a position.
                // Otherwise it only logs.
                if (pageMode != 0
                        || mTagMarker == null
                        || mTagMarker.getPosition() == null) {
                    L.i(getString(R.string.should_not_happen));
                    break;
                }

                // Close every other info window so that the tag's window is the only one open when
                // the animation ends.
                for (Marker item : mMarkerList) {
                    if (item.isInfoWindowShown())
                        item.hideInfoWindow();
                }
                if (mTagMarker != null && mTagMarker.isInfoWindowShown())
                    mTagMarker.hideInfoWindow();

                // Corners of a box holding both points. For example, camera (34.5, 105.7) and tag
                // (34.6, 105.6) give southwest (34.5, 105.6) and northeast (34.6, 105.7).
                final LatLng nowCamera = mAMap.getCameraPosition().target;
                final LatLng target = mTagMarker.getPosition();
                LatLng southwest = new LatLng(
                        Math.min(target.latitude, nowCamera.latitude),
                        Math.min(target.longitude, nowCamera.longitude));
                LatLng northeast = new LatLng(
                        Math.max(target.latitude, nowCamera.latitude),
                        Math.max(target.longitude, nowCamera.longitude));
                if (!isMapLoaded) {
                    break;
                }
                // Beyond 1000 m the camera first fits both the current centre and the tag, with
                // 100 px padding over 700 ms. It then centres on the tag at that zoom, then zooms
                // to 20 and opens the tag's info window. Within 1000 m the fit step is skipped. If
                // any step is cancelled, the rest of the chain does not run and the info window
                // stays closed.
                if (AMapUtils.calculateLineDistance(target, nowCamera)
                        > 1000) {
                    mAMap.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    new LatLngBounds(
                                            southwest, northeast), 100), 700, new AMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    float zoom = mAMap.getCameraPosition().zoom;
                                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                                @Override
                                                public void onFinish() {
                                                    mTagMarker.showInfoWindow();
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    float zoom = mAMap.getCameraPosition().zoom;
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    mTagMarker.showInfoWindow();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                break;
            case R.id.img_zoom_in:
                // This returns instead of breaking. Both end the method, since nothing follows the
                // switch.
                if (!isMapLoaded)
                    return;
                float zoomIn = mAMap.getCameraPosition().zoom;
                // Clamp to the map's maximum. With a max of 20, a zoom of 19.5 goes to 20, not
                // 20.5.
                if (zoomIn + 1 > mAMap.getMaxZoomLevel())
                    zoomIn = mAMap.getMaxZoomLevel();
                else zoomIn += 1;
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        mAMap.getCameraPosition().target, zoomIn));
                break;
            case R.id.img_zoom_out:
                if (!isMapLoaded)
                    return;
                float zoomOut = mAMap.getCameraPosition().zoom;
                // Clamp to the map's minimum, the same way as zooming in.
                if (zoomOut - 1 < mAMap.getMinZoomLevel())
                    zoomOut = mAMap.getMinZoomLevel();
                else zoomOut -= 1;
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        mAMap.getCameraPosition().target, zoomOut));
                break;
            case R.id.img_locating:
                Animation bounceAnim2 = AnimationUtils.loadAnimation(this, R.anim.bounce);
                imgLocating.startAnimation(bounceAnim2);
                if (pageMode == 0) {
                    // Group mode hands the refresh to the handler as message 1. Friend mode asks
                    // for the location status of the current friend only.
                    handler.sendEmptyMessage(1);
                } else {
                    List<String> toList = new ArrayList<>();
                    toList.add(curFriendId);
                    new LocationRefresher().refreshLocationStatus(activity, toList);
                }
                break;
            case R.id.img_info:
                Animation bounceAnim1 = AnimationUtils.loadAnimation(this, R.anim.bounce);
                imgInfo.startAnimation(bounceAnim1);
                if (pageMode == 0) {
                    if (TextUtils.isEmpty(mCurGroupInfo.getId())) {
                        showInfoPopup(getString(R.string.pls_create_or_join_group_first), null);
                    } else {
                        Intent intentGroupDetail = new Intent(this, GroupDetailActivity.class);
                        intentGroupDetail.putExtra("groupId", mCurGroupInfo.getId());
                        // isGroupHost is true only when getIsMine() returns 1.
                        intentGroupDetail.putExtra("isGroupHost", mCurGroupInfo.getIsMine() == 1);
                        startActivity(intentGroupDetail);
                    }
                } else {
                    // Reg type 5 opens the app detail screen. Every other reg type is treated as a
                    // device, and the reg type is passed along.
                    if (curFriendInfo.getIRegType() == 5) {
                        Intent intent1 = new Intent(activity, AppDetailActivity.class);
                        intent1.putExtra("friendId", curFriendId);
                        startActivity(intent1);
                    } else {
                        Intent intent2 = new Intent(activity, DeviceDetailActivity.class);
                        intent2.putExtra("regType", curFriendInfo.getIRegType());
                        intent2.putExtra("friendId", curFriendId);
                        startActivity(intent2);
                    }

                }
                break;
            case R.id.img_user_avatar:
            case R.id.txt_user_name:
                // Visitors are asked to complete registration instead of opening personal info.
                if (isVisitor()) {
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                } else {
                    Intent intent = new Intent(this, PersonalInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.img_menu:
                startActivity(new Intent(this, MessageCategoryActivity.class));
                break;
            case R.id.img_hx:
                // The nickname is stored before login so that onSuccess can push it to the chat
                // server.
                SafeCloudApp.currentUserNick = getMyInfo().getCName();
                if (EMChatManager.getInstance().isConnected()) {
                    goToEaseConversationList();
                } else {
                    // UI work in this callback is wrapped in runOnUiThread, so nothing here
                    // depends on it running on the main thread.
                    EMChatManager.getInstance().login(SafeCloudApp.getInstance().getUserName(), SafeCloudApp.getInstance().getPassword(), new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    new ResumeHxTask().execute();
                                                }
                                            }
                            );
                            // A failed nickname update is only logged. The conversation list still
                            // opens.
                            boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(SafeCloudApp.currentUserNick.trim());
                            if (!updatenick) {
                                Log.e("LoginActivity", "update current user nick fail");
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    goToEaseConversationList();
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onError(int code, final String message) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    hideProgressPopup();
                                    Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.rl_title_txt:
                if (pageMode == 0) {
                    if (mpopupGroupList != null && mpopupGroupList.isShowing())
                        mpopupGroupList.dismiss();
                    else {
                        // The braces are left out here: the first else belongs to the name check,
                        // and the last else belongs to the size check. With no cached groups, a
                        // user without a name is asked to complete their info before adding a
                        // group. Otherwise the group list popup opens.
                        if (FileCache.getCacheGroupList().size() == 0)
                            if (TextUtils.isEmpty(getMyInfo().getCName())) {
                                showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                            } else
                                startActivity(new Intent(this, AddGroupActivity.class));
                        else
                            showGroupList();
                    }
                } else {
                    if (mpopupFriendList != null && mpopupFriendList.isShowing())
                        mpopupFriendList.dismiss();
                    else {
                        // The same nesting as the group branch, using the friend list and the
                        // friend type chooser.
                        if (FileCache.getCacheFriendList().size() == 0)
                            if (TextUtils.isEmpty(getMyInfo().getCName())) {
                                showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                            } else
                                startActivity(new Intent(this, ChooseFriendTypeActivity.class));
                        else
                            showFriendList();
                    }
                }
                break;
            case R.id.rl_micro_power:
                // The help-me flag takes precedence over volunteer approval state 3. Everyone else
                // gets the normal screen.
                if (getMyInfo().getIHelpMeFlag() == 1 ) {
                    startActivity(new Intent(this, MicroPowerForWeakActivity.class));
                } else if(getMyInfo().getIVolApproveState()== 3 ){
                    startActivity(new Intent(this, MicroPowerForVolunteerActivity.class));
                }else{
                    startActivity(new Intent(this, MicroPowerForNormalActivity.class));
                }
                break;
            case R.id.rl_check_in:
            case R.id.ll_checkin:
                String userId;
                String name;
                String type;
                // A group check-in sends type "2", a friend check-in sends type "1". Friends need
                // a reg type of 5. Any other reg type gets the device message and no check-in.
                if (pageMode == 0) {
                    if (TextUtils.isEmpty(curGroupId)) {
                        showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                        return;
                    }
                    userId = curGroupId;
                    type = "2";
                    name = mCurGroupInfo.getGroupName();
                } else {
                    if (TextUtils.isEmpty(curFriendId)) {
                        showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                        return;
                    }
                    userId = curFriendId;
                    type = "1";
                    // The friend's nickname is preferred. The plain name is used only when the
                    // nickname is empty.
                    if (TextUtils.isEmpty(curFriendInfo.getFriendNickname()))
                        name = curFriendInfo.getCName();
                    else
                        name = curFriendInfo.getFriendNickname();

                    if (curFriendInfo.getIRegType() != 5) {
                        showInfoPopup(getString(R.string.cant_check_in_to_device), null);
                        return;
                    }
                }
                LatLng myLatLng;
                // Use the last saved location when the map has no fix yet.
                if (mAMap.getMyLocation() == null)
                    myLatLng = PrefsUtils.getMyLastLocation();
                else
                    myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(), mAMap.getMyLocation().getLongitude());
                String address = PrefsUtils.getAddress();
                startActivity(new Intent(this, MicroPowerCheckInActivity.class)
                        .putExtra("userId", userId)
                        .putExtra("name", name)
                        .putExtra("type", type)
                        .putExtra("latitude", myLatLng.latitude)
                        .putExtra("longitude", myLatLng.longitude)
                        .putExtra("address", TextUtils.isEmpty(address) ? "" : address)
                );
                break;
            case R.id.dialog_bg:
                arcRayMenu.animateSwitch();
                break;
        }
    }

    /**
     * This only acts in group mode. In friend mode it does nothing.
     */
    private void goToEaseConversationList() {
        Intent intent = new Intent(activity, EaseConversationListActivity.class);
        if (pageMode == 0) {
            // A group with no members gets a prompt instead of a chat.
            if (mCurGroupInfo.getMemberNum() == 0) {
                showInfoPopup(getString(R.string.pls_add_group), null);
            } else {
                // The chat group id is refreshed when it is missing or unknown to the local group
                // manager. It is read again for the intent after that call.
                if (getHXGroupId(curGroupId) == null
                        || EMGroupManager.getInstance().getGroup(getHXGroupId(curGroupId)) == null) {
                    refreshHXGroupList();
                }
                startActivity(intent.putExtra("targetId", getHXGroupId(curGroupId)).putExtra("chatType", 2));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
        // The page mode and flags are saved under these keys.
        outState.putInt("pageMode", pageMode);
        outState.putBoolean("shouldUpgrade", shouldUpgrade);
        outState.putBoolean("isConflict", isConflict);
        outState.putBoolean("account_removed", isCurrentAccountRemoved);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind failures are logged and not rethrown, so onStart always completes.
        try {
            bindService(new Intent(this, LocationService.class),
                    conn, 8);
        } catch (Exception e) {
            L.handleException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity skips the UI refresh.
        if (isFinishing()) {
            return;
        }
        L.i("on resume");
        bgMenu.setVisibility(View.INVISIBLE);
        bgMenu.setClickable(false);

        // While the preference is unset or true, users with the help-me flag are sent to the
        // weak-user screen. The rest of onResume, including mMapView.onResume, is skipped.
        if (getMyInfo().getIHelpMeFlag() == 1 && PrefsUtils.loadBoolean("first_mp_for_disable", true)) {
            startActivity(new Intent(activity, MicroPowerForWeakActivity.class));
            return;
        }

        // Chat is resumed unless both isConflict and isCurrentAccountRemoved are set.
        if (isConflict && isCurrentAccountRemoved) {
        } else {
            resumeHX();
            EMChatManager.getInstance().activityResumed();
        }
        SafeCloudApp.getmCache().refreshCacheUserInfo(getMyInfo().getId());

        if (mMapView != null)
            mMapView.onResume();

        // The version check is posted so it runs after onResume returns. The flag is cleared so it
        // runs once per request.
        if (shouldUpgrade) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.versionCodeCheck();
                }
            });
            shouldUpgrade = false;
        }

        if (getMyInfo() != null) {
            L.i("MainActivityResume:" + JSON.toJSONString(getMyInfo()));

            // The avatar is requested and resized at the same 86 dp size, then cropped into a
            // circle. The default image covers loading and errors.
            if (!TextUtils.isEmpty(getMyInfo().getCAvatar()))
                Picasso.with(this)
                        .load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(), Utils.dp2px(this, 86), Utils.dp2px(this, 86)))
                        .resize(Utils.dp2px(this, 86), Utils.dp2px(this, 86))
                        .centerCrop()
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation())
                        .into(img_avatar);
            if (!TextUtils.isEmpty(getMyInfo().getCName())) {
                txtUserName.setText(getMyInfo().getCName());
            }
            // A show flag of 1 means visible (online icon). Any other value shows the stealth
            // icon.
            if (getMyInfo().getIShowFlag() == 1)
                imgStealth.setImageResource(R.drawable.icon_online);
            else
                imgStealth.setImageResource(R.drawable.icon_stealth);
        }else {
            L.i("MainActivityResume:null");
        }

        // Group mode drops the friend marker and turns on the my-location layer. Friend mode drops
        // the tag and member markers, hides the avatar strip and turns the layer off. Each marker
        // is removed and destroyed, and its static reference is nulled or cleared, so later code
        // never touches a dead marker.
        if (pageMode == 0) {
            if (curFriendMarker != null) {
                if (curFriendMarker.isInfoWindowShown())
                    curFriendMarker.hideInfoWindow();
                curFriendMarker.remove();
                curFriendMarker.destroy();
                curFriendMarker = null;
            }
            mAMap.setMyLocationEnabled(true);
            resume(pageMode);
        } else if (pageMode == 1) {

            if (mTagMarker != null) {
                if (mTagMarker.isInfoWindowShown())
                    mTagMarker.hideInfoWindow();
                mTagMarker.remove();
                mTagMarker.destroy();
                mTagMarker = null;
            }
            imgTag.setVisibility(View.GONE);
            for (Marker item : mMarkerList) {
                if (item.isInfoWindowShown())
                    item.hideInfoWindow();
                item.remove();
                item.destroy();
            }
            mMarkerList.clear();
            hListView.setVisibility(View.INVISIBLE);
            mAMap.setMyLocationEnabled(false);
            resume(pageMode);
        }
    }
}
