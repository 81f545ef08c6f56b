/*
 * Runs a paged keyword search for points of interest through the AMap PoiSearch service and
 * returns the chosen point to the caller. The right button starts a new search from the top
 * banner's search text, scoped to PrefsUtils.getCity(). onPoiSearched fills mPoiInfoList, which
 * feeds the XListView, and pulling to load more asks for the next page with the same query. When a
 * search finds nothing but suggests cities, it is re-run once per suggestion in the first
 * suggested city. Tapping a result sets RESULT_OK with "targetName", "lat" and "lon" extras and
 * finishes the activity.
 */
package com.melnevan.tianshui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.melnevan.tianshui.adapter.POIListViewAdapter;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.xlistview.XListView;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * POI搜索，选中结果后返回地址名称和经纬度
 */
public class POISearchActivity extends TopBannerActivity implements
        XListView.IXListViewListener,AdapterView.OnItemClickListener,
        PoiSearch.OnPoiSearchListener{

    private Context mContext;
    private PoiSearch mPoiSearch = null;// 搜索模块
    private XListView mLvPoiResult;
    private POIListViewAdapter mPoiListAdapter;
    /**
     * Zero-based page index of the current query; reset to 0 by each new search.
     */
    private int pageNo = 0;
    private PoiSearch.Query query;
    private List<PoiItem> mPoiInfoList = new ArrayList<PoiItem>();
    /**
     * Used only when a search is re-run in a suggested city; new searches from the button use
     * PrefsUtils.getCity().
     */
    private String mCity;
    /**
     * Page count of the latest matching result; onLoadMore stops once pageNo reaches its last
     * page.
     */
    private int totalPageNum=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mCity = PrefsUtils.get("city",null);
        setActivityView(R.layout.activity_poisearch, R.string.activity_pick_addr);
        super.onCreate(savedInstanceState);

        mContext = this;
        initView();
    }

    private void initView() {

        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                POISearchActivity.this.finish();
            }
        });

        showRightText();
        setRightText(R.string.search);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pageNo is reset before the search so that onPoiSearched clears the old results
                // instead of appending to them.
                pageNo = 0;
                showProgressPopup();
                searchButtonProcess();
            }
        });

        showSearch();

        mLvPoiResult = (XListView) findViewById(R.id.lv_poi_list);
        mPoiListAdapter = new POIListViewAdapter(POISearchActivity.this, mPoiInfoList);
        mLvPoiResult.setAdapter(mPoiListAdapter);
        mLvPoiResult.setPullLoadEnable(true);
        mLvPoiResult.setPullRefreshEnable(false);
        mLvPoiResult.setXListViewListener(this);
        mLvPoiResult.setDividerHeight(0);
        mLvPoiResult.setOnItemClickListener(this);
    }

    private void searchButtonProcess() {
        String searchLocation = getSearchString();
        Utils.hideInput(this);

        // Blank text shows a prompt and starts no search.
        if (TextUtils.isEmpty(searchLocation)){
            showInfoPopup(getString(R.string.pls_input_search_location),null);
        }else{
            pageNo = 0;
            // Each search builds a new Query and PoiSearch, so results from an older query fail
            // the equality check in onPoiSearched.
            query = new PoiSearch.Query(searchLocation, "",
                    PrefsUtils.getCity());
            query.setPageSize(10);// 设置每页最多返回多少条poiitem
            query.setPageNum(pageNo);// 设置查第一页
            mPoiSearch = new PoiSearch(this, query);
            mPoiSearch.setOnPoiSearchListener(this);
            mPoiSearch.searchPOIAsyn();
        }

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        if (null != query && null != mPoiSearch) {
            // Another page exists only while pageNo is below the last index. For example, with 3
            // pages, pages 1 and 2 load, and the next pull at pageNo 2 shows the no-result toast.
            if ((totalPageNum - 1) > pageNo) {
                pageNo++;
                query.setPageNum(pageNo);// 设置查后一页
                mPoiSearch.searchPOIAsyn();
            }else{
                SafeCloudApp.toast(R.string.no_result);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read through the list's own adapter; a null item leaves the activity open
        // and returns nothing.
        if (parent.getAdapter().getItem(position) != null) {
            PoiItem pickedPoiItem = (PoiItem) parent.getAdapter().getItem(position);
            Intent result = new Intent();
            Bundle bundle = new Bundle();
            // The snippet and title are joined with no separator to make the returned name.
            bundle.putString("targetName", pickedPoiItem.getSnippet() + pickedPoiItem.getTitle());
            bundle.putDouble("lat", pickedPoiItem.getLatLonPoint().getLatitude());
            bundle.putDouble("lon", pickedPoiItem.getLatLonPoint().getLongitude());
            result.putExtras(bundle);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // The load-more footer and the progress popup are closed first, whatever the outcome.
        mLvPoiResult.stopLoadMore();
        hideProgressPopup();
        if (rCode == 0) {
            if (result != null && result.getQuery() != null) {// 搜索poi的结果
                // Results for any query other than the current one are dropped without a message.
                if (result.getQuery().equals(query)) {// 是否是同一条
                    totalPageNum = result.getPageCount();// 总页数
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
                    }else{
                        List<SuggestionCity> suggestionCities = result
                                .getSearchSuggestionCitys();
                        // With no results, the search is re-run in the first suggested city with
                        // the same text and starts again from page 0.
                        if (suggestionCities.size()>0){
                            mCity = suggestionCities.get(0).getCityName();
                            pageNo = 0;
                            query = new PoiSearch.Query(getSearchString(), "", mCity);
                            query.setPageSize(10);// 设置每页最多返回多少条poiitem
                            query.setPageNum(pageNo);// 设置查第一页
                            mPoiSearch = new PoiSearch(this, query);
                            mPoiSearch.setOnPoiSearchListener(this);
                            mPoiSearch.searchPOIAsyn();
                        }else{
                            // Without suggestions, the list is cleared only for a first-page
                            // search, so pages already loaded stay visible.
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
            // Code 27 gets the network-error message, 32 the key-error message, and any other code
            // the generic message followed by the number.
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

}
