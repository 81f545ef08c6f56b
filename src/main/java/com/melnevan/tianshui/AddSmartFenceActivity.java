/*
 * Screen for creating or editing a circular fence: the user pans a map so its centre marks the
 * fence, picks a radius from a wheel, names the fence and saves it to the server. Intent extras
 * choose the mode and, when editing, supply the existing id, name, address, radius and
 * coordinates. Camera movement resizes the fence image to the current map scale, and when movement
 * stops the centre is reverse-geocoded into the address label. Typing in the banner search box
 * runs paged POI searches whose results fill a list, and picking one moves the camera there.
 * Saving reads the camera centre, converts it and posts it with the radius, name and device id.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.POIListViewAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.xlistview.XListView;
import com.melnevan.tianshui.utils.AMapUtil;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 添加智能围栏<br>
 */
public class AddSmartFenceActivity extends TopBannerActivity implements XListView.IXListViewListener, PoiSearch.OnPoiSearchListener,
        GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Keys of the intent extras read in onCreate and initView. FENCE_TYPE chooses NEW_FENCE or
     * MODIFY_FENCE, and callers must use these same keys.
     */
    public static final String FENCE_LOC = "fence_loc";
    public static final String FENCE_NAME = "fence_name";
    public static final String FENCE_LAT = "fence_lat";
    public static final String FENCE_LON = "fence_lon";
    public static final String FENCE_RADIUS = "fence_radius";
    public static final String FENCE_ID = "fence_id";
    public static final String FENCE_TYPE = "fence_type";
    public static final String FENCE_DEVICEID = "fence_deviceId";
    @InjectView(R.id.edt_fence_name)
    EditText edtFenceName;
    @InjectView(R.id.txt_fence_loc)
    TextView txtFenceLoc;
    @InjectView(R.id.map)
    MapView mMapView;
    @InjectView(R.id.img_fence)
    ImageView imgFence;
    @InjectView(R.id.txt_radius)
    TextView txtRadius;
    /**
     * lat and lon stay 0 unless the screen is editing a fence, and onMapLoaded takes two non-zero
     * values to mean a stored position. radius starts at 1000 and changes only through the intent
     * or the radius wheel.
     */
    String fenceName;
    String address;
    double lat;
    double lon;
    int radius = 1000;
    String id;

    @InjectView(R.id.txt_confirm)
    TextView txtConfirm;

    //搜索结果列表
    @InjectView(R.id.lv_search)
    XListView mLvPoiResult;
    private POIListViewAdapter mPoiListAdapter;

    /**
     * 地图
     */
    AMap mAMap;
    private boolean isMapLoaded;

    //搜索
    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch mPoiSearch = null;
    /**
     * Backing list shared with mPoiListAdapter. onPoiSearched changes it in place and then
     * notifies the adapter, so the field must keep pointing at the same list.
     */
    private List<PoiItem> mPoiInfoList = new ArrayList<>();

    /**
     * mCity is set only when a search falls back to a suggested city.
     */
    private String mCity;//查询城市
    /**
     * Page count of the last result that matched the current query.
     */
    private int totalPageNum = 0;//当前查询的页面数量
    /**
     * Zero-based page index. Every new query resets it to 0, and onLoadMore advances it.
     */
    private int pageNo = 0;//查询的页码

    /**
     * 经纬度转换地址
     */
    private GeocodeSearch mGeoSearch = null;

    /**
     * 新建围栏
     */
    public static final int NEW_FENCE = 0;
    /**
     * 修改围栏
     */
    public static final int MODIFY_FENCE = 1;

    int type;
    String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_add_smart_fence, R.string.title_activity_add_smart_fence);
        super.onCreate(savedInstanceState);
        // initMap and initView dereference the injected views, so both must run after this call.
        ButterKnife.inject(this);

        // A missing FENCE_TYPE gives 0, which is NEW_FENCE. In that mode id, name and address stay
        // null and lat and lon stay 0.
        type = getIntent().getIntExtra(FENCE_TYPE, 0);
        deviceId = getIntent().getStringExtra(FENCE_DEVICEID);
        if (type == MODIFY_FENCE) {
            id = getIntent().getStringExtra(FENCE_ID);
            fenceName = getIntent().getStringExtra(FENCE_NAME);
            address = getIntent().getStringExtra(FENCE_LOC);
            radius = getIntent().getIntExtra(FENCE_RADIUS, 1000);
            lat = getIntent().getDoubleExtra(FENCE_LAT, 0d);
            lon = getIntent().getDoubleExtra(FENCE_LON, 0d);
        }
        initMap(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is driven by the activity's lifecycle calls. The null check covers a view
        // that was never injected or has been reset.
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
        // Forwards the saved state to the map view, which receives it again through
        // mMapView.onCreate in initMap.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    private void initMap(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                isMapLoaded = true;
                if (lat != 0.0 && lon != 0.0) {

                    // Both coordinates are non-zero, so this is a stored fence. The camera centres
                    // on it after Utils.wgs84ToGcj02, which pairs with the gcj02ToWgs84 call in
                    // modifyFenceInfo. The zoom is four levels below the map's maximum.
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Utils.wgs84ToGcj02(new LatLng(lat, lon)), mAMap.getMaxZoomLevel() - 4));
                } else {
                    // With no stored position, the camera centres on the last location kept by
                    // PrefsUtils, at the same zoom.
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), mAMap.getMaxZoomLevel() - 4));
                }
                // Once the camera is placed, the fence image is sized to the scale at this zoom.
                updateFenceView();
            }
        });
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The scale changes while the map zooms, so the fence image is resized on every
                // camera step to stay tied to radius.
                updateFenceView();
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // When movement ends, the new centre is reverse-geocoded with a search radius of
                // 200. onRegeocodeSearched then writes the address label.
                RegeocodeQuery query = new RegeocodeQuery(AMapUtil.convertToLatLonPoint(cameraPosition.target), 200, GeocodeSearch.AMAP);
                mGeoSearch.getFromLocationAsyn(query);
            }
        });
        mGeoSearch = new GeocodeSearch(this);
        mGeoSearch.setOnGeocodeSearchListener(this);
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AddSmartFenceActivity.this.finish();
            }
        });

        showRightButton();
        setRightButtonImage(R.drawable.melnevan_search);
        // The right button opens the search box. showSearch and hideSearch swap this listener
        // between opening and closing.
        setRightClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
        getSearchEdt().setHint(R.string.pls_search_addr);
        TextWatcher searchWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every text change shows progress and starts a fresh page-0 search. onPoiSearched
            // drops responses from superseded queries by comparing them with the current query.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                showProgressPopup();
                searchButtonProcess();
            }
        };
        getSearchEdt().addTextChangedListener(searchWatcher);
        // In editing mode, the location label and name field are filled from the extras and the
        // confirm button is relabelled as save.
        if (type == MODIFY_FENCE) {
            id = getIntent().getStringExtra(FENCE_ID);
            fenceName = getIntent().getStringExtra(FENCE_NAME);
            address = getIntent().getStringExtra(FENCE_LOC);
            radius = getIntent().getIntExtra(FENCE_RADIUS, 1000);
            txtFenceLoc.setText(address);
            edtFenceName.setText(fenceName);
            txtConfirm.setText(R.string.save);
        }
        // Shows the radius in both modes, formatted with radius_meter: the default 1000, or the
        // value from the extras.
        txtRadius.setText(getString(R.string.radius_meter, radius));

        // The adapter reads mPoiInfoList directly, so every change to that list must be followed
        // by notifyDataSetChanged.
        mPoiListAdapter = new POIListViewAdapter(this, mPoiInfoList);
        mLvPoiResult.setAdapter(mPoiListAdapter);
        mLvPoiResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Choosing a result closes the list and the search box, sets the label to the snippet
            // followed by the title, and centres the camera on the POI at the same zoom
            // onMapLoaded uses. Null items are skipped.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mLvPoiResult.setVisibility(View.GONE);
                hideSearch();
                if (parent.getAdapter().getItem(position) != null) {
                    PoiItem pickedPoiItem = (PoiItem) parent.getAdapter().getItem(position);
                    txtFenceLoc.setText(pickedPoiItem.getSnippet() + pickedPoiItem.getTitle());
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(pickedPoiItem.getLatLonPoint().getLatitude(),
                            pickedPoiItem.getLatLonPoint().getLongitude()), mAMap.getMaxZoomLevel() - 4));
                    txtRadius.setText(getString(R.string.radius_meter, radius));
                }
            }
        });
    }



    @Override
    public void showSearch() {
        // While the search box is open, the back button is hidden, the edit field takes focus and
        // the right button becomes a close button.
        super.showSearch();
        hideLeftButton();
        getSearchEdt().requestFocus();
        setRightButtonImage(R.drawable.search_close);
        setRightClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });
    }

    @Override
    public void hideSearch() {
        super.hideSearch();
        // Restores the back button and the search-open listener that showSearch replaced.
        showLeftButton();
        setRightButtonImage(R.drawable.melnevan_search);
        setRightClick(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Confirm asks before saving. The first listener closes the screen without saving; the
            // second hides the popup and sends the fence.
            case R.id.txt_confirm:
                showInfoTwoBtnPopup("请确认保存围栏", null, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideInfoTwoBtnPopup();
                        modifyFenceInfo();
                    }
                }, false);
                break;
            // The radius label opens the wheel popup anchored to root_content. The popup shows
            // itself from its constructor, so nothing else is needed here.
            case R.id.txt_radius:
                new PopupChooseGenderWindows(this, findViewById(R.id.root_content));
                break;
        }
    }

    /**
     * 开始搜索
     */
    private void searchButtonProcess() {
        String searchLocation = getSearchString();
        mLvPoiResult.setVisibility(View.VISIBLE);
        // An empty search text only shows a prompt, and no request is sent. The result list was
        // still made visible above.
        if (TextUtils.isEmpty(searchLocation)) {
            showInfoPopup(getString(R.string.pls_input_search_location), null);
        } else {
            // A new query restarts at page 0 with 10 items per page, in the city stored by
            // PrefsUtils. A new PoiSearch bound to this query is created, with this activity as
            // its listener.
            pageNo = 0;
            query = new PoiSearch.Query(searchLocation, "", PrefsUtils.getCity());
            query.setPageSize(10);
            query.setPageNum(pageNo);
            mPoiSearch = new PoiSearch(this, query);
            mPoiSearch.setOnPoiSearchListener(this);
            mPoiSearch.searchPOIAsyn();
        }
    }

    private void modifyFenceInfo() {
        // The fence centre is the current camera target, not the lat and lon fields, so panning
        // the map moves the fence. The target is converted with Utils.gcj02ToWgs84 before sending.
        LatLng gcjLatLng = mAMap.getCameraPosition().target;
        LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
        ApiParams params = new ApiParams().with("radius", radius).with("lon", wgsLatLng.longitude).with("lat", wgsLatLng.latitude);
        String url;
        // Editing posts to the update action and adds fenceId; otherwise the create action is
        // used.
        if (type == MODIFY_FENCE) {
            url = "fence/updateUserFence.action";
            params.with("fenceId", id);
        } else {
            url = "fence/createUserFence.action";
        }
        // The device id is sent under the key "id", and only when it is non-empty.
        if (!TextUtils.isEmpty(deviceId)) {
            params.with("id", deviceId);
        }
        // An empty name shows a prompt and sends nothing.
        if (TextUtils.isEmpty(edtFenceName.getText().toString())) {
            showInfoPopup(getString(R.string.pls_input_fence_name), null);
        } else {
            params.with("name", edtFenceName.getText().toString());
            showProgressPopup();
            executeRequest(url, params, 0, new Response.Listener<APIResult>() {
                @Override
                public void onResponse(APIResult response) {
                    hideProgressPopup();
                    // A null response, or a state not listed here, shows server_failed. State 1
                    // shows the server's message and leaves the screen open. States 0 and 2 toast
                    // the message and close the screen.
                    if (response == null) {
                        showInfoPopup(getString(R.string.server_failed), null);
                    } else if (response.state == 1) {
                        showInfoPopup(response.message, null, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideInfoPopup();
                            }
                        }, false);
                    } else if (response.state == 2 || response.state == 0) {
                        SafeCloudApp.toast(response.message);
                        finish();
                    } else {
                        showInfoPopup(getString(R.string.server_failed), null);
                    }
                }
            });

        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Loads the next page of the current query. For example, totalPageNum 3 with pageNo 1
        // gives 2 > 1, so page 2 is requested and appended. At pageNo 2, the test 2 > 2 fails and
        // no_result is toasted.
        if (query != null && mPoiSearch != null) {
            if (totalPageNum - 1 > pageNo) {//还有一页
                pageNo++;
                query.setPageNum(pageNo);
                mPoiSearch.searchPOIAsyn();
            } else {
                SafeCloudApp.toast(R.string.no_result);
            }
        }
    }

    private void updateFenceView() {
        // The image's side in pixels is radius divided by the map's scale per pixel: radius 1000
        // at 2.5 gives 400 by 400. The int cast truncates, so 1000 at 3.0 gives 333.
        float scalePerPixel = mAMap.getScalePerPixel();
        ViewGroup.LayoutParams para = imgFence.getLayoutParams();
        para.height = (int) (radius / scalePerPixel);
        para.width = (int) (radius / scalePerPixel);
        imgFence.setLayoutParams(para);
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // The load-more spinner and the progress popup close on every response, including those
        // that are then ignored.
        mLvPoiResult.stopLoadMore();
        hideProgressPopup();
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Results from an earlier query are ignored, so a response from a previous
                // keystroke cannot replace the current list.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    totalPageNum = result.getPageCount();// 记录总共的page
                    List<PoiItem> list = result.getPois();
                    if (list != null && list.size() > 0) {
                        // Page 0 replaces the list, and later pages append to it.
                        if (pageNo == 0) {
                            mPoiInfoList.clear();
                        }
                        for (PoiItem item : result.getPois()) {
                            mPoiInfoList.add(item);
                        }
                        mPoiListAdapter.notifyDataSetChanged();
                    } else {
                        // On an empty page, the search is retried from page 0 in the first
                        // suggested city. With no suggestion a first page empties the list.
                        List<SuggestionCity> suggestionCities = result.getSearchSuggestionCitys();
                        if (suggestionCities.size() > 0) {
                            mCity = suggestionCities.get(0).getCityName();
                            pageNo = 0;
                            query = new PoiSearch.Query(getSearchString(), "", mCity);
                            query.setPageSize(10);
                            query.setPageNum(pageNo);
                            mPoiSearch = new PoiSearch(this, query);
                            mPoiSearch.setOnPoiSearchListener(this);
                            mPoiSearch.searchPOIAsyn();
                        } else {
                            if (pageNo == 0) {
                                mPoiInfoList.clear();
                                mPoiListAdapter.notifyDataSetChanged();
                            }
                            SafeCloudApp.toast(R.string.no_result);
                        }
                    }
                }
            } else {
                SafeCloudApp.toast(R.string.no_result);
            }
        } else if (rCode == 27) {
            SafeCloudApp.toast(R.string.error_network);
        } else if (rCode == 32) {
            SafeCloudApp.toast(R.string.error_key);
        } else {
            SafeCloudApp.toast(getString(R.string.error_other) + rCode);
        }
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // Results are used only when the address and its formatted address are non-null. The first
        // POI's snippet plus title is shown instead of the formatted address when that title is
        // non-empty.
        hideProgressPopup();
        if (rCode == 0) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                //如果有 POI返回，优先选POI
                if (regeocodeResult.getRegeocodeAddress().getPois() != null && regeocodeResult.getRegeocodeAddress().getPois().size() > 0
                        && !TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getPois().get(0).getTitle())) {
                    String title = regeocodeResult.getRegeocodeAddress().getPois().get(0).getTitle();
                    txtFenceLoc.setText(regeocodeResult.getRegeocodeAddress().getPois().get(0).getSnippet() + title);
                } else {
                    txtFenceLoc.setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());
                }
            } else {
                SafeCloudApp.toast(R.string.no_result);
            }
        } else if (rCode == 27 || rCode == 21) {
            SafeCloudApp.toast(R.string.error_network);
        } else if (rCode == 32) {
            SafeCloudApp.toast(R.string.error_key);
        } else {
            SafeCloudApp.toast(getString(R.string.error_other) + rCode);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    /**
     * 选择围栏半径的PopupWindow
     */
    public class PopupChooseGenderWindows extends PopupWindow {
        /**
         * Building this window also shows it at the bottom of parent at full width and height.
         * Callers only construct it and keep no reference.
         */
        public PopupChooseGenderWindows(final Context mContext, View parent) {
            View view = View.inflate(mContext, R.layout.item_popupwheels, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));

            setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            setHeight(ViewGroup.LayoutParams.FILL_PARENT);
            setBackgroundDrawable(new PaintDrawable(Integer.MIN_VALUE));
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            update();

            // Eight radius choices from 300 to 1000 in steps of 100, with seven rows visible at
            // once.
            final WheelVerticalView wheelRadius = (WheelVerticalView) view.findViewById(R.id.radius);
            wheelRadius.setVisibleItems(7);
            final String[] radiusStr = new String[]{"300", "400", "500", "600", "700", "800", "900", "1000"};
            ArrayWheelAdapter<String> radiusAdapter = new ArrayWheelAdapter<>(AddSmartFenceActivity.this, radiusStr);
            wheelRadius.setViewAdapter(radiusAdapter);
            // Preselects the row that matches radius, so 700 selects index 4. Any other value
            // leaves the wheel on its default item.
            switch (radius) {
                case 300:
                    wheelRadius.setCurrentItem(0);
                    break;
                case 400:
                    wheelRadius.setCurrentItem(1);
                    break;
                case 500:
                    wheelRadius.setCurrentItem(2);
                    break;
                case 600:
                    wheelRadius.setCurrentItem(3);
                    break;
                case 700:
                    wheelRadius.setCurrentItem(4);
                    break;
                case 800:
                    wheelRadius.setCurrentItem(5);
                    break;
                case 900:
                    wheelRadius.setCurrentItem(6);
                    break;
                case 1000:
                    wheelRadius.setCurrentItem(7);
                    break;
            }
            view.findViewById(R.id.txt_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the window and leaves radius unchanged.
                    dismiss();
                }
            });
            view.findViewById(R.id.txt_confirm).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Parses the chosen string back into radius, so index 2 gives 500. The label
                    // and the fence image are updated before the window closes.
                    radius = Integer.parseInt(radiusStr[wheelRadius.getCurrentItem()]);
                    txtRadius.setText(getString(R.string.radius_meter, radius));
                    updateFenceView();
                    dismiss();
                }
            });
        }
    }
}
