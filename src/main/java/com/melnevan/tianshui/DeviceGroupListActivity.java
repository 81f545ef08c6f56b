/*
 * Lists the groups of one device and lets the user swipe a row to take the device out of that
 * group. The device id comes from the intent's "id" extra. onCreate binds the views, and initView
 * wires the adapter over mDeviceGroupList, a one-item quit swipe menu and a row tap that opens
 * MainActivity for the group. Each onResume refetches the groups and refills the list. A confirmed
 * quit sends a delete request and drops that row on success. imgNull is shown whenever a load or a
 * quit leaves the list empty.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.DeviceGroupListAdapter;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备组列表
 * 
 */
public class DeviceGroupListActivity extends TopBannerActivity
{
	@InjectView(R.id.lv_group)
	SwipeMenuListView lvGroup;
	@InjectView(R.id.img_null)
	ImageView imgNull;
	private DeviceGroupListAdapter mGroupAdapter;
	/**
	 * Backing list given to the adapter. It is changed only in place, with a notify after each
	 * change.
	 */
	private List<GroupListItem> mDeviceGroupList = new ArrayList<GroupListItem>();
	/**
	 * Sent as optId when loading groups and when quitting one.
	 */
	private String deviceId;
	/**
	 * Group chosen by the last swipe-menu click, read again when the quit is confirmed.
	 */
	private GroupListItem toDelItem;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setActivityView(R.layout.activity_device_group_list, R.string.title_activity_device_group_list);
		super.onCreate(savedInstanceState);
		// Binds lvGroup and imgNull, which initView needs, so it runs first.
		ButterKnife.inject(this);
		deviceId = getIntent().getStringExtra("id");
		initView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		showProgressPopup();
		// Reloads the groups on each resume, with optId as the only parameter.
		executeRequest("friendgroup/findgroupList.action", new ApiParams().with("optId", deviceId), 2, new Response.Listener<APIResult>()
		{

			@Override
			public void onResponse(APIResult response)
			{
				// As soon as any reply arrives, closes the popup and re-enables the right banner
				// button, before checking the reply's state.
				hideProgressPopup();
				setRightClickable(true);
				if (response == null)
				{
					showInfoPopup(getString(R.string.data_null), null);
				} else if (response.state == 0 || response.state == 2)
				{
					SafeCloudApp.toast(response.message);
					// Unlike the friend list, result is parsed directly as a JSON array of
					// GroupListItem.
					List<GroupListItem> temp = JSONArray.parseArray(response.result, GroupListItem.class);
					// An empty result clears mDeviceGroupList and shows the placeholder image.
					if (temp.size() == 0)
					{
						imgNull.setVisibility(View.VISIBLE);
						mDeviceGroupList.clear();
						mGroupAdapter.notifyDataSetInvalidated();
					} else
					{
						imgNull.setVisibility(View.GONE);
						mDeviceGroupList.clear();
						for (GroupListItem item : temp)
						{
							mDeviceGroupList.add(item);
						}
						mGroupAdapter.notifyDataSetInvalidated();
					}
				} else if (response.state == 1)
				{
					// State 1 is ignored unless requestTime is later than getMyLoginTime(). Code
					// 100 leads to a 2000 ms delayed logout to LoginActivity; other codes show the
					// server message.
					if (requestTime > getMyLoginTime())
					{
						if (response.code == 100)
						{
							showInfoPopup(getString(R.string.your_need_to_relogin), null);

							new Handler().postDelayed(new Runnable()
							{
								public void run()
								{
									MainActivity.clearLoginInfo();

									Intent intent = new Intent(DeviceGroupListActivity.this.getApplication(), LoginActivity.class);
									startActivity(intent);

									finish();
								}
							}, 2 * 1000);
						} else
						{
							showInfoPopup(response.message, null);
						}
					}
				} else
				{
					// 返回数据为空
					showInfoPopup(getString(R.string.data_null), null);
				}
			}
		}, new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// On failure the previous rows stay; the popup closes, the error is logged and a
				// toast is shown.
				hideProgressPopup();
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
			}
		});
	}

	private void initView()
	{
		showLeftButton();
		setLeftButtonImage(R.drawable.back);
		setLeftClick(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		setTitltClick();

		mGroupAdapter = new DeviceGroupListAdapter(this, mDeviceGroupList);
		lvGroup.setAdapter(mGroupAdapter);
		// 设置分割条的高度
		lvGroup.setDividerHeight(0);

		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{

			// Each row gets one orange quit item, 60 dp wide with white title text at size 18; it
			// arrives as index 0 in the click handler below.
			@Override
			public void create(SwipeMenu menu)
			{
				// create "quit" item
				SwipeMenuItem quitItem = new SwipeMenuItem(getApplicationContext());

				// set item background
				quitItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x66, 0x00)));

				// set item width
				quitItem.setWidth(Utils.dp2px(DeviceGroupListActivity.this, 60));

				// set item title
				quitItem.setTitle(getString(R.string.quit));
				quitItem.setTitleSize(18);
				quitItem.setTitleColor(Color.WHITE);

				// add to menu
				menu.addMenuItem(quitItem);
			}
		};
		// set creator
		lvGroup.setMenuCreator(creator);

		lvGroup.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				// The group is held in toDelItem for the confirm popup that follows.
				toDelItem = mDeviceGroupList.get(position);
				switch (index)
				{
					case 0:
						showInfoTwoBtnPopup(getString(R.string.pls_confirm_device_quit_group) + toDelItem.getGroupName(), null, new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								hideInfoTwoBtnPopup();
								// The final copy keeps the callback removing this group even if
								// toDelItem changes before the reply.
								final GroupListItem delItem = toDelItem;

								ApiParams params = new ApiParams();
								// The group is identified by getId and the device by optId.
								params.put("groupId", toDelItem.getId());
								params.put("optId", deviceId);

								executeRequest("friendgroup/deleteGroup.action", params, 0, new Response.Listener<APIResult>()
								{

									@Override
									public void onResponse(APIResult response)
									{
										if (response == null)
										{
											showInfoPopup(getString(R.string.data_null), null);
										} else if (response.state == 0 || response.state == 2)
										{
											// 删除成功
											mDeviceGroupList.remove(delItem);
											// The placeholder is shown once the last group is
											// removed and hidden otherwise.
											if (mDeviceGroupList.size() == 0)
											{
												imgNull.setVisibility(View.VISIBLE);
											} else
											{
												imgNull.setVisibility(View.GONE);
											}
											mGroupAdapter.notifyDataSetInvalidated();
										} else if (response.state == 1)
										{
											if (requestTime > getMyLoginTime())
											{
												if (response.code == 100)
												{
													showInfoPopup(getString(R.string.your_need_to_relogin), null);

													new Handler().postDelayed(new Runnable()
													{
														public void run()
														{
															MainActivity.clearLoginInfo();

															Intent intent = new Intent(DeviceGroupListActivity.this.getApplication(), LoginActivity.class);
															startActivity(intent);

															finish();
														}
													}, 2 * 1000);
												} else
												{
													showInfoPopup(response.message, null);
												}
											}
										} else
										{
											// 返回数据为空
											showInfoPopup(getString(R.string.data_null), null);
										}
									}
								});
							}
						});
						break;
				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});

		lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows with a null adapter item are ignored; otherwise MainActivity is started
				// with this group's id.
				if (parent.getAdapter().getItem(position) != null)
				{
					GroupListItem item = (GroupListItem) parent.getAdapter().getItem(position);
					MainActivity.start(activity, 0, item.getId());
				}
			}
		});

	}

	@Override
	public void onClick(View v)
	{
		// After the base class handles the click, a tap on the title text scrolls back to the
		// first group.
		super.onClick(v);

		switch (v.getId())
		{
			case R.id.rl_title_txt:
				lvGroup.smoothScrollToPosition(0);
				break;
		}
	}
}
