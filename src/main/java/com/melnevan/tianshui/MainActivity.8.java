package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.melnevan.tianshui.adapter.GroupListPopAdapter;
import com.melnevan.tianshui.adapter.HlvAvatarAdapter;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.model.CacheGroupMemberListItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.GroupMemberListItem;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.RcvTimeComparator;
import com.melnevan.tianshui.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map screen that shows either the selected group's members (pageMode 0) or a single friend. It
 * reacts to location and alarm pushes. The member, marker and selection state is static, so it
 * outlives any one instance of this activity.
 */
public class MainActivity extends TopBannerActivity implements
		AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
		LocationSource, AMapLocationListener,
		SensorEventListener, AMapNaviListener,
		GeocodeSearch.OnGeocodeSearchListener {

	private static Marker curFriendMarker;
	private static int pageMode = 0;
	private static String curFriendId = "";
	private static List<FriendListItem> mFriendList = new ArrayList<FriendListItem>();
	private static CacheUserInfo curFriendInfo = new CacheUserInfo();
	private static String curGroupId = "";
	private static List<GroupMemberListItem> mGroupMemberListForHLv = new ArrayList<GroupMemberListItem>();
	private static List<Marker> mMarkerList = new ArrayList<Marker>();
	private static List<CacheUserInfo> mGroupMemberListFromCache = new ArrayList<CacheUserInfo>();
	private static List<String> curGroupMemberIds = new ArrayList<String>();
	private boolean isOpPopup;
	private boolean isShowAllMarker;
	private HlvAvatarAdapter mHlvAvatarAdapter;
	private GroupListPopAdapter mPopAdapter;
	private PopupWindow mpopupGroupList;
	private LocationRefreshHandler handler;

	/**
	 * Builds and shows the group picker as a full-size popup (-1 is MATCH_PARENT) below the top
	 * banner, with the current group preselected.
	 */
	private void showGroupList() {
		final View view = View.inflate(this, R.layout.popup_group_list, null);
		final ListView lst = (ListView) view.findViewById(R.id.lv_group);
		mPopAdapter = new GroupListPopAdapter(this, FileCache.getCacheGroupList());
		lst.setAdapter(mPopAdapter);
		// If curGroupId is not in the cached group list, no row is marked selected.
		for(int i = 0; i<FileCache.getCacheGroupList().size(); i++){
			if(((GroupListItem) FileCache.getCacheGroupList().get(i)).getId().equals(curGroupId)){
				mPopAdapter.setSeleted(i);
				break;
			}
		}
		lst.setDividerHeight(0);
		lst.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long longid) {
				mpopupGroupList.dismiss();
				GroupListItem groupListItem = (GroupListItem) parent.getAdapter().getItem(position);
				// Picking the group that is already current only closes the popup. A different
				// group resets the view with resume(0), and the next location update then fits all
				// markers.
				if (groupListItem != null && !groupListItem.getId().equals(curGroupId)) {
					curGroupId = groupListItem.getId();
					resume(0);
					isShowAllMarker = true;
				}
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mpopupGroupList.dismiss();
			}
		});
		
		view.findViewById(R.id.rl_add_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mpopupGroupList.dismiss();
				// A group can be added only once the user's CName is filled in. Otherwise a prompt
				// is shown.
				if (TextUtils.isEmpty(TopBannerActivity.getMyInfo().getCName())) {
					showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
				} else {
					startActivity(new Intent(MainActivity.this, AddGroupActivity.class));
				}
			}
		});
		
		// This layout must be focusable in touch mode to receive the back key while the focusable
		// popup is open.
		View layout = view.findViewById(R.id.popup_group_list);
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mpopupGroupList.dismiss();
					showTriangle(R.drawable.icon_drawer_triangle_down);
					isOpPopup = true;
					// Returning true consumes the back key, so the activity itself is not closed.
					ret = true;
				}
				return ret;
			}
		});
		
		mpopupGroupList = new PopupWindow(view, -1, -1, true);
		mpopupGroupList.setAnimationStyle(R.style.TopInTopOut);
		mpopupGroupList.setFocusable(true);
		mpopupGroupList.setTouchable(true);
		// A background drawable is set so the popup handles outside touches and key events as
		// configured.
		mpopupGroupList.setBackgroundDrawable(new PaintDrawable());
		mpopupGroupList.setOutsideTouchable(false);
		mpopupGroupList.showAsDropDown(findViewById(R.id.top_banner_layout));
		// The popup is updated and the triangle turned up only while the activity is not
		// finishing.
		if (!isFinishing()) {
			mpopupGroupList.update();
			showTriangle(R.drawable.icon_drawer_triangle_up);
		}
		
		// Every dismissal path resets the triangle to point down.
		mpopupGroupList.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showTriangle(R.drawable.icon_drawer_triangle_down);
			}
		});
	}

	private void loadGroupMember(final String groupId) {
		SafeCloudApp.getmCache().refreshGroupMemberList(
				groupId,
				new CacheInitializer.InitialListener<String>() {
					@Override
					public void onInitialSucceed(String response) {
						List<CacheGroupMemberListItem> list = FileCache.getCacheGroupMemberList(groupId);
						// The id list is rebuilt from the refreshed cache before the detail
						// request runs. The member detail callback below depends on it.
						curGroupMemberIds.clear();
						for (CacheGroupMemberListItem item : list) {
							curGroupMemberIds.add(item.getId());
						}
						SafeCloudApp
								.getmCache()
								.getGroupMemberDetailList(
										activity,
										groupId,
										2,
										new FileCache.UserInfoListener<ArrayList<CacheUserInfo>>() {
											@Override
											public void onResponse(
													ArrayList<CacheUserInfo> response) {
												mGroupMemberListFromCache.clear();
												for (CacheUserInfo item : response) {
													mGroupMemberListFromCache.add(item);
												}
												displayOnHlv();
												// For a group with no members, no location refresh
												// is requested, and every marker is removed and
												// destroyed. An open info window is hidden before
												// its marker is removed.
												if(curGroupMemberIds.size()==0){
													for(Marker item : mMarkerList){
														if(item.isInfoWindowShown()){
															item.hideInfoWindow();
														}
														item.remove();
														item.destroy();
													}
													mMarkerList.clear();
												}else{
													// Alarm status is requested only for the current
													// group's member ids.
													new AlarmRefresher().refreshAlarmStatus(activity, curGroupMemberIds);
													handler.sendEmptyMessage(1);
												}
											}
										});
					}

					@Override
					public void onInitialFailed(String response) {
					}
				});
	}

	@Override
	protected void onAlarmReceived(List<ALARM_INFO> alarmInfolist) {
		super.onAlarmReceived(alarmInfolist);
		if (pageMode == 0) {
			// 更新mHlvAvatarAdapter数据源
			for (ALARM_INFO alarmInfo : alarmInfolist) {
				for (GroupMemberListItem item : mGroupMemberListForHLv) {
					if (!TextUtils.isEmpty(item.getCGuardianId())
							&& item.getCGuardianId().equals(alarmInfo.getUserId())) {
						if (TextUtils.isEmpty(alarmInfo.getAlarmType())) {
							item.setAlarmType("");
						} else {
							item.setAlarmType(alarmInfo.getAlarmType());
						}
						break;
					}
				}
			}
			mHlvAvatarAdapter.notifyDataSetChanged();

			// 更新mGroupMemberListFromCache数据源
			for (CacheUserInfo item : mGroupMemberListFromCache) {
				boolean hasAlarm = false;
				for (ALARM_INFO alarmInfo : alarmInfolist) {
					if (item.getId().equals(alarmInfo.getUserId())) {
						hasAlarm = true;
						item.setAlarmType(alarmInfo.getAlarmType());
						break;
					}
				}
				if (!hasAlarm) {
					item.setAlarmType("");
				}
			}
			
			// 显示群组内报警
			renewMarkerAlarmStates(alarmInfolist);
		} else {
			String id = curFriendInfo.getId();
			if (alarmInfolist.size() > 0) {
				ALARM_INFO alarmInfo = alarmInfolist.get(0);
				if (id.equals(alarmInfo.getUserId())) {
					if (!TextUtils.isEmpty(alarmInfo.getAlarmType())) {
						curFriendInfo.setAlarmType(alarmInfo.getAlarmType());
						if (curFriendMarker != null) {
							// The marker's Bundle feeds the info window. Hiding and reshowing an
							// open window makes it render the new alarm type.
							Bundle bundle = (Bundle) curFriendMarker.getObject();
							bundle.putString("alarmType", curFriendInfo.getAlarmType());
							if (curFriendMarker.isInfoWindowShown()) {
								curFriendMarker.hideInfoWindow();
								curFriendMarker.showInfoWindow();
							}
						}
					} else {
						curFriendInfo.setAlarmType("");
						if (curFriendMarker != null) {
							((Bundle) curFriendMarker.getObject()).putString("alarmType", "");
							if (curFriendMarker.isInfoWindowShown()) {
								curFriendMarker.hideInfoWindow();
								curFriendMarker.showInfoWindow();
							}
						}
					}

					// 更新朋友list里对象的数据
					if (mFriendList != null) {
						for (FriendListItem item : mFriendList) {
							if (id.equals(item.getCFriendId())) {
								// A null or empty alarm type is stored as "", so later isEmpty and
								// equals checks never see null.
								item.setAlarmType(TextUtils.isEmpty(alarmInfo.getAlarmType()) ? "" : alarmInfo.getAlarmType());
							}
						}
					}
				}
			}

		}
	}

	@Override
	protected void onLocationReceived(List<ActiveTrackItem> locationInfo) {
		super.onLocationReceived(locationInfo);
		if (pageMode == 0) {
			resort(locationInfo);
			mHlvAvatarAdapter.notifyDataSetChanged();
			displayMarkerOnMap(locationInfo);
			// isShowAllMarker is raised when the group changes, so the camera fits all markers
			// once, on the first location update for the new group.
			if (isShowAllMarker) {
				showAllMarker();
				isShowAllMarker = false;
			}
		} else {
			if (locationInfo.size() > 0) {
				// Updates for any id other than the current friend are ignored. An entry with an
				// empty receive time counts as having no data.
				if (curFriendId.equals(locationInfo.get(0).getId())) {
					if (!TextUtils.isEmpty(locationInfo.get(0).getDRcvTime())) {
						showOnMap(locationInfo.get(0));
						List<String> list = new ArrayList<String>();
						list.add(curFriendId);
						new AlarmRefresher().refreshAlarmStatus(activity, list);
					} else {
						SafeCloudApp.toast(R.string.no_data_yet);
					}
				}
			} else {
				SafeCloudApp.toast(R.string.no_data_yet);
			}
		}
	}

	/**
	 * Regroups mGroupMemberListForHLv in place. The order is self, my online devices, my offline
	 * devices, online friends (IRegType 5), online other members, offline friends, offline other
	 * members. Each bucket is sorted by RcvTimeComparator. Members with an empty CGuardianId fall
	 * in no bucket and are never moved.
	 */
	private synchronized void resort(List<ActiveTrackItem> locationInfo) {
		
		List<GroupMemberListItem> onlineFriendList 	 = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> onlineDeviceList 	 = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> offlineFriendList  = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> offlineDeviceList  = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> onlineMyDeviceList = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> offlineMyDeviceList = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> mySelf = new ArrayList<GroupMemberListItem>();
	    for(GroupMemberListItem memberItem : mGroupMemberListForHLv){
	    	String id = memberItem.getCGuardianId();
	    	if(!TextUtils.isEmpty(id)){
	    		if(id.equals(getMyInfo().getId())){
	    			mySelf.add(memberItem);
	    			continue;
	    		}else{
	    			if(Utils.isDeviceEditable(id)){
	    				// Despite its name, this flag means a location was found for the device.
	    				// Online status is decided separately by Utils.isOnline.
	    				boolean isOnline = false;
	    				for(ActiveTrackItem  trackItem : locationInfo){
	    					if(trackItem.getId().equals(id)){    	
			    				memberItem.setRcvTime(Utils.getDate(trackItem.getDRcvTime()).getTime());
	    						isOnline = true;
			    				if(Utils.isOnline(trackItem.getDRcvTime())){
			    					memberItem.setOnLine(true);
			    					onlineMyDeviceList.add(memberItem);
			    				}else{
			    					memberItem.setOnLine(false);
			    					offlineMyDeviceList.add(memberItem);
			    				}
			    				break;
			    			}
	    				}
	    				if(!isOnline){
	    					// A member with no location gets the smallest possible time, so the
	    					// comparator treats it as never located.
	    					memberItem.setRcvTime(Long.MIN_VALUE);
	    					memberItem.setOnLine(false);
	    					offlineMyDeviceList.add(memberItem);
	    				}
	    			}else{
		    			boolean isStrangerHaveLoc = false;
			    		for(ActiveTrackItem  trackItem : locationInfo){
			    			if(trackItem.getId().equals(id)){
			    				memberItem.setRcvTime(Utils.getDate(trackItem.getDRcvTime()).getTime());
			    				isStrangerHaveLoc = true;
			    				if(Utils.isOnline(trackItem.getDRcvTime())){
			    					memberItem.setOnLine(true);
			    					if(memberItem.getIRegType() == 5){
			    						onlineFriendList.add(memberItem);
			    					}else{
			    						onlineDeviceList.add(memberItem);
			    					}
			    				}else{
			    					memberItem.setOnLine(false);
			    					if(memberItem.getIRegType() == 5){
			    						offlineFriendList.add(memberItem);
			    					}else{
			    						offlineDeviceList.add(memberItem);
			    					}
			    				}    				
			    				break;
			    			}
			    		}
			    		if(!isStrangerHaveLoc){
			    			memberItem.setOnLine(false);
			    			memberItem.setRcvTime(Long.MIN_VALUE);
			    			if(memberItem.getIRegType() == 5){
			    				offlineFriendList.add(memberItem);
			    			}else{
			    				offlineDeviceList.add(memberItem);
			    			}
			    		}
	    			}
	    		}
	    	}
	    }
	    
	    // 暂转换为数组以便排序
	    GroupMemberListItem[] sortedonlineFriendList = new GroupMemberListItem[onlineFriendList.size()];
	    for(int i=0; i < onlineFriendList.size(); i++){
	    	sortedonlineFriendList[i] = onlineFriendList.get(i);
	    }
	    GroupMemberListItem[] sortedonlineDeviceList = new GroupMemberListItem[onlineDeviceList.size()];
	    for(int i=0; i < onlineDeviceList.size(); i++){
	    	sortedonlineDeviceList[i] = onlineDeviceList.get(i);
	    }
	    GroupMemberListItem[] sortedonlineMyDeviceList = new GroupMemberListItem[onlineMyDeviceList.size()];
	    for(int i=0; i < onlineMyDeviceList.size(); i++){
	    	sortedonlineMyDeviceList[i] = onlineMyDeviceList.get(i);
	    }
	    GroupMemberListItem[] sortedofflineFriendList = new GroupMemberListItem[offlineFriendList.size()];
	    for(int i=0; i < offlineFriendList.size(); i++){
	    	sortedofflineFriendList[i] = offlineFriendList.get(i);
	    }
	    GroupMemberListItem[] sortedofflineDeviceList = new GroupMemberListItem[offlineDeviceList.size()];
	    for(int i=0; i < offlineDeviceList.size(); i++){
	    	sortedofflineDeviceList[i] = offlineDeviceList.get(i);
	    }
	    GroupMemberListItem[] sortedofflineMyDeviceList = new GroupMemberListItem[offlineMyDeviceList.size()];
	    for(int i=0; i < offlineMyDeviceList.size(); i++){
	    	sortedofflineMyDeviceList[i] = offlineMyDeviceList.get(i);
	    }
	    
	    //在不同的分支内部按照定位时间排序
		Arrays.sort(sortedonlineFriendList, new RcvTimeComparator());
		Arrays.sort(sortedonlineDeviceList, new RcvTimeComparator());
		Arrays.sort(sortedonlineMyDeviceList, new RcvTimeComparator());
		Arrays.sort(sortedofflineFriendList, new RcvTimeComparator());
		Arrays.sort(sortedofflineDeviceList, new RcvTimeComparator());
		Arrays.sort(sortedofflineMyDeviceList, new RcvTimeComparator());
	
		onlineDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedonlineDeviceList ){
			onlineDeviceList.add(memberItem);
		}
		onlineFriendList.clear();
		for(GroupMemberListItem memberItem : sortedonlineFriendList ){
			onlineFriendList.add(memberItem);
		}
		onlineMyDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedonlineMyDeviceList ){
			onlineMyDeviceList.add(memberItem);
		}
		offlineDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedofflineDeviceList ){
			offlineDeviceList.add(memberItem);
		}
		offlineFriendList.clear();
		for(GroupMemberListItem memberItem : sortedofflineFriendList ){
			offlineFriendList.add(memberItem);
		}
		offlineMyDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedofflineMyDeviceList ){
			offlineMyDeviceList.add(memberItem);
		}
		
		// removeAll matches by equals. Every bucketed member is taken out here and put back once
		// by the addAll calls below, so no member is duplicated.
		mGroupMemberListForHLv.removeAll(mySelf);
		mGroupMemberListForHLv.removeAll(onlineMyDeviceList);
		mGroupMemberListForHLv.removeAll(offlineMyDeviceList);
		mGroupMemberListForHLv.removeAll(onlineFriendList);
		mGroupMemberListForHLv.removeAll(onlineDeviceList);
		mGroupMemberListForHLv.removeAll(offlineFriendList);
		mGroupMemberListForHLv.removeAll(offlineDeviceList);
		
		// Inserting at index 1 keeps element 0 in front, so at least one unbucketed member must
		// remain after the removals. If none remains, the list is empty and addAll(1, ...) throws
		// IndexOutOfBoundsException.
		mGroupMemberListForHLv.addAll(1, mySelf);
		// Each offset is the sum of the sizes inserted so far, plus one. For example, with 1 self
		// and 2 online devices, the online devices go in at 2 and the offline devices at 4.
		mGroupMemberListForHLv.addAll(mySelf.size() + 1, onlineMyDeviceList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 + onlineMyDeviceList.size(), offlineMyDeviceList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
										+ onlineMyDeviceList.size() 
										+ offlineMyDeviceList.size(), onlineFriendList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
									 	+ onlineMyDeviceList.size()
									 	+ offlineMyDeviceList.size()
									 	+ onlineFriendList.size(), onlineDeviceList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
											+ onlineMyDeviceList.size() 
											+ offlineMyDeviceList.size()
											+ onlineFriendList.size()
											+ onlineDeviceList.size(), offlineFriendList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
											+ onlineMyDeviceList.size() 
											+ offlineMyDeviceList.size()
											+ onlineFriendList.size()
											+ onlineDeviceList.size()
											+ offlineFriendList.size(), offlineDeviceList);
	}

}
