/*
 * Shows one person's position on an AMap map with a custom marker, an info window holding name and
 * address, and two zoom buttons. onCreate reads userId, address and coordinates from the intent
 * and configures the map. Every onResume rebuilds the marker in showLocation, which uses the
 * person's cached avatar as the icon when one exists. isMapReady gates the zoom clicks and decides
 * whether the camera moves at once or after the map's first load. Each lifecycle callback is
 * forwarded to mMapView.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

public class AMapDisplayActivity extends TopBannerActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

    @InjectView(R.id.img_zoom_in)
    ImageView imgZoomIn;
    @InjectView(R.id.img_zoom_out)
    ImageView imgZoomOut;

    //地图控件
    MapView mMapView = null;
    AMap mAMap;
    String address,userId;
    //目标点
    private Marker markerTargetPoint;
    private GetMarkerIcon markerIconTarget;
    private LatLng wgsLatLng;

    private Context mContext;
    private boolean isMapReady=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_amap_display_activity,R.string.title_activity_amap_display_activity);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        // userId needs at least four characters, because showLocation uses its substring from
        // index 4 as the cache key.
        userId = getIntent().getStringExtra("userId");
        address = getIntent().getStringExtra("address");
        // Missing extras default to 0, giving the point 0,0.
        wgsLatLng=new LatLng(getIntent().getDoubleExtra("latitude",0),getIntent().getDoubleExtra("longitude",0));
        mContext=this;

        initMap(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }

        // Runs on every resume and replaces any earlier marker, so the cached user info is read
        // again each time.
        showLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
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
        // mMapView has no null check here; it is set in initMap during onCreate.
        mMapView.onSaveInstanceState(outState);
    }


    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void initMap(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.AMapView);
        mMapView.onCreate(savedInstanceState);
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            mAMap.getUiSettings().setRotateGesturesEnabled(false);
            mAMap.getUiSettings().setZoomControlsEnabled(false);

            //监听地图上標點的點擊事件
            mAMap.setOnMarkerClickListener(this);

            //设置信息窗口适配器
            mAMap.setInfoWindowAdapter(this);

            //添加地图点击监听，点击地图时隐藏信息窗口
            mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng arg0) {
                    // Relies on markerTargetPoint existing; it is created by showLocation in
                    // onResume, which follows onCreate.
                    markerTargetPoint.hideInfoWindow();
                }
            });


            //地图加载完成后移动到上次位置
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // The flag makes this camera move happen only on the first load; from then on
                    // it also enables the zoom clicks and the immediate camera moves in
                    // showLocation.
                    if (!isMapReady) {
                        isMapReady = true;
                        if (PrefsUtils.getMyLastLocation() != null) {
                            // Moves to the stored last location at zoom 18; with none stored, the
                            // camera stays put.
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18f));
                        }
                    }
                }
            });

            //监听缩放变化事件
            mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    // Compares floats exactly, so a button is disabled only when the zoom sits
                    // exactly on a limit. The clamped steps in onClick land exactly on a limit.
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

        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_zoom_in:
                if (isMapReady) {
                    // Steps one level and clamps: at zoom 18.5 with a maximum of 19, 19.5 is too
                    // high, so 19 is used.
                    float mapZoom=mAMap.getCameraPosition().zoom;
                    if(mapZoom + 1 > mAMap.getMaxZoomLevel()){
                        mapZoom = mAMap.getMaxZoomLevel();
                    } else{
                        mapZoom = mapZoom + 1;
                    }
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target,mapZoom));
                }
                break;
            case R.id.img_zoom_out:
                if (isMapReady) {
                    float mapZoom = mAMap.getCameraPosition().zoom;
                    // The same clamp downward, keeping the current centre as the target.
                    mapZoom = mapZoom - 1 < mAMap.getMinZoomLevel() ? mAMap.getMinZoomLevel() :mapZoom - 1;
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target,mapZoom));
                }
                break;
        }
    }

    /**
     * 繪製目標點
     */
    private void showLocation() {
        //目標點圖標繪製
        Drawable targetIcon = getResources().getDrawable(R.drawable.marker_green_default);
        // Cache key: userId without its first four characters, upper-cased; for example, abcd12ef
        // gives 12EF.
        CacheUserInfo cacheUserInfo = FileCache.getCacheUserInfo(userId.substring(4).toUpperCase());

        //显示坐标图片的宽度
        int icon_width = targetIcon.getIntrinsicWidth();

        // Bitmap.createBitmap rejects sizes of zero or less, and a drawable without an intrinsic
        // size reports -1, so such a drawable is drawn into a 1x1 bitmap.
        if (icon_width <= 0) {
            icon_width = 1;
        }
        //显示坐标图片的高度
        int icon_height = targetIcon.getIntrinsicHeight();
        if (icon_height <= 0) {
            icon_height = 1;
        }
        //原有目标点清除
        if (markerTargetPoint != null) {
            // The old marker and its info window go away before a new one is added, so repeated
            // resumes don't stack markers.
            if (markerTargetPoint.isInfoWindowShown())
                markerTargetPoint.hideInfoWindow();
            markerTargetPoint.remove();
            markerTargetPoint = null;
        }
        //转换新建图层为Canvas
        Bitmap bitmapTargetSign = Bitmap.createBitmap(icon_width, icon_height, Bitmap.Config.ARGB_8888);
        Canvas canvasTarget = new Canvas(bitmapTargetSign);
        //开始绘制目标点
        targetIcon.setBounds(0, 0, canvasTarget.getWidth(), canvasTarget.getHeight());
        targetIcon.draw(canvasTarget);
        LatLng currentLocation= Utils.wgs84ToGcj02(wgsLatLng);

        //为目标点创建页面信息
        MarkerOptions mo = new MarkerOptions()
                .anchor(0.5f, 1)
                .position(currentLocation)
                .title(cacheUserInfo.getCName())
                .snippet(address)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmapTargetSign))
                .perspective(true).draggable(false);
        // With the anchor at (0.5, 1), the icon's bottom centre sits on the point; title and
        // snippet feed getInfoWindow.
        markerTargetPoint = mAMap.addMarker(mo);
        // If the map has loaded, the camera jumps straight to the marker. Otherwise the load
        // listener is replaced by one that centres on the marker when loading finishes.
        if(isMapReady){
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation , 18));
        }else{
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    if (!isMapReady) {
                        isMapReady = true;
                        // The camera moves to the marker, but only when PrefsUtils holds a last
                        // location.
                        if (PrefsUtils.getMyLastLocation() != null) {
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerTargetPoint.getPosition(), 18f));
                        }
                    }
                }
            });
        }

        // Only with a cached avatar: it is loaded as a square of icon_width, center-cropped,
        // passed through AvatarTransformer and delivered to GetMarkerIcon with the marker.
        // markerIconTarget is kept in a field because Picasso holds its targets weakly.
        if (!TextUtils.isEmpty(cacheUserInfo.getCAvatar())) {
            markerIconTarget = new GetMarkerIcon(cacheUserInfo.getId(), markerTargetPoint);
            Picasso.with(this)
                    .load(HomeClient.getImageUrl() + Utils.addLitSuffix(cacheUserInfo.getCAvatar(), icon_width, icon_width))
                    .resize(icon_width, icon_width)
                    .centerCrop()
                    .transform(new AvatarTransformer(AMapDisplayActivity.this, 5, "A"))
                    .into(markerIconTarget);
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker-click handling.
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated fresh with the application context on every call. Because this returns a view,
        // getInfoContents is never consulted.
        View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_alarm_popinfo, null);
        //配置用户名和路段名
        TextView txt = (TextView) popView.findViewById(R.id.txt_user_name);
        txt.setText(marker.getTitle());
        txt = (TextView) popView.findViewById(R.id.txt_track_road_name);
        txt.setText(marker.getSnippet());
        return popView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
