/*
 * Shows one sign-in record as a marker on an AMap map, with its address and time underneath.
 * onCreate parses the SignInListItem from the "signInDetail" intent extra, sets up the map and
 * binds the two text views, and each onResume redraws the marker through displaySignIn.
 * displaySignIn replaces any earlier marker, places a new one at the record's coordinates
 * converted from WGS-84 to GCJ-02, and posts MARKER_READY so mHandler centres the camera on it at
 * zoom 18, at once or when the map finishes loading. The activity's lifecycle calls are forwarded
 * to the MapView, and the info window shows the marker's title and snippet.
 */
package com.melnevan.tianshui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.SignInListItem;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

public class SignInDetailActivity extends TopBannerActivity implements
        AMap.OnMarkerClickListener, AMap.InfoWindowAdapter {
    private static final int MARKER_READY = 0;
    private static final int FENCE_READY = 1;
    AMap mAMap;
    MapView mMapView = null;


    /**
     * Set by whichever map-loaded listener fires; mHandler reads it to decide whether the camera
     * can move now or must wait for loading.
     */
    private boolean isMapLoaded = false;
    private Marker markerTargetPoint;
    private GetMarkerIcon markerIconTarget;

    @InjectView(R.id.txt_alarm_detail)
    TextView txtAlarmDetail;

    @InjectView(R.id.txt_alarm_raise_time)
    TextView txtAlarmTime;

    SignInListItem signInDetail;

    /**
     * Created during activity construction, so it handles messages on the main thread, after
     * displaySignIn has returned.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MARKER_READY:
                    // Before loading completes, this replaces the listener from initMap, so the
                    // camera goes to the marker instead of the last stored location.
                    if (!isMapLoaded) {
                        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                            @Override
                            public void onMapLoaded() {
                                isMapLoaded = true;
                                mAMap.moveCamera(CameraUpdateFactory
                                        .newLatLngZoom(markerTargetPoint.getPosition(), 18));
                            }
                        });
                    } else {
                        mAMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(markerTargetPoint.getPosition(), 18));
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_sign_in_detail, R.string.title_activity_sign_in_detail);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        // The record comes only from the intent extra written by SignHistoryActivity; the map and
        // views are prepared here, and the marker is drawn later in onResume.
        signInDetail = JSONObject.parseObject(getIntent().getStringExtra("signInDetail"), SignInListItem.class);
        initMap(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
        displaySignIn(signInDetail);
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
        // Forwards map state so that mMapView.onCreate(savedInstanceState) in initMap can restore
        // it after recreation.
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
        txtAlarmDetail = (TextView) findViewById(R.id.txt_alarm_detail);
        txtAlarmTime = (TextView) findViewById(R.id.txt_alarm_raise_time);

    }

    private void initMap(Bundle savedInstanceState) {
        mMapView = (MapView) findViewById(R.id.AMapView);
        // Bundle initialize result information. When activity stop, save map’ state.
        mMapView.onCreate(savedInstanceState);
        // The location button, rotation gestures and zoom controls are turned off, and tapping the
        // map anywhere hides the marker's info window.
        if (mAMap == null) {
            mAMap = mMapView.getMap();
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            mAMap.getUiSettings().setRotateGesturesEnabled(false);
            mAMap.getUiSettings().setZoomControlsEnabled(false);
            mAMap.setOnMarkerClickListener(this);
            mAMap.setInfoWindowAdapter(this);
            mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    markerTargetPoint.hideInfoWindow();
                }
            });

            // Default load handling centres on the last stored location at zoom 18, if one exists;
            // the MARKER_READY handler replaces it when the map is not yet loaded.
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    if (PrefsUtils.getMyLastLocation() != null) {
                        mAMap.moveCamera(CameraUpdateFactory
                                .newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
                    }
                }
            });
        }
    }

    private void displaySignIn(SignInListItem item) {
        Drawable markerSmall;
        // Drawables without an intrinsic size report -1, so both sizes are raised to at least 1 to
        // keep Bitmap.createBitmap valid.
        markerSmall = getResources().getDrawable(R.drawable.marker_green_default);
        int markerWidth = markerSmall.getIntrinsicWidth();
        if (markerWidth <= 0) {
            markerWidth = 1;
        }
        int markerHeight = markerSmall.getIntrinsicHeight();
        if (markerHeight <= 0) {
            markerHeight = 1;
        }

        // onResume calls this method every time, so the previous marker is removed first to avoid
        // stacking duplicates on the map.
        if (markerTargetPoint != null) {
            if (markerTargetPoint.isInfoWindowShown())
                markerTargetPoint.hideInfoWindow();
            markerTargetPoint.remove();
            markerTargetPoint = null;
        }
        // The drawable is rendered into a bitmap of its own size, because the marker icon is built
        // from a bitmap.
        Bitmap bmMarker = Bitmap.createBitmap(markerWidth, markerHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvasMarker = new Canvas(bmMarker);
        markerSmall.setBounds(0, 0, canvasMarker.getWidth(),
                canvasMarker.getHeight());
        markerSmall.draw(canvasMarker);
        // The record's coordinates are converted from WGS-84 to GCJ-02, the system AMap draws in,
        // so the marker lines up with the map tiles.
        LatLng latLng = Utils
                .wgs84ToGcj02(new LatLng(item.getLat(), item.getLon()));
        // Anchor (0.5, 1.0) puts the bottom centre of the icon on the point; the title is the
        // current user's name, shown by getInfoWindow.
        MarkerOptions option = new MarkerOptions().anchor(0.5f, 1.0f)
                .position(latLng)
                .title(getMyInfo().getCName())
                .snippet(Utils.getLocation(item.getPosition()))
                .icon(BitmapDescriptorFactory.fromBitmap(bmMarker))
                .perspective(true).draggable(false);
        markerTargetPoint = mAMap.addMarker(option);
        // The camera move goes through mHandler rather than happening here, so it follows the
        // map-loaded state held in isMapLoaded.
        Message msg = new Message();
        msg.what = MARKER_READY;
        mHandler.sendMessage(msg);
        if (!TextUtils.isEmpty(getMyLoginInfo().getCAvatar())) {
            // The target is kept in a field because Picasso holds targets weakly, and the avatar
            // arrives after this method returns; it is loaded as a markerWidth square.
            markerIconTarget = new GetMarkerIcon(item.getId(), markerTargetPoint);
            Picasso.with(this)
                    .load(HomeClient.getImageUrl() + Utils.getLitAvatar(getMyLoginInfo().getCAvatar()))
                    .resize(markerWidth, markerWidth)
                    .transform(new AvatarTransformer(SignInDetailActivity.this, 5, "A"))
                    .into(markerIconTarget);
        }
        txtAlarmDetail.setText(item.getPosition() + getString(R.string.nearby));
        txtAlarmTime.setText(item.getCreated());
    }


    /**
     * get override avatar icon
     */
    private Bitmap getAvatarDrawable(int mType, Bitmap imgAvatar,
                                     String cGpsFlag) {
        // Builds a marker bitmap with the avatar clipped to a circle in the top square of the
        // marker image; a null avatar returns null. With a 40x60 marker the circle has radius 20
        // centred at (20,20), and the avatar is scaled to 40x40 and drawn at (0,0).
        Bitmap bmp = null;
        if (imgAvatar == null)
            return bmp;
        Drawable markerSmall;
        // cGpsFlag "A" selects the green marker image and any other value the red one; a null flag
        // would throw here.
        if (cGpsFlag.equals("A")) {
            markerSmall = getResources().getDrawable(R.drawable.marker_green_idle);
        } else {
            markerSmall = getResources().getDrawable(R.drawable.marker_red_idle);
        }
        Bitmap backMarker = ((BitmapDrawable) markerSmall).getBitmap();
        int backMarkerWidth = backMarker.getWidth();
        int backMarkerHeight = backMarker.getHeight();
        Bitmap bitmapAvatar = Bitmap.createScaledBitmap(imgAvatar, backMarkerWidth, backMarkerWidth, true);
        int bitmapAvatarWidth = bitmapAvatar.getWidth();
        int bitmapAvatarHeight = bitmapAvatar.getHeight();
        L.i("width:" + backMarkerWidth + "height:" + backMarkerHeight);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        bmp = Bitmap.createBitmap(backMarkerWidth, backMarkerHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawCircle(backMarkerWidth / 2, backMarkerWidth / 2, backMarkerWidth / 2, paint);
        // clip the avatar to the circle
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapAvatar, (backMarkerWidth - bitmapAvatarWidth) / 2, (backMarkerWidth - bitmapAvatarHeight) / 2, paint);

        // The marker image is then drawn over the avatar with normal blending, so its outline
        // frames the photo.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(backMarker, 0, 0, paint);
        if (mType != 5) { // draw the device indicator for types other than 5
            Bitmap indicator = ((BitmapDrawable) getResources().getDrawable(R.drawable.device_indicator)).getBitmap();
            int indicatorWidth = indicator.getWidth();
            int indicatorHeight = indicator.getHeight();
            // The indicator is centred horizontally, with its vertical centre at y = marker width;
            // for a 40-wide marker and a 10x8 indicator it is drawn at (15, 36).
            canvas.drawBitmap(indicator, (backMarkerWidth - indicatorWidth) / 2, backMarkerWidth - indicatorHeight / 2, paint);
        }
        return bmp;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker-click handling in place.
        return false;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated from the application context; the title and snippet set in displaySignIn fill
        // the two text views.
        View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_alarm_popinfo, null);
        TextView txtTitle = ((TextView) popView.findViewById(R.id.txt_user_name));
        txtTitle.setText(marker.getTitle());
        TextView txtSnippet = ((TextView) popView.findViewById(R.id.txt_track_road_name));
        txtSnippet.setText(marker.getSnippet());
        return popView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }


}
