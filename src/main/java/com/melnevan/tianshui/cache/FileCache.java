/*
 * Keeps process-wide, lazily loaded in-memory copies of the friend list, the group list, per-group
 * member lists and user profiles. Each copy is backed by a JSON string in PrefsUtils storage, and
 * the setters replace the memory copy and then write the JSON back. The detail lookups collect ids
 * and check which ids lack a cached profile. They answer at once from the cache only when
 * cacheType is -1 and nothing is missing; otherwise they go through refreshUserInfoList, which
 * posts id/version pairs to the server, merges the returned profiles into the shared profile list,
 * persists it and hands back the requested subset. Friend or group nicknames are then copied onto
 * those profile objects before the caller's listener runs. The data lives in static fields shared
 * by every instance, while reloading the friend, group and member lists from the server is
 * delegated to CacheInitializer.
 */
package com.melnevan.tianshui.cache;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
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
import com.melnevan.tianshui.model.CacheGroupMemberListItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PingYinUtil;
import com.melnevan.tianshui.utils.PinyinComparator;
import com.melnevan.tianshui.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileCache {

    /**
     * Parsed form of the result string inside the stored friend-list record. Once it exists,
     * setCacheFriendListStructure and setCacheFriendList clear and refill this same list object
     * rather than replacing it, so references handed out by getCacheFriendList stay current.
     */
    private static List<CacheFriendListItem> cacheFriendList; // 好友列表data列表
    /**
     * The whole stored friend-list record, a data version plus the JSON result string, kept under
     * "cache_friend_list"; the list above is the parsed result of this record.
     */
    private static CacheFriendList cacheFriendListStructure;
    /**
     * Mirrors the plain JSON array stored under "cache_group_list", with no wrapper record around
     * it.
     */
    private static List<GroupListItem> cacheGroupList; // 群列表
    /**
     * Keyed by group id; each entry is filled on first access from the key
     * "cache_group_member_list" followed by the group id, and stays in memory until clearCache.
     */
    private static HashMap<String, CacheGroupMemberList> cacheGroupMemberMap; // 群成员列表
    /**
     * Every cached profile, persisted as one JSON array under "cache_user_info"; all lookups scan
     * it linearly by id.
     */
    private static List<CacheUserInfo> cacheUserInfoList; // 用户信息列表

    /**
     * Used for both synchronous answers from the cache and later answers from the network; in the
     * refresh paths a null response means the request failed.
     */
    public interface UserInfoListener<T> {
        void onResponse(T response);
    }

    /**
     * Holds the Activity most recently passed to a lookup; refreshUserInfoList overwrites it on
     * every call, with null when called from refreshCacheUserInfo.
     */
    private Activity activity;

    public void init(CacheInitializer.InitialListener<String> listener) {
        CacheInitializer.init(listener);
    }

    public void refreshGroupInfo(CacheInitializer.InitialListener<String> listener) {
        CacheInitializer.refreshGroupInfo(listener);
    }

    /**
     * cacheType is passed through unchanged; addFriendListItem and renameFriendListItem call this
     * with 1 after editing the in-memory list.
     */
    public void refreshFriendList(int cacheType, CacheInitializer.InitialListener<String> listener) {
        CacheInitializer.refreshFriendList(cacheType, listener);
    }

    public void refreshGroupList(int cacheType, CacheInitializer.InitialListener<String> listener) {
        CacheInitializer.refreshGroupList(cacheType, listener);
    }

    public void refreshGroupMemberList(String groupId, CacheInitializer.InitialListener<String> listener) {
        CacheInitializer.refreshGroupMemberList(groupId, listener);
    }

    /**
     * Drops only the in-memory copies, so the next getter reloads them from PrefsUtils; the stored
     * JSON strings are left untouched and the cleared data returns on the next access.
     */
    public void clearCache() {
        // Clearing before nulling means any caller still holding the old list reference sees it
        // empty rather than keeping stale entries.
        if (cacheFriendList != null) {
            cacheFriendList.clear();
            cacheFriendList = null;
        }
        cacheFriendListStructure = null;
        if (cacheUserInfoList != null) {
            cacheUserInfoList.clear();
            cacheUserInfoList = null;
        }
        if (cacheGroupList != null) {
            cacheGroupList.clear();
            cacheGroupList = null;
        }
        if (cacheGroupMemberMap != null) {
            cacheGroupMemberMap.clear();
            cacheGroupMemberMap = null;
        }
    }

    /**
     * Drops the pending requests RequestManager holds under this Activity; refreshUserInfoList
     * tags a request with its Activity only when both a listener and an Activity were given.
     */
    public void cancel(Activity act) {
        RequestManager.cancelAll(act);
    }

    // ------------- friendList ----------

    private static CacheFriendList getCacheFriendListStructure() {
        // Double-checked lazy load: the outer test skips locking once the record is loaded, and
        // the inner test stops a second thread from parsing it again. A missing or empty stored
        // string yields a new empty record.
        if (cacheFriendListStructure == null) {
            synchronized (FileCache.class) {
                if (cacheFriendListStructure == null) {
                    String temp = PrefsUtils.load("cache_friend_list", "");
                    if (TextUtils.isEmpty(temp)) {
                        cacheFriendListStructure = new CacheFriendList();
                    } else {
                        // Parses only the outer record; its result field is itself a JSON string,
                        // which is parsed separately into the friend list.
                        cacheFriendListStructure = JSON.parseObject(temp, CacheFriendList.class);
                    }
                }
            }
        }
        return cacheFriendListStructure;
    }

    /**
     * Stores a new record holding only the data version and result of the argument, so the
     * argument object itself is not kept. If the result is empty, the in-memory friend list is
     * left as it was while the stored record is written with an empty result.
     */
    public static void setCacheFriendListStructure(CacheFriendList friendListStructure) {
        cacheFriendListStructure = new CacheFriendList();
        cacheFriendListStructure.setDataVer(friendListStructure.getDataVer());
        cacheFriendListStructure.setResult(friendListStructure.getResult());
        if (!TextUtils.isEmpty(friendListStructure.getResult())) {
            // getCacheFriendList is called first so the list exists, lazily loaded if needed,
            // before the loop adds to the field directly.
            getCacheFriendList().clear();
            for (CacheFriendListItem item : JSONArray.parseArray(friendListStructure.getResult(), CacheFriendListItem.class)) {
                cacheFriendList.add(item);
            }
        }
        // Persisted after memory is updated; this key is shared with getCacheFriendListStructure
        // and getCacheFriendList.
        PrefsUtils.refresh("cache_friend_list", JSON.toJSONString(cacheFriendListStructure));
    }

    /**
     * A null argument is ignored completely. Items are copied into the existing list so that held
     * references see the new contents, and the stored data version is kept while only the result
     * is rewritten.
     */
    public static void setCacheFriendList(List<CacheFriendListItem> FriendList) {
        if (FriendList != null) {
            getCacheFriendList().clear();
            for (CacheFriendListItem item : FriendList) {
                cacheFriendList.add(item);
            }
            // Reuses the loaded record so its data version survives; only its result is replaced
            // with the serialized current list.
            CacheFriendList toSave = getCacheFriendListStructure();
            toSave.setResult(JSON.toJSONString(cacheFriendList));
            PrefsUtils.refresh("cache_friend_list", JSON.toJSONString(toSave));
        }
    }

    /**
     * Two levels of JSON are parsed: the stored outer record, then its result string as an array
     * of items. Either one being empty yields an empty list. This parse is independent of
     * getCacheFriendListStructure, so loading both reads the stored string twice.
     */
    public static List<CacheFriendListItem> getCacheFriendList() {
        if (cacheFriendList == null) {
            synchronized (FileCache.class) {
                if (cacheFriendList == null) {
                    String temp = PrefsUtils.load("cache_friend_list", "");
                    if (TextUtils.isEmpty(temp)) {
                        cacheFriendList = new ArrayList<CacheFriendListItem>();
                    } else {
                        String lst = JSON.parseObject(temp, CacheFriendList.class).getResult();
                        cacheFriendList = TextUtils.isEmpty(lst) ? new ArrayList<CacheFriendListItem>()
                                : JSONArray.parseArray(lst, CacheFriendListItem.class);
                    }
                }
            }
        }

        return cacheFriendList;
    }

    /**
     * Same lazy double-checked load as the friend list, but the stored value is the array itself.
     */
    public static List<GroupListItem> getCacheGroupList() {
        if (cacheGroupList == null) {
            synchronized (FileCache.class) {
                if (cacheGroupList == null) {
                    String temp = PrefsUtils.load("cache_group_list", "");
                    if (TextUtils.isEmpty(temp)) {
                        cacheGroupList = new ArrayList<GroupListItem>();
                    } else {
                        cacheGroupList = JSONArray.parseArray(temp, GroupListItem.class);
                    }
                }
            }
        }
        return cacheGroupList;
    }

    /**
     * A null argument is ignored; otherwise the existing list is cleared and refilled in place and
     * then persisted.
     */
    public static void setCacheGroupList(List<GroupListItem> groupList) {
        if (groupList != null) {
            getCacheGroupList().clear();
            getCacheGroupList().addAll(groupList);
            PrefsUtils.refresh("cache_group_list", JSON.toJSONString(cacheGroupList));
        }
    }

    /**
     * Removes only the first item whose id matches, and only from memory; nothing is written to
     * PrefsUtils here. The item is collected and removed after the loop instead of inside it.
     */
    public void deleteGroupListItem(String id) { // groupId
        List<GroupListItem> delList = new ArrayList<GroupListItem>();
        for (GroupListItem item : getCacheGroupList()) {
            if (item.getId().equals(id)) {
                delList.add(item);
                break;
            }
        }
        getCacheGroupList().removeAll(delList);
    }

    /**
     * Only the creation of the map is synchronized; loading a single group's entry is not. With no
     * stored data, a group gets an empty record whose result is empty, so getCacheGroupMemberList
     * returns an empty list for it.
     */
    private static CacheGroupMemberList getCacheGroupMemberMap(String groupId) {
        if (cacheGroupMemberMap == null) {
            synchronized (FileCache.class) {
                if (cacheGroupMemberMap == null) {
                    cacheGroupMemberMap = new HashMap<String, CacheGroupMemberList>();
                }
            }
        }
        if (cacheGroupMemberMap.get(groupId) == null) {
            // The storage key is the prefix joined directly to the id, so group "42" is read from
            // "cache_group_member_list42".
            String temp = PrefsUtils.load("cache_group_member_list" + groupId, "");
            if (TextUtils.isEmpty(temp)) {
                cacheGroupMemberMap.put(groupId, new CacheGroupMemberList());
            } else {
                CacheGroupMemberList item = JSON.parseObject(temp, CacheGroupMemberList.class);
                cacheGroupMemberMap.put(groupId, item);
            }
        }
        return cacheGroupMemberMap.get(groupId);
    }

    /**
     * If the map has not been created yet, only the stored copy is written; the next
     * getCacheGroupMemberMap call then loads it from storage, so readers see the same data either
     * way.
     */
    public static void setCacheGroupMemberMap(String groupId, CacheGroupMemberList GroupMemberMap) {
        if (cacheGroupMemberMap != null) {
            cacheGroupMemberMap.put(groupId, GroupMemberMap);
        }
        PrefsUtils.refresh("cache_group_member_list" + groupId, JSON.toJSONString(GroupMemberMap));
    }

    /**
     * Parses a new list from the cached result string on every call, so edits to the returned list
     * reach the cache only when passed back through setCacheGroupMemberList.
     */
    public static List<CacheGroupMemberListItem> getCacheGroupMemberList(String groupId) {
        String temp = getCacheGroupMemberMap(groupId).getResult();
        return TextUtils.isEmpty(temp) ? new ArrayList<>()
                : JSONArray.parseArray(temp, CacheGroupMemberListItem.class);
    }

    /**
     * Writes the serialized list into the record object held in the map, then persists that record
     * through setCacheGroupMemberMap.
     */
    public static void setCacheGroupMemberList(String groupId, List<CacheGroupMemberListItem> list) {
        CacheGroupMemberList structure = getCacheGroupMemberMap(groupId);
        structure.setResult(JSON.toJSONString(list));
        setCacheGroupMemberMap(groupId, structure);
    }

    /**
     * Returns the nickname of the first member with a matching id, or null when there is no such
     * member; the stored nickname itself may also be null.
     */
    public static String getCacheGroupMemberNicKName(String groupId, String userId) {
        for (CacheGroupMemberListItem item : getCacheGroupMemberList(groupId)) {
            if (item.getId().equals(userId)) {
                return item.getCNickname();
            }
        }
        return null;
    }

    // ----------- 获取全部用户信息 -------
    public void getFriendDetailList(Activity activity, int cacheType,
                                    UserInfoListener<List<CacheUserInfo>> mResultListener) {
        // Ids are taken from the cached friend list in list order. When the cache path is not
        // taken, every id is sent for refresh, not only the missing ones.
        final List<CacheFriendListItem> tempCacheFriendListItem = FileCache.getCacheFriendList();
        List<String> FriendListIds = new ArrayList<String>();
        for (CacheFriendListItem item : tempCacheFriendListItem) {
            FriendListIds.add(item.getCFriendId());
        }
        List<String> listUnCachedIds = getUnCachedIds(FriendListIds);
        // Example: friends A and B where only A has a cached profile gives uncached [B], so the
        // network path runs even with cacheType -1. An empty friend list with -1 answers at once
        // with an empty list.
        if (listUnCachedIds.size() == 0 && cacheType == -1) { // 使用缓存数据
            // The result follows friend-list order, and ids with no cached profile are skipped.
            List<CacheUserInfo> result = getCacheUserInfoList(FriendListIds);
            for (CacheUserInfo item : result) { // 拼上昵称
                for (CacheFriendListItem friendListItem : tempCacheFriendListItem) {
                    if (item.getId().equals(friendListItem.getCFriendId())) {
                        // Writes the nickname onto the shared cached profile object itself,
                        // turning null or empty into an empty string.
                        item.setFriendNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                : friendListItem.getCNickname());
                        break;
                    }
                }
            }
            if (mResultListener != null) {
                mResultListener.onResponse(result);
            }
        } else {
            refreshUserInfoList(activity, FriendListIds, cacheType, new UserInfoListener<List<CacheUserInfo>>() {

                @Override
                public void onResponse(List<CacheUserInfo> response) {
                    // When the refresh fails and response is null, the caller's listener is not
                    // called at all.
                    if (mResultListener != null && response != null) {
                        for (CacheUserInfo item : response) {
                            for (CacheFriendListItem friendListItem : tempCacheFriendListItem) {
                                if (item.getId().equals(friendListItem.getCFriendId())) {
                                    item.setFriendNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                            : friendListItem.getCNickname());
                                    break;
                                }
                            }
                        }
                        mResultListener.onResponse(response);
                    }
                }
            });
        }
    }

    /**
     * Same flow as getFriendDetailList, but the ids and nicknames come from the caller's list
     * instead of the cached friend list.
     */
    public void getSelectedFriendDetailList(Activity activity, final List<FriendListItem> tempCacheFriendListItem,
                                            int cacheType, UserInfoListener<List<CacheUserInfo>> mResultListener) {
        List<String> FriendListIds = new ArrayList<String>();
        for (FriendListItem item : tempCacheFriendListItem) {
            FriendListIds.add(item.getCFriendId());
        }
        List<String> listUnCachedIds = getUnCachedIds(FriendListIds);
        if (listUnCachedIds.size() == 0 && cacheType == -1) { // 使用缓存数据
            List<CacheUserInfo> result = getCacheUserInfoList(FriendListIds);
            for (CacheUserInfo item : result) { // 拼上昵称
                for (FriendListItem friendListItem : tempCacheFriendListItem) {
                    if (item.getId().equals(friendListItem.getCFriendId())) {
                        item.setFriendNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                : friendListItem.getCNickname());
                        break;
                    }
                }
            }
            if (mResultListener != null) {
                mResultListener.onResponse(result);
            }
        } else {
            refreshUserInfoList(activity, FriendListIds, cacheType, new UserInfoListener<List<CacheUserInfo>>() {

                @Override
                public void onResponse(List<CacheUserInfo> response) {
                    if (mResultListener != null && response != null) {
                        for (CacheUserInfo item : response) {
                            for (FriendListItem friendListItem : tempCacheFriendListItem) {
                                if (item.getId().equals(friendListItem.getCFriendId())) {
                                    item.setFriendNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                            : friendListItem.getCNickname());
                                    break;
                                }
                            }
                        }
                        mResultListener.onResponse(response);
                    }
                }
            });
        }
    }

    public void getSortedFriendDetailList(Activity activity, int cacheType,
                                          UserInfoListener<List<FriendListItem>> mResultListener) {
        getFriendDetailList(activity, cacheType, new UserInfoListener<List<CacheUserInfo>>() {

            @Override
            public void onResponse(List<CacheUserInfo> response) {
                L.i(JSON.toJSONString(response));
                // getFriendDetailList only forwards non-null responses, so response is never null
                // here; mResultListener is called without a null check, so it must be given.
                if (response.size() == 0) {
                    mResultListener.onResponse(new ArrayList<FriendListItem>());
                } else {
                    // Copies each profile into a FriendListItem for sorting, using empty strings
                    // in place of a null avatar, name or nickname; the display name used below is
                    // the nickname when set, otherwise the name.
                    FriendListItem[] ItemArray = new FriendListItem[response.size()];
                    for (int i = 0; i < response.size(); i++) {
                        CacheUserInfo responseItem = response.get(i);
                        ItemArray[i] = new FriendListItem();
                        ItemArray[i].setCFriendId(responseItem.getId());
                        ItemArray[i].setCAvatar(TextUtils.isEmpty(responseItem.getCAvatar()) ? "" : responseItem
                                .getCAvatar());
                        ItemArray[i].setCName(TextUtils.isEmpty(responseItem.getCName()) ? "" : responseItem.getCName());
                        ItemArray[i].setCNickname(TextUtils.isEmpty(responseItem.getFriendNickname()) ? ""
                                : responseItem.getFriendNickname());
                        // 设置类型
                        ItemArray[i].setIRegType(responseItem.getIRegType());
                        ItemArray[i].setSimValid(responseItem.getDValidity());
                    }

                    // The order is whatever PinyinComparator defines; the header pass below
                    // assumes that items with the same first letter end up next to each other.
                    Arrays.sort(ItemArray, new PinyinComparator());

                    // 按首字母分组, 每组前插入一个字母标题项
                    List<FriendListItem> friendList = new ArrayList<FriendListItem>();
                    // A header item is inserted whenever the letter of an item's display name
                    // differs from the previous item's letter. Example: sorted names whose letters
                    // come out as A, B, B produce [A header, first, B header, second, third]. The
                    // first item is compared with " ", so it gets a header unless its own letter
                    // is " ".
                    for (int i = 0; i < ItemArray.length; i++) {
                        String currentStr;
                        if (TextUtils.isEmpty(ItemArray[i].getCNickname())) {
                            currentStr = ItemArray[i].getCName();
                        } else {
                            currentStr = ItemArray[i].getCNickname();
                        }
                        String currentAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(currentStr));
                        String previewAlpha;
                        if ((i - 1) >= 0) {
                            previewAlpha = PingYinUtil.getAlpha(PingYinUtil.getPingyinName(TextUtils
                                    .isEmpty(ItemArray[i - 1].getCNickname()) ? ItemArray[i - 1].getCName()
                                    : ItemArray[i - 1].getCNickname()));
                        } else {
                            previewAlpha = " ";
                        }
                        if (!previewAlpha.equals(currentAlpha)) {
                            // A header carries only the letter in CName; every other field keeps
                            // its default.
                            FriendListItem alphaItem = new FriendListItem();
                            alphaItem.setCName(currentAlpha);
                            friendList.add(alphaItem);
                        }
                        friendList.add(ItemArray[i]);
                    }
                    mResultListener.onResponse(friendList);
                }
            }
        });
    }

    /**
     * The cache path needs cacheType -1 and a cached profile; otherwise a refresh is made for this
     * one id. The friend nickname is applied only when the user is in the friend list.
     */
    public void getCacheUserInfo(Activity activity, String userId, int cacheType, UserInfoListener<CacheUserInfo> listener) {
        this.activity = activity;
        // Returns null for an empty id or an uncached user, which sends the call to the network
        // path.
        CacheUserInfo result = getCacheUserInfo(userId);
        List<String> friendIds = new ArrayList<String>();
        for (CacheFriendListItem item : getCacheFriendList()) {
            friendIds.add(item.getCFriendId());
        }
        if (cacheType == -1 && result != null) {
            if (friendIds.contains(result.getId())) { // 是好友则尝试添加昵称内容
                for (CacheFriendListItem friendListItem : getCacheFriendList()) {
                    if (result.getId().equals(friendListItem.getCFriendId())) {
                        result.setFriendNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                : friendListItem.getCNickname());
                        break;
                    }
                }
            }
            if (listener != null) {
                listener.onResponse(result);
            }
        } else {
            List<String> FriendListIds = new ArrayList<String>();
            FriendListIds.add(userId);
            refreshUserInfoList(activity, FriendListIds, cacheType, new UserInfoListener<List<CacheUserInfo>>() {

                @Override
                public void onResponse(List<CacheUserInfo> response) {
                    // Three outcomes: a null response means the request failed, a non-empty one
                    // gives its first profile, and an empty one also gives null.
                    if (response == null) {
                        if (listener != null) {
                            listener.onResponse(null);
                        }
                    } else if (response.size() > 0) {
                        // Only one id was requested and the refresh answers with cached profiles
                        // for the requested ids, so the first entry is that user's.
                        CacheUserInfo item = response.get(0);
                        if (friendIds.contains(item.getId())) { // 是好友则尝试添加昵称内容
                            for (CacheFriendListItem friendListItem : getCacheFriendList()) {
                                if (item.getId().equals(friendListItem.getCFriendId())) {
                                    item.setFriendNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                            : friendListItem.getCNickname());
                                    break;
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onResponse(item);
                        }
                    } else if (listener != null) {
                        listener.onResponse(null);
                    }
                }
            });
        }
    }

    /**
     * Group version of getFriendDetailList: ids and nicknames come from the cached member list of
     * the group, and the nickname is stored as the group nickname.
     */
    public void getGroupMemberDetailList(Activity activity, String groupId, int cacheType,
                                         UserInfoListener<ArrayList<CacheUserInfo>> mResultListener) {
        final List<CacheGroupMemberListItem> tempCacheGroupMemberList = getCacheGroupMemberList(groupId);
        List<String> GroupMemberListIds = new ArrayList<String>();
        for (CacheGroupMemberListItem item : tempCacheGroupMemberList) {
            GroupMemberListIds.add(item.getId());
        }
        List<String> listUnCachedIds = getUnCachedIds(GroupMemberListIds);
        if (listUnCachedIds.size() == 0 && cacheType == -1) { // 使用缓存数据
            List<CacheUserInfo> result = getCacheUserInfoList(GroupMemberListIds);
            for (CacheUserInfo item : result) { // 拼上群昵称
                for (CacheGroupMemberListItem friendListItem : tempCacheGroupMemberList) {
                    if (item.getId().equals(friendListItem.getId())) {
                        item.setGroupNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                : friendListItem.getCNickname());
                        break;
                    }
                }
            }
            if (mResultListener != null) {
                // The cast holds because getCacheUserInfoList always builds an ArrayList.
                mResultListener.onResponse((ArrayList<CacheUserInfo>) result);
            }
        } else {
            refreshUserInfoList(activity, GroupMemberListIds, cacheType, new UserInfoListener<List<CacheUserInfo>>() {

                @Override
                public void onResponse(List<CacheUserInfo> response) {
                    if (mResultListener != null && response != null) {
                        for (CacheUserInfo item : response) {
                            for (CacheGroupMemberListItem groupMemberListItem : tempCacheGroupMemberList) {
                                if (item.getId().equals(groupMemberListItem.getId())) {
                                    item.setGroupNickname(TextUtils.isEmpty(groupMemberListItem.getCNickname()) ? ""
                                            : groupMemberListItem.getCNickname());
                                    break;
                                }
                            }
                        }
                        // The cast holds because refreshUserInfoList answers with either
                        // getCacheUserInfoList output or a new ArrayList, and both are ArrayLists.
                        mResultListener.onResponse((ArrayList<CacheUserInfo>) response);
                    }
                }
            });
        }
    }

    /**
     * Null when nobody is logged in, when the user is not a member of the group, or when the
     * member has no nickname.
     */
    public String getMyGroupNickName(String groupId) {
        if (SafeCloudApp.getMyLoginInfo() != null) {
            for (CacheGroupMemberListItem item : getCacheGroupMemberList(groupId)) {
                if (item.getId().equals(SafeCloudApp.getMyLoginInfo().getId())) {
                    return item.getCNickname();
                }
            }
        }
        return null;
    }

    /**
     * Writes the current in-memory profiles as they are, including any nickname fields set by the
     * lookups, without loading the stored list first.
     */
    public void saveCacheUserInfo() {
        PrefsUtils.refresh("cache_user_info", JSON.toJSONString(cacheUserInfoList));
    }

    /**
     * Like getGroupMemberDetailList, but the caller chooses which ids to fetch; the member list is
     * used only to fill in group nicknames.
     */
    public void getGroupMemberDetailTopNUserInfo(Activity activity, String groupId, final List<String> userIdList,
                                                 int cacheType, UserInfoListener<List<CacheUserInfo>> mResultListener) {
        this.activity = activity;
        List<String> listUnCachedIds = getUnCachedIds(userIdList);
        final List<CacheGroupMemberListItem> tempCacheGroupMemberList = getCacheGroupMemberList(groupId);
        if (listUnCachedIds.size() == 0 && cacheType == -1) { // 使用缓存数据
            List<CacheUserInfo> result = getCacheUserInfoList(userIdList);
            for (CacheUserInfo item : result) { // 拼上群昵称
                for (CacheGroupMemberListItem friendListItem : tempCacheGroupMemberList) {
                    if (item.getId().equals(friendListItem.getId())) {
                        item.setGroupNickname(TextUtils.isEmpty(friendListItem.getCNickname()) ? ""
                                : friendListItem.getCNickname());
                        break;
                    }
                }
            }
            if (mResultListener != null) {
                mResultListener.onResponse(result);
            }
        } else {
            refreshUserInfoList(activity, userIdList, cacheType, new UserInfoListener<List<CacheUserInfo>>() {

                @Override
                public void onResponse(List<CacheUserInfo> response) {
                    if (mResultListener != null && response != null) {
                        for (CacheUserInfo item : response) {
                            for (CacheGroupMemberListItem groupMemberListItem : tempCacheGroupMemberList) {
                                if (item.getId().equals(groupMemberListItem.getId())) {
                                    item.setGroupNickname(TextUtils.isEmpty(groupMemberListItem.getCNickname()) ? ""
                                            : groupMemberListItem.getCNickname());
                                    break;
                                }
                            }
                        }
                        mResultListener.onResponse(response);
                    }
                }
            });
        }
    }

    /**
     * Forced refresh (cacheType 1) with no tag and no callback; the answer only updates the
     * profile cache.
     */
    public void refreshCacheUserInfo(String id) {
        List<String> list = new ArrayList<String>();
        list.add(id);
        refreshUserInfoList(null, list, 1, null);
    }

    public void refreshCacheUserInfo(String id, UserInfoListener<List<CacheUserInfo>> mListener) {
        List<String> list = new ArrayList<String>();
        list.add(id);
        refreshUserInfoList(null, list, 1, mListener);
    }

    /**
     * The shared network path used by every detail lookup; it always sends the full requested id
     * list together with the version of each id already cached.
     */
    public void refreshUserInfoList(Activity activity, final List<String> userIdList, int cacheType,
                                    final UserInfoListener<List<CacheUserInfo>> mListener) {
        this.activity = activity;
        // 格式: id,dataVer|id,dataVer|...
        StringBuffer bf = new StringBuffer();
        // Each id is paired with its cached data version, or 0 when it is not cached. Example: ids
        // [u1, u2] with u1 cached at version 5 build "u1,5|u2,0".
        for (String item : userIdList) {
            boolean isExist = false;
            for (CacheUserInfo cachedItem : getAllCacheUserInfoList()) {
                if (item != null && item.equals(cachedItem.getId())) {
                    bf.append(item).append(",").append(cachedItem.getDataVer()).append("|");
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                bf.append(item).append(",0").append("|");
            }
        }
        // An empty id list sends no request; the listener instead gets an empty list at once.
        if (bf.length() > 0) {
            // Removes the trailing "|" left by the loop.
            bf.deleteCharAt(bf.length() - 1);
            final ApiParams accounts = new ApiParams().with("type", "1").with("accounts", bf.toString());
            MelnevanPost userInfoPost = new MelnevanPost("user/findUserInfoV2.action",
                    new Response.Listener<APIResult>() {
                        @Override
                        public void onResponse(APIResult response) {
                            // state 0 hands null to the listener with no toast, state 2 is handled
                            // as success, and any other state shows the server message and hands
                            // null.
                            if (response.state == 0) {
                                if (mListener != null) {
                                    mListener.onResponse(null);
                                }
                            } else if (response.state == 2) {
                                // Each returned profile replaces the cached entry with the same
                                // id, and new ids are appended. A replaced entry moves to the end
                                // of the list, so cache order changes.
                                List<CacheUserInfo> temp = JSONArray.parseArray(response.result, CacheUserInfo.class);
                                List<CacheUserInfo> delList = new ArrayList<CacheUserInfo>(); // 存在的则删除
                                List<CacheUserInfo> addList = new ArrayList<CacheUserInfo>();
                                for (CacheUserInfo item : temp) {
                                    boolean isExist = false;
                                    for (CacheUserInfo cachedItem : FileCache.getAllCacheUserInfoList()) {
                                        if (item.getId().equals(cachedItem.getId())) {
                                            isExist = true;
                                            addList.add(item);
                                            delList.add(cachedItem);
                                            break;
                                        }
                                    }
                                    if (!isExist) {
                                        addList.add(item);
                                    }
                                }
                                // getAllCacheUserInfoList guarantees the field is loaded before
                                // addAll uses it directly on the next line.
                                FileCache.getAllCacheUserInfoList().removeAll(delList);
                                cacheUserInfoList.addAll(addList);
                                PrefsUtils.refresh("cache_user_info",
                                        JSON.toJSONString(FileCache.getAllCacheUserInfoList()));
                                if (mListener != null) {
                                    // The listener gets cached profiles for the requested ids
                                    // only, in request order; an id that was neither returned nor
                                    // already cached is left out.
                                    List<CacheUserInfo> result = getCacheUserInfoList(userIdList);
                                    mListener.onResponse(result);
                                }
                            } else { // 请求失败时, 显示错误信息
                                SafeCloudApp.toast(response.message);
                                if (mListener != null) {
                                    mListener.onResponse(null);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the failure is logged, a toast is shown and the listener
                    // gets null.
                    L.handleException(error);
                    SafeCloudApp.toast(R.string.network_failed);
                    if (mListener != null) {
                        mListener.onResponse(null);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // ApiParams is itself a Map, so the accumulated type and accounts values form
                    // the POST body.
                    return accounts;
                }
            };
            //-- cache control.
            if (cacheType == 0) {
                // cacheType mapping: 0 turns request caching off, 1 calls shouldForceRefresh and 2
                // calls shouldSoftRefresh; -1 or any other value keeps the request's defaults.
                userInfoPost.setShouldCache(false);
            } else if (cacheType == 1) {
                userInfoPost.shouldForceRefresh(true);
            } else if (cacheType == 2) {
                userInfoPost.shouldSoftRefresh(true);
            }
            // Tagging with the Activity lets cancel(activity) drop requests whose callbacks would
            // reach that Activity; calls from refreshCacheUserInfo pass null and stay untagged.
            if (mListener != null && activity != null) {
                userInfoPost.setTag(activity);
            }
            RequestManager.addRequest(userInfoPost, null);
        } else { // 没有要请求的用户, 返回空列表
            if (mListener != null) {
                List<CacheUserInfo> result = new ArrayList<CacheUserInfo>();
                mListener.onResponse(result);
            }
        }
    }

    /**
     * Same lazy double-checked load as the other lists; profiles are stored as a plain JSON array.
     */
    public static List<CacheUserInfo> getAllCacheUserInfoList() {
        if (cacheUserInfoList == null) {
            synchronized (FileCache.class) {
                if (cacheUserInfoList == null) {
                    String lst = PrefsUtils.load("cache_user_info", "");
                    if (TextUtils.isEmpty(lst)) {
                        cacheUserInfoList = new ArrayList<CacheUserInfo>();
                    } else {
                        cacheUserInfoList = JSONArray.parseArray(lst, CacheUserInfo.class);
                    }
                }
            }
        }
        return cacheUserInfoList;
    }

    /**
     * Returns cached profiles in the order of ids, skipping uncached ones, with duplicate ids
     * producing duplicate entries; ids must not be null because equals is called on each one.
     */
    private List<CacheUserInfo> getCacheUserInfoList(List<String> ids) {
        List<CacheUserInfo> result = new ArrayList<CacheUserInfo>();
        for (String item : ids) {
            for (CacheUserInfo cachedItem : getAllCacheUserInfoList()) {
                if (item.equals(cachedItem.getId())) {
                    result.add(cachedItem);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A null or empty id returns null without scanning; otherwise it returns the first profile
     * whose id matches.
     */
    public static CacheUserInfo getCacheUserInfo(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (CacheUserInfo item : getAllCacheUserInfoList()) {
                if (id.equals(item.getId())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns the ids that have no cached profile, in input order with duplicates kept; an empty
     * result means the whole request can be answered from the cache.
     */
    private List<String> getUnCachedIds(List<String> ids) {
        List<String> uncached = new ArrayList<String>();
        for (String item : ids) {
            boolean isExist = false;
            for (CacheUserInfo cachedItem : getAllCacheUserInfoList()) {
                if (item.equals(cachedItem.getId())) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                uncached.add(item);
            }
        }
        return uncached;
    }

    // --------- 列表内容修改 ----------------------------------------------------
    public void deleteFriendListItem(String cFriendId) {
        // Rebuilds the list without every entry matching the id, so duplicates go too, then
        // persists it through setCacheFriendList; no network call is made.
        List<CacheFriendListItem> setItem = new ArrayList<CacheFriendListItem>();
        for (CacheFriendListItem item : getCacheFriendList()) {
            if (!item.getCFriendId().equals(cFriendId)) {
                setItem.add(item);
            }
        }
        setCacheFriendList(setItem);
    }

    public void addFriendListItem(String cFriendId) {
        // allFriendsId receives only matching ids, so contains below is true exactly when the
        // friend is already listed.
        List<String> allFriendsId = new ArrayList<String>();
        for (CacheFriendListItem item : getCacheFriendList()) {
            if (item.getCFriendId().equals(cFriendId)) {
                allFriendsId.add(item.getCFriendId());
            }
        }
        if (!allFriendsId.contains(cFriendId)) {
            // A placeholder holding only the id is added in memory, without being persisted,
            // before the friend list is refreshed from the server.
            CacheFriendListItem addItem = new CacheFriendListItem();
            addItem.setCFriendId(cFriendId);
            getCacheFriendList().add(addItem);
        }
        refreshFriendList(1, new CacheInitializer.InitialListener<String>() {

            @Override
            public void onInitialSucceed(String response) {
                Intent intent = new Intent();
                // Sent through LocalBroadcastManager, so it reaches only receivers in this process
                // registered for this action.
                intent.setAction("com.snowball.sshome.reloadFriendList");
                LocalBroadcastManager.getInstance(SafeCloudApp.getContext()).sendBroadcast(intent);
            }

            @Override
            public void onInitialFailed(String response) {
                SafeCloudApp.toast(SafeCloudApp.getContext().getResources()
                        .getString(R.string.pls_refresh_friend_info));
            }
        });
    }

    /**
     * Renames the first matching entry in memory only, then refreshes the friend list and
     * broadcasts on success the same way addFriendListItem does.
     */
    public void renameFriendListItem(String cFriendId, String nickname) {
        for (CacheFriendListItem item : getCacheFriendList()) {
            if (item.getCFriendId().equals(cFriendId)) {
                item.setCNickname(nickname);
                break;
            }
        }
        refreshFriendList(1, new CacheInitializer.InitialListener<String>() {

            @Override
            public void onInitialSucceed(String response) {
                Intent intent = new Intent();
                intent.setAction("com.snowball.sshome.reloadFriendList");
                LocalBroadcastManager.getInstance(SafeCloudApp.getContext()).sendBroadcast(intent);
            }

            @Override
            public void onInitialFailed(String response) {
                SafeCloudApp.toast(SafeCloudApp.getContext().getResources()
                        .getString(R.string.pls_refresh_friend_info));
            }
        });
    }

    public void deleteGroupMemberListItem(String groupId, String memberId) {
        // Works on a newly parsed copy, so the change counts only after it is written back; when
        // no member matches, nothing is written.
        List<CacheGroupMemberListItem> groupMemberList = getCacheGroupMemberList(groupId);
        List<CacheGroupMemberListItem> delItem = new ArrayList<CacheGroupMemberListItem>();
        for (CacheGroupMemberListItem item : groupMemberList) {
            if (item.getId().equals(memberId)) {
                delItem.add(item);
                break;
            }
        }
        if (delItem.size() > 0) {
            groupMemberList.removeAll(delItem);
            setCacheGroupMemberList(groupId, groupMemberList);
        }
    }

    /**
     * Copies only the nickname and id into new items; there is no duplicate check, so adding an
     * existing member again gives two entries.
     */
    public void addGroupMemberListItem(String groupId, List<CacheGroupMemberListItem> memberIds) {
        List<CacheGroupMemberListItem> groupMemberList = getCacheGroupMemberList(groupId);
        for (CacheGroupMemberListItem item : memberIds) {
            CacheGroupMemberListItem toAdd = new CacheGroupMemberListItem();
            toAdd.setCNickname(item.getCNickname());
            toAdd.setId(item.getId());
            groupMemberList.add(toAdd);
        }

        setCacheGroupMemberList(groupId, groupMemberList);
    }

    public void renameGroupMemberListItem(String groupId, String memberId, String nickname) {
        // The list is written back even when no member matched, which rewrites the stored record
        // unchanged.
        List<CacheGroupMemberListItem> groupMemberList = getCacheGroupMemberList(groupId);
        for (CacheGroupMemberListItem item : groupMemberList) {
            if (item.getId().equals(memberId)) {
                item.setCNickname(nickname);
                break;
            }
        }
        setCacheGroupMemberList(groupId, groupMemberList);
    }
}
