/*
 * Shows a paged list of help-history items, either help given or help received depending on the
 * "type" intent extra. A first page is fetched whenever no paging cursor exists. Further pages are
 * appended when the user pulls up at the list footer. tailId, the id of the last loaded item,
 * serves as that cursor. The loaded list and the cursor survive activity recreation as JSON in the
 * saved-state bundle, so a restored screen resumes paging instead of fetching page one again.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.MicroPowerHistoryListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MicroHelpItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.xlistview.XListView;
import com.melnevan.tianshui.utils.L;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MicroPowerMyHistoryActivity extends TopBannerActivity {

	@InjectView(R.id.lv_history_list)
	XListView lvHistoryListView;
	@InjectView(R.id.img_null)
	ImageView imgNull;
	MicroPowerHistoryListAdapter mHistoryAdapter;
	/**
	 * Shared with the adapter and changed only in place (clear and add), never reassigned, so the
	 * adapter keeps seeing every update.
	 */
	private List<MicroHelpItem> mHistoryList = new ArrayList<>();
	/**
	 * Page size: a response with fewer items than this is taken as the last page and turns
	 * pull-to-load off.
	 */
	private static final int PAGE_MAX = 20;
	/**
	 * Checked in onLoadMore to skip a new load; stopLoad sets it back to false.
	 */
	private boolean isLoading;
	/**
	 * Id of the last item in mHistoryList, or null/empty before any item has loaded; empty means
	 * the next load must be a full refresh.
	 */
	private String tailId;
	/**
	 * Raw "type" extra; "helping" maps to request type 1, and any other value maps to 2.
	 */
	String type;

	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_my_micro_power_history,
				R.string.title_activity_my_micro_power_history);
		super.onCreate(savedInstanceState);
		ButterKnife.inject(this);
		type = getIntent().getStringExtra("type");
		// The list is restored only when it was saved. onSaveInstanceState writes both keys
		// together, so a missing list also discards the cursor, and onResume then fetches page
		// one.
		if (savedInstanceState != null) {
			tailId = savedInstanceState.getString("tailId");
			String savedList = savedInstanceState.getString("historyList");
			if (!TextUtils.isEmpty(savedList)) {
				mHistoryList.addAll(JSONArray.parseArray(savedList, MicroHelpItem.class));
			} else {
				tailId = null;
			}
		}
		initView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved until at least one item has loaded; the restored screen then has an
		// empty cursor and starts over with a fresh request.
		if (!TextUtils.isEmpty(tailId)) {
			outState.putString("tailId", tailId);
			outState.putString("historyList", JSONArray.toJSONString(mHistoryList));
		}
	}

	private void initView() {
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter wraps mHistoryList itself, so later notifyDataSetChanged calls show the
		// in-place changes.
		mHistoryAdapter = new MicroPowerHistoryListAdapter(this, mHistoryList);
		lvHistoryListView.setAdapter(mHistoryAdapter);
		lvHistoryListView.setOnItemClickListener(new onHistoryItemClickListener());

		// Only footer loading is enabled; pull-to-refresh is off, which is why onRefresh is empty.
		lvHistoryListView.setPullRefreshEnable(false);
		lvHistoryListView.setPullLoadEnable(true);
		lvHistoryListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// Without a cursor there is nothing to page from, so the footer spinner is stopped
				// and no request is sent.
				if (TextUtils.isEmpty(tailId) || isLoading) {

					stopLoad();
					return;
				}
				RequestManager.cancelAll(this);
				loadHistoryList(type);
			}
		});
	}

	/**
	 * Ends both the header and footer loading states and stamps the current time, formatted as
	 * year-month-day hours:minutes:seconds, as the refresh time. It then allows the next load.
	 */
	private void stopLoad() {
		lvHistoryListView.stopRefresh();
		lvHistoryListView.stopLoadMore();
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		lvHistoryListView.setRefreshTime(date);
		isLoading = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetches page one only while no cursor exists, so returning to this screen keeps the
		// pages already loaded.
		if (TextUtils.isEmpty(tailId)) {
			refreshHistoryList(type);
		}
	}

	/**
	 * Replaces the list with the first page. State 0 or 1 only shows the server message; any other
	 * state is read as success, with result holding a JSON array. Example: 12 items arrive; 12 <
	 * 20, so pull-to-load is turned off and tailId becomes the twelfth item's id. With 0 items,
	 * imgNull is shown, the list is hidden and tailId stays empty.
	 */
	private void refreshHistoryList(String type) {
		// 1 = help given, 2 = help received
		int typeInt = 2;
		if (type.equals("helping")) {
			typeInt = 1;
		}
		showProgressPopup();
		executeRequest("microPower/findHelpHistory.action", new ApiParams().with("type", typeInt), 1,
				new Response.Listener<APIResult>() {

					@Override
					public void onResponse(APIResult response) {
						hideProgressPopup();
						if (response == null) {
							SafeCloudApp.toast(R.string.data_null);
						} else if (response.state == 1) {
							SafeCloudApp.toast(response.message);
						} else if (response.state == 0) {
							hideProgressPopup();
							SafeCloudApp.toast(response.message);
						} else {
							SafeCloudApp.toast(response.message);
							List<MicroHelpItem> list = JSONArray.parseArray(
									response.result, MicroHelpItem.class);
							mHistoryList.clear();
							if (list.size() < PAGE_MAX) {
								SafeCloudApp.toast(getString(R.string.no_more));
								lvHistoryListView.setPullLoadEnable(false);
								lvHistoryListView.setFooterDividersEnabled(false);
							}
							for (MicroHelpItem item : list) {
								mHistoryList.add(item);
							}
							mHistoryAdapter.notifyDataSetChanged();
							if (mHistoryList.size() == 0) {
								imgNull.setVisibility(View.VISIBLE);
								lvHistoryListView.setVisibility(View.GONE);
							} else {
								imgNull.setVisibility(View.GONE);
								lvHistoryListView.setVisibility(View.VISIBLE);
								tailId = mHistoryList.get(mHistoryList.size() - 1)
										.getId();
							}
						}
					}
				});
	}

	/**
	 * Appends the page after tailId; with no cursor it falls back to a full refresh instead.
	 */
	private void loadHistoryList(String type) {
		if (TextUtils.isEmpty(tailId)) {
			stopLoad();
			refreshHistoryList(type);
		} else {
			int typeInt = 2;
			if (type.equals("helping")) {
				typeInt = 1;
			}
			// page onward from the last loaded item
			executeRequest("microPower/findHelpHistory.action",
					new ApiParams().with("type", typeInt).with("id", tailId).with("historyOrNewest", 1), -1,
					new Response.Listener<APIResult>() {

						@Override
						public void onResponse(APIResult response) {
							// The footer is stopped first, so every response outcome ends the
							// loading state.
							stopLoad();
							if (response == null) {
								SafeCloudApp.toast(R.string.data_null);
							} else if (response.state == 1) {
								SafeCloudApp.toast(response.message);
							} else if (response.state == 0) {
								hideProgressPopup();
								SafeCloudApp.toast(response.message);
							} else {
								SafeCloudApp.toast(response.message);
								List<MicroHelpItem> list = JSONArray.parseArray(
										response.result, MicroHelpItem.class);
								// A short page marks the end: 20 items keeps loading enabled,
								// while 7 items disables it.
								if (list.size() < PAGE_MAX) {
									SafeCloudApp.toast(getString(R.string.no_more));
									lvHistoryListView.setPullLoadEnable(false);
									lvHistoryListView.setFooterDividersEnabled(false);
								}
								for (MicroHelpItem item : list) {
									mHistoryList.add(item);
								}
								mHistoryAdapter.notifyDataSetChanged();
								if (mHistoryList.size() == 0) {
									imgNull.setVisibility(View.VISIBLE);
									lvHistoryListView.setVisibility(View.GONE);
								} else {
									imgNull.setVisibility(View.GONE);
									lvHistoryListView
											.setVisibility(View.VISIBLE);
									// The cursor moves to the new last item, so the next pull
									// continues after it.
									tailId = mHistoryList.get(
											mHistoryList.size() - 1).getId();
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// A failed page leaves the list and the cursor as they were, so
							// pulling again retries from the same point.
							L.handleException(error);
							SafeCloudApp.toast(R.string.network_failed);
							stopLoad();
						}
					});
		}
	}

	private class onHistoryItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			// Looks up the item through parent's adapter rather than mHistoryList, so the position
			// is read the way the list reports it; a null result opens nothing.
			MicroHelpItem item = (MicroHelpItem) parent.getAdapter().getItem(
					position);
			if (item != null) {
				Intent intent = new Intent(activity,
						MicroPowerHelpDetailActivity.class);
				intent.putExtra("id", item.getId());
				startActivity(intent);
			}
		}

	}
}
