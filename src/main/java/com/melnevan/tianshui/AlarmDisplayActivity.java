/*
 * Shows one alarm on an AMap map: the alarm's last reported position as a marker and, when the
 * launching intent carries a fence id, that fence as a polygon or circle. onResume starts two
 * independent requests, one for the track point and one for the fence. Each response posts a
 * message to mHandler, and the camera is framed only once both the marker flag and the fence flag
 * are set. The fence response builds the southWest/northEast box, and showFenceAndMarkerTogether
 * then widens it to include the marker. An orientation sensor turns the my-location icon, and two
 * image buttons step the zoom within the map's limits.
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.LatLonPoint;
import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.HistoryTrackItem;
import com.melnevan.tianshui.model.WeilanPoint;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.AMapUtil;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AlarmDisplayActivity extends TopBannerActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, LocationSource, AMapLocationListener, SensorEventListener {
    MapView mMapView = null;
    AMap mAMap;

    private Context mContext;
    /**
     * The alarm marker, replaced on each track response; the handler reads it to frame the camera
     * and the map-click listener reads it to hide its info window.
     */
    private Marker markerTargetPoint;
    private GetMarkerIcon markerIconTarget;
    private Polygon fencePolygon;
    private Circle fenceCircle;
    /**
     * Corners of the box to frame on screen; the fence response creates them at (0,0) and fills
     * them in, then showFenceAndMarkerTogether widens them in place to cover the marker.
     */
    LatLonPoint southWest,northEast;

    @InjectView(R.id.img_zoom_in)
    ImageView imgZoomIn;
    @InjectView(R.id.img_zoom_out)
    ImageView imgZoomOut;

    /**
     * Callback the map hands in through activate; deactivate sets it to null so onLocationChanged
     * stops forwarding fixes.
     */
    private OnLocationChangedListener mListener;
    private LocationManagerProxy mAMapLocationManager;
    //Android传感器的代码
    private float mAngle;
    private Sensor mSensor;
    private SensorManager mSensorManager;

    /**
     * Wall-clock millis of the last sensor reading that actually turned the icon; onSensorChanged
     * drops readings that come less than TIME_SENSOR (20 ms) after it.
     */
    private long lastTime = 0 ;// 上次响应传感器数据的时间
    private final int TIME_SENSOR = 20 ;// 每次响应数据的最小间隔时间

    TextView txtAlarmDetail,txtAlarmTime;

    /**
     * Extras read from the launching intent in onCreate; any of them is null when the sender left
     * it out.
     */
    String userId,fenceId,alarmType,content,messageId,targetId,alarmTitle;
    /**
     * Eleven battery drawables ordered by the level in their names, 0 through 100 in steps of ten.
     */
    protected int[] batterys = {
            R.drawable.battery_0,R.drawable.battery_10,R.drawable.battery_20,R.drawable.battery_30,
            R.drawable.battery_40,R.drawable.battery_50,R.drawable.battery_60,R.drawable.battery_70,
            R.drawable.battery_80,R.drawable.battery_90,R.drawable.battery_100
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called ahead of super.onCreate; the map view and text views looked up later in this
        // method must exist in this layout.
        setActivityView(R.layout.activity_alarm_display_activity, R.string.title_activity_alarm_display_activity);
        super.onCreate(savedInstanceState);

        // Fills imgZoomIn and imgZoomOut through the generated injector, before initMap registers
        // the camera listener that enables and disables them.
        ButterKnife.inject(this);

        userId = getIntent().getStringExtra("userId");
        fenceId = getIntent().getStringExtra("fenceId");
        alarmType = getIntent().getStringExtra("alarmType");
        content = getIntent().getStringExtra("alarmContent");
        messageId = getIntent().getStringExtra("messageId");
        targetId = getIntent().getStringExtra("targetId");
        alarmTitle = getIntent().getStringExtra("alarmTitle");
        mContext = this;

        // The map is created and configured here, before onResume starts the requests whose
        // responses draw on mAMap.
        initMap(savedInstanceState);
        initView();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without this sensor type.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The marker flag starts false, and onResume sets the fence flag, so no framing can run
        // before the track response arrives.
        isMarkerReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {  mMapView.onResume(); }

        registerSensorListener();//注册方向传感器监听
        // Both requests are sent again on every resume, so returning to the screen redraws the
        // marker and fence from fresh data.
        getHistortyTrackList(userId);

        //获得围栏，如果没有围栏设置成已经完成
        if(!TextUtils.isEmpty(fenceId)){
            // Without a fence id the fence counts as ready at once, so MARKER_READY alone decides
            // the camera and simply centres on the marker.
            isFenceReady = false;
            getFence(userId, fenceId);
        } else {
            isFenceReady = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Map rendering and location updates stop while the screen is hidden; the sensor listener
        // is removed in every case.
        if (mMapView != null) {
            mMapView.onPause();
            //停止定位
            deactivate();
        }
        unRegisterSensorListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView store its own state in the bundle that initMap later passes back to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        // The back button just closes this screen.
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtAlarmDetail = (TextView)findViewById(R.id.txt_alarm_detail);
        txtAlarmTime = (TextView)findViewById(R.id.txt_alarm_raise_time);
        txtAlarmDetail.setText(content);
        // Falls back to the generic detail title when the intent has no alarm title.
        setTitle(TextUtils.isEmpty(alarmTitle) ? getString(R.string.detail) : alarmTitle);
    }

    /*
     *显示围栏和指定Marker一起显示在地图上
     */
    private void showFenceAndMarkerTogether() {
        // Widens the fence box in place so it also holds the marker: a fence from (30.00, 104.00)
        // to (30.01, 104.01) with a marker at (30.02, 104.005) gives a box reaching latitude
        // 30.02, with its longitudes unchanged.
        LatLng gcjLatLng = markerTargetPoint.getPosition();
        southWest.setLatitude(Math.min(southWest.getLatitude(),gcjLatLng.latitude));
        southWest.setLongitude(Math.min(southWest.getLongitude(),gcjLatLng.longitude));
        northEast.setLatitude(Math.max(northEast.getLatitude(),gcjLatLng.latitude));
        northEast.setLongitude(Math.max(northEast.getLongitude(),gcjLatLng.longitude));
        // Copied into final locals so the anonymous load listener below can capture them.
        final LatLng SouthWest = AMapUtil.convertToLatLng(southWest);
        final LatLng NorthEast = AMapUtil.convertToLatLng(northEast);

        // The 200 is the padding in pixels around the box; if the map has not loaded yet, the
        // animation waits for a load listener set in place of the one from initMap.
        if (isMapLoaded) { mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(SouthWest, NorthEast), 200)); }
        else {
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(SouthWest, NorthEast), 200));
                }
            });
        }
    }


    /**
     * Set by whichever map-loaded listener fires; zoom clicks check it, and the camera code uses
     * it to choose between moving now and waiting for the load.
     */
    private boolean isMapLoaded;
    /*
    *地图初始化方法
     */
    private void initMap(Bundle savedInstanceState) {
        // The MapView must receive onCreate with the saved state before getMap is used.
        mMapView = (MapView) findViewById(R.id.AMapView);
        mMapView.onCreate(savedInstanceState);

        // mAMap is fetched and configured only once, so listeners are registered a single time.
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);//设置默认定位按钮是否显示
            mAMap.getUiSettings().setRotateGesturesEnabled(false); //禁止手势旋转
            // Marker clicks fall through to AMap's default handling, and getInfoWindow below
            // builds the info windows.
            mAMap.setOnMarkerClickListener(this);
            mAMap.setInfoWindowAdapter(this);
            mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map closes the alarm marker's info window; the null check
                    // covers taps made before the track response.
                    if (markerTargetPoint != null) {
                        markerTargetPoint.hideInfoWindow();
                    }
                }
            });
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // On the first load the camera jumps to the user's last saved location at zoom
                    // 18; the framing in mHandler moves it to the alarm afterwards.
                    isMapLoaded = true;
                    //首次打开地图，需要定位到自己的位置
                    if(PrefsUtils.getMyLastLocation() !=null) {
                        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
                    }
                }
            });
            mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    // Greys out the zoom button that has hit its limit; exact float equality can
                    // match because onClick clamps its targets to these same max and min values.
                    if( cameraPosition.zoom == mAMap.getMaxZoomLevel() ){ imgZoomIn.setEnabled(false);imgZoomOut.setEnabled(true); }
                    else if( cameraPosition.zoom == mAMap.getMinZoomLevel() ){ imgZoomIn.setEnabled(true);imgZoomOut.setEnabled(false); }
                    else{ imgZoomIn.setEnabled(true);imgZoomOut.setEnabled(true); }
                }
            });

            // Style for the my-location dot, which stays hidden while setMyLocationEnabled is
            // false below.
            MyLocationStyle myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));//设置小蓝点的图标
            myLocationStyle.strokeColor(getResources().getColor(R.color.stroke_blue));//设置圆形的边框颜色
            myLocationStyle.radiusFillColor(getResources().getColor(R.color.transparent_blue));//设置圆形的填充颜色
            myLocationStyle.strokeWidth(1.0f);//设置圆形的边框粗细
            mAMap.setMyLocationStyle(myLocationStyle);
            // Registers this activity as the location source, so the map calls activate and
            // deactivate on it.
            mAMap.setLocationSource(this);//设置定位监听
            mAMap.getUiSettings().setZoomControlsEnabled(false);
            mAMap.setMyLocationEnabled(false);//false表示隐藏定位蓝点并不进行定位
            mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);// 设置定位的类型为定位模式，可以由定位、跟随或地图根据面向方向旋转几种
        }
    }

    /**
     * 获得历史轨迹的最后一个点
     */
    private void getHistortyTrackList(String userId) {
        // Nothing is requested without a user id; the marker then never appears and MARKER_READY
        // is never sent.
        if (!TextUtils.isEmpty(userId)){
            ApiParams params = new ApiParams();
            // The user id is sent as historyId, and targetId and messageId are added only when
            // present.
            params.put("historyId",userId);
            if(!TextUtils.isEmpty(targetId)){ params.put("targetId",targetId);}
            if(!TextUtils.isEmpty(messageId)){ params.put("messageId",messageId);}

            executeRequest("track/findHistoryTrack.action", params, -1,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        // Response states: 0 carries a message to show, 1 is an error in which
                        // code 100 means the session has expired, 2 is success with the item as
                        // JSON in result, and any other state is treated as no data.
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0) {
                            showInfoPopup(response.message, null);
                        } else if (response.state == 1) { //发生异常
                            // Errors are reported only for requests sent after the latest login,
                            // so replies to a request from an older session are dropped silently.
                            if (requestTime > getMyLoginTime()) {
                                if (response.code == 100) {//需要重新登录
                                    showInfoPopup(getString(R.string.your_need_to_relogin),null);
                                    // The popup stays up for 2 seconds, then the login info is
                                    // cleared and the login screen replaces this one.
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            MainActivity.clearLoginInfo();
                                            Intent intent = new Intent(getApplication(), LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 2000L);
                                }else{ showInfoPopup(response.message, null); }
                            }
                        } else if (response.state == 2) {
                        if (!TextUtils.isEmpty(response.result)) {
                            SafeCloudApp.toast(response.message);
                            // The result is a single HistoryTrackItem, the last point of the
                            // history track.
                            HistoryTrackItem item = JSONObject.parseObject(response.result, HistoryTrackItem.class);
                            displayAlarm(item);
                        }else{
                            showInfoPopup(getString(R.string.data_null),null);
                        }
                    } else {
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                }
            });
        }
    }

    /**
     * 在地图上显示报警位置的Marker
     */
    private void displayAlarm(HistoryTrackItem item) {
        Drawable drawable;
        // Registration type 5 always gets the default green pin; other types are green when the
        // GPS flag is "A" and red otherwise.
        if(item.getIRegType() == 5 ) {
            drawable = getResources().getDrawable(R.drawable.marker_green_default);
        }else{
            if (item.getCGpsFlag().equals("A")) {
                drawable = getResources().getDrawable(R.drawable.marker_green_device);
            } else {
                drawable = getResources().getDrawable(R.drawable.marker_red_device);
            }
        }
        // Zero or negative intrinsic sizes are forced to 1, because Bitmap.createBitmap rejects
        // sizes that are not positive.
        int width = drawable.getIntrinsicWidth();
        width = (width > 0) ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = (height > 0) ? height : 1;

        //移除之前添加的Marker
        if(markerTargetPoint != null) {
            // The previous marker and its info window are removed so that a resumed screen shows
            // only one alarm pin.
            if(markerTargetPoint.isInfoWindowShown()) { markerTargetPoint.hideInfoWindow(); }
            markerTargetPoint.remove();
            markerTargetPoint = null;
        }
        // The drawable is rendered into a bitmap of its own size because the marker icon below is
        // built from a bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        //添加Marker位置
        LatLng gcjLatLng = Utils.wgs84ToGcj02(new LatLng(item.getILat(),item.getILon()));
        // Anchor (0.5, 1.0) puts the bottom centre of the pin on the point; the title and snippet
        // feed getInfoWindow.
        MarkerOptions myMarkerOption = new MarkerOptions()
                .anchor(0.5f, 1.0f)
                .position(gcjLatLng)
                .title(item.getCName())
                .snippet(Utils.getLocation(item.getCRoad()))
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                .perspective(true)
                .draggable(false);
        markerTargetPoint = mAMap.addMarker(myMarkerOption);

        //使用Handle发送消息，确认围栏和终点Marker已经显示出来了
        Message msg = new Message();
        // Handing the marker event to mHandler lets the same code decide the framing whether the
        // fence reply came first or last.
        msg.what = MARKER_READY;
        Bundle bundle = new Bundle();
        bundle.putDouble("markerLat",item.getILat());
        bundle.putDouble("markerLng",item.getILon());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // With an avatar, Picasso downloads a square image the width of the pin into a
        // GetMarkerIcon built around this marker; the target is kept in a field because Picasso
        // holds targets only weakly.
        if (!TextUtils.isEmpty(item.getCAvatar())) {
            int mType = item.getIRegType();
            String mLoad = item.getCGpsFlag();
            markerIconTarget = new GetMarkerIcon(item.getId(), markerTargetPoint);
            Picasso.with(this)
                    .load(HomeClient.getImageUrl() + Utils.addLitSuffix(item.getCAvatar(), width, width))
                    .resize(width, width)
                    .centerCrop()
                    .transform(new AvatarTransformer(this, mType, mLoad))
                    .into(markerIconTarget);
        }
        txtAlarmTime.setText(item.getDRcvTime());
    }

    /**
     * 将头像裁剪为圆形并叠加到Marker背景上
     */
    private Bitmap getAvatarDrawable(int mType, Bitmap avatar, String cGpsFlag) {
        // A null avatar gives a null result; otherwise the result has the idle pin's size, with
        // the avatar clipped to a circle at its top.
        Bitmap target;
        if (avatar == null) {
            target = null;
        } else {
            Drawable back;
            if (cGpsFlag.equals("A")) {
                back = getResources().getDrawable(R.drawable.marker_green_idle);
            } else {
                back = getResources().getDrawable(R.drawable.marker_red_idle);
            }
            Bitmap background = ((BitmapDrawable) back).getBitmap();
            int width = background.getWidth();
            int height = background.getHeight();
            // The avatar is scaled to a width-by-width square, so an 80 by 100 pin gets an 80 by
            // 80 face that fills a circle of diameter 80.
            Bitmap bitmap = Bitmap.createScaledBitmap(avatar, width, width, true);
            int avatarWidth = bitmap.getWidth();
            int avatarHeight = bitmap.getHeight();
            L.i("width:" + width + "height:" + height);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(target);
            //先画圆形，再用SRC_IN把头像裁剪成圆形
            canvas.drawCircle(width / 2, width / 2, width / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, (width - avatarWidth) / 2, (width - avatarHeight) / 2, paint);
            // Switching back to SRC_OVER lays the pin background over the clipped avatar.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawBitmap(background, 0.0f, 0.0f, paint);
            // Non-type-5 entries get a device indicator centred across the pin with its vertical
            // centre on y = width; for width 80 and indicator height 20, its top sits at 70.
            if (mType != 5) {
                Bitmap deviceIndicator = ((BitmapDrawable) getResources().getDrawable(R.drawable.device_indicator)).getBitmap();
                int indicatorWidth = deviceIndicator.getWidth();
                int indicatorHeight = deviceIndicator.getHeight();
                canvas.drawBitmap(deviceIndicator, (width - indicatorWidth) / 2, width - indicatorHeight / 2, paint);
            }
        }
        return target;
    }

    /**
     * 确保Marker设置到准确的位置上
     */
    private static final int MARKER_READY = 0;
    private static final int FENCE_READY = 1;
    /**
     * True when the fence is drawn or there is no fence to draw; onResume sets it before each
     * fence request.
     */
    boolean isFenceReady;
    /**
     * Set by MARKER_READY and reset to false only in onCreate.
     */
    private boolean isMarkerReady;
    /**
     * Created on the main thread, so both readiness flags change and are read only there, in
     * message arrival order.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MARKER_READY:
                    isMarkerReady = true;
                    // Acts only once the fence side is done; otherwise FENCE_READY arrives later
                    // and does the framing.
                    if(isFenceReady) {//判断围栏是否已经显示出来了
                        // A fence id with a ready fence means the bounding box exists, so the view
                        // fits the fence and the marker together.
                        if(!TextUtils.isEmpty(fenceId)){ showFenceAndMarkerTogether(); }
                       else {
                            // With no fence, the camera centres on the marker at zoom 18, either
                            // now or once the map loads.
                            if(isMapLoaded) {//如果地图已经显示出来了，就移动到指定位置
                                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerTargetPoint.getPosition(),18));
                            }else{//如果没有显示出来，就设置监听事件
                                mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                                    @Override
                                    public void onMapLoaded() {
                                        isMapLoaded = true;
                                        //地图加载完成后移动到目标Marker的位置
                                        mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerTargetPoint.getPosition(),18));
                                    }
                                });
                            }
                        }
                    }

                    break;
                case FENCE_READY:
                    isFenceReady = true;
                    // If the marker is not drawn yet, MARKER_READY does the framing when it
                    // arrives.
                    if(isMarkerReady) { showFenceAndMarkerTogether(); }
                    break;
            }
        }
    };

    /**
     * 获得围栏
     */
    private void getFence( String userId,  String fenceId) {
        // Here the user id is sent as id, unlike historyId in the track request.
        ApiParams params = new ApiParams();
        params.put("id",userId);
        params.put("fenceId",fenceId);

        executeRequest("fence/findHistoryFence.action", params, -1,
            new Response.Listener<APIResult>() {
                @Override
                public void onResponse(APIResult response) {
                    if (response == null) {
                        showInfoPopup(getString(R.string.data_null),null);
                    } else if (response.state == 0){
                        showInfoPopup(response.message,null);
                    } else if (response.state == 1) { //发生异常
                        if (requestTime > getMyLoginTime()) {
                            if (response.code == 100) {//需要重新登录
                                showInfoPopup(getString(R.string.your_need_to_relogin),null);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        MainActivity.clearLoginInfo();
                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 2000L);
                            }else{ showInfoPopup( response.message,null); }
                        }
                    } else if (response.state == 2) {
                        if (!TextUtils.isEmpty(response.result)) {
                            SafeCloudApp.toast(response.message);
                            // The result is a JSON array of fence points: more than one point is a
                            // polygon, and exactly one is a circle's centre together with its
                            // radius.
                            List<WeilanPoint> list = JSONArray.parseArray(response.result, WeilanPoint.class);
                            //初始化围栏的经纬度
                            southWest = new LatLonPoint(0.0,0.0);
                            northEast = new LatLonPoint(0.0,0.0);
                            // Removing the previous shapes keeps only one fence on the map after
                            // repeated resumes.
                            if (fencePolygon != null) { fencePolygon.remove(); fencePolygon = null; }
                            if (fenceCircle != null) { fenceCircle.remove(); fenceCircle = null; }

                            if (list != null && list.size() > 1) {//是  多边形围栏
                                List<LatLng> pts = new ArrayList<LatLng>();
                                for (WeilanPoint wgsPoint : list) {
                                    LatLng gcjLatLng = Utils.wgs84ToGcj02(new LatLng(wgsPoint.getLatitude(), wgsPoint.getLongitude()));
                                    pts.add(gcjLatLng);
                                    // The first point seeds both corners and later points widen
                                    // them: points (30.00,104.00), (30.01,104.02) and
                                    // (29.99,104.01) give southWest (29.99,104.00) and northEast
                                    // (30.01,104.02).
                                    if(southWest.getLongitude() == 0.0) {
                                        southWest = AMapUtil.convertToLatLonPoint(gcjLatLng);
                                        northEast = AMapUtil.convertToLatLonPoint(gcjLatLng);
                                    }else{
                                        southWest.setLatitude(Math.min(southWest.getLatitude(),gcjLatLng.latitude));
                                        southWest.setLongitude(Math.min(southWest.getLongitude(),gcjLatLng.longitude));
                                        northEast.setLatitude(Math.max(northEast.getLatitude(),gcjLatLng.latitude));
                                        northEast.setLongitude(Math.max(northEast.getLongitude(),gcjLatLng.longitude));
                                    }
                                }

                                PolygonOptions ooPolygon = new PolygonOptions();
                                ooPolygon.addAll(pts);
                                // The outline is 3 px wide; the fill's alpha byte 0x43 (67 of 255)
                                // lets the map show through.
                                ooPolygon.strokeWidth(3f);
                                ooPolygon.strokeColor(0xFF009966);
                                ooPolygon.fillColor(0x4300FF99);
                                fencePolygon = mAMap.addPolygon(ooPolygon);
                                LatLng SouthWest = AMapUtil.convertToLatLng(southWest);
                                LatLng NorthEast = AMapUtil.convertToLatLng(northEast);

                                //使用Handle发送消息，确认围栏和终点Marker已经显示出来了
                                Message msg = new Message();
                                // The bundle copies the box corners, while the handler works from
                                // the fields themselves through showFenceAndMarkerTogether.
                                msg.what = FENCE_READY;
                                Bundle bundle = new Bundle();
                                bundle.putDouble("southwestLat",southWest.getLatitude());
                                bundle.putDouble("southwestLng",southWest.getLongitude());
                                bundle.putDouble("northeastLat",northEast.getLatitude());
                                bundle.putDouble("northeastLng",northEast.getLongitude());
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);

                            } else if (list != null && !list.isEmpty()) {//是圆形围栏
                                // A one-point list is a circle: its centre is converted to GCJ-02,
                                // and iRadius gives the radius, which AMap circles take in metres.
                                WeilanPoint circleFenceInfo = list.get(0);
                                LatLng circleCenter = Utils.wgs84ToGcj02(new LatLng(circleFenceInfo.getLatitude(), circleFenceInfo.getLongitude()));
                                CircleOptions ooCircle = new CircleOptions();
                                ooCircle.center(circleCenter);
                                ooCircle.radius(circleFenceInfo.getIRadius());
                                ooCircle.strokeWidth(3f);
                                ooCircle.strokeColor(0xFF009966);
                                ooCircle.fillColor(0x4300FF99);
                                fenceCircle = mAMap.addCircle(ooCircle);

                                //使用Handle发送消息，确认围栏和终点Marker已经显示出来了
                                Message msg = new Message();
                                msg.what = FENCE_READY;
                                Bundle bundle = new Bundle();
                                // The box around a circle is a fixed 0.008 degrees each way from
                                // the centre whatever the radius, about 0.9 km north and south.
                                southWest.setLatitude(circleCenter.latitude - 0.008);
                                southWest.setLongitude(circleCenter.longitude - 0.008);
                                northEast.setLatitude(circleCenter.latitude + 0.008);
                                northEast.setLongitude(circleCenter.longitude + 0.008);
                                bundle.putDouble("southwestLat",southWest.getLatitude());
                                bundle.putDouble("southwestLng",southWest.getLongitude());
                                bundle.putDouble("northeastLat",northEast.getLatitude());
                                bundle.putDouble("northeastLng",northEast.getLongitude());
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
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
     * 方法必须重写
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
         // Returning false keeps AMap's default handling, which shows this marker's info window.
         return false;
    }

    //自定义infowindow窗口
    @Override
    public View getInfoWindow(Marker marker) {
        // The inflated layout becomes the whole info window, filled from the title and snippet set
        // in displayAlarm.
        View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_alarm_popinfo,null);
        TextView txtUserName = (TextView)popView.findViewById(R.id.txt_user_name);
        txtUserName.setText(marker.getTitle());

        TextView txtUserLocation = (TextView)popView.findViewById(R.id.txt_track_road_name);
        txtUserLocation.setText(marker.getSnippet());
        return popView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // AMap asks for contents only when getInfoWindow returns null, which it never does here.
        return null;
    }

    /**
     * 方法必须重写
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        mListener = onLocationChangedListener;
        // Location updates start only once; a later activate only swaps the listener.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            /*
             * 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
             */
            mAMapLocationManager.requestLocationUpdates("lbs", 2000, 10, this);
        }
    }
    /**
     * 方法必须重写
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            // Updates are removed before the proxy is destroyed, and the field is set to null so
            // the next activate builds a new one.
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        mAMapLocationManager = null;
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes that arrive after deactivate, when mListener is null, are ignored.
        if (mListener != null && aMapLocation != null) {
            mListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
            // The icon is turned to the camera's current bearing on each fix.
            float bearing = mAMap.getCameraPosition().bearing;
            mAMap.setMyLocationRotateAngle(bearing);//动态旋转定位蓝点的图标
        }
    }


    /**
     * Required by the listener interface; fixes reach this screen through the AMapLocation
     * overload above.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /*
     *开始监听Sensor，根据Sensor的变化来改变Marker的方向Start Listener the sensor, according to sensor changes to change the direction of the Marker
     */
    public void registerSensorListener() { mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);}

    /**
     * 取消Sensor的监听
     */
    public void unRegisterSensorListener () { mSensorManager.unregisterListener(this, mSensor);}

    /**
     * 位置改变的时候会调用改变Marker的方向
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings within 20 ms of the last applied one are dropped; lastTime advances only when
        // the icon actually turns, so rejected small changes do not reset the clock.
        if((System.currentTimeMillis() - lastTime)  < TIME_SENSOR ){return ; }//防止 Sensor 传感器 频繁响应，出现颤动的情况。

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // values[0] is the azimuth in degrees; the screen rotation is added and the sum
                // folded into -180..180, so 300 + 90 = 390 becomes 30, and 270 + 0 becomes -90.
                float x = event.values[0];
                x += getScreenRotationOnPhone(this);
                x %= 360.0F;
                if (x > 180.0F) {  x -= 360.0F; }
                else if (x < -180.0F) { x += 360.0F; }

                // Changes smaller than 3 degrees are ignored so the icon does not jitter.
                if (Math.abs(mAngle - x) < 3.0f) { return ;}

                mAngle = x;
                mAMap.setMyLocationRotateAngle(-mAngle);
                lastTime  = System.currentTimeMillis(); //更新响应时间
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     *获取屏幕旋转角度
     */
    public static int getScreenRotationOnPhone(Context context) {
        // Maps the display rotation to degrees that are added to the azimuth; 270 is returned as
        // -90, which is the same direction once folded into -180..180.
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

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
        // Any other rotation value counts as 0.
        return 0;
    }


    /***********************************************************************************
    *控件点击事件***********
    *
     */

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; only the two zoom ids are handled here.
        super.onClick(v);
        switch(v.getId()){
        case R.id.img_zoom_in:
            // Clicks made before the map loads are ignored.
            if(isMapLoaded){
                float currentZoom = mAMap.getCameraPosition().zoom;
                float targetZoom;
                // One level up, capped at the maximum: at 19.5 with a maximum of 20 the target is
                // 20 rather than 20.5, and the camera listener then matches it and disables this
                // button.
                if((currentZoom+1f) > mAMap.getMaxZoomLevel() ){ targetZoom = mAMap.getMaxZoomLevel(); }else{targetZoom = currentZoom+1f;}
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target,targetZoom));
            }
            break;
        case R.id.img_zoom_out:
            if(isMapLoaded){
                float currentZoom = mAMap.getCameraPosition().zoom;
                float targetZoom;
                // One level down, floored at the minimum, so zooming out from 3.4 with a minimum
                // of 3 lands exactly on 3.
                if( (currentZoom-1f) < mAMap.getMinZoomLevel() ){ targetZoom = mAMap.getMinZoomLevel(); }else{targetZoom = currentZoom-1f;}
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target,targetZoom));
            }
            break;
        default:
            break;
        }
    }
}
