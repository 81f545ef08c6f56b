/*
 * Shows one smart fence as a polygon on an AMap map, with its address and creation time above it.
 * onCreate reads the fence identifiers from the Intent, sets up the map, fills the text views,
 * then requests the fence points. A successful response is parsed into points, drawn as a polygon,
 * and the camera is fitted to their bounding box once the map has loaded. Tapping the title opens
 * a drop-down list of fences. Picking one replaces the fence fields and repeats the request.
 * Custom zoom buttons step the zoom by one level and are enabled or disabled from the camera's
 * final zoom.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.services.core.LatLonPoint;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.FenceListPopAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.FenceListItem;
import com.melnevan.tianshui.model.WeilanPoint;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.AMapUtil;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示智能围栏
 */
public class SmartFenceMapActivity extends TopBannerActivity {

    /**
     * Although the field is named txtAddress, it is bound to the fence-name view and is given the
     * address text; the fence name goes into the title instead.
     */
    @InjectView(R.id.txt_fence_name)
    TextView txtAddress;
    @InjectView(R.id.txt_fence_create_time)
    TextView txtFenceCreateTime;
    @InjectView(R.id.map_view)
    MapView mMapView;
    /**
     * Obtained from mMapView in initMap and null before that, so anything that draws or moves the
     * camera must run after initMap.
     */
    AMap mAMap;
    @InjectView(R.id.img_zoom_in)
    ImageView imgZoomIn;
    @InjectView(R.id.img_zoom_out)
    ImageView imgZoomOut;

    /**
     * id is sent unchanged with every detail request, while fenceId, fenceName, createTime and
     * address are overwritten when another fence is chosen from the popup.
     */
    String id;
    String fenceId;
    String fenceName;
    String createTime;
    String address;
    private PopupWindow mpopupFenceList;
    /**
     * Set when the back key closes the fence popup. onKeyUp then consumes the next key release and
     * clears the flag.
     */
    private boolean isOpPopup;
    private FenceListPopAdapter mPopAdapter;
    /**
     * Set by whichever load listener runs first. It decides whether displayOnMap can animate the
     * camera at once or must wait, and zoom clicks are ignored until it is true.
     */
    private boolean isMapLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.inject runs only after super.onCreate, and initMap needs the injected
        // mMapView, so these steps must stay in this order.
        setActivityView(R.layout.activity_show_smart_fence, R.string.title_activity_show_smart_fence);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        id = getIntent().getStringExtra("id");
        fenceId = getIntent().getStringExtra("fenceId");
        fenceName = getIntent().getStringExtra("fenceName");
        createTime = getIntent().getStringExtra("createTime");
        address = getIntent().getStringExtra("address");

        // initMap comes before initView because initView starts loadData, whose response path uses
        // mAMap.
        initMap(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs the activity lifecycle forwarded to it. The null checks cover the case
        // where injection never ran.
        if (mMapView != null) {
            mMapView.onResume();
        }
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards the bundle so MapView can restore its own state when onCreate passes it back to
        // initMap.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState);
        // The persistable bundle is not used here; only outState goes to the superclass and the
        // map.
        mMapView.onSaveInstanceState(outState);
    }

