/*
 * Loads the friend list, user info for friends and the logged-in user, the group list and each
 * group's member list from the server into FileCache and preferences, and reports the outcome to
 * an InitialListener. init runs two chains at the same time: friend list then user info, and group
 * list then one member request per group. The static flags isFriendListOk and isGroupMemberListOk,
 * together with resultMap, record which chain has finished; whichever finishes second calls
 * onInitialSucceed and resets the state. refreshGroupInfo and refreshFriendList pre-set the other
 * chain's flag, so only one chain is awaited, and any failure reports onInitialFailed and resets.
 * refreshGroupMemberList and refreshGroupList stand alone and leave this shared state untouched.
 */
package com.melnevan.tianshui.cache;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.MelnevanPost;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.CacheFriendList;
import com.melnevan.tianshui.model.CacheFriendListItem;
import com.melnevan.tianshui.model.CacheGroupMemberList;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CacheInitializer {
	/**
	 * The init paths pass null to onInitialSucceed and a message to onInitialFailed; the
	 * standalone refreshes pass the raw result string on success.
	 */
	public interface InitialListener<T> {
		public void onInitialSucceed(T response);
		public void onInitialFailed(T response);
	}
	private static final int FRIEND_LIST_OK = 0;
	private static final int GROUP_LIST_OK = 1;
	private static final int GROUP_MEMBER_LIST_OK = 2;
	private static final int INITIAL_FAILED = 3;
	/**
	 * True once the friend chain (friend list plus user info) has completed in the current run.
	 */
	private static boolean isFriendListOk = false;
	/**
	 * True once every group's member list has arrived in the current run.
	 */
	private static boolean isGroupMemberListOk = false;
	/**
	 * Static listener of the current run; each new start replaces it, so an earlier caller stops
	 * being notified.
	 */
	private static InitialListener<String> mListener;
	private static List<GroupListItem> mGroupList;
	/**
	 * One entry per group whose member list is awaited; it is replaced with an empty list on every
	 * start, success and failure.
	 */
	private static ArrayList<ResultMap> resultMap;
	/**
	 * Completes the friend chain; success is reported only if the group chain has already
	 * finished, otherwise the group chain reports it later.
	 */
	private static void setFriendListOk() {
		isFriendListOk = true;
		if (isGroupMemberListOk == true) {
			if (mListener != null) {
				mListener.onInitialSucceed(null);
			}
			isFriendListOk = false;
			isGroupMemberListOk = false;
			resultMap = new ArrayList<CacheInitializer.ResultMap>();
		}
	}
	/**
	 * A null groupId means there are no groups; it counts as found, and with an empty resultMap
	 * the all-refreshed check passes at once. A groupId not in resultMap, such as a reply arriving
	 * after a reset, returns without changing anything. Example: groups g1 and g2; the g1 reply
	 * leaves g2 pending; the g2 reply completes the set, which reports success if the friend chain
	 * is done or else sets isGroupMemberListOk.
	 */
	private static void setGroupMemberListOk(String groupId) {
		synchronized (CacheInitializer.class) {
			boolean isFound = groupId == null;
			for (ResultMap item : resultMap) {
				if (item.getGroupId().equals(groupId)) {
					item.setRefreshed(true);
					isFound = true;
					break;
				}
			}
			if (!isFound) {
				return;
			}
			boolean isAllRefreshed = true;
			for (ResultMap item : resultMap) {
				if (item.isRefreshed() == false) {
					isAllRefreshed = false;
					break;
				}
			}
			if (isAllRefreshed == true) {
				if (isFriendListOk == true) {
					if (mListener != null) {
						mListener.onInitialSucceed(null);
					}
					isFriendListOk = false;
					isGroupMemberListOk = false;
					resultMap = new ArrayList<CacheInitializer.ResultMap>();
				} else {
					isGroupMemberListOk = true;
				}
			}
		}
	}
	/**
	 * Relies on mGroupList being set by initGroupList just before; each group is registered and
	 * then its member request is queued.
	 */
	private static void setGroupListOk() {
		resultMap = new ArrayList<CacheInitializer.ResultMap>();
		if (mGroupList.size() > 0) {
			for (GroupListItem item : mGroupList) {
				ResultMap toAdd = new ResultMap();
				toAdd.setGroupId(item.getId());
				toAdd.setRefreshed(false);
				resultMap.add(toAdd);
				initGroupMemberList(item.getId());
			}
		} else {
			// With no groups there is nothing to wait for, so the group chain is completed
			// directly.
			setGroupMemberListOk(null);
		}
	}
	/**
	 * A null or empty message is replaced with the network_failed text before it reaches the
	 * listener.
	 */
	private static void setInitialFailed(String msg) {
		String s = TextUtils.isEmpty(msg) ? SafeCloudApp.getContext().getResources()
				.getString(R.string.network_failed) : msg;
		if (mListener != null)
			mListener.onInitialFailed(s);
		isFriendListOk = false;
		isGroupMemberListOk = false;
		resultMap = new ArrayList<CacheInitializer.ResultMap>();
	}
	public static void init(InitialListener<String> Listener) {
		// Resetting first keeps flags or entries from an earlier run out of this one.
		isFriendListOk = false;
		isGroupMemberListOk = false;
		resultMap = new ArrayList<CacheInitializer.ResultMap>();
		mListener = Listener;
		initFriendList(1);
		initGroupList();
	}
	public static void refreshGroupInfo(InitialListener<String> Listener) {
		// Marks the friend chain as already done, so the group chain alone decides success.
		isFriendListOk = true;
		isGroupMemberListOk = false;
		resultMap = new ArrayList<CacheInitializer.ResultMap>();
		mListener = Listener;
		initGroupList();
	}
	
	public static void refreshFriendList(int cacheType, final InitialListener<String> listener) {
		isFriendListOk = false;
		// Marks the group chain as already done, so success follows as soon as the friend chain
		// completes.
		isGroupMemberListOk = true;
		resultMap = new ArrayList<CacheInitializer.ResultMap>();
		mListener = listener;
		initFriendList(cacheType);
	}
	
	/**
	 * Standalone request that touches neither the shared flags nor resultMap. State 1 with code
	 * 201 fails with the code as text ("201"); any other non-empty result is passed on as the
	 * failure message.
	 */
	public static void refreshGroupMemberList(final String groupId, final InitialListener<String> listener) {
		final String dataVer = getPrefsGroupMemberListDataVer(groupId);
		MelnevanPost post = new MelnevanPost("friendgroup/findgroupMemberListV2.action", new Response.Listener<APIResult>() {

			@Override
			public void onResponse(APIResult response) {
				if (response != null && response.state == 2) {
					if (response.result == null || response.result.equals("{}")) {
						SafeCloudApp.toast(R.string.data_null);
						if (listener != null) {
							listener.onInitialFailed(SafeCloudApp.getContext().getResources().getString(R.string.data_null));
						}
						return;
					}
					CacheGroupMemberList item = JSON.parseObject(response.result, CacheGroupMemberList.class);
					// The cached copy is rewritten only when nothing was stored or the server's
					// dataVer differs from the stored one.
					if (dataVer == null || !dataVer.equals(item.getDataVer())) {
						FileCache.setCacheGroupMemberMap(groupId, JSON.parseObject(response.result, CacheGroupMemberList.class));
					}
					if (listener != null) {
						listener.onInitialSucceed(response.result);
					}
				} else if (response != null && response.state == 1 && response.code == 201) {
					if (listener != null) {
						listener.onInitialFailed("" + response.code);
					}
				} else if (response != null && !TextUtils.isEmpty(response.result)) {
					if (listener != null) {
						listener.onInitialFailed(response.result);
					}
				} else {
					SafeCloudApp.toast(R.string.data_null);
					if (listener != null) {
						listener.onInitialFailed(SafeCloudApp.getContext().getResources().getString(R.string.data_null));
					}
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				if (listener != null) {
					listener.onInitialFailed(SafeCloudApp.getContext().getString(R.string.network_failed));
				}
			}
		
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return new ApiParams().with("groupId", groupId)
						.with("dataVer", TextUtils.isEmpty(dataVer) ? "0" : dataVer)
						.with("ak", SafeCloudApp.getMyLoginInfo() == null ? "" : SafeCloudApp.getMyLoginInfo().getCAk());					
			}

		};
		post.shouldForceRefresh(true);
		RequestManager.addRequest(post, null);
	}
	
	/**
	 * Unlike initGroupList, this sends no "ak" parameter and takes its cache mode from cacheType,
	 * with the same mapping as initFriendList.
	 */
	public static void refreshGroupList(int cacheType, final InitialListener<String> listener) {
		MelnevanPost post = new MelnevanPost("friendgroup/findgroupList.action", new Response.Listener<APIResult>() {
			@Override
			public void onResponse(APIResult response) {
				if (response != null && response.state == 2) {
					List<GroupListItem> list = JSONArray.parseArray(response.result, GroupListItem.class);
					FileCache.setCacheGroupList(list);
					if (listener != null) {
						listener.onInitialSucceed(response.result);
					}
				} else if (response != null) {
					if (listener != null) {
						listener.onInitialFailed(response.message);
					}
				} else {
					if (listener != null) {
						listener.onInitialFailed(SafeCloudApp.getContext().getString(R.string.data_null));
					}
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				if (listener != null) {
					listener.onInitialFailed(SafeCloudApp.getContext().getString(R.string.network_failed));
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return new ApiParams();
			}
		};
		if (cacheType == 0) {
			post.setShouldCache(false);
		} else if (cacheType == 1) {
			post.shouldForceRefresh(true);
		} else if (cacheType == 2) {
			post.shouldSoftRefresh(true);
		}
		RequestManager.addRequest(post, null);
	}
	
	/**
	 * Part of the group chain: fetches one group's members, and on success marks that group done
	 * through setGroupMemberListOk.
	 */
	private static void initGroupMemberList(final String groupId) {
		final String dataVer = getPrefsGroupMemberListDataVer(groupId);
		MelnevanPost post = new MelnevanPost("friendgroup/findgroupMemberListV2.action", new Response.Listener<APIResult>() {

			@Override
			public void onResponse(APIResult response) {
				if (response != null && response.state == 2) {
					// An empty "{}" body for any single group fails the whole initialisation.
					if (response.result == null || response.result.equals("{}")) {
						SafeCloudApp.toast(R.string.data_null);
						setInitialFailed(null);
						return;
					}
					CacheGroupMemberList item = JSON.parseObject(response.result, CacheGroupMemberList.class);
					if (dataVer == null || !dataVer.equals(item.getDataVer())) {
						FileCache.setCacheGroupMemberMap(groupId, JSON.parseObject(response.result, CacheGroupMemberList.class));
					}
					setGroupMemberListOk(groupId);
				} else {
					String msg = "";
					if (response != null && !TextUtils.isEmpty(response.result)) {
						msg = response.result;
					}
					setInitialFailed(msg);
				}
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				setInitialFailed(null);
			}
		
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return new ApiParams().with("groupId", groupId)
						.with("dataVer", TextUtils.isEmpty(dataVer) ? "0" : dataVer)
						.with("ak", SafeCloudApp.getMyLoginInfo() == null ? "" : SafeCloudApp.getMyLoginInfo().getCAk());					
			}

		};
		post.shouldForceRefresh(true);
		RequestManager.addRequest(post, null);
	}
	
	/**
	 * Start of the group chain; the list is kept in mGroupList because setGroupListOk reads it.
	 */
	private static void initGroupList() {
		MelnevanPost post = new MelnevanPost("friendgroup/findgroupList.action", new Response.Listener<APIResult>() {
			@Override
			public void onResponse(APIResult response) {
				if (response != null && response.state == 2) {
					mGroupList = JSONArray.parseArray(response.result, GroupListItem.class);
					FileCache.setCacheGroupList(mGroupList);
					setGroupListOk();
				} else {
					String msg = "";
					if (response != null && !TextUtils.isEmpty(response.result)) {
						msg = response.result;
					}
					setInitialFailed(msg);
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				setInitialFailed(null);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return new ApiParams().with("ak", SafeCloudApp.getMyLoginInfo() == null ? "" : SafeCloudApp.getMyLoginInfo().getCAk());
			}
		};
		post.shouldForceRefresh(true);
		RequestManager.addRequest(post, null);
	}
	
	/**
	 * Start of the friend chain; reading the stored dataVer also loads the stored friend list into
	 * FileCache.
	 */
	private static void initFriendList(int cacheType) {
		final String dataVer = getPrefsFriendListDataVer();
		MelnevanPost post = new MelnevanPost("friendship/findfriendsListV2.action", new Response.Listener<APIResult>() {
			@Override
			public void onResponse(APIResult response) {
				if (response != null && response.state == 2) {
					if (response.result == null || response.result.equals("{}")) {
						SafeCloudApp.toast(R.string.data_null);
						setInitialFailed(null);
						return;
					}
					CacheFriendList item = JSON.parseObject(response.result, CacheFriendList.class);
					if (dataVer == null || !dataVer.equals(item.getDataVer())) {
						FileCache.setCacheFriendListStructure(item);
					}
					// User info is fetched only after the friend list is cached, because
					// initFriendAndMyDetailInfo builds its id list from
					// FileCache.getCacheFriendList.
					initFriendAndMyDetailInfo(new InitialListener<Object>() {
						@Override
						public void onInitialSucceed(Object response) {
							setFriendListOk();
						}
						@Override
						public void onInitialFailed(Object response) {
							setInitialFailed(null);
						}
					});
				} else {
					String msg = "";
					if (response != null && !TextUtils.isEmpty(response.result)) {
						msg = response.result;
					}
					setInitialFailed(msg);
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				L.handleException(error);
				SafeCloudApp.toast(R.string.network_failed);
				setInitialFailed(null);
			}

		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return new ApiParams().with("dataVer", TextUtils.isEmpty(dataVer) ? "0" : dataVer)
						.with("ak", SafeCloudApp.getMyLoginInfo() == null ? "" : SafeCloudApp.getMyLoginInfo().getCAk());
			}

		};
		if (cacheType == 0) {
			post.setShouldCache(false);
		} else if (cacheType == 1) {
			post.shouldForceRefresh(true);
		} else if (cacheType == 2) {
			post.shouldSoftRefresh(true);
		}
		RequestManager.addRequest(post, null);
	}
	
	private static void initFriendAndMyDetailInfo(final InitialListener listener) {
		// Builds "userId,dataVer|userId,dataVer|..." for the friends and the logged-in user
		StringBuffer bf = new StringBuffer();
		List<String> userIdList = new ArrayList<String>();
		for (CacheFriendListItem item : FileCache.getCacheFriendList()) {
			userIdList.add(item.getCFriendId());
		}
		if (SafeCloudApp.getMyLoginInfo() != null) {
			userIdList.add(SafeCloudApp.getMyLoginInfo().getId());
		}
		
		// Example: friend u1 is cached with dataVer 5 and the logged-in user u2 is not cached,
		// which gives "u1,5|u2,0|"; the trailing "|" is removed below.
		for (String item : userIdList) {
			boolean isExist = false;
			for (CacheUserInfo cachedItem : FileCache.getAllCacheUserInfoList()) {
				if (item.equals(cachedItem.getId())) {
					bf.append(item).append(",").append(cachedItem.getDataVer()).append("|");
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				bf.append(item).append(",0").append("|");
			}
		}
		// The buffer is empty only when there are no friends and no login info; that case fails
		// with empty_personal_info.
		if (bf.length() > 0) {
			bf.deleteCharAt(bf.length()-1);
			final ApiParams accounts = new ApiParams().with("type", "1")
					.with("accounts", bf.toString());
			MelnevanPost userInfoPost = new MelnevanPost("user/findUserInfoV2.action", 
					new Response.Listener<APIResult>() {
						@Override
						public void onResponse(APIResult response) {
							// State 2 reports success; state 0 reports failure and other states
							// show a toast and report failure.
							if (response.state == 0) {
								if (listener != null) {
									listener.onInitialFailed(response.message);
								}
							} else if (response.state == 2) {
								List<CacheUserInfo> temp = JSONArray.parseArray(response.result, CacheUserInfo.class);
								List<CacheUserInfo> delList = new ArrayList<CacheUserInfo>();
								List<CacheUserInfo> addList = new ArrayList<CacheUserInfo>();
								// Each returned user replaces the cached entry with the same id or
								// is appended; cached users the server did not return stay, and
								// the merged list is saved under "cache_user_info".
								for (CacheUserInfo item : temp) {
									boolean isExist = false;
									for (CacheUserInfo cachedItem : FileCache.getAllCacheUserInfoList()) {
										if (item.getId().equals(cachedItem.getId())) {
											addList.add(item);
											delList.add(cachedItem);
											isExist = true;
											break;
										}
									}
									if (!isExist) {
										addList.add(item);
									}
								}
								FileCache.getAllCacheUserInfoList().removeAll(delList);
								FileCache.getAllCacheUserInfoList().addAll(addList);
								PrefsUtils.refresh("cache_user_info", JSON.toJSONString(FileCache.getAllCacheUserInfoList()));
								if (listener != null) {
									listener.onInitialSucceed(null);
								}
							} else {
								SafeCloudApp.toast(response.message);
								if (listener != null) {
									listener.onInitialFailed(response.message);
								}
							}
						}
					},
					new Response.ErrorListener(){
						@Override
						public void onErrorResponse(VolleyError error) {
							L.handleException(error);
							SafeCloudApp.toast(R.string.network_failed);
							if (listener != null) {
								listener.onInitialFailed(SafeCloudApp.getContext().getString(R.string.network_failed));
							}
						}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return accounts;
				}
			};
			userInfoPost.shouldForceRefresh(true);
			RequestManager.addRequest(userInfoPost, null);
		} else {
			if (listener != null) {
				listener.onInitialFailed(SafeCloudApp.getContext().getString(R.string.empty_personal_info));
			}
		}
	}
	
	/**
	 * Returns null when nothing is stored; otherwise it also puts the stored friend list into
	 * FileCache before the server replies.
	 */
	private static String getPrefsFriendListDataVer() {
		String temp = PrefsUtils.load("cache_friend_list", "");
		String s = "";
		if (TextUtils.isEmpty(temp)) {
			s = null;
		} else {
			CacheFriendList item = JSON.parseObject(temp, CacheFriendList.class);
			s = item.getDataVer();
			FileCache.setCacheFriendListStructure(item);
		}
		return s;
	}

	/**
	 * The preference key is "cache_group_member_list" followed by the groupId; a stored list is
	 * loaded into FileCache as a side effect.
	 */
	private static String getPrefsGroupMemberListDataVer(String groupId) {
		String temp = PrefsUtils.load("cache_group_member_list" + groupId, "");
		String s = "";
		if (TextUtils.isEmpty(temp)) {
			s = null;
		} else {
			CacheGroupMemberList item = JSON.parseObject(temp, CacheGroupMemberList.class);
			FileCache.setCacheGroupMemberMap(groupId, item);
			s = item.getDataVer();
		}
		return s;
	}

	/**
	 * Tracks whether one group's member list has arrived during the current group chain.
	 */
	private static class ResultMap {
		private String groupId;
		private boolean isRefreshed;
		public String getGroupId() {
			return groupId;
		}
		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}
		public boolean isRefreshed() {
			return isRefreshed;
		}
		public void setRefreshed(boolean isRefreshed) {
			this.isRefreshed = isRefreshed;
		}
		
	}
}
