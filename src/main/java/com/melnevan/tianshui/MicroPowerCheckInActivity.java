/*
 * Lets the current user check in at a point given by the caller, shown as a marker on an AMap map.
 * The caller passes a user id, address, name, type and a GCJ-02 latitude and longitude. That point
 * is converted once to WGS-84 for the upload, while the GCJ-02 point is used for display. Each
 * resume rebuilds the marker, and when the user has an avatar a Picasso load is aimed at the
 * marker. Tapping the check-in text checks the visitor state and the address, then uploads the
 * position and typed address. On success, the screen closes from the popup.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * 微格公众签到页面
 *
 */
public class MicroPowerCheckInActivity extends TopBannerActivity implements AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {

    /**
     * MapView needs the activity's lifecycle calls; onResume, onPause and onDestroy forward them
     * after a null check.
     */
    MapView mMapView = null;
    AMap mAMap;
    /**
     * showLocation removes the old marker before adding a new one, so this code keeps at most one
     * on the map.
     */
    private Marker markerTargetPoint;
    /**
     * Held in a field so the Picasso target stays strongly referenced while the avatar loads,
     * since Picasso keeps only a weak reference to targets.
     */
    private GetMarkerIcon markerIconTarget;
    private LatLng gcjLatLng; //gcj02坐标系的经纬度
    private LatLng wgsLatLng; //对应的84坐标系的经纬度
    /**
     * Set by the first map-loaded listener to run; it decides whether showLocation can move the
     * camera at once.
     */
    private boolean isMapReady;
    private EditText edtAddress;
    private TextView txtCheckIn;
    String userId;
    String address;
    String name;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_check_in,R.string.title_activity_check_in);
        super.onCreate(savedInstanceState);
        userId = getIntent().getStringExtra("userId");
        address = getIntent().getStringExtra("address");
        name = getIntent().getStringExtra("name");
        type = getIntent().getStringExtra("type");
        // Missing extras default to 0, which gives the point (0, 0).
        gcjLatLng = new LatLng(getIntent().getDoubleExtra("latitude", 0),getIntent().getDoubleExtra("longitude",0));
        // The WGS-84 copy is used only in the upload; the marker and camera use gcjLatLng.
        wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
        // The map must exist before onResume calls showLocation, which uses mAMap.
        initMap(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mMapView != null){mMapView.onResume();}
        // Runs on every resume, so the marker is rebuilt each time the screen comes back to the
        // front.
        showLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mMapView != null){mMapView.onPause();}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mMapView != null){mMapView.onDestroy();}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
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
        // The caller's name extra replaces the title set in onCreate.
        setTitle(name);

        edtAddress = (EditText)findViewById(R.id.edt_address);
        txtCheckIn = (TextView)findViewById(R.id.txt_check_in);
        if(!TextUtils.isEmpty(address)){
            edtAddress.setText(getString(R.string.check_in,address));
        }
        edtAddress.setText(address);
        txtCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled while a check-in runs. The visitor branch and the empty-address branch
                // enable it again at once. The request branch enables it in both its response and
                // error listeners.
                txtCheckIn.setEnabled(false);
                // Visitors cannot check in. They get a two-button prompt whose confirm button
                // opens VisitorCompleteActivity.
                if(isVisitor()){ // validate and complete visitor info
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                    txtCheckIn.setEnabled(true);
                }else{
                    // The typed text is what gets checked and sent here, not the address extra.
                    String address = edtAddress.getText().toString();
                    if(TextUtils.isEmpty(address)){ //validate address
                        showInfoPopup(getString(R.string.pls_input_addr),null);
                        txtCheckIn.setEnabled(true);
                    }else{ //send checkin info
                        Utils.hideInput(activity);
                        showProgressPopup();
                        // Sends the WGS-84 longitude and latitude as strings and sos "2". The
                        // content is the user's name and the typed address joined by the maohao
                        // string. It also sends the type extra, and the userId extra as optId.
                        executeRequest("track/uploadClientPositioning.action",
                                new ApiParams().with("lon", wgsLatLng.longitude + "")
                                        .with("lat", wgsLatLng.latitude + "")
                                        .with("sos","2")
                                        .with("content",getMyInfo().getCName()+getString(R.string.maohao)+edtAddress.getText().toString())
                                        .with("type",type)
                                        .with("optId",userId)
                                , CacheType.NO_CACHE, new Response.Listener<APIResult>() {
                                    @Override
                                    public void onResponse(APIResult response) {
                                        txtCheckIn.setEnabled(true);
                                        hideProgressPopup();
                                        if (response == null) {
                                            showInfoPopup(getString(R.string.data_null), null);
                                        } else if (response.state == 1) {
                                            if (requestTime > getMyLoginTime()) {
                                                if (response.code == 100) {
                                                    showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // clear login info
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
                                        } else if (response.state == 2 || response.state == 0) {
                                            // States 2 and 0 count as success; the popup's button
                                            // hides it and closes the screen.
                                            showInfoPopup(getString(R.string.send_succeed), null, new View.OnClickListener() {
                                                @Override public void onClick(View v) {
                                                    hideInfoPopup();
                                                    finish();
                                                }
                                            },false);
                                        } else {
                                            showInfoPopup(getString(R.string.data_null), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Errors are logged and the UI reset, with no message
                                        // shown.
                                        L.handleException(error);
                                        hideProgressPopup();
                                        txtCheckIn.setEnabled(true);
                                    }
                                });
                    }
                }
            }
        });
    }

    private void initMap(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.AMapView);
        mMapView.onCreate(savedInstanceState);
        // Settings and listeners are installed only while mAMap is still null.
        if (mAMap == null) {
            mAMap = mMapView.getMap();// get the instance
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            mAMap.getUiSettings().setRotateGesturesEnabled(false);
            mAMap.setOnMarkerClickListener(MicroPowerCheckInActivity.this);
            mAMap.setInfoWindowAdapter(MicroPowerCheckInActivity.this);
            mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping anywhere on the map hides the marker's info window.
                    markerTargetPoint.hideInfoWindow();
                }
            });
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    // On the first load the camera jumps to the last stored location at zoom 18,
                    // if one is saved; isMapReady stops later loads from repeating it.
                    if (isMapReady == false) {
                        isMapReady = true;
                        if (PrefsUtils.getMyLastLocation() != null) {
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws the default marker drawable into a bitmap and places it at gcjLatLng, titled with the
     * user's name and with the address as snippet. The camera then moves there, or waits for the
     * map to load.
     */
    private void showLocation(){
        // Show drawable marker at first
        final Drawable markerDrawable = getResources().getDrawable(R.drawable.marker_green_default);
        int width = markerDrawable.getIntrinsicWidth();
        // Clamped to at least 1 because getIntrinsicWidth returns -1 for drawables without a size,
        // and Bitmap.createBitmap throws for sizes of zero or below.
        width = width<=0 ? 1: width;
        int height = markerDrawable.getIntrinsicHeight();
        height = height<=0 ? 1: height;
        // remove previous Marker
        if (markerTargetPoint != null) {
            if (markerTargetPoint.isInfoWindowShown()) {
                markerTargetPoint.hideInfoWindow();
            }
            markerTargetPoint.remove();
            markerTargetPoint = null;
        }
        // generate marker
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scales the drawable to fill the whole bitmap.
        markerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        markerDrawable.draw(canvas);
        // Anchor (0.5, 1.0) puts the icon's bottom centre on the point.
        MarkerOptions myMarkerOption = new MarkerOptions().anchor(0.5f,1.0f)
                                                .position(gcjLatLng)
                                                .title(getMyInfo().getCName())
                                                .snippet(address)
                                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                                .perspective(true)
                                                .draggable(false);
        markerTargetPoint = mAMap.addMarker(myMarkerOption);
        // Once the map has loaded, the camera moves at once. Otherwise a new load listener
        // replaces the one from initMap and centres on the marker, but only when a last location
        // is saved.
        if (isMapReady) {
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
        } else {
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    if (isMapReady == false) {
                        isMapReady = true;
                        if (PrefsUtils.getMyLastLocation() != null) {
                            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markerTargetPoint.getPosition(), 18));
                        }
                    }
                }
            });
        }
        // replace the marker icon with the user's avatar once it is loaded
        if (!TextUtils.isEmpty(getMyInfo().getCAvatar())) {
            // The avatar is requested at the marker's width for both sides, e.g. a pin 48 px wide
            // asks for 48 by 48. GetMarkerIcon receives the user id and the new marker.
            markerIconTarget = new GetMarkerIcon(getMyInfo().getId(), markerTargetPoint);
            Picasso.with(this)
                    .load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(), width, width))
                    .transform(new AvatarTransformer(this, 5, "A"))
                    .into(markerIconTarget);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker-click behaviour in place.
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Builds the whole info window from the popinfo layout, filled with the marker's title and
        // snippet.
        View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_alarm_popinfo, null);
        ((TextView) popView.findViewById(R.id.txt_user_name)).setText(marker.getTitle());
        ((TextView) popView.findViewById(R.id.txt_track_road_name)).setText(marker.getSnippet());
        return popView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // A null here has no effect, since getInfoWindow always returns a view and takes priority.
        return null;
    }

}
