/*
 * Shows one person's track for a single day as an expandable list of stays and moves, with a date
 * picker behind the title and a button that switches to the map view. onCreate reads id, name and
 * date from the intent into fields and mCalendar. onResume and each accepted date pick call
 * getTrackList, which requests that day and, on success, rebuilds mTrackList and mTrackListChild,
 * the collections the adapter shares. Items with a start time become stay groups, and runs of
 * items without one are folded into a single move group whose children are those points.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.melnevan.tianshui.adapter.TrackListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.TrackListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.fourmob.datetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TrackListActivity extends TopBannerActivity {

	@InjectView(R.id.lv_track_list)
	ExpandableListView lvTrackList;

	/**
	 * The target person's id and display name, taken from the intent; id is sent with each request
	 * and compared with the logged-in user's id.
	 */
	String id, name;
	/**
	 * The selected day; its date part drives the request, the title and the date handed to the map
	 * view.
	 */
	Calendar mCalendar = Calendar.getInstance();
	List<TrackListItem> mTrackList = new ArrayList<TrackListItem>();
	/**
	 * Maps each group in mTrackList to its child points: stay groups get an empty list, and move
	 * groups get the points of that run.
	 */
	private HashMap<TrackListItem, List<TrackListItem>> mTrackListChild = new HashMap<TrackListItem, List<TrackListItem>>();
	TrackListAdapter mTrackListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setActivityView(R.layout.activity_track_list,
				R.string.title_activity_track_list);
		super.onCreate(savedInstanceState);
		// Runs after the layout is set so lv_track_list can be found, and initView uses
		// lvTrackList right after.
		ButterKnife.inject(this);
		id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		String dateStr = getIntent().getStringExtra("date");
		// The date extra is parsed into mCalendar, which also seeds the picker's initial day.
		Date dt = Utils.getDate(dateStr);
		mCalendar.setTime(dt);
		datePickerDialog = DatePickerDialog.newInstance(this,
				mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), true);
		initView();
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
		Date dt = mCalendar.getTime();
		setTitle(Utils.getWeekOfDate(dt) + " "
				+ Utils.getStringDate("MM-dd", dt));
		setTitltClick();
		showTriangle();
		showRightButton();
		setRightButtonImage(R.drawable.icon_track_map_toggle);
		setRightClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent trackMap = new Intent(TrackListActivity.this,
						TrackMapActivity.class);
				trackMap.putExtra("id", id);
				trackMap.putExtra("name", name);
				trackMap.putExtra("date", Utils.getStringDate(
						"yyyy-MM-dd HH:mm:ss", mCalendar.getTime()));
				startActivity(trackMap);
				// Finishing here swaps this screen for the map screen instead of stacking both.
				finish();
				overridePendingTransition(R.anim.activity_toggle_open,
						R.anim.activity_toggle_close);
			}
		});
		// The adapter holds these same list and map instances, so the response handler changes
		// them in place and then only needs notify calls.
		mTrackListAdapter = new TrackListAdapter(this, mTrackList,
				mTrackListChild);
		lvTrackList.setAdapter(mTrackListAdapter);
		lvTrackList.setDividerHeight(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, including the first one after onCreate.
		getTrackList();
	}

	private void getTrackList() {
		ApiParams params = new ApiParams();
		params.put("id", id);
		// Only the day part of mCalendar is sent.
		params.put("queryDate",
				Utils.getStringDate("yyyy-MM-dd", mCalendar.getTime()));

		executeRequest("track/findHistoryTrackList.action", params,
				2, new Response.Listener<APIResult>() {
					@Override
					public void onResponse(APIResult response) {
						if (response == null) {
							showInfoPopup(getString(R.string.data_null),
									null);
						} else if (response.state == 0) {
							showInfoPopup(response.message,
									null);
						} else if (response.state == 1) {
							// Errors are shown only if the request was sent after the last login,
							// so replies to requests made before a re-login stay silent.
							if (requestTime > getMyLoginTime()) {
								// 100: login token no longer valid
								if (response.code == 100) {
									showInfoPopup(
											getString(R.string.your_need_to_relogin),
											null);
									// After 2000 ms the stored login is cleared and the login
									// screen replaces this one, which leaves the popup time to be
									// read.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											MainActivity.clearLoginInfo();
											Intent intent = new Intent(
													getApplication(),
													LoginActivity.class);
											startActivity(intent);
											finish();
										}
									}, 2000);
								} else {
									showInfoPopup(response.message,
											null);
								}
							}
						} else if (response.state == 2 && !TextUtils.isEmpty(response.result)) {
							// State 2 with a non-empty result is success; state 2 with an empty
							// result falls through to the last branch and shows the message.
							SafeCloudApp.toast(response.message);
							List<TrackListItem> list = JSONArray
									.parseArray(response.result,
											TrackListItem.class);

							if (list == null || list.size() == 0) {
								mTrackList.clear();
								mTrackListChild.clear();
								mTrackListAdapter
										.notifyDataSetInvalidated();
								// The "xx" placeholder in the text becomes the word for "you" when
								// viewing one's own track, and the person's name otherwise.
								if(id.equals(getMyInfo().getId()))
								showInfoPopup(getString(R.string.you_dont_have_track_this_day).replace("xx", getString(R.string.you)), null);
								else
									showInfoPopup(getString(R.string.you_dont_have_track_this_day).replace("xx", name), null);
							} else {
								TrackListItem curParentItem = null;
								// True while the open group is a stay, false while it is a move.
								boolean preIsLocation = false;
								List<TrackListItem> curChildlist = new ArrayList<TrackListItem>();

								mTrackList.clear();
								mTrackListChild.clear();
								for (TrackListItem item : list) {
									item.setLocation(!TextUtils
											.isEmpty(item.getStartTime()));
									// The first item opens the first group; a point without a
									// start time becomes its own parent and first child, with
									// start and end both set to its receive time and an empty
									// elapsed.
									if (curParentItem == null) {
										curParentItem = item;
										preIsLocation = true;
										if (!item.isLocation()) {
											curChildlist.add(item);
											curParentItem
													.setStartTime(item
															.getDRcvTime());
											curParentItem
													.setEndTime(item
															.getDRcvTime());
											curParentItem.setElapsed("");
											preIsLocation = false;
										}
										continue;
									}
									if (item.isLocation()) {
										// Stay after stay: the previous stay is closed with its
										// own start-to-end duration and a new stay group is
										// opened.
										if (preIsLocation) {// 与上一条是停留相同，替换
											curParentItem
													.setElapsed(Utils.getTimeDuration(
															Utils.getDate(curParentItem
																	.getStartTime()),
															Utils.getDate(curParentItem
																	.getEndTime())));
											mTrackList.add(curParentItem);
											mTrackListChild.put(
													curParentItem,
													curChildlist);
											curParentItem = item;
											curChildlist = new ArrayList<TrackListItem>();
										} else {// 和上一条是行走不同，将上一条更新完成后加入列表
											// Move then stay: the move ends where the stay starts,
											// so its end time and elapsed come from the stay's
											// start time.
											curParentItem
													.setElapsed(Utils.getTimeDuration(
															Utils.getDate(curParentItem
																	.getStartTime()),
															Utils.getDate(item
																	.getStartTime())));
											curParentItem.setEndTime(item
													.getStartTime());
											mTrackList.add(curParentItem);
											mTrackListChild.put(
													curParentItem,
													curChildlist);
											curParentItem = item;
											curChildlist = new ArrayList<TrackListItem>();
										}
										preIsLocation = true;
									} else {// 行走
										// Stay then move: the stay is closed, and the point
										// becomes the move's parent, starting at the stay's end
										// and ending at its own receive time, while also being its
										// first child.
										if (preIsLocation) {// 和上一条是停留不同，将上一条更新完成后加入列表
											curParentItem
													.setElapsed(Utils.getTimeDuration(
															Utils.getDate(curParentItem
																	.getStartTime()),
															Utils.getDate(curParentItem
																	.getEndTime())));
											mTrackList.add(curParentItem);
											mTrackListChild.put(
													curParentItem,
													curChildlist);
											String endtime = curParentItem
													.getEndTime();
											curParentItem = item;
											curParentItem
													.setStartTime(endtime);
											curChildlist = new ArrayList<TrackListItem>();
											curParentItem.setEndTime(item
													.getDRcvTime());
											curChildlist.add(item);
										} else {// 与上一条是行走相同，替换
											// Move then move: the point joins the run and pushes
											// the group's end to its receive time; after a stay
											// ending 08:00, points received at 08:10 and 08:25
											// give one move group running from 08:00 to 08:25.
											curChildlist.add(item);
											curParentItem.setEndTime(item
													.getDRcvTime());
										}
										preIsLocation = false;
									}
								}
								// The loop adds a group only when the next one starts, so the last
								// open group is closed here; curParentItem is non-null because
								// list has at least one item.
								curParentItem.setElapsed(Utils.getTimeDuration(
										Utils.getDate(curParentItem
												.getStartTime()),
										Utils.getDate(curParentItem
												.getEndTime())));
								mTrackList.add(curParentItem);
								mTrackListChild.put(curParentItem,
										curChildlist);
								mTrackListAdapter
										.notifyDataSetInvalidated();
							}
						} else {
							showInfoPopup(response.message,
									null);
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_title_txt:
			// isAdded keeps the dialog from being shown twice, and the year range ends at the
			// current year.
			if (!datePickerDialog.isAdded()) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy");
				String year = df.format(new Date());
				datePickerDialog.setYearRange(1904, Integer.parseInt(year));
				datePickerDialog.show(getSupportFragmentManager(), "datepicker");
			}
			break;
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
						  int month, int day) {
		super.onDateSet(datePickerDialog, year, month, day);
		// Calendar months start at 0, hence month + 1 in the string, so month 0 gives "01".
		String Date1 = String.format("%04d-%02d-%02d", year, month + 1, day);
		Date datetmp = new Date();
		// A day whose 00:00:01 is still ahead of now lies in the future and is rejected with no
		// state changed.
		if (datetmp.getTime() < Utils.getDate(Date1 + " 00:00:01").getTime()) {
			showInfoPopup(getString(R.string.pls_select_date_before_today),
					null);
		} else {
			// The time is set to 01:01:01; only the day matters for the request and the title.
			mCalendar.set(year, month, day, 1, 1, 1);
			Date dt = Utils.getDate(Date1 + " 00:00:01");
			setTitle(Utils.getWeekOfDate(dt) + " "
					+ Utils.getStringDate("MM-dd", mCalendar.getTime()));
			// The old groups are cleared before the request so the previous day's track is not
			// shown while loading.
			mTrackList.clear();
			mTrackListChild.clear();
			mTrackListAdapter.notifyDataSetChanged();
			getTrackList();
		}
	}

}
