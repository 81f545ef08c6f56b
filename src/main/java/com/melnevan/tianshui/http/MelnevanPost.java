/*
 * Volley POST request to the main API base URL whose caching is steered by the client. Its cache
 * key appends the sorted POST parameters except ak, so each distinct query gets its own entry; the
 * refresh flags, if set before the request is added to a queue, expire or stale that entry as the
 * queue attaches itself; and after each response the Cache-Control header is overwritten with a
 * max-age chosen from the endpoint path, so the client and not the server decides how long each
 * answer is reused.
 */
package com.melnevan.tianshui.http;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.utils.L;
import com.orhanobut.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

public class MelnevanPost extends Request<APIResult> {

    private final Response.Listener<APIResult> mListener;
    private String url;
    private boolean forceRefresh, softRefresh;

    private MelnevanPost(int method, String url,
                       Response.Listener<APIResult> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        // 10 s first timeout, doubling on each of up to 3 retries because the backoff multiplier
        // is 1.
        setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1f));

    }

    public MelnevanPost(String url,
                      Response.Listener<APIResult> listener, Response.ErrorListener errorListener) {
        this(Method.POST, HomeClient.getBaseUrl() + url, listener, errorListener);
        this.url = url;
        // getCacheKey runs here, inside the constructor, so getParams is already called during
        // construction; the log shows the key with its first '&' as '?'.
        L.i(getCacheKey().replaceFirst("&", "?"));
    }

    /**
     * Must be called before the request is added to a RequestQueue, because add() calls
     * setRequestQueue, where the flag is read.
     */
    public void shouldForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void shouldSoftRefresh(boolean softRefresh) {
        this.softRefresh = softRefresh;
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Stock Volley has no refresh flags: the cached entry is expired (force) or made stale
        // (soft) before the cache dispatcher reads it.
        if (forceRefresh || softRefresh) {
            // When both flags are set, force wins; with soft alone, Volley still delivers the
            // cached answer and then the network one, so the listener can fire twice.
            requestQueue.getCache().invalidate(getCacheKey(), forceRefresh);
        }
        return super.setRequestQueue(requestQueue);
    }

    /**
     * The POST parameters are part of the key, so that answers for different ids don't collide.
     * ak changes with each login and is left out; userIdForCache keeps users apart.
     */
    @Override
    public String getCacheKey() {
        StringBuilder key = new StringBuilder(super.getCacheKey());
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                // TreeMap orders entries by key, so insertion order doesn't matter:
                // {userIdForCache=7, ak=x, id=3} appends &id=3&userIdForCache=7.
                for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
                    if (!"ak".equals(e.getKey())) key.append('&').append(e.getKey()).append('=').append(e.getValue());
                }
            }
        } catch (AuthFailureError e) {
            // If getParams fails, the key is only the base key, so requests to the same URL share
            // one cache entry.
            L.handleException(e);
        }
        return key.toString();
    }

    @Override
    protected void deliverResponse(APIResult response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<APIResult> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }

        APIResult apiResult = JSON.parseObject(parsed, APIResult.class);

        // Logs the body pretty-printed as JSON through Logger.json.
        Logger.json(parsed);

        // The header is replaced before parseCacheHeaders reads it, so max-age becomes the entry's
        // expiry; this first group keeps answers 864000 s, that is 10 days.
        if (url.equals("gazetteer/findGazetteerList.action") ||
                url.equals("fence/findHistoryFence.action") ||
                url.equals("track/findHistoryTrack.action") ||
                url.equals("friendgroup/findGroupCommentPageList.action") ||
                url.equals("track/findHistoryTrackList.action")) {
            response.headers.put("Cache-Control", "max-age=864000");
        } else if (url.equals("friendgroup/findgroupDetailInfo.action") ||
                url.equals("fence/findDetailFenceById.action")) {
            // Detail lookups keep answers 604800 s, 7 days.
            response.headers.put("Cache-Control", "max-age=604800");
        } else if (
                url.equals("model/getSMSCode.action") ||
                        url.equals("fence/findFenceList.action") ||
                        url.equals("friendship/findfriendsListV2.action") ||
                        url.equals("user/findUserInfoV2.action") ||
                        url.equals("friendgroup/findgroupList.action") ||
                        url.equals("friendgroup/findgroupMemberListV2.action") ||
                        url.equals("microPower/findHelpHistory.action")) {
            // 86400 s is one day.
            response.headers.put("Cache-Control", "max-age=86400");
        } else if (
                url.equals("track/findAlarmInfo.action") ||
                        url.equals("track/findActiveTrackList.action")) {
            // Alarm and active-track lists keep answers only 60 s, so the same query after a
            // minute goes to the server again.
            response.headers.put("Cache-Control", "max-age=60");
        } else {
            // Matching is by exact relative path; these endpoints, which include writes, login,
            // logout and message reads, keep the server's own headers, while any path not listed
            // anywhere, such as a newly added endpoint, falls through to max-age=300, five
            // minutes, keyed by its parameters.
            if (
                    url.equals("friendship/userShare.action") ||
                            url.equals("friendship/modifyNickname.action") ||
                            url.equals("account/findPassword.action") ||
                            url.equals("account/register.action") ||
                            url.equals("verify/getVerifyCode.action") ||
                            url.equals("device/registerDevice.action") ||
                            url.equals("device/checkDevice.action") ||
                            url.equals("friendgroup/addGroup.action") ||
                            url.equals("model/changePositioningInterval.action") ||
                            url.equals("user/modifyUserInfo.action") ||
                            url.equals("model/changePositioningModel.action") ||
                            url.equals("feedback/sendFeedback.action") ||
                            url.equals("friendship/addFriend.action") ||
                            url.equals("friendship/deleteFriend.action") ||
                            url.equals("friendgroup/groupShare.action") ||
                            url.equals("friendgroup/saveGroupComment.action") ||
                            url.equals("friendgroup/modifyGroupNickname.action") ||
                            url.equals("friendgroup/deleteGroup.action") ||
                            url.equals("friendgroup/deleteMember.action") ||
                            url.equals("friendgroup/deleteTarget.action") ||
                            url.equals("account/login.action") ||
                            url.equals("account/logout.action") ||
                            url.equals("message/findUnreadMessage.action") ||
                            url.equals("message/updateReadState.action") ||
                            url.equals("message/deleteMessage.action") ||
                            url.equals("friendgroup/addGroupMember.action") ||
                            url.equals("user/changePassword.action") ||
                            url.equals("friendgroup/updateGroupInfo.action") ||
                            url.equals("user/changeLoginName.action") ||
                            url.equals("message/findMessagePageList.action") ||
                            url.equals("track/uploadClientPositioning.action") ||
                            url.equals("device/findDeviceStatus.action") ||
                            url.equals("friendship/sendFriendRequest.action") ||
                            url.equals("model/updateModel.action") ||
                            url.equals("user/setInvisible.action") ||
                            url.equals("user/checkContacts.action") ||
                            url.equals("easemob/findEasemobUsers.action") ||
                            url.equals("easemob/findEasemobGroups.action") ||
                            url.equals("easemob/addEasemobGroupUser.action")) {
                // no Cache-Control override for these requests
            } else response.headers.put("Cache-Control", "max-age=300");
        }


        // The cache entry is built from the edited headers, so the Cache-Control value read there
        // is the one set above whenever a branch replaced it.
        return Response.success(apiResult, HttpHeaderParser.parseCacheHeaders(response));
    }
}
