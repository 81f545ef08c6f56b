package com.melnevan.tianshui;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import butterknife.InjectView;
import butterknife.Optional;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.melnevan.tianshui.adapter.HlvAvatarAdapter;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.location.LocationService;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.GroupMemberListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TopBannerActivity implements AMap.InfoWindowAdapter,
        AMap.OnMarkerClickListener, LocationSource, AMapLocationListener, SensorEventListener,
        AMapNaviListener, GeocodeSearch.OnGeocodeSearchListener {
    //地图相关
    @InjectView(R.id.amap_view)
    MapView mMapView;
    @InjectView(R.id.img_zoom_in)
    ImageView imgZoomIn;
    @InjectView(R.id.img_zoom_out)
    ImageView imgZoomOut;
    private AMap mAMap;
    private static Marker curFriendMarker;
    private static Marker mTagMarker;

    //抽屉
    @InjectView(R.id.img_drawer)
    ImageView img_drawer;

    //主页面
    @InjectView(R.id.img_info)
    ImageView imgInfo;
    @InjectView(R.id.img_locating)
    ImageView imgLocating;
    @InjectView(R.id.img_hx)
    ImageView imgHx;
    @InjectView(R.id.img_tag)
    ImageView imgTag;
    @Optional
    @InjectView(R.id.img_menu)
    ImageView img_menu;
    @InjectView(R.id.ll_checkin)
    LinearLayout llCheckin;

    //分组列表
    private static String curGroupId = ""; //当前分组ID
    private static GroupListItem mCurGroupInfo = new GroupListItem();

    //地址转换
    private GeocodeSearch mGeoSearch = null;

    //H滑动列表
    @InjectView(R.id.h_lv_avatar)
    HListView hListView;
    private static List<GroupMemberListItem> mGroupMemberListForHLv = new ArrayList<>();
    private HlvAvatarAdapter mHlvAvatarAdapter;
    private static List<Marker> mMarkerList = new ArrayList<>();

    //传感器
    private Sensor mSensor;
    private SensorManager mSensorManager;

    private boolean isMapLoaded;
    private int calcState;

    /**
     * Rebuilds the current-group state from FileCache. With no cached groups, the map is cleared
     * of member markers and the group controls are hidden. Otherwise the previously chosen group
     * is kept if it is still cached, and the first cached group is used if not.
     */
    private void initGroupList() {
        calcState = 0;
        mCurGroupInfo = new GroupListItem();
        if (FileCache.getCacheGroupList().size() == 0) {
            setTitle(R.string.add_group);
            hListView.setVisibility(View.GONE);
            // Each marker's info window is closed before it is removed and destroyed. The list is
            // cleared only after the loop, so it is not changed while it is being iterated.
            for (Marker item : mMarkerList) {
                if (item.isInfoWindowShown())
                    item.hideInfoWindow();
                item.remove();
                item.destroy();
            }
            mMarkerList.clear();
            imgLocating.setVisibility(View.GONE);
            imgInfo.setVisibility(View.GONE);
            imgTag.setVisibility(View.GONE);
        } else {
            imgLocating.setVisibility(View.VISIBLE);
            imgInfo.setVisibility(View.VISIBLE);
            for (GroupListItem item : FileCache.getCacheGroupList()) {
                // curGroupId is static, so it survives a new instance of this activity and lets
                // the same group be selected again. Every cached item must have a non-null id
                // here.
                if (item.getId().equals(curGroupId))
                    mCurGroupInfo = item;
            }
            // mCurGroupInfo was just reset to a new GroupListItem, so an empty id means no cached
            // group matched curGroupId.
            if (TextUtils.isEmpty(mCurGroupInfo.getId()))
                mCurGroupInfo = FileCache.getCacheGroupList().get(0);
            curGroupId = mCurGroupInfo.getId();
            setTitle(mCurGroupInfo.getGroupName());
            hListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开启定时服务
     */
    private void startAlarm() {
        L.i("start alarm");
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent collectIntent = new Intent(this, LocationService.class);
        // Request code 0 and the same Intent give back a matching PendingIntent, so the cancel
        // below drops any earlier repeating alarm before a new one is set. This keeps only one
        // schedule running.
        PendingIntent collectSender = PendingIntent.getService(this, 0, collectIntent, 0);
        am.cancel(collectSender);
        // The interval is in seconds and is turned into milliseconds, for example 300 becomes
        // 300000. Without login info the fallback is 5 minutes, which is 300000 ms.
        if (getMyLoginInfo() != null)
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), getMyLoginInfo().getIInterval() * 1000, collectSender);
        else
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000L, collectSender);
    }

    /**
     * 设置地图监听等
     */
    private void initMap(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
        // The map object is fetched only once per instance. Later calls keep the same AMap.
        if (mAMap == null) {
            mAMap = mMapView.getMap();
        }
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // isMapLoaded gates every camera animation in the avatar click handler. Until this
                // fires, those clicks move nothing.
                isMapLoaded = true;
                // Opens at zoom 18 on the last saved own location, or on the fixed coordinate when
                // none is saved.
                if (PrefsUtils.getMyLastLocation() != null)
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
                else
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.266582, 120.162392), 18));
            }
        });
        AMapNavi.getInstance(this).setAMapNaviListener(this);
        mGeoSearch = new GeocodeSearch(this);
        mGeoSearch.setOnGeocodeSearchListener(this);
        mAMap.setInfoWindowAdapter(this);
        mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map closes every info window: member markers, the tag marker and
                // the current friend marker.
                for (Marker item : mMarkerList) {
                    if (item.isInfoWindowShown())
                        item.hideInfoWindow();
                }
                if (mTagMarker != null && mTagMarker.isInfoWindowShown())
                    mTagMarker.hideInfoWindow();
                if (curFriendMarker != null && curFriendMarker.isInfoWindowShown())
                    curFriendMarker.hideInfoWindow();
            }
        });
        mAMap.setOnMarkerClickListener(this);
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Zoom is compared exactly against the map's limits. The zoom button that would go
                // past a limit is disabled, and both are enabled in between.
                if (cameraPosition.zoom == mAMap.getMaxZoomLevel()) {
                    imgZoomIn.setEnabled(false);
                    imgZoomOut.setEnabled(true);
                } else if (cameraPosition.zoom == mAMap.getMinZoomLevel()) {
                    imgZoomIn.setEnabled(true);
                    imgZoomOut.setEnabled(false);
                } else {
                    imgZoomIn.setEnabled(true);
                    imgZoomOut.setEnabled(true);
                }
            }
        });
        //设置定位蓝点样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        myLocationStyle.strokeColor(getResources().getColor(R.color.stroke_blue));
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.transparent_blue));
        myLocationStyle.strokeWidth(1f);
        mAMap.setMyLocationStyle(myLocationStyle);
        // This activity supplies the location for the blue dot through LocationSource. The
        // built-in location button stays hidden.
        mAMap.setLocationSource(this);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setRotateGesturesEnabled(false);
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        //初始化传感器对象
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Can be null on devices without an orientation sensor.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * 首页设置.
     */
    private void initMainPage() {
        img_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 4 marks the result coming back from MenuActivity.
                startActivityForResult(new Intent(activity, MenuActivity.class), 4);
            }
        });
        imgHx.setVisibility(View.VISIBLE);
        imgInfo.setOnClickListener(this);
        imgLocating.setOnClickListener(this);
        imgHx.setOnClickListener(this);
        imgTag.setOnClickListener(this);
        // img_menu is @Optional, so this call needs the layout to contain R.id.img_menu.
        img_menu.setOnClickListener(this);
        llCheckin.setOnClickListener(this);
        findViewById(R.id.rl_title_txt).setOnClickListener(this);
        findViewById(R.id.rl_micro_power).setOnClickListener(this);
        findViewById(R.id.rl_check_in).setOnClickListener(this);

        GroupMemberListItem headItem = new GroupMemberListItem();
        GroupMemberListItem tailItem = new GroupMemberListItem();

        // The placeholder at index 0 is the head item, which both click handlers treat specially
        // by position. The placeholder at the end is appended after the members. These lists are
        // static, so each call adds another pair to the shared list.
        mGroupMemberListForHLv.add(0, headItem);
        mGroupMemberListForHLv.add(tailItem);
        mHlvAvatarAdapter = new HlvAvatarAdapter(this, mGroupMemberListForHLv);
        hListView.setAdapter(mHlvAvatarAdapter);
        hListView.setChoiceMode(0);
        hListView.setDividerWidth(0);
        hListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press on the head item opens the group chat. On a member it opens a
                // one-to-one chat.
                if (parent.getAdapter().getItem(position) != null) {
                    if (position == 0) {
                        if (EMChatManager.getInstance().isConnected()) {
                            // A group with 0 or 1 members has no one to chat with, so a hint is
                            // shown instead.
                            if (mCurGroupInfo.getMemberNum() == 0) {
                                showInfoPopup(getString(R.string.pls_add_group), null);
                                return true;
                            }
                            if (mCurGroupInfo.getMemberNum() == 1) {
                                showInfoPopup(getString(R.string.pls_add_group_member_before_chat), null);
                                return true;
                            }
                            // The Huanxin group must already be known locally. If it is not, a
                            // hint is shown and the group list is refreshed, and no chat opens in
                            // this pass.
                            if (getHXGroupId(curGroupId) != null &&
                                    EMGroupManager.getInstance().getGroup(getHXGroupId(curGroupId)) != null) {
                                Intent intent = new Intent(activity, EaseChatGroupAppActivity.class);
                                intent.putExtra("chatType", 2);
                                intent.putExtra("groupId", getHXGroupId(curGroupId));
                                startActivity(intent);
                                return true;
                            } else {
                                showInfoPopup(getString(R.string.hx_room_not_ready), null);
                                refreshHXGroupList();
                                return true;
                            }
                        } else {
                            // When not connected, only a login is started and no chat is opened.
                            // Every handled branch returns true to consume the press.
                            loginHuanXin();
                            return true;
                        }
                    } else {
                        // Indexes the backing list by adapter position. This relies on the adapter
                        // showing mGroupMemberListForHLv in the same order, head item included.
                        GroupMemberListItem targetItem = mGroupMemberListForHLv.get(position);
                        String targetId = targetItem.getCGuardianId();
                        // Members with reg type 5 open EaseChatGroupAppActivity. Other members
                        // open EaseChatDeviceActivity only when Utils.isFriendDevice accepts them.
                        // Your own entry and entries without an id fall through to false.
                        if (!TextUtils.isEmpty(targetId) && !targetId.equals(getMyInfo().getId()) && targetItem.getIRegType() == 5) {
                            if (EMChatManager.getInstance().isConnected()) {
                                Intent intent = new Intent(activity, EaseChatGroupAppActivity.class);
                                intent.putExtra("chatType", 1);
                                intent.putExtra("userId", "hxid" + targetId.toLowerCase());
                                startActivity(intent);
                                return true;
                            } else {
                                loginHuanXin();
                                return true;
                            }
                        } else if (!TextUtils.isEmpty(targetId) && !targetId.equals(getMyInfo().getId())
                                && targetItem.getIRegType() != 5 && Utils.isFriendDevice(targetId)) {
                            if (EMChatManager.getInstance().isConnected()) {
                                Intent intent = new Intent(activity, EaseChatDeviceActivity.class);
                                intent.putExtra("chatType", 1);
                                intent.putExtra("userId", "hxid" + targetId.toLowerCase());
                                startActivity(intent);
                                return true;
                            } else {
                                loginHuanXin();
                                return true;
                            }
                        }
                    }
                }
                // The long press is reported as not consumed.
                return false;
            }
        });
        hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    if (position == 0) {
                        showAllMarker();
                    } else {
                        GroupMemberListItem targetItem = mGroupMemberListForHLv.get(position);
                        String targetId = targetItem.getCGuardianId();
                        // A state of "0" is checked before the id, so such a member only gets the
                        // SIM alert.
                        if (targetItem.getIState() != null && targetItem.getIState().equals("0")) {
                            String body = getString(R.string.device) + targetItem.getCNickname() + getString(R.string.wrong_sim_alert);
                            showInfoPopup(body, null);
                        } else if (TextUtils.isEmpty(targetId)) {
                            Intent intent = new Intent(MainActivity.this, ModifyGroupMemberActivity.class);
                            intent.putExtra("groupId", mCurGroupInfo.getId());
                            startActivity(intent);
                        } else {
                            // The camera centre is captured before any animation, so the bounds
                            // below span the old view and the target.
                            LatLng nowCamera = mAMap.getCameraPosition().target;
                            for (Marker marker : mMarkerList) {
                                if (marker.isInfoWindowShown())
                                    marker.hideInfoWindow();
                            }
                            if (mTagMarker != null && mTagMarker.isInfoWindowShown())
                                mTagMarker.hideInfoWindow();

                            if (!targetId.equals(getMyInfo().getId())) {
                                for (final Marker markerItem : mMarkerList) {
                                    // Each member marker carries a Bundle whose "id" is the
                                    // member's guardian id. A marker without one would throw here.
                                    if (((Bundle) markerItem.getObject()).getString("id").equals(targetId)) {
                                        final LatLng target = markerItem.getPosition();
                                        // min/max put the two points into proper south-west and
                                        // north-east corners whatever their order. For example,
                                        // target (30.2, 120.1) and centre (30.3, 120.0) give SW
                                        // (30.2, 120.0) and NE (30.3, 120.1).
                                        LatLng southWest = new LatLng(Math.min(target.latitude, nowCamera.latitude), Math.min(target.longitude, nowCamera.longitude));
                                        final LatLng northEast = new LatLng(Math.max(target.latitude, nowCamera.latitude), Math.max(target.longitude, nowCamera.longitude));
                                        // Before the map has loaded, a match returns silently. The
                                        // "no data" toast is shown only when no marker matches.
                                        if (isMapLoaded) {
                                            // An off-screen marker is reached in steps. First both
                                            // points are fitted with 100 px padding over 700 ms,
                                            // then the view is recentred at that zoom, then it
                                            // zooms to 20 and the info window opens. Each step
                                            // starts from the previous onFinish, so a cancelled
                                            // step ends the chain and no info window appears.
                                            if (!mAMap.getMapScreenMarkers().contains(markerItem)) {
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast), 100), 700, new AMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        float zoom = mAMap.getCameraPosition().zoom;
                                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                                            @Override
                                                            public void onFinish() {
                                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                                                    @Override
                                                                    public void onFinish() {
                                                                        markerItem.showInfoWindow();
                                                                        markerItem.setToTop();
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
                                                // A marker already on screen skips the fit-both
                                                // step.
                                                float zoom = mAMap.getCameraPosition().zoom;
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                                            @Override
                                                            public void onFinish() {
                                                                markerItem.showInfoWindow();
                                                                markerItem.setToTop();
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
                                        }
                                        // Only the first marker with a matching id is handled.
                                        return;
                                    }
                                }
                                SafeCloudApp.toast(R.string.no_data_yet);
                            } else {
                                // Your own entry uses the map's current location, which must be
                                // non-null by now.
                                final LatLng target = new LatLng(mAMap.getMyLocation().getLatitude(), mAMap.getMyLocation().getLongitude());
                                LatLng southWest = new LatLng(Math.min(target.latitude, nowCamera.latitude), Math.min(target.longitude, nowCamera.longitude));
                                final LatLng northEast = new LatLng(Math.max(target.latitude, nowCamera.latitude), Math.max(target.longitude, nowCamera.longitude));
                                if (isMapLoaded) {
                                    // Here the fit-both step is chosen by distance, more than 1000
                                    // m from the camera centre, not by screen visibility. No info
                                    // window is opened for your own position.
                                    if (AMapUtils.calculateLineDistance(target, nowCamera) > 1000) {
                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast), 100), 700, new AMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                float zoom = mAMap.getCameraPosition().zoom;
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, null);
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
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, null);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
    }
}
