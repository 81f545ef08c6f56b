/*
 * Shows one friend or device on an AMap map, with an info window for its last reported position,
 * distance from the user, battery, alarm state and receive time, plus buttons for navigation,
 * details and track history. On resume the cached user info for cFriendId is loaded, and a
 * location refresh is then requested for that id. The result comes back through
 * onLocationReceived, which hands it to showOnMap to create or update the single target marker and
 * then requests the alarm state; onAlarmReceived patches that state into the marker. The marker's
 * Bundle is the shared state that getInfoWindow reads whenever the window is rebuilt. A title tap
 * opens a friend-list popup that switches the target, the orientation sensor rotates the
 * my-location dot, and a successful route calculation opens SimpleNaviActivity.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.melnevan.tianshui.adapter.FriendListAdapter;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 查看某个好友或设备
 */
public class FriendMapActivity extends TopBannerActivity implements AMap.OnMarkerClickListener,
        AMap.InfoWindowAdapter, LocationSource,
        AMapLocationListener, SensorEventListener, AMapNaviListener {
    /**
     * The MapView receives onCreate, onResume, onPause, onDestroy and onSaveInstanceState from the
     * matching activity callbacks.
     */
    MapView mMapView = null;
    Context mContext;
    AMap mAMap;
    UiSettings mSetting;
    /**
     * Set by activate and cleared by deactivate; onLocationChanged only passes fixes to the map
     * while this is non-null.
     */
    private OnLocationChangedListener mListener;
    /**
     * Created lazily in activate. Deactivate removes its updates, destroys it and nulls it, so the
     * next activate builds a new one.
     */
    private LocationManagerProxy mAMapLocationManager;

    /**
     * A new popup is built on every showFriendList call; it stays null until the title is first
     * tapped.
     */
    private PopupWindow mpopupFriendList;
    /**
     * Assigned inside the asynchronous friend-list callback started in initView, so it stays null
     * until that callback runs.
     */
    private FriendListAdapter mFriendListAdapter;
    /**
     * The one marker for the current target. It is null until the first position is shown and is
     * reset to null when another friend is picked, which makes showOnMap create a fresh marker.
     */
    private Marker markerTargetPoint;
    /**
     * Held in a field so the Picasso target stays strongly reachable until the avatar load
     * finishes; Picasso keeps only a weak reference to targets.
     */
    private GetMarkerIcon markerIconTarget;
    /**
     * Filled by the getCacheUserInfo callbacks. It supplies the names, regType and alarm type
     * copied into the marker Bundle and read by the click handlers.
     */
    private CacheUserInfo targetUserInfo;
    /**
     * Last heading applied to the my-location dot, in degrees within -180 to 180; changes smaller
     * than 3 degrees from it are ignored.
     */
    private float mAngle;
    private SensorManager mSensorManager;
    private Sensor mSensor;
    /**
     * Time in milliseconds of the last rotation actually applied. Sensor events arriving within
     * TIME_SENSOR (20 ms) of it are dropped.
     */
    private long lastTime = 0;
    private final int TIME_SENSOR = 20;
    /**
     * Id of the friend being shown, first read from the "cFriendId" intent extra and replaced when
     * another entry is picked in the friend list.
     */
    String cFriendId;

    /**
     * Eleven drawables indexed by iBattery / 10: 0–9 gives index 0, 57 gives index 5, and 100
     * gives index 10. The valid input range is therefore 0 to 109.
     */
    protected int[] batterys = {R.drawable.battery_0,
            R.drawable.battery_10, R.drawable.battery_20, R.drawable.battery_30, R.drawable.battery_40,
            R.drawable.battery_50, R.drawable.battery_60,
            R.drawable.battery_70, R.drawable.battery_80,
            R.drawable.battery_90, R.drawable.battery_100};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_friend_map, R.string.title_activity_friend_map);
        super.onCreate(savedInstanceState);
        mContext = this;
        mMapView = (MapView) findViewById(R.id.AMapView);
        mMapView.onCreate(savedInstanceState);// 此方法必须重写
        // Runs after mMapView.onCreate because initMap calls getMap on the view.
        initMap();

        // 获取SensorManager对象
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // 获取Sensor实例对象
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // Only stored here; onResume uses it to load the user info and request the first location.
        cFriendId = getIntent().getStringExtra("cFriendId");
        initView();
    }

    /**
     * 初始化AMap对象
     */
    private void initMap() {
        // The null guard makes the map setup run only once per activity instance.
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mSetting = mAMap.getUiSettings();
            mSetting.setMyLocationButtonEnabled(false);// 设置默认定位按钮
            mSetting.setRotateGesturesEnabled(false);// 禁止旋转
            mAMap.setOnMarkerClickListener(this);
            mAMap.setInfoWindowAdapter(this);
            mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on empty map closes the marker's info window and the friend-list
                    // popup, and restores the down-pointing triangle.
                    if (markerTargetPoint != null && markerTargetPoint.isInfoWindowShown()) {
                        markerTargetPoint.hideInfoWindow();
                    }
                    if (mpopupFriendList != null && mpopupFriendList.isShowing()) {
                        mpopupFriendList.dismiss();
                        showTriangle(R.drawable.icon_drawer_triangle_down);
                    }
                }
            });
            // Initial load listener: centers on the user's last saved location at zoom 12.
            // showOnMap installs a different load listener if a position arrives before the map
            // finishes loading.
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // Once set, showOnMap animates the camera directly instead of waiting for a
                    // load callback.
                    isMapLoaded = true;
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 12));
                }
            });
            // 自定义定位小蓝点样式
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.location_marker));// 设置小蓝点的图标
            myLocationStyle.strokeColor(getResources().getColor(R.color.stroke_blue));// 设置圆形的边框颜色
            myLocationStyle.radiusFillColor(getResources().getColor(R.color.transparent_blue));// 设置圆形的填充颜色

            myLocationStyle.strokeWidth(1.0f);// 设置圆形的边框粗细
            mAMap.setMyLocationStyle(myLocationStyle);
            mAMap.setLocationSource(this);// 设置定位监听
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
            mAMap.setMyLocationEnabled(false);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            // 设置定位的类型为定位模式，可以由定位、跟随或地图根据面向方向旋转几种
            mAMap.setMyLocationType(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();// 此方法必须重写
        }
        // Registered here and removed in onPause, so onCalculateRouteSuccess and
        // onCalculateRouteFailure only reach this activity while it is in the foreground.
        AMapNavi.getInstance(this).setAMapNaviListener(this);
        // The progress popup stays up until the user-info callback below hides it.
        showProgressPopup();
        SafeCloudApp.getmCache().getCacheUserInfo(activity, cFriendId, -1, new FileCache.UserInfoListener<CacheUserInfo>() {
            @Override
            public void onResponse(CacheUserInfo response) {
                hideProgressPopup();
                targetUserInfo = response;
                // The title prefers the friend nickname and falls back to cName when the nickname
                // is empty.
                setTitle(TextUtils.isEmpty(targetUserInfo
                        .getFriendNickname()) ? targetUserInfo.getCName() : targetUserInfo.getFriendNickname());
                List<String> list = new ArrayList<String>();
                // The refresh runs only after the user info has arrived. showOnMap and
                // onAlarmReceived read targetUserInfo, so that order matters.
                list.add(cFriendId);
                (new LocationRefresher()).refreshLocationStatus(activity, list);


            }
        });
        // The orientation listener is active only between onResume and onPause.
        registerSensorListener();// 监听方向
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();// 此方法必须重写
            // Stops location updates from the AMap location manager along with the map pause.
            deactivate();
        }

        // Closes a popup that is still open so it does not stay attached while the activity is
        // paused, and resets the triangle icon.
        if (mpopupFriendList != null && mpopupFriendList.isShowing()) {
            mpopupFriendList.dismiss();
            showTriangle(R.drawable.icon_drawer_triangle_down);
        }
        unRegisterSensorListener();
        AMapNavi.getInstance(this).removeAMapNaviListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();// 此方法必须重写
        }
        // Drops the popup reference. The popup was already dismissed in onPause if it was showing.
        if (mpopupFriendList != null) {
            mpopupFriendList = null;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards the bundle so the MapView can save its own state.
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Set to true by whichever onMapLoaded listener runs first. It decides whether showOnMap moves
     * the camera now or defers until the map loads.
     */
    private boolean isMapLoaded = false;

    private void showOnMap(final ActiveTrackItem activeTrackItem) {
        // 显示对方位置
        LatLng latLng = new LatLng(activeTrackItem.getILat(),
                activeTrackItem.getILon());
        // The track item's raw latitude and longitude go through Utils.wgs84ToGcj02. The converted
        // point is used for the marker position and the camera.
        final LatLng gcjLatLng = Utils.wgs84ToGcj02(latLng);
        L.i("gcjLatLng:" + gcjLatLng.latitude + " " + gcjLatLng.longitude);


        // The first fix creates the marker; later fixes for the same target update it in place, so
        // only one marker is ever on the map.
        if (markerTargetPoint == null) {

            // The marker's Bundle carries everything getInfoWindow needs (id, dRcvTime, iBattery,
            // names, alarmType). onAlarmReceived later rewrites its alarmType key.
            Bundle bundle = new Bundle();
            bundle.putString("id", activeTrackItem.getId());
            bundle.putInt("btsNum", activeTrackItem.getBtsNum());
            bundle.putString("cGpsFlag", activeTrackItem.getCGpsFlag());
            bundle.putString("dRcvTime", activeTrackItem.getDRcvTime());
            bundle.putDouble("iLon", activeTrackItem.getILon());
            bundle.putDouble("iLat", activeTrackItem.getILat());
            bundle.putInt("iBattery", activeTrackItem.getIBattery());

            bundle.putString("cNickName", targetUserInfo.getFriendNickname());
            bundle.putString("cName", targetUserInfo.getCName());
            bundle.putInt("regType", targetUserInfo.getIRegType());
            bundle.putString("alarmType", targetUserInfo.getAlarmType());

            Drawable markerDrawable;
            // regType 5 selects marker_red_default and any other value selects marker_red_device.
            // The same test elsewhere picks AppDetailActivity or DeviceDetailActivity and hides
            // the battery icon.
            if (targetUserInfo.getIRegType() == 5) {
                markerDrawable = getResources().getDrawable(R.drawable.marker_red_default);
            } else {
                markerDrawable = getResources().getDrawable(R.drawable.marker_red_device);

            }

            // Sizes are clamped to at least 1 because Bitmap.createBitmap throws on zero or
            // negative dimensions, which a drawable without an intrinsic size would give.
            int width = markerDrawable.getIntrinsicWidth();
            if (width <= 0) {
                width = 1;
            }
            int height = markerDrawable.getIntrinsicHeight();
            if (height <= 0) {
                height = 1;
            }

            // The drawable is painted onto an ARGB_8888 bitmap of its own size, because
            // BitmapDescriptorFactory.fromBitmap needs a bitmap.
            Bitmap markerBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            markerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            markerDrawable.draw(canvas);


            // An anchor of (0.5, 1) puts the bottom center of the icon on the position, so the pin
            // tip marks the location.
            MarkerOptions markerOption = new MarkerOptions().anchor(0.5f, 1f)
                    .position(gcjLatLng)
                    .title(TextUtils.isEmpty(targetUserInfo
                            .getFriendNickname()) ? targetUserInfo.getCName() : targetUserInfo.getFriendNickname())
                    .snippet(Utils.getLocation(activeTrackItem.getCRoad()))
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                    .perspective(true)
                    .draggable(false);
            markerTargetPoint = mAMap.addMarker(markerOption);
            markerTargetPoint.setObject(bundle);

            // The target is given the marker and the friend id. Picasso fetches the avatar at a
            // square width × width size (for example 60×60 for a 60×80 pin), applies
            // AvatarTransformer with the regType and GPS flag, and delivers the result to that
            // target.
            markerIconTarget = new GetMarkerIcon(activeTrackItem.getId(), markerTargetPoint);
            Picasso.with(this)
                    .load(HomeClient.getImageUrl() + Utils.addLitSuffix(targetUserInfo.getCAvatar(), width,
                            width))
                    .resize(width, width)
                    .centerCrop()
                    .transform(new AvatarTransformer(
                            this, targetUserInfo.getIRegType(), activeTrackItem.getCGpsFlag()))
                    .into(markerIconTarget);
        } else {
            // Hides the window before updating the fields. The showInfoWindow call below then
            // rebuilds it through getInfoWindow with the new data.
            if (markerTargetPoint.isInfoWindowShown()) {
                markerTargetPoint.hideInfoWindow();
            }

            // The existing Bundle is updated in place and set back, so keys written earlier, such
            // as an alarmType from onAlarmReceived, are overwritten with the current values.
            Bundle bundle = (Bundle) markerTargetPoint.getObject();
            bundle.putString("id", activeTrackItem.getId());
            bundle.putInt("btsNum", activeTrackItem.getBtsNum());
            bundle.putString("cGpsFlag", activeTrackItem.getCGpsFlag());
            bundle.putString("dRcvTime", activeTrackItem.getDRcvTime());
            bundle.putDouble("iLon", activeTrackItem.getILon());
            bundle.putDouble("iLat", activeTrackItem.getILat());
            bundle.putInt("iBattery", activeTrackItem.getIBattery());



            bundle.putString("cNickName", targetUserInfo.getFriendNickname());
            bundle.putString("cName", targetUserInfo.getCName());
            bundle.putInt("regType", targetUserInfo.getIRegType());
            bundle.putString("alarmType", targetUserInfo.getAlarmType());

            markerTargetPoint.setTitle(TextUtils.isEmpty(targetUserInfo
                    .getFriendNickname()) ? targetUserInfo.getCName() : targetUserInfo.getFriendNickname());
            markerTargetPoint.setSnippet(Utils.getLocation(activeTrackItem.getCRoad()));
            markerTargetPoint.setPosition(gcjLatLng);
            markerTargetPoint.setObject(bundle);
        }
        // When the map is ready, the camera animates to zoom 18 on the target and opens its
        // window. Otherwise a new load listener is registered that does the same with an instant
        // move and also sets isMapLoaded.
        if (isMapLoaded) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
            markerTargetPoint.showInfoWindow();
        } else {
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {

                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
                    markerTargetPoint.showInfoWindow();
                }
            });
        }

    }

    private void initView() {

        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        // The back button in the banner just finishes this activity.
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setTitltClick();
        // The friend list loads asynchronously. The adapter only exists once this callback has
        // run, so a popup opened earlier gets no adapter.
        SafeCloudApp.getmCache().getSortedFriendDetailList(activity, 2, new FileCache.UserInfoListener<List<FriendListItem>>() {
            @Override
            public void onResponse(List<FriendListItem> response) {
                mFriendListAdapter = new FriendListAdapter(mContext, response);
            }
        });

        showTriangle();
        // The locate button requests a fresh position for the current cFriendId; the answer
        // arrives in onLocationReceived.
        findViewById(R.id.img_locating).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<String> list = new ArrayList<String>();
                list.add(cFriendId);
                (new LocationRefresher()).refreshLocationStatus(activity, list);

            }
        });
        findViewById(R.id.img_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen depends on regType: 5 opens AppDetailActivity, any other value
                // opens DeviceDetailActivity with regType passed along. targetUserInfo must
                // already be loaded.
                if (targetUserInfo.getIRegType() == 5) {
                    Intent intent = new Intent(FriendMapActivity.this, AppDetailActivity.class);
                    intent.putExtra("friendId", cFriendId);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FriendMapActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("regType", targetUserInfo.getIRegType());
                    intent.putExtra("friendId", cFriendId);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onLocationReceived(List<ActiveTrackItem> activeTrackItems) {
        super.onLocationReceived(activeTrackItems);
        // Only the first item is checked. It must match the current cFriendId, so a late result
        // for a previously shown friend is ignored silently.
        if (activeTrackItems.size() > 0) {
            if (cFriendId.equals(activeTrackItems.get(0).getId())) {
                // An empty dRcvTime means no fix has been received yet, so a "no data" toast is
                // shown instead of moving the marker.
                if (!TextUtils.isEmpty(activeTrackItems.get(0).getDRcvTime())) {
                    showOnMap(activeTrackItems.get(0));
                    List<String> list = new ArrayList<String>();
                    list.add(cFriendId);
                    (new AlarmRefresher()).refreshAlarmStatus(activity, list);
                } else {
                    SafeCloudApp.toast(R.string.no_data_yet);
                }
            }
        } else {
            // An empty list also produces the "no data" toast.
            SafeCloudApp.toast(R.string.no_data_yet);
        }
    }

    @Override
    protected void onAlarmReceived(List<ALARM_INFO> activeTrackItem) {
        super.onAlarmReceived(activeTrackItem);
        // Matches alarms against targetUserInfo.getId() rather than cFriendId.
        final String uid = targetUserInfo.getId();
        if (activeTrackItem.size() > 0) {
            ALARM_INFO alarmInfo = activeTrackItem.get(0);
            if (uid.equals(alarmInfo.getUserId())) {
                // A non-empty alarm type is copied into both the user info and the marker Bundle.
                // An empty one clears both to "", which makes getInfoWindow hide the warning icon.
                if (!TextUtils.isEmpty(alarmInfo.getAlarmType())) {
                    targetUserInfo.setAlarmType(alarmInfo.getAlarmType());
                    if (markerTargetPoint != null) {
                        Bundle bundle = (Bundle) markerTargetPoint.getObject();
                        bundle.putString("alarmType", targetUserInfo.getAlarmType());
                        // Hiding and showing again makes the map call getInfoWindow, which redraws
                        // the open window with the new alarm state; a closed window is left
                        // closed.
                        if (markerTargetPoint.isInfoWindowShown()) {
                            markerTargetPoint.hideInfoWindow();
                            markerTargetPoint.showInfoWindow();
                        }
                    }
                } else {
                    targetUserInfo.setAlarmType("");
                    if (markerTargetPoint != null) {
                        Bundle bundle = (Bundle) markerTargetPoint.getObject();
                        bundle.putString("alarmType", "");
                        if (markerTargetPoint.isInfoWindowShown()) {
                            markerTargetPoint.hideInfoWindow();
                            markerTargetPoint.showInfoWindow();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // A title tap works as a toggle. If the popup is open it is dismissed and the method
            // returns; otherwise a new popup is built.
            case R.id.rl_title_txt:
                if (mpopupFriendList != null && mpopupFriendList.isShowing()) {
                    mpopupFriendList.dismiss();
                    return;
                }
                showFriendList();
                break;

        }
    }

    private void showFriendList() {

        // The popup view is inflated fresh each time, and the shared mFriendListAdapter is
        // attached to it.
        View view = View.inflate(this, R.layout.popup_friend_list, null);

        ListView lst = (ListView) view.findViewById(R.id.lst_friend);
        RelativeLayout rl_add = (RelativeLayout) view
                .findViewById(R.id.rl_add_friend);

        lst.setAdapter(mFriendListAdapter);
        lst.setDividerHeight(0);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // The popup closes first, whatever entry was tapped.
                mpopupFriendList.dismiss();
                // The switch happens only when the entry exists, has a non-empty id, and differs
                // from the current cFriendId. Tapping the friend already shown just closes the
                // list.
                if (parent.getAdapter().getItem(position) != null && !TextUtils.isEmpty(((FriendListItem) parent.getAdapter().getItem(position)).getCFriendId())
                        && !((FriendListItem) parent.getAdapter().getItem(position)).getCFriendId().equals(cFriendId)) {

                    cFriendId = ((FriendListItem) parent.getAdapter().getItem(position)).getCFriendId();

                    // The old marker is removed, destroyed and nulled so that showOnMap builds a
                    // new one with the new target's pin and avatar.
                    if (markerTargetPoint != null) {
                        if (markerTargetPoint.isInfoWindowShown()) {
                            markerTargetPoint.hideInfoWindow();
                        }
                        markerTargetPoint.remove();
                        markerTargetPoint.destroy();
                        markerTargetPoint = null;

                    }
                    // Loads the new user info, updates the title, then requests the new location.
                    // Unlike onResume, no progress popup is shown here.
                    SafeCloudApp.getmCache().getCacheUserInfo(activity, cFriendId, -1, new FileCache.UserInfoListener<CacheUserInfo>() {
                        @Override
                        public void onResponse(CacheUserInfo response) {
                            targetUserInfo = response;
                            setTitle(TextUtils.isEmpty(targetUserInfo
                                    .getFriendNickname()) ? targetUserInfo.getCName() : targetUserInfo.getFriendNickname());

                            List<String> list = new ArrayList<String>();
                            list.add(cFriendId);
                            (new LocationRefresher()).refreshLocationStatus(activity, list);

                        }
                    });


                }
            }
        });

        // The add row closes the list and opens ChooseFriendTypeActivity.
        rl_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupFriendList.dismiss();
                startActivity(new Intent(FriendMapActivity.this, ChooseFriendTypeActivity.class));
            }
        });
        // A tap anywhere on the popup's root view dismisses it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupFriendList.dismiss();
            }
        });
        // 设置监听返回按钮，点击后消失
        View layout = (View) view.findViewById(R.id.popup_friend_list);
        // The inner layout is made focusable in touch mode so it can receive the Back key and
        // close the popup.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mpopupFriendList.dismiss();
                    return true;
                }
                return false;
            }
        });

        // A full-screen, focusable popup dropped below the top banner.
        mpopupFriendList = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, true);

        mpopupFriendList.setAnimationStyle(R.style.TopInTopOut);
        mpopupFriendList.setFocusable(true);
        mpopupFriendList.setBackgroundDrawable(new PaintDrawable());
        mpopupFriendList.setOutsideTouchable(false);
        mpopupFriendList.showAsDropDown(findViewById(R.id.top_banner_layout));

        mpopupFriendList.update();
        // The triangle points up while the list is open; every dismissal path ends in the
        // onDismiss listener, which turns it down again.
        showTriangle(R.drawable.icon_drawer_triangle_up);
        mpopupFriendList.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                showTriangle(R.drawable.icon_drawer_triangle_down);

            }
        });

    }

    /**
     * Builds a circular avatar marker: a null avatar returns null. The avatar is scaled to the
     * frame's width (a 60×80 frame gives a 60×60 avatar at offset 0,0). A filled circle of radius
     * 30 at (30,30) is drawn, the avatar is drawn with SRC_IN so only the part inside the circle
     * remains, and the green (selected) or red frame is drawn over it with SRC_OVER.
     */
    private Bitmap getAvatarDrawable(int mType, Bitmap avatar, boolean isSelected) {
        if (avatar == null) {
            return null;
        }
        Drawable circleDrawable;
        if (isSelected) {
            circleDrawable = getResources().getDrawable(
                    R.drawable.marker_green_idle);
        } else {
            circleDrawable = getResources().getDrawable(
                    R.drawable.marker_red_idle);
        }

        // Both the frame and the indicator are cast to BitmapDrawable, so these resources must be
        // plain bitmaps.
        Bitmap backgroudCircle = ((BitmapDrawable) circleDrawable).getBitmap();
        int width = backgroudCircle.getWidth();
        int height = backgroudCircle.getHeight();
        avatar = Bitmap.createScaledBitmap(avatar, width, width, true);
        int avatarWidth = avatar.getWidth();
        int avatarHeight = avatar.getHeight();

        L.i("width:" + width + "height:" + height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //设置画板宽高为圆圈宽高
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(avatar, (width - avatarWidth) / 2,
                (width - avatarHeight) / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(backgroudCircle, 0, 0, paint);
        // For any regType other than 5, a device indicator is drawn centered horizontally, with
        // its vertical middle on the line y = width. For example, a 20×20 indicator on a 60-wide
        // frame is drawn at (20, 50).
        if (mType != 5) {
            Drawable device_indicator = getResources().getDrawable(R.drawable.device_indicator);
            Bitmap device_indicator_bit = ((BitmapDrawable) device_indicator).getBitmap();
            int deviceIndicatorW = device_indicator_bit.getWidth();
            int deviceIndicatorH = device_indicator_bit.getHeight();
            canvas.drawBitmap(device_indicator_bit, (width - deviceIndicatorW) / 2, (width - deviceIndicatorH / 2),
                    paint);
        }
        return newBitmap;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Brings the tapped marker to the top. Returning false leaves the map's default
        // marker-click handling in place.
        marker.setToTop();// 置于顶层
        return false;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(
                R.layout.component_amap_friend_popinfo, null);
        TextView nickNameTxt = (TextView) popView.findViewById(R.id.txt_nick_name);
        TextView addrTxt = (TextView) popView.findViewById(R.id.txt_location_addr);
        TextView distanceTxt = (TextView) popView.findViewById(R.id.txt_kilometer_num);
        TextView distanceUnitTxt = (TextView) popView.findViewById(R.id.txt_distance_unit);
        TextView rcvTimeTxt = (TextView) popView.findViewById(R.id.txt_rcv_time);
        ImageView warningImg = (ImageView) popView.findViewById(R.id.img_warning);
        ImageView batteryImg = (ImageView) popView.findViewById(R.id.img_battery);
        LinearLayout streetViewLl = (LinearLayout) popView.findViewById(R.id.ll_street_view);
        LinearLayout naviLl = (LinearLayout) popView.findViewById(R.id.ll_navi);
        LinearLayout detailLl = (LinearLayout) popView.findViewById(R.id.ll_detail);
        View tagTxt = popView.findViewById(R.id.txt_time_to_tag);
        tagTxt.setVisibility(View.GONE);
        // Every value shown comes from the Bundle that showOnMap and onAlarmReceived maintain on
        // the marker.
        final Bundle bundle = (Bundle) marker.getObject();

        String nickName = bundle.getString("cNickName");
        String cName = bundle.getString("cName");
        String alarmType = bundle.getString("alarmType");
        String time = Utils.getStringDate("MM-dd HH:mm:ss", bundle.getString("dRcvTime"));
        // If the Bundle has no battery value, 100 is used, which maps to the full-battery icon.
        int iBattery = bundle.getInt("iBattery", 100);

        if (TextUtils.isEmpty(alarmType)) {
            warningImg.setVisibility(View.GONE);
        } else {
            warningImg.setVisibility(View.VISIBLE);
        }

        // Distance is measured from the map's current my-location fix, or from the last saved
        // location when the map has none.
        LatLng myLocation = null;
        if (mAMap.getMyLocation() == null) {
            // FIXME 应该判断定位服务是否可用
            myLocation = PrefsUtils.getMyLastLocation();
        } else {
            myLocation = new LatLng(mAMap.getMyLocation().getLatitude(), mAMap.getMyLocation().getLongitude());
        }
        final LatLng markerLatLng = marker.getPosition();

        // The battery icon is hidden for regType 5 and shown for every other type.
        if (targetUserInfo.getIRegType() == 5) {
            batteryImg.setVisibility(View.GONE);
        } else {
            batteryImg.setVisibility(View.VISIBLE);
            batteryImg.setImageResource(batterys[iBattery / 10]);
        }
        nickNameTxt.setText(marker.getTitle());
        addrTxt.setText(marker.getSnippet());
        // The distance is truncated to whole metres. Below 1000 it is shown in metres (850 →
        // "850"). Below 20000 it is shown in km with one truncated decimal (12345 → "12.3").
        // Otherwise it is whole km (25678 → "25").
        int distance = (int) AMapUtils.calculateLineDistance(myLocation, markerLatLng);
        if (distance < 1000) {
            distanceTxt.setText(distance + "");
            distanceUnitTxt.setText(R.string.meter);
        } else if (distance < 20000) {
            distanceTxt.setText(distance / 1000 + "." + (distance % 1000) / 100);
            distanceUnitTxt.setText(R.string.kilometer);
        } else {
            distanceTxt.setText((distance / 1000) + "");
            distanceUnitTxt.setText(R.string.kilometer);
        }
        naviLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double startLat;
                double startLng;
                // The start point is read when the button is tapped, not when the window was
                // built, so it uses the newest fix available.
                if (mAMap.getMyLocation() == null) {
                    // FIXME 应该判断定位服务是否可用
                    startLat = PrefsUtils.getMyLastLocation().latitude;
                    startLng = PrefsUtils.getMyLastLocation().longitude;
                } else {
                    startLat = mAMap.getMyLocation().getLatitude();
                    startLng = mAMap.getMyLocation().getLongitude();
                }

                startNaviCalc(startLat, startLng, markerLatLng.latitude, markerLatLng.longitude);
            }
        });
        detailLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetUserInfo.getIRegType() == 5) {
                    Intent intent = new Intent(FriendMapActivity.this, AppDetailActivity.class);
                    // Uses the id stored in the Bundle, which is the id of the track item
                    // currently shown on the marker.
                    intent.putExtra("friendId", bundle.getString("id"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(FriendMapActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("regType", targetUserInfo.getIRegType());
                    intent.putExtra("friendId", bundle.getString("id"));
                    startActivity(intent);

                }
            }
        });
        streetViewLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the track screen for this target with a display name (nickname or cName)
                // and the current time formatted as yyyy-MM-dd HH:mm:ss.
                Intent intent = new Intent(FriendMapActivity.this, TrackMapActivity.class);
                intent.putExtra("id", bundle.getString("id"));
                intent.putExtra("name", TextUtils.isEmpty(bundle.getString("cNickName")) ? bundle.getString("cName") : bundle.getString("cNickName"));
                intent.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
                startActivity(intent);
            }
        });
        rcvTimeTxt.setText(time);

        return popView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Asks AMapNavi for a driving route from one start point to one end point, with no waypoints
     * and the DrivingDefault strategy. The progress popup stays up until onCalculateRouteSuccess
     * or onCalculateRouteFailure hides it.
     */
    private void startNaviCalc(double startLat, double startLng, double endLat, double endLng) {
        NaviLatLng mNaviStart = new NaviLatLng(startLat, startLng);
        NaviLatLng mNaviEnd = new NaviLatLng(endLat, endLng);
        ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
        ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
        mStartPoints.add(mNaviStart);
        mEndPoints.add(mNaviEnd);

        AMapNavi.getInstance(this).calculateDriveRoute(mStartPoints, mEndPoints, null, AMapNavi.DrivingDefault);
        showProgressPopup();

    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // The map calls this when the location layer wants updates. The manager is created only
        // once; later calls just replace the listener.
        mListener = onLocationChangedListener;
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            // 参数依次为定位provider、最短时间间隔（毫秒）、最短距离间隔（米）、定位监听者
            mAMapLocationManager.requestLocationUpdates("lbs", 15000, 10, this);
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        // Called both by the map and from onPause. It is safe to repeat because the manager is
        // checked for null and then cleared.
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Passes the fix to the map so it draws the location dot, then rotates the dot to the
        // camera bearing. onSensorChanged also sets this angle, and whichever call comes later
        // wins.
        if (mListener != null && aMapLocation != null) {
            mListener.onLocationChanged(aMapLocation);// 显示系统蓝色小点
            float bearing = mAMap.getCameraPosition().bearing;
            mAMap.setMyLocationRotateAngle(bearing);// 设置小蓝点旋转角度
        }
    }

    /**
     * These LocationListener callbacks are required by the interface but are left empty.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    public void registerSensorListener() {
        // Called from onResume and paired with unRegisterSensorListener in onPause, so orientation
        // events stop while the activity is not visible.
        mSensorManager.registerListener(this, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unRegisterSensorListener() {
        mSensorManager.unregisterListener(this, mSensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Drops events that arrive within 20 ms of the last applied rotation. lastTime is updated
        // only when a rotation is actually applied.
        if (System.currentTimeMillis() - lastTime < TIME_SENSOR) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // The azimuth plus the screen rotation is wrapped into -180 to 180. For example,
                // 350 at ROTATION_0 becomes -10, and 300 at ROTATION_90 gives 390, which wraps to
                // 30.
                float x = event.values[0];
                x += getScreenRotationOnPhone(this);
                x %= 360.0F;
                if (x > 180.0F)
                    x -= 360.0F;
                else if (x < -180.0F)
                    x += 360.0F;
                // Changes under 3 degrees are skipped. For example, with mAngle at -10 a reading
                // of -8 is ignored, while -14 is applied.
                if (Math.abs(mAngle - x) < 3.0f) {
                    return;
                }
                mAngle = x;
                // The dot is rotated by the negated heading.
                mAMap.setMyLocationRotateAngle(-mAngle);
                lastTime = System.currentTimeMillis();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Converts the display rotation constant to degrees. ROTATION_270 gives -90, which is the same
     * heading as 270 after wrapping; an unknown value gives 0.
     */
    public static int getScreenRotationOnPhone(Context context) {
        final Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                return 0;

            case Surface.ROTATION_90:
                return 90;

            case Surface.ROTATION_180:
                return 180;

            case Surface.ROTATION_270:
                return -90;
        }
        return 0;
    }

    /**
     * The AMapNavi callbacks in this class are left empty, except the two route-calculation
     * results.
     */
    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onInitNaviSuccess() {

    }

    @Override
    public void onStartNavi(int i) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onGetNavigationText(int i, String s) {

    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onCalculateRouteSuccess() {
        // Hides the progress popup shown by startNaviCalc, then opens SimpleNaviActivity with the
        // extras activityindex = 2 and isemulator = false. FLAG_ACTIVITY_REORDER_TO_FRONT brings
        // an existing instance of that activity forward instead of stacking a new one.
        hideProgressPopup();
        Intent intent = new Intent(this, SimpleNaviActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Bundle bundle = new Bundle();
        bundle.putInt("activityindex", 2);
        bundle.putBoolean("isemulator", false);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    @Override
    public void onCalculateRouteFailure(int i) {
        // Hides the progress popup and shows a toast asking the user to try the route calculation
        // again.
        hideProgressPopup();
        SafeCloudApp.toast(R.string.calc_route_failed_pls_try_again);
    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean b) {

    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

    }
}
