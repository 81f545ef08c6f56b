/*
 * Shows a paged, pull-to-refresh list of information items from monitoryInfo/findList.action.
 * refreshTianshuiInfoList sends either a REFRESH request, which replaces infoList, or a LOAD_MORE
 * request anchored at mTailId, which appends to it. The XListView callbacks onRefresh and
 * onLoadMore choose between the two, with isMore as the guard. The response state decides what
 * follows: 2 carries a JSON array of items, 0 and unknown states show a message, and 1 shows a
 * message or, for code 100, forces a new login. The type extra is sent to the server and also
 * picks the title.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.TianshuiInformationListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.TianshuiInfoListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.xlistview.XListView;
import com.melnevan.tianshui.utils.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InformationActivity extends TopBannerActivity implements XListView.IXListViewListener {

    /**
     * These values are sent as historyOrNewest and also decide whether the list is cleared.
     */
    static final int LOAD_MORE = 1;
    static final int REFRESH = 2;
    /**
     * A page shorter than this marks the end of the data.
     */
    static final int PAGE_NUM = 20;
    /**
     * These are the values of the type extra and are sent unchanged; SPECIFY is used when the
     * extra is absent.
     */
    public static final int COLLECTION = 0;
    public static final int SPECIFY = 1;
    public static final int ALL = 2;
    @InjectView(R.id.lv_info)
    XListView lvInfo;
    TianshuiInformationListAdapter mAdapter;
    private boolean isMore = true;
    /**
     * mTailId is the id of the last item in infoList. It stays empty until a non-empty page
     * arrives, and while empty it makes onLoadMore stop without a request.
     */
    private String mTailId;
    private int type;
    ArrayList<TianshuiInfoListItem> infoList = new ArrayList<TianshuiInfoListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_information, R.string.title_activity_information);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        type = getIntent().getIntExtra("type", SPECIFY);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume reloads the first page, so items added by load-more are replaced by that
        // page again.
        refreshTianshuiInfoList(REFRESH);
    }

    private void refreshTianshuiInfoList(final int orientation) {
        ApiParams params = new ApiParams();
        if (orientation == LOAD_MORE) {
            // Only load-more sends the anchor id; a refresh asks for the newest page without one.
            params.with("id", mTailId);
        }
        executeRequest("monitoryInfo/findList.action", params.with("historyOrNewest", orientation)
                        .with("stId", getMyLoginInfo().getStId())
                        .with("type", type),
                CacheType.NO_CACHE,
                new Response.Listener<APIResult>() {
                    @Override
                    public void onResponse(APIResult response) {
                        // The loaders stop before any branch handles the response.
                        stopLoad();
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                        } else if (response.state == 0) {
                            showInfoPopup(response.message, null);
                        } else if (response.state == 1) {
                            // State 1 is acted on only when requestTime is later than
                            // getMyLoginTime(); otherwise nothing is shown.
                            if (requestTime > getMyLoginTime()) {
                                // Code 100 shows a notice that a new login is needed. After 2000
                                // ms it clears the login, opens LoginActivity and closes this
                                // screen.
                                if (response.code == 100) {
                                    showInfoPopup(getString(R.string.your_need_to_relogin), null);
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
                                    showInfoPopup(response.message, null);
                                }
                            }
                        } else if (response.state == 2) {
                            List<TianshuiInfoListItem> list = JSONArray.parseArray(response.result, TianshuiInfoListItem.class);
                            // A refresh replaces the list; load-more appends to it.
                            if (orientation == REFRESH) {
                                infoList.clear();
                            }
                            for (TianshuiInfoListItem item : list) {
                                infoList.add(item);
                            }
                            if (infoList.size() > 0) {
                                // This is the anchor for the next load-more: with 40 items held,
                                // it is the id at index 39.
                                mTailId = infoList.get(infoList.size() - 1).getId();
                            }
                            // A page of 20 keeps isMore true; a page of 7 sets it false, so later
                            // pulls only stop the loader.
                            if (list.size() < PAGE_NUM) {
                                isMore = false;
                            } else {
                                isMore = true;
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only logs and stops the loaders; the list keeps the
                        // items it already has.
                        L.handleException(error);
                        stopLoad();
                    }
                });

    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        showRightText();
        setRightText(R.string.upload_info);
        setRightClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The publish screen opens with msgType "1".
                startActivity(new Intent(activity, PublishActivity.class)
                        .putExtra("msgType", "1"));
            }
        });
        // COLLECTION keeps the title already given to setActivityView.
        if (type == ALL) {
            setTitle(R.string.title_activity_information);
        } else if (type == SPECIFY) {
            setTitle(R.string.my_history);
        }
        lvInfo.setXListViewListener(this);
        mAdapter = new TianshuiInformationListAdapter(this, infoList);
        lvInfo.setAdapter(mAdapter);
        // Load-more is on from the start; onLoadMore decides whether a request is actually sent.
        lvInfo.setPullLoadEnable(true);
    }

    @Override
    public void onRefresh() {
        // A pull-down turns paging back on even after the end was reached.
        isMore = true;
        refreshTianshuiInfoList(REFRESH);
    }

    @Override
    public void onLoadMore() {
        if (isMore) {
            // With no anchor id, as before the first page or after an empty result, no request is
            // sent.
            if (!TextUtils.isEmpty(mTailId)) {
                refreshTianshuiInfoList(LOAD_MORE);
            } else {
                stopLoad();
            }
        } else {
            stopLoad();
        }
    }

    /**
     * Every path that ends a load calls this, so both loaders stop; the refresh time shown is the
     * local clock in yyyy-MM-dd HH:mm:ss.
     */
    private void stopLoad() {
        lvInfo.stopRefresh();
        lvInfo.stopLoadMore();
        SimpleDateFormat sDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        lvInfo.setRefreshTime(date);
    }
}
