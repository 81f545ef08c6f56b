/*
 * Shows a ranking list of help entries fetched from the server. The data is refetched on every
 * resume and shown through an adapter that shares mTopListOfHelp. An empty-state image appears
 * when no entries arrive.
 */
package com.melnevan.tianshui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.MicroPowerRankingListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.TopListOfHelp;
import com.melnevan.tianshui.ui.TopBannerActivity;

import java.util.ArrayList;
import java.util.List;

public class MicroPowerRankingListActivity extends TopBannerActivity {


	@InjectView(R.id.lv_ranking_list)
	ListView  lvRankingListView;
	@InjectView(R.id.img_null)
    ImageView imgNull;
    MicroPowerRankingListAdapter mAdapter;
    /**
     * Shared with the adapter and changed only in place, so notifyDataSetChanged picks up the new
     * entries.
     */
    List<TopListOfHelp> mTopListOfHelp = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_micro_power_ranking_list,
                R.string.title_activity_micro_power_ranking_list);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        initView();
        
        
    }
    @Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only after creation, so the ranking is fetched again each time
		// the screen comes to the front.
		getMiroHelpHistory();
	}
    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
        	public void onClick(View v) {
        		finish();
        	}
        });
        mAdapter = new MicroPowerRankingListAdapter(this,mTopListOfHelp);
        lvRankingListView.setAdapter(mAdapter);
        lvRankingListView.setDividerHeight(0);

    }




	/**
	 * State 0 or 1 only shows the server message; any other state is treated as success, and its
	 * result is parsed as a JSON array of ranking entries.
	 */
	public void getMiroHelpHistory() {
		showProgressPopup();
		executeRequest("microPower/findTopListOfHelp.action",new ApiParams(),
				-1, new Response.Listener<APIResult>() {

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
							List<TopListOfHelp> list = JSONArray.parseArray(
									response.result, TopListOfHelp.class);
							// A null parse keeps the previous entries instead of clearing them.
							if (list != null) {
								mTopListOfHelp.clear();
								for (TopListOfHelp item : list) {
									mTopListOfHelp.add(item);
								}
							}
							mAdapter.notifyDataSetChanged();
							// Only the image toggles; the list view keeps its visibility either
							// way.
							if (mTopListOfHelp.size() == 0) {
								imgNull.setVisibility(View.VISIBLE);
							} else {
								imgNull.setVisibility(View.GONE);
							}
						}
					}
				});

	}

}
