/*
 * Lists the friends of one device and lets the user swipe a row to delete that friend. The device
 * id comes from the launching intent's "id" extra. onCreate binds the views, and initView attaches
 * an adapter over mDeviceFriendList plus a one-item swipe menu. Each onResume fetches the list
 * from the server and shows the rows at once. It then asks the app cache for user details and
 * copies names, nicknames and avatars onto the matching rows. A confirmed delete sends a request
 * and drops the row on success. imgNull is shown when a load or a delete leaves the list empty.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.DeviceFriendListAdapter;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheFriendList;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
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
 * 设备好友列表
 * 
 */
public class DeviceFriendListActivity extends TopBannerActivity
{
	@InjectView(R.id.lv_friend)
	SwipeMenuListView lvFriend;
	@InjectView(R.id.img_null)
	ImageView imgNull;
	private DeviceFriendListAdapter mFriendAdapter;
	/**
	 * Backing list handed to the adapter in initView. It is only cleared, filled and trimmed in
	 * place, each change followed by an adapter notify, and is never reassigned.
	 */
	private List<FriendListItem> mDeviceFriendList = new ArrayList<FriendListItem>();
	/**
	 * Sent as optId in both the list request and the delete request. It is null if the intent
	 * carries no "id" extra.
	 */
	private String deviceId;
	/**
	 * Row picked by the last swipe-menu click, read again when the user confirms the delete.
	 */
	private FriendListItem toDelItem;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setActivityView(R.layout.activity_device_friend_list, R.string.title_activity_device_friend_list);
		super.onCreate(savedInstanceState);
		// Fills lvFriend and imgNull, so it has to run before initView, which uses both.
		ButterKnife.inject(this);
		deviceId = getIntent().getStringExtra("id");
		initView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every resume, so the list reloads each time the screen comes back. The popup is
		// hidden once the detail lookup returns, on an empty list or on a network error.
		showProgressPopup();
		executeRequest("friendship/findfriendsListV2.action", new ApiParams().with("optId", deviceId).with("dataVer", "0"), 2, new Response.Listener<APIResult>()
		{

			@Override
			public void onResponse(APIResult response)
			{
				if (response == null)
				{
					showInfoPopup(getString(R.string.data_null), null);
				} else if (response.state == 0 || response.state == 2)
				{
					SafeCloudApp.toast(response.message);

					// Two-step parse: result is a JSON object mapped to CacheFriendList, whose
					// getResult string is itself a JSON array of FriendListItem.
					CacheFriendList cacheFriendList = JSONObject.parseObject(response.result, CacheFriendList.class);
					List<FriendListItem> friendList = JSONArray.parseArray(cacheFriendList.getResult(), FriendListItem.class);
					// An empty result clears the rows and shows the placeholder image.
					if (friendList.size() == 0)
					{
						// No detail lookup follows an empty list, so the progress popup is closed
						// here rather than in the detail callback.
						hideProgressPopup();
						mDeviceFriendList.clear();
						mFriendAdapter.notifyDataSetInvalidated();
						imgNull.setVisibility(View.VISIBLE);
					} else
					{
						imgNull.setVisibility(View.GONE);
						// 先显示好友列表
						mDeviceFriendList.clear();
						for (FriendListItem item : friendList)
						{
							mDeviceFriendList.add(item);
						}
						// Rows are shown now with only what the list response holds; the detail
						// callback below fills in names and avatars later.
						mFriendAdapter.notifyDataSetInvalidated();

						// 再显示昵称等详细信息
						SafeCloudApp.getmCache().getSelectedFriendDetailList(activity, friendList, 2, new FileCache.UserInfoListener<List<CacheUserInfo>>()
						{

							@Override
							public void onResponse(List<CacheUserInfo> response)
							{
								// Closes the popup opened in onResume whether or not details came
								// back. With a null response the rows keep their list-only fields.
								hideProgressPopup();
								if (response != null)
								{
									for (CacheUserInfo cacheUserInfo : response)
									{
										String friendId = cacheUserInfo.getId();
										// Matches each detail record to the row with the same
										// friend id and copies its name, nickname and avatar onto
										// that row. The break stops at the first match, and
										// records with no matching row are skipped.
										for (FriendListItem item : mDeviceFriendList)
										{
											if (friendId.equals(item.getCFriendId()))
											{
												item.setCName(cacheUserInfo.getCName());
												item.setCNickname(cacheUserInfo.getFriendNickname());
												item.setCAvatar(cacheUserInfo.getCAvatar());
												break;
											}
										}
									}
									// One refresh after all rows are updated; for example, three
									// records give three row edits but a single notify.
									mFriendAdapter.notifyDataSetInvalidated();
								}
							}
						});
					}
				} else if (response.state == 1)
				{

					// A state-1 reply is acted on only when requestTime is later than
					// getMyLoginTime(); otherwise it is dropped with no popup.
					if (requestTime > getMyLoginTime())
					{
						if (response.code == 100)
						{
							showInfoPopup(getString(R.string.your_need_to_relogin), null);

							// Code 100 shows the relogin popup. Then, 2000 ms later, it clears the
							// login info, opens LoginActivity and closes this screen.
							new Handler().postDelayed(new Runnable()
							{
								public void run()
								{
									MainActivity.clearLoginInfo();

									Intent intent = new Intent(DeviceFriendListActivity.this.getApplication(), LoginActivity.class);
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
				// On a network error the list keeps its previous rows; only the popup is closed,
				// the error logged and a toast shown.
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

		// The adapter reads mDeviceFriendList, so the loads and deletes here only need to change
		// that list and notify.
		mFriendAdapter = new DeviceFriendListAdapter(this, mDeviceFriendList);
		lvFriend.setAdapter(mFriendAdapter);
		// 设置分割条的高度
		lvFriend.setDividerHeight(0);

		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{

			// Gives every row a single orange item, 60 dp wide with the delete icon, which arrives
			// as index 0 in onMenuItemClick.
			@Override
			public void create(SwipeMenu menu)
			{
				// create "delete" item
				SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());

				// set item background
				openItem.setBackground(new ColorDrawable(Color.rgb(0xFF, 0x66, 0x00)));

				// set item width
				openItem.setWidth(Utils.dp2px(getApplicationContext(), 60));

				// set item icon
				openItem.setIcon(R.drawable.icon_delete);

				// add to menu
				menu.addMenuItem(openItem);
			}
		};
		// set creator
		lvFriend.setMenuCreator(creator);

		lvFriend.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				// The row is kept in a field because the confirm popup uses it later. Another swipe
				// before confirming replaces it.
				toDelItem = mDeviceFriendList.get(position);

				String friendName = "";
				// The prompt names the friend by nickname when one is set, and by name otherwise.
				if (TextUtils.isEmpty(toDelItem.getCNickname()))
					friendName = toDelItem.getCName();
				else
					friendName = toDelItem.getCNickname();
				switch (index)
				{
					case 0:
						showInfoTwoBtnPopup(getString(R.string.pls_confirm_delete_device_friend) + friendName, null, new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								hideInfoTwoBtnPopup();
								// Copied to a final local so the success callback removes the row
								// confirmed here, even if another swipe replaces toDelItem while
								// the request is pending.
								final FriendListItem delItem = toDelItem;

								ApiParams params = new ApiParams();
								params.put("friendId", toDelItem.getCFriendId());
								params.put("optId", deviceId);

								executeRequest("friendship/deleteFriend.action", params, 0, new Response.Listener<APIResult>()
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
											mDeviceFriendList.remove(delItem);
											// The placeholder follows the list after the removal:
											// shown once the last friend is gone, hidden
											// otherwise.
											if (mDeviceFriendList.size() == 0)
											{
												imgNull.setVisibility(View.VISIBLE);
											} else
											{
												imgNull.setVisibility(View.GONE);
											}
											mFriendAdapter.notifyDataSetInvalidated();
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

															Intent intent = new Intent(DeviceFriendListActivity.this.getApplication(), LoginActivity.class);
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

	}

	@Override
	public void onClick(View v)
	{
		// The base class handles its own clicks first. A tap on the title text then scrolls the
		// list back to the top.
		super.onClick(v);

		switch (v.getId())
		{
			case R.id.rl_title_txt:
				lvFriend.smoothScrollToPosition(0);
				break;
		}
	}

}