    private void initMap(Bundle savedInstanceState) {
        // MapView.onCreate must run before getMap, or the map has no state to return.
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        // The built-in zoom controls are turned off because imgZoomIn and imgZoomOut in onClick
        // take their place.
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                isMapLoaded = true;
                // When no fence has been drawn yet, the first load centres on
                // PrefsUtils.getMyLastLocation at the highest zoom level.
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), mAMap.getMaxZoomLevel()));
            }
        });
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // The zoom is compared exactly with the limits. For example, reaching the maximum
                // disables zoom-in, reaching the minimum disables zoom-out, and any other level
                // enables both.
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

    private void initView() {
        setTitle(fenceName);
        setTitltClick();
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The address goes through Utils.getLocation before display, and the creation time is
        // appended to the created_at string.
        txtAddress.setText(Utils.getLocation(address));
        txtFenceCreateTime.setText(getString(R.string.created_at) + createTime);

        loadData(id, fenceId);
    }

    private void loadData(String id, String fenceId) {
        ApiParams params = new ApiParams();
        params.put("id", id);
        params.put("fenceId", fenceId);
        // Posts the same id and the current fenceId to the fence detail action. The response is
        // handled on the listener below.
        executeRequest("fence/findDetailFenceById.action", params, -1, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult result) {
                if (result == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                    return;
                }
                // State 0 means no data, 1 means an error, and 2 means success. Any other state is
                // also treated as no data.
                if (result.state == 0) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (result.state == 1) {
                    // 仅处理登录之后发出的请求
                    if (requestTime > getMyLoginTime()) {
                        if (result.code == 100) {
                            // 请重新登录
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            // Waits 2000 ms so the relogin message can be read, then clears login
                            // info, opens LoginActivity and finishes this screen.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(result.message, null);
                        }
                    }
                } else if (result.state == 2) {
                    // An empty result string with state 2 is reported as no data rather than
                    // parsed.
                    if (!TextUtils.isEmpty(result.result)) {
                        SafeCloudApp.toast(result.message);
                        displayOnMap(result.result);
                    } else {
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });
    }

    private void displayOnMap(String result) {
        // Parses the JSON array into points. Each point is passed through Utils.wgs84ToGcj02, and
        // the converted coordinates are used both for the polygon and for the bounding box.
        List<WeilanPoint> list = JSONArray.parseArray(result, WeilanPoint.class);
        List<LatLng> pts = new ArrayList<>();
        LatLonPoint southWest = new LatLonPoint(0, 0);
        LatLonPoint northEast = new LatLonPoint(0, 0);
        for (WeilanPoint wgsPoint : list) {
            LatLng gcjLatLng = Utils.wgs84ToGcj02(new LatLng(wgsPoint.getLatitude(), wgsPoint.getLongitude()));
            pts.add(gcjLatLng);
            // A longitude of 0 on southWest marks that no point has been seen yet, so the first
            // point seeds both corners. Later points widen the box; for example, (30.1, 120.2)
            // then (30.3, 120.0) gives a south-west corner of (30.1, 120.0) and a north-east
            // corner of (30.3, 120.2).
            if (southWest.getLongitude() == 0) {
                southWest = AMapUtil.convertToLatLonPoint(gcjLatLng);
                northEast = AMapUtil.convertToLatLonPoint(gcjLatLng);
            } else {
                southWest.setLatitude(Math.min(southWest.getLatitude(), gcjLatLng.latitude));
                southWest.setLongitude(Math.min(southWest.getLongitude(), gcjLatLng.longitude));
                northEast.setLatitude(Math.max(northEast.getLatitude(), gcjLatLng.latitude));
                northEast.setLongitude(Math.max(northEast.getLongitude(), gcjLatLng.longitude));
            }
        }
        // Removes the previous fence so only one polygon shows after switching fences.
        mAMap.clear();
        // Draws the polygon with a 3 px stroke, an opaque green stroke colour and a translucent
        // fill.
        PolygonOptions ooPolygon = new PolygonOptions().addAll(pts).
                strokeWidth(3f).strokeColor(0xff009966).fillColor(0x4300ff99);
        mAMap.addPolygon(ooPolygon);
        final LatLng SouthWest = AMapUtil.convertToLatLng(southWest);
        final LatLng NorthEast = AMapUtil.convertToLatLng(northEast);
        // The bounds animation runs with 10 px padding, either at once or from a load listener set
        // here if the map has not finished loading.
        if (isMapLoaded) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(SouthWest, NorthEast), 10));
        } else {
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(SouthWest, NorthEast), 10));
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_zoom_in:
                // Raises the zoom by one level but caps it at the maximum; with a maximum of 19, a
                // zoom of 18.5 goes to 19, not 19.5. The camera keeps its current target.
                if (isMapLoaded) {
                    float z = mAMap.getCameraPosition().zoom;
                    if (z + 1 > mAMap.getMaxZoomLevel()) {
                        z = mAMap.getMaxZoomLevel();
                    } else {
                        z += 1;
                    }
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target, z));
                }
                break;
            case R.id.img_zoom_out:
                // Lowers the zoom by one level with the same kind of floor at the minimum zoom
                // level.
                if (isMapLoaded) {
                    float z = mAMap.getCameraPosition().zoom;
                    if (z - 1 < mAMap.getMinZoomLevel()) {
                        z = mAMap.getMinZoomLevel();
                    } else {
                        z -= 1;
                    }
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mAMap.getCameraPosition().target, z));
                }
                break;
            // A click on the title toggles the fence popup, closing it if it is open and otherwise
            // building a new one.
            case R.id.rl_title_txt:
                if (mpopupFenceList != null && mpopupFenceList.isShowing()) {
                    mpopupFenceList.dismiss();
                } else {
                    showFenceList();
                }
                break;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Swallows the key release that follows a back press which closed the popup, so only that
        // release is kept from the base class.
        if (isOpPopup) {
            isOpPopup = !isOpPopup;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showFenceList() {
        View view = View.inflate(this, R.layout.popup_fence_list, null);
        ListView lst = (ListView) view.findViewById(R.id.lv_fence);
        // A new adapter is built over the list held in SmartFenceListActivity.mFenceList each time
        // the popup opens.
        mPopAdapter = new FenceListPopAdapter(this, SmartFenceListActivity.mFenceList);
        lst.setAdapter(mPopAdapter);
        lst.setDividerHeight(0);
        // Marks the first entry whose id equals the current fenceId as selected. If none matches,
        // nothing is selected.
        for (int i = 0; i < SmartFenceListActivity.mFenceList.size(); i++) {
            if (SmartFenceListActivity.mFenceList.get(i).getId().equals(fenceId)) {
                mPopAdapter.setSeleted(i);
                break;
            }
        }
        // Choosing a fence dismisses the popup, clears the map, copies the item's id, name, time
        // and address into the fields, updates the title and texts, and requests that fence's
        // points with the unchanged id.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mpopupFenceList.dismiss();
                FenceListItem fli = (FenceListItem) adapterView.getAdapter().getItem(i);
                if (fli != null) {
                    mAMap.clear();
                    fenceId = fli.getId();
                    fenceName = fli.getCName();
                    createTime = fli.getCreateTime();
                    address = fli.getAddress();
                    setTitle(fenceName);
                    txtAddress.setText(Utils.getLocation(address));
                    txtFenceCreateTime.setText(getString(R.string.created_at) + createTime);
                    loadData(id, fenceId);
                }
            }
        });

        // A tap on the popup's root view, outside the list items, closes it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mpopupFenceList.dismiss();
            }
        });
        View layout = view.findViewById(R.id.popup_fence_list);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        // The inner layout is made focusable so it receives key events. Back closes the popup and
        // sets isOpPopup for onKeyUp.
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    mpopupFenceList.dismiss();
                    isOpPopup = true;
                    return true;
                }
                return false;
            }
        });
        // The final true makes the popup focusable, which lets it take the back key instead of the
        // activity.
        mpopupFenceList = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mpopupFenceList.setAnimationStyle(R.style.TopInTopOut);
        // A background drawable is set so the popup window handles touch and key dismissal;
        // outside touches are still not allowed to close it.
        mpopupFenceList.setBackgroundDrawable(new PaintDrawable());
        mpopupFenceList.setFocusable(true);
        mpopupFenceList.setTouchable(true);
        mpopupFenceList.setOutsideTouchable(false);
        // The popup drops below the top banner, and the title triangle points up while it is open.
        mpopupFenceList.showAsDropDown(findViewById(R.id.top_banner_layout));
        mpopupFenceList.update();
        showTriangle(R.drawable.icon_drawer_triangle_up);
        // On every dismissal path, the triangle is switched back to point down.
        mpopupFenceList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showTriangle(R.drawable.icon_drawer_triangle_down);
            }
        });
    }
}
