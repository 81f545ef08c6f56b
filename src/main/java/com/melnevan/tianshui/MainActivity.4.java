package com.melnevan.tianshui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import butterknife.InjectView;
import butterknife.Optional;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.DrawerListViewAdapter;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MelnevanScanResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.UnreadMessage;
import com.melnevan.tianshui.model.VersionResponse;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.dragLayout.DragLayout;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Map screen that tracks a current group and a current friend, hosts the drawer menu, and handles
 * scan, target and logout results.
 */
public class MainActivity extends TopBannerActivity implements
		AMap.InfoWindowAdapter, AMap.OnMarkerClickListener, LocationSource,
		AMapLocationListener, SensorEventListener, AMapNaviListener,
		GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * These fields are static, so the selected friend, group and markers outlive this activity and
	 * are shared with any later instance.
	 */
	private static Marker curFriendMarker;

	private static String curFriendId = "";
	private static List<FriendListItem> mFriendList = new ArrayList<FriendListItem>();
	private static CacheUserInfo curFriendInfo = new CacheUserInfo();
	private static Marker mTagMarker;
	private static String curGroupId = "";
	private static GroupListItem mCurGroupInfo = new GroupListItem();

	@InjectView(R.id.dl)
	DragLayout dragLayout;

	@InjectView(R.id.amap_view)
	MapView mMapView;

	@InjectView(R.id.img_drawer)
	ImageView img_drawer;

	@InjectView(R.id.img_menu)
	@Optional
	ImageView img_menu;

	@InjectView(R.id.img_info)
	ImageView imgInfo;

	@InjectView(R.id.img_locating)
	ImageView imgLocating;

	@InjectView(R.id.left_drawer)
	ListView mDrawerList;

	@InjectView(R.id.img_user_avatar)
	ImageView img_avatar;

	@InjectView(R.id.img_stealth)
	ImageView imgStealth;

	@InjectView(R.id.txt_user_name)
	TextView txtUserName;

	private PopupWindow mpopupGroupList;
	private PopupWindow mpopupFriendList;

	private String[] mMenuTitles;
	private int[] mMenuDrawable;

	private NewMessageBroadcastReceiver msgReceiver;
	private LocationReceiver receiver;
	private int calcState;
	ServiceConnection conn;
	private BroadcastReceiver ackMessageReceiver;
	private BroadcastReceiver cmdMessageReceiver;

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	/**
	 * A connected chat session only runs the resume task. Otherwise a full login starts.
	 */
	private void resumeHX() {
		if (EMChatManager.getInstance().isConnected()) {
			ResumeHxTask task = new ResumeHxTask();
			task.execute();
		} else {
			loginHuanXin();
		}
	}

	private void versionCodeCheck() {
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HomeClient.getHttpVersionCheck(), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The body is decoded with the platform default charset.
						String response = new String(responseBody);
						PackageManager manager;
						PackageInfo info = null;
						manager = getPackageManager();
						final VersionResponse tR = JSONObject.parseObject(
								response, VersionResponse.class);
						if (tR != null) {
							// Only a non-empty upgrade address replaces the one held by
							// HomeClient.
							if (!TextUtils.isEmpty(tR.getUpgradeApp())) {
								HomeClient.setUpgradeApp(tR.getUpgradeApp());
							}
							try {
								info = manager.getPackageInfo(getPackageName(),
										0);
								// The new-version flag is cleared only when the installed
								// versionCode is at least both server codes. Example: installed
								// 12, compatible 10, latest 13 gives true and shows the upgrade
								// popup.
								if (tR.getCompatibleVersioncode() <= info.versionCode
										&& tR.getVersioncode() <= info.versionCode) {
									PrefsUtils
											.putboolean(
													PrefsUtils.NEW_VERSION_NAME,
													false);
								} else {
									PrefsUtils
											.putboolean(
													PrefsUtils.NEW_VERSION_NAME,
													true);
									showLeftInfoPopup(
											tR.getDescription(),
											getString(R.string.discovered_new_version),
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													hideLeftInfoPopup();

													Intent intent = new Intent(
															activity,
															UpgradeActivity.class);
													intent.putExtra(
															"download",
															tR.getUpgradeApp());
													intent.putExtra(
															"verName",
															tR.getVersion());
													startActivity(intent);
													overridePendingTransition(
															R.anim.qrcode_activity_open,
															R.anim.qrcode_activity_close);
												}
											}, true);

								}
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}

					// Failure is ignored, so the stored new-version flag keeps its previous value.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});

	}

	/**
	 * 0 reloads the group list and its members, and 1 reloads the current friend. Any other value
	 * does nothing.
	 */
	private void resume(int isShowFlag) {
		if (isShowFlag == 0) {
			// This registration is paired with unRegisterSensorListener in onPause.
			registerSensorListener();
			showProgressPopup();
			SafeCloudApp.getmCache()
					.refreshGroupList(1, new CacheInitializer.InitialListener<String>() {

						@Override
						public void onInitialSucceed(String result) {
							hideProgressPopup();
							initGroupList();
							refreshTagMarker();
							// Members load only when the cached group list is not empty.
							if (FileCache.getCacheGroupList().size() != 0) {
								loadGroupMember(mCurGroupInfo.getId());
							}
						}

						@Override
						public void onInitialFailed(String result) {
							hideProgressPopup();
						}
					});

		} else if (isShowFlag == 1) {
			initFriendList();
		}
	}

	private void initFriendList() {
		calcState = 0;
		// With no cached friends, the selection is reset and the locate and info buttons are
		// hidden.
		if (FileCache.getCacheFriendList().size() == 0) {
			setTitle(R.string.add_friend);
			curFriendId = "";
			curFriendInfo = new CacheUserInfo();
			if (curFriendMarker != null) {
				if (curFriendMarker.isInfoWindowShown()) {
					curFriendMarker.hideInfoWindow();
				}
				curFriendMarker.remove();
				curFriendMarker.destroy();
			}
			imgLocating.setVisibility(View.GONE);
			imgInfo.setVisibility(View.GONE);
		} else {
			imgLocating.setVisibility(View.VISIBLE);
			imgInfo.setVisibility(View.VISIBLE);
			// The current friend is kept while still a friend. Otherwise the first cached friend
			// becomes current.
			if (!Utils.isFriend(curFriendId)) {
				curFriendId = FileCache.getCacheFriendList().get(0)
						.getCFriendId();
			}
			// The old marker is removed and nulled so that a new one can be made for the friend
			// now selected.
			if (curFriendMarker != null) {
				if (curFriendMarker.isInfoWindowShown()) {
					curFriendMarker.hideInfoWindow();
				}
				curFriendMarker.remove();
				curFriendMarker.destroy();
				curFriendMarker = null;
			}
			showProgressPopup();
			SafeCloudApp.getmCache().getCacheUserInfo(activity, curFriendId, -1,
					new FileCache.UserInfoListener<CacheUserInfo>() {

						@Override
						public void onResponse(CacheUserInfo response) {
							hideProgressPopup();
							curFriendInfo = response;
							// The title prefers the friend's nickname and falls back to the name
							// when the nickname is empty.
							setTitle(TextUtils
									.isEmpty(curFriendInfo.getFriendNickname()) ? curFriendInfo
									.getCName() : curFriendInfo
									.getFriendNickname());
							List<String> list = new ArrayList<String>();
							list.add(curFriendId);
							new LocationRefresher().refreshLocationStatus(
									activity, list);
						}
					});

			SafeCloudApp
					.getmCache()
					.getSortedFriendDetailList(activity, 2,
							new FileCache.UserInfoListener<List<FriendListItem>>() {

								@Override
								public void onResponse(
										List<FriendListItem> response) {
									// Any open friend popup is closed before its list is refilled.
									if (mpopupFriendList != null
											&& mpopupFriendList.isShowing()) {
										mpopupFriendList.dismiss();
									}
									// The static list is refilled in place, so holders of the same
									// list object see the new entries.
									mFriendList.clear();
									for (FriendListItem item : response) {
										mFriendList.add(item);
									}
								}
							});

		}
	}

	private void getNewMessageNum() {
		ApiParams params = new ApiParams();
		executeRequest("message/findUnreadMessage.action", params, 2,
				new Response.Listener<APIResult>() {
					@Override
					public void onResponse(APIResult response) {
						if (response == null) {
							showInfoPopup(getString(R.string.data_null), null);
						} else if (response.state == 0) {
							showInfoPopup(response.message, null);
						} else if (response.state == 1) {
							// Only replies to requests sent after the last login time are acted
							// on, so an older request cannot trigger the relogin path.
							if (requestTime > getMyLoginTime()) {
								// Code 100 asks for a new login: the message shows, then after
								// 2000 ms the login info is cleared, the login screen starts and
								// this screen finishes.
								if (response.code == 100) {
									showInfoPopup(
											getString(R.string.your_need_to_relogin),
											null);
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											clearLoginInfo();

											Intent intent = new Intent(
													getApplication(),
													LoginActivity.class);
											startActivity(intent);
											finish();
										}
									}, 2000);
								} else {
									showInfoPopup(response.message, null);
								}
							}
						} else if (response.state == 2) {
							SafeCloudApp.toast(response.message);
							final UnreadMessage unreadMessage = JSON
									.parseObject(response.result,
											UnreadMessage.class);

							new Handler().post(new Runnable() {
								@Override
								public void run() {
									// The icon shows the idle image only when the unread count is
									// exactly zero.
									if (unreadMessage.getUnreadMessage() == 0) {
										img_menu.setImageResource(R.drawable.icon_message_center_idle);
									} else {
										img_menu.setImageResource(R.drawable.icon_message_center_new);
									}
								}
							}

							);

						} else {
							showInfoPopup(getString(R.string.data_null), null);
						}
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != mMapView) {
			mMapView.onPause();
		}
		deactivate();
		if (mpopupGroupList != null && mpopupGroupList.isShowing()) {
			mpopupGroupList.dismiss();
		}
		unRegisterSensorListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unbindService throws when the connection is not bound, and that case is only logged.
		try {
			unbindService(conn);
		} catch (Exception e) {
			L.handleException(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The location receiver is registered with LocalBroadcastManager, so it must be
		// unregistered there too.
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.unregisterReceiver(receiver);
		if (null != mMapView) {
			mMapView.onDestroy();
		}
		// The listener is removed before the shared navigation instance is destroyed.
		AMapNavi.getInstance(MainActivity.this).removeAMapNaviListener(this);
		AMapNavi.getInstance(MainActivity.this).destroy();

		// Each unregister sits in its own try, so one failure does not skip the rest.
		// unregisterReceiver throws for a receiver that is not registered.
		try {
			if (msgReceiver != null) {
				unregisterReceiver(msgReceiver);
				L.i("unregister msgReceiver");
			}
		} catch (Exception e) {
		}

		try {
			if (msgReceiver != null) {
				unregisterReceiver(ackMessageReceiver);
				L.i("unregister ackMessageReceiver");
			}
		} catch (Exception e) {
		}

		try {
			if (cmdMessageReceiver != null) {
				unregisterReceiver(cmdMessageReceiver);
				L.i("unregister cmdMessageReceiver");
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled: 1 is a scan, 3 a chosen group target and 4 a logout.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					String code = data.getStringExtra("userId");
					if (code.contains("melnevan://")
							|| code.contains("Melnevan://")
							|| code.contains("MELNEVAN://")) {
						String[] split = code.split("://");
						if (split[1].contains("GROUP-")) {
							addGroup(split[1].substring("GROUP-".length(),
									split[1].length()));
						} else if (split[0].equals("MELNEVAN-ID")) {
							addApp(split[1], false);
						} else if (split[0].equals("melnevan")) {
							SafeCloudApp.toast(R.string.scan_fail);
						}

					} else if (code.contains(HomeClient.getQRHeader())) {
						// Codes carrying the app's QR header are accepted only without an md5.
						// Type "1" goes to addApp with the id, and type "2" goes to addGroup with
						// the token.
						MelnevanScanResult result = MelnevanScanResult.parse(code);

						if (TextUtils.isEmpty(result.getMd5())) {
							if (!TextUtils.isEmpty(result.getType())
									&& result.getType().equals("1")) {
								addApp(result.getId(), false);
							} else if (!TextUtils.isEmpty(result.getType())
									&& result.getType().equals("2")) {
								addGroup(result.getToken());
							}
						} else {
							SafeCloudApp.toast(R.string.scan_fail);
						}

					} else {
						SafeCloudApp.toast(R.string.scan_fail);
					}
				} else {
					SafeCloudApp.toast(R.string.scan_fail);
				}
				break;
			case 3:
				// The target comes back in GCJ-02 coordinates. The server is sent WGS-84 values
				// from Utils.gcj02ToWgs84, while the marker keeps the GCJ-02 point the map draws
				// in.
				Bundle extras = data.getExtras();
				final String targetName = extras.getString("targetName");
				final LatLng gcjLatLng = new LatLng(extras.getDouble("lat"),
						extras.getDouble("lon"));
				final LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
				final String cTargetAddress = extras
						.getString("cTargetAddress");
				showProgressPopup();
				ApiParams params = new ApiParams()
						.with("groupId", curGroupId).with("targetName",
								targetName)
						.with("lat", "" + wgsLatLng.latitude).with("lon",
								"" + wgsLatLng.longitude)
						.with("cTargetAddress", cTargetAddress);
				executeRequest("friendgroup/updateGroupInfo.action", params,
						0, new Response.Listener<APIResult>() {
							@Override
							public void onResponse(APIResult response) {
								hideProgressPopup();
								if (response == null) {
									showInfoPopup(
											getString(R.string.server_failed),
											null);
								} else if (response.state == 0
										|| response.state == 2) {
									SafeCloudApp.toast(response.message);
									mCurGroupInfo.setTargetName(targetName);
									mCurGroupInfo.setILat(wgsLatLng.latitude);
									mCurGroupInfo.setILon(wgsLatLng.longitude);
									mCurGroupInfo
											.setCTargetAddress(cTargetAddress);
									if (mTagMarker != null
											&& mTagMarker.isVisible()) {
										if (mTagMarker.isInfoWindowShown()) {
											mTagMarker.hideInfoWindow();
										}
										mTagMarker.setPosition(gcjLatLng);
										mTagMarker.setTitle(targetName);
										mTagMarker
												.setSnippet(cTargetAddress);
									}

									// The cached group list is rebuilt in the same order, with
									// only the current group's target fields changed, and then
									// stored back.
									List<GroupListItem> list = new ArrayList<GroupListItem>();
									for (GroupListItem item : FileCache
											.getCacheGroupList()) {
										if (item.getId().equals(curGroupId)) {
											item.setILat(wgsLatLng.latitude);
											item.setILon(wgsLatLng.longitude);
											item.setTargetName(targetName);
											item.setCTargetAddress(cTargetAddress);
										}
										list.add(item);
									}
									FileCache.setCacheGroupList(list);

								} else if (response.state == 1) {
									showInfoPopup(response.message, null);
								} else {
									showInfoPopup(
											getString(R.string.server_failed),
											null);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								hideProgressPopup();
								L.handleException(error);
								showInfoPopup(
										getString(R.string.server_failed), null);
							}
						});
				break;
			case 4:
				logout();
				break;
			default:
				break;
			}
		}
	}

	private void initDragLayout() {
		dragLayout.setDragListener(new DragLayout.DragListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onClose() {
				shake();
			}

			@Override
			public void onDrag(float percent) {
				// The drawer icon fades as the drawer opens. For example, percent 0.25 gives alpha
				// 0.75.
				ViewHelper.setAlpha(img_drawer, 1 - percent);
			}
		});
	}

	private void initDragMenu() {
		// 设置侧边菜单的列表
		mMenuTitles = getResources().getStringArray(R.array.menu_title_array);
		// Drawables must follow the order of menu_title_array. The loop runs over the 7 drawables,
		// so the title array needs at least 7 entries.
		mMenuDrawable = new int[] { R.drawable.icon_friend_list,
				R.drawable.icon_group_list, R.drawable.icon_message,
				R.drawable.icon_sos, R.drawable.icon_shop,
				R.drawable.icon_setting, R.drawable.icon_quit };
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mMenuDrawable.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", mMenuTitles[i]);
			map.put("img", mMenuDrawable[i]);
			mList.add(map);
		}

		mDrawerList.setAdapter(new DrawerListViewAdapter(this, mList));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		// The avatar loads as an 86 dp square cropped to a circle. An empty avatar path or a load
		// error shows the default image.
		if (getMyInfo() != null) {
			if (!TextUtils.isEmpty(getMyInfo().getCAvatar())) {
				Picasso.with(this)
						.load(HomeClient.getImageUrl()
								+ Utils.addLitSuffix(getMyInfo().getCAvatar(),
										Utils.dp2px(this, 86),
										Utils.dp2px(this, 86)))
						.resize(Utils.dp2px(this, 86), Utils.dp2px(this, 86))
						.centerCrop().placeholder(R.drawable.avatar_default)
						.error(R.drawable.avatar_default)
						.transform(new CircleTransformation())
						.into(img_avatar);
			} else {
				Picasso.with(this).load(R.drawable.avatar_default)
						.resize(Utils.dp2px(this, 86), Utils.dp2px(this, 86))
						.into(img_avatar);
			}
			// A show flag of 2 shows the stealth icon, and any other value shows online.
			if (getMyInfo().getIShowFlag() == 2) {
				imgStealth.setImageResource(R.drawable.icon_stealth);
			} else {
				imgStealth.setImageResource(R.drawable.icon_online);
			}
			txtUserName.setText(getMyInfo().getCName());
		}
		img_avatar.setOnClickListener(this);
		txtUserName.setOnClickListener(this);
	}

}
