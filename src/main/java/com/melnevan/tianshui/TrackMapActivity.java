/*
 * Shows one person's recorded track for one day on an AMap map, with a seek bar that replays it by
 * time of day. onCreate reads id, name and date from the intent into mCalendar, then sets up the
 * title bar, seek bar and map. onResume and a new pick in the date dialog both call getTrackList,
 * which draws a marker for each point and a line between each pair of neighbours, fits the camera
 * and sets the seek bar range from startValue to endValue. Moving the slider hides markers and
 * lines later than startValue plus the progress, and opens the info window of the last visible
 * marker. mTrackMarkers, mTrackLines, startValue and isMapLoaded are the state these paths share.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.android.volley.Response;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.TrackListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.AMapUtil;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class TrackMapActivity extends TopBannerActivity implements AMap.InfoWindowAdapter{
    @InjectView(R.id.seek_bar)
    DiscreteSeekBar seekBar;
    @InjectView(R.id.amap_view)
    MapView mMapView;
    @InjectView(R.id.img_zoom_in)
    ImageView imgZoomIn;
    @InjectView(R.id.img_zoom_out)
    ImageView imgZoomOut;
    AMap mAMap;
    UiSettings uiSettings;
    /**
     * Set only by the map-loaded callbacks; the seek bar listener and both zoom buttons do nothing
     * until it is true.
     */
    private boolean isMapLoaded;
    /**
     * The day on display; its date part feeds the title, the query date and the date handed to
     * TrackListActivity.
     */
    Calendar mCalendar = Calendar.getInstance();
    /**
     * Kept so the slider can show or hide them and a new day can remove them; each marker carries
     * its minute-of-day tag as its object.
     */
    List<Marker> mTrackMarkers = new ArrayList<Marker>();
    List<Polyline> mTrackLines = new ArrayList<Polyline>();
    String id;//要查看的id
    String name;
    /**
     * Minutes since midnight bounding the slider; progress 0 stands for startValue and the maximum
     * progress for endValue.
     */
    int startValue;
    int endValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setActivityView runs before super.onCreate and injection after it; initView and initMap
        // both use the injected fields.
        setActivityView(R.layout.activity_track_map, R.string.title_activity_track_map);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");

        // Only the day of this date is used, for the title and the query, and it also seeds the
        // date picker's first selection.
        String date = getIntent().getStringExtra("date");
        Date dt = Utils.getDate(date);
        mCalendar.setTime(dt);
        datePickerDialog = DatePickerDialog.newInstance(this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH), true);

        initView();
        initMap(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map view needs each lifecycle event passed on from the activity.
        if (mMapView != null) {
            mMapView.onResume();
        }
        // The track is fetched on every resume, not only on first creation, so coming back to the
        // screen reloads the shown day.
        getTrackList();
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
        // Stores the map view's own state in the bundle that initMap later hands back to
        // mMapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    private void initMap(Bundle savedInstanceState) {
        // The map view must get onCreate with the saved state before getMap is called.
        mMapView.onCreate(savedInstanceState);
        // Keeps the listeners from being registered a second time when mAMap is already set.
        if (mAMap == null) {
            mAMap = mMapView.getMap();

            uiSettings = mAMap.getUiSettings();// 实例化UiSettings类对象
            uiSettings.setScaleControlsEnabled(false);
            uiSettings.setRotateGesturesEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setZoomPosition(0);

            mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning false leaves the map's default handling of the marker click in
                    // place.
                    return false;
                }
            });

            mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on empty map closes any open track info window.
                    for (Marker m : mTrackMarkers) {
                        if (m.isInfoWindowShown()) {
                            m.hideInfoWindow();
                        }
                    }
                }
            });
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    // Until a track arrives the camera starts at the last stored location at zoom
                    // 18; getTrackList may replace this listener with one that fits the track
                    // instead.
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
                }
            });
            mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    // A button is disabled only when the zoom equals a limit exactly; at the
                    // maximum, zoom-in is greyed out and zoom-out stays enabled.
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
            mAMap.setInfoWindowAdapter(this);
        }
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
        // Title is the weekday text from Utils.getWeekOfDate, a space, then the day as MM-dd.
        Date dt = mCalendar.getTime();
        setTitle(Utils.getWeekOfDate(dt) + " " + Utils.getStringDate("MM-dd", dt));
        setTitltClick();
        showRightButton();
        setRightButtonImage(R.drawable.icon_track_list_toggle);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the list view of the same person and day, passing the date as
                // yyyy-MM-dd HH:mm:ss; this activity finishes rather than staying beneath it.
                Intent trackMap = new Intent(TrackMapActivity.this, TrackListActivity.class);
                trackMap.putExtra("id", id);
                trackMap.putExtra("name", name);
                trackMap.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", mCalendar.getTime()));
                startActivity(trackMap);
                finish();
                overridePendingTransition(R.anim.activity_toggle_open, R.anim.activity_toggle_close);
            }
        });

        showTriangle();


        seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public String transform(int value) {
                // Progress counts minutes from startValue: with startValue 480 and value 95,
                // realvalue is 575, hour 9, min 35, shown as "09:35".
                int realvalue = value + startValue;
                int hour = realvalue / 60;
                int min = realvalue - hour * 60;
                return String.format("%02d:%02d", hour, min);
            }
        });
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (!isMapLoaded) {
                    return;
                }
                Marker showInfoMarker = null;
                boolean isLastMarkerShow = false;
                Marker lastShowedMarker = null;
                // Markers tagged later than startValue plus progress are hidden. showInfoMarker
                // becomes the last visible marker before a hidden one, or the final marker if it
                // is visible; with tags 480, 500 and 530 and a threshold of 510, the 500 marker
                // opens its window.
                for (Marker marker : mTrackMarkers) {
                    int timeTag = (int) marker.getObject();
                    if (timeTag > startValue + value) {
                        marker.setVisible(false);
                        if (isLastMarkerShow) {
                            showInfoMarker = lastShowedMarker;
                            isLastMarkerShow = false;
                        }
                    } else {
                        marker.setVisible(true);
                        isLastMarkerShow = true;
                        lastShowedMarker = marker;
                    }
                }
                if (isLastMarkerShow) {
                    showInfoMarker = lastShowedMarker;
                }
                if (showInfoMarker != null) {//最后一个显示出的窗口始终显示
                    showInfoMarker.showInfoWindow();
                    // The camera recentres on that marker but keeps the current zoom.
                    float zoom = mAMap.getCameraPosition().zoom;
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(showInfoMarker.getPosition(), zoom));
                }
                for (Polyline polyline : mTrackLines) {
                    // Each line's zIndex holds the minute tag of its later endpoint, so a segment
                    // appears only once the slider reaches the point it leads to.
                    int zIndex = (int) polyline.getZIndex();
                    if (zIndex > startValue + value) {
                        polyline.setVisible(false);
                    } else {
                        polyline.setVisible(true);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_zoom_in:
                if (isMapLoaded) {
                    float currentZoom = mAMap.getCameraPosition().zoom;
                    // Steps in by one level, capped at the maximum: at 18.5 with a maximum of 19,
                    // the target is 19, not 19.5.
                    float targetLevel = currentZoom + 1 > mAMap.getMaxZoomLevel() ? mAMap.getMaxZoomLevel() : currentZoom
                            + 1;
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target, targetLevel));
                }
                break;
            case R.id.img_zoom_out:
                if (isMapLoaded) {
                    float currentZoom = mAMap.getCameraPosition().zoom;
                    // Steps out by one level, floored at the minimum zoom level in the same way.
                    float targetLevel = currentZoom - 1 < mAMap.getMinZoomLevel() ? mAMap.getMinZoomLevel() : currentZoom
                            - 1;
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target, targetLevel));
                }
                break;
            case R.id.rl_title_txt:
                // The isAdded check stops a second tap from showing the dialog while it is open;
                // the year range runs from 1904 to the current year, read at tap time.
                if (!datePickerDialog.isAdded()) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy");//设置日期格式
                    String year = df.format(new Date());
                    datePickerDialog.setYearRange(1904, Integer.parseInt(year));
                    datePickerDialog.show(getSupportFragmentManager(), "datepicker");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        super.onDateSet(datePickerDialog, year, month, day);
        // The picker's month is zero-based, so month index 2 becomes "03" in this yyyy-MM-dd
        // string.
        String Date1 = String.format("%04d-%02d-%02d", year, month + 1, day);
        Date date = new Date();
        // A day is refused when now is earlier than 00:00:01 on that day, so any future day is
        // refused and today is accepted.
        if (date.getTime() < Utils.getDate(Date1 + " 00:00:01").getTime()) {
            showInfoPopup(getString(R.string.pls_select_date_before_today), null);
        } else {
            // The time is set to 01:01:01; later code uses only the date part.
            mCalendar.set(year, month, day, 1, 1, 1);
            Date dt = Utils.getDate(Date1 + " 00:00:01");
            setTitle(Utils.getWeekOfDate(dt) + " " + Utils.getStringDate("MM-dd", mCalendar.getTime()));

            // Old lines and markers leave both the map and the lists before the new day is
            // fetched, so the slider never acts on another day's points.
            for (Polyline polyline : mTrackLines) {
                polyline.remove();
            }
            mTrackLines.clear();
            for (Marker marker : mTrackMarkers) {
                marker.remove();
            }
            mTrackMarkers.clear();

            getTrackList();
        }
    }

    private void getTrackList() {
        // Queries one person's track for the day held in mCalendar; all result handling happens in
        // the listener.
        ApiParams params = new ApiParams();
        params.put("id", id);
        params.put("queryDate", Utils.getStringDate("yyyy-MM-dd", mCalendar.getTime()));
        executeRequest("track/findHistoryTrackList.action", params, 2, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    // A state 1 response is acted on only when requestTime is later than
                    // getMyLoginTime(), and is otherwise dropped without a message. Code 100 shows
                    // a re-login notice, then after 2000 ms clears login info, opens LoginActivity
                    // and finishes.
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {//两秒后重新登录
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
                } else if (response.state == 2 && !TextUtils.isEmpty(response.result)) {

                    // State 2 with a non-empty result carries the track; the lists are emptied and
                    // the map cleared before anything is drawn.
                    SafeCloudApp.toast(response.message);
                    mTrackLines.clear();
                    mTrackMarkers.clear();
                    mAMap.clear();
                    List<TrackListItem> list = JSONArray.parseArray(response.result, TrackListItem.class);

                    Marker marker = null;
                    // Holds the previous point so each line joins point i to point i-1; its
                    // starting (0,0) is never drawn, since no line is added for i == 0.
                    LatLng lastLatLng = new LatLng(0, 0);

                    if (list != null && list.size() != 0) {
                        // Both corners start at the first point, and each later point only widens
                        // them.
                        LatLng gcj = Utils.wgs84ToGcj02(new LatLng(list.get(0).getILat(), list.get(0).getILon()));
                        LatLonPoint southWest = new LatLonPoint(gcj.latitude, gcj.longitude);
                        LatLonPoint northEast = new LatLonPoint(gcj.latitude, gcj.longitude);

                        for (int i = 0; i < list.size(); i++) {
                            // Each point goes through Utils.wgs84ToGcj02 before it is placed on
                            // the map.
                            gcj = Utils.wgs84ToGcj02(new LatLng(list.get(i).getILat(), list.get(i).getILon()));

                            TrackListItem item = list.get(i);
                            String time;
                            // The snippet is an HH:mm-HH:mm range when both start and end times
                            // exist, otherwise the receive time alone.
                            if (!TextUtils.isEmpty(item.getStartTime()) && !TextUtils.isEmpty(item.getEndTime())) {
                                time = Utils.getStringDate("HH:mm", item.getStartTime()) + "-" + Utils.getStringDate("HH:mm", item.getEndTime());
                            } else {
                                time = Utils.getStringDate("HH:mm", item.getDRcvTime());
                            }
                            // Points with no angle get the plain icon; points with an angle get
                            // the directional icon rotated by 180 minus the angle, so 90 gives 90
                            // and 0 gives 180.
                            if (item.getAngle() == null) {//无方向
                                marker = mAMap.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 0.5f)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_point))
                                        .snippet(time)
                                        .title(TextUtils.isEmpty(list.get(i).getCRoad()) ? "" : Utils.getLocation(list.get(i).getCRoad()))
                                        .position(new LatLng(gcj.latitude, gcj.longitude))
                                        .draggable(false));
                            } else {
                                marker = mAMap.addMarker(new MarkerOptions()
                                        .anchor(0.5f, 0.5f)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.track_point_direct))
                                        .snippet(time)
                                        .title(TextUtils.isEmpty(list.get(i).getCRoad()) ? "" : Utils.getLocation(list.get(i).getCRoad()))
                                        .position(new LatLng(gcj.latitude, gcj.longitude))
                                        .draggable(false));
                                marker.setRotateAngle(180 - Integer.parseInt(item.getAngle()));
                            }
                            // The marker's tag is its receive time in minutes, which
                            // onProgressChanged compares against the slider.
                            marker.setObject(getMinutes(list.get(i).getDRcvTime()));
                            mTrackMarkers.add(marker);

                            if (i > 0) {
                                Polyline line = mAMap.addPolyline(new PolylineOptions().
                                        add(new LatLng(gcj.latitude, gcj.longitude), lastLatLng).
                                        color(0xFF11CFFB).
                                        width(Utils.dp2px(TrackMapActivity.this, 6)).
                                        zIndex(getMinutes(list.get(i).getDRcvTime())));
                                // Lines share the marker's minute tag through zIndex, so they hide
                                // and show in step with the markers.
                                mTrackLines.add(line);

                                southWest.setLatitude(Math.min(southWest.getLatitude(), gcj.latitude));
                                southWest.setLongitude(Math.min(southWest.getLongitude(), gcj.longitude));
                                northEast.setLatitude(Math.max(northEast.getLatitude(), gcj.latitude));
                                northEast.setLongitude(Math.max(northEast.getLongitude(), gcj.longitude));
                            }

                            // The camera is refit after every point. If the bounds span both
                            // latitude and longitude it fits them with no padding; a single point,
                            // or points sharing a latitude or a longitude, instead zoom to the
                            // maximum level on the south-west corner.
                            if (isMapLoaded) {
                                if (southWest.getLongitude() != northEast.getLongitude() && southWest.getLatitude() != northEast.getLatitude()) {
                                    mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(AMapUtil.convertToLatLng(southWest), AMapUtil.convertToLatLng(northEast)), 0));
                                } else {
                                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(AMapUtil.convertToLatLng(southWest), mAMap.getMaxZoomLevel()));
                                }
                            } else {
                                // Before the map loads, this replaces the listener set in initMap,
                                // so the first load fits the track rather than the stored
                                // location. Each pass replaces it again, and the listener kept
                                // reads the corner objects when the map loads.
                                if (southWest.getLongitude() != northEast.getLongitude() && southWest.getLatitude() != northEast.getLatitude()) {
                                    mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                                        @Override
                                        public void onMapLoaded() {
                                            isMapLoaded = true;
                                            mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                                    new LatLngBounds(AMapUtil.convertToLatLng(southWest),
                                                            AMapUtil.convertToLatLng(northEast)), 0));
                                        }
                                    });
                                } else {
                                    mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                                        @Override
                                        public void onMapLoaded() {
                                            isMapLoaded = true;
                                            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                                    AMapUtil.convertToLatLng(southWest), mAMap.getMaxZoomLevel()));
                                        }
                                    });
                                }
                            }
                            lastLatLng = new LatLng(gcj.latitude, gcj.longitude);
                        }

                        // With one item the range runs from its start time to its end time; with
                        // two, from the first start to the second end. With three or more it runs
                        // from the first item's end to the last item's end. Any missing time falls
                        // back to the receive time.
                        if (list.size() == 1) {
                            startValue = getMinutes(list.get(0).getStartTime() == null ? list.get(0).getDRcvTime() : list.get(0).getStartTime());
                            endValue = getMinutes(list.get(0).getEndTime() == null ? list.get(0).getDRcvTime() : list.get(0).getEndTime());
                        } else if (list.size() == 2) {
                            startValue = getMinutes(list.get(0).getStartTime() == null ? list.get(0).getDRcvTime() : list.get(0).getStartTime());
                            endValue = getMinutes(list.get(1).getEndTime() == null ? list.get(1).getDRcvTime() : list.get(1).getEndTime());
                        } else {
                            startValue = getMinutes(list.get(0).getEndTime() == null ? list.get(0).getDRcvTime() : list.get(0).getEndTime());
                            endValue = getMinutes(list.get(list.size() - 1).getEndTime() == null ? list.get(list.size() - 1).getDRcvTime() : list.get(list.size() - 1).getEndTime());
                        }
                        // Progress starts at the maximum, so the whole track shows first.
                        seekBar.setMax(endValue - startValue);
                        seekBar.setProgress(seekBar.getMax());
                    } else {
                        // An empty day gives a message with "xx" replaced by the word for "you"
                        // when the id is the signed-in user's, otherwise by the person's name.
                        if (id.equals(getMyInfo().getId())) {
                            showInfoPopup(getString(R.string.you_dont_have_track_this_day).replace("xx", getString(R.string.you)), null);
                        } else {
                            showInfoPopup(getString(R.string.you_dont_have_track_this_day).replace("xx", name), null);
                        }
                    }
                } else {
                    // Any other state, or state 2 with an empty result, just shows the server
                    // message.
                    showInfoPopup(response.message, null);
                }
            }
        });
    }

    /**
     * Converts a time string to minutes since midnight, so "14:05" gives 14 * 60 + 5 = 845; an
     * empty or null string gives 0.
     */
    private int getMinutes(String time) {
        int res = 0;
        if (!TextUtils.isEmpty(time)) {
            String HH = Utils.getStringDate("HH", time);
            String mm = Utils.getStringDate("mm", time);
            res = Integer.parseInt(HH) * 60 + Integer.parseInt(mm);
        }
        return res;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Builds the whole info window: road name from the marker title, time range from its
        // snippet.
        View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_track_popinfo, null);
        TextView txtRoad = (TextView) popView.findViewById(R.id.txt_track_road_name);
        txtRoad.setText(marker.getTitle());
        TextView txtTime = (TextView) popView.findViewById(R.id.txt_track_road_time);
        txtTime.setText(marker.getSnippet());
        return popView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Returns null because getInfoWindow already supplies the full window.
        return null;
    }

}
