/*
 * Sends one alarm query per id and collects each reply into a per-instance list of AlarmResult
 * entries. Once every entry is marked received, it broadcasts the non-empty alarms locally as a
 * JSON array, with action GOT_ALARM_STATUS and extra "alarm". The static lastIds keeps the ids of
 * the most recent non-empty request across all instances, so refreshLastAlarmRequest can replay
 * them with a different cache mode. After the broadcast, results is set to null, so handleResults
 * ignores any reply that comes later.
 */
package com.melnevan.tianshui.cache;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.MelnevanPost;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.utils.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlarmRefresher {
	/**
	 * Action of the local broadcast; receivers register for this string to get the collected
	 * alarms.
	 */
	public static final String GOT_ALARM_STATUS = "com.snowball.sshome.cache.AlarmRefresher.got_alarm_status";

	/**
	 * One entry per requested id; handleResults marks entries as received and nulls the list after
	 * broadcasting.
	 */
	private List<AlarmResult> results = new ArrayList<AlarmResult>();
	/**
	 * Static, so it is shared by every instance; it holds the ids of the latest request that had
	 * at least one id.
	 */
	private static final List<String> lastIds = new ArrayList<String>();

	public void refreshAlarmStatus(final Activity activity, final List<String> ids) {
		// A cacheType of -1 matches none of the branches below, so the requests keep their default
		// caching.
		refreshAlarmStatus(activity, ids, -1);
	}

	public void refreshLastAlarmRequest(final Activity activity, int cacheType) {
		// A copy: refreshAlarmStatus clears lastIds before it loops over the ids.
		refreshAlarmStatus(activity, new ArrayList<String>(lastIds), cacheType);
	}

	/**
	 * cacheType 0 turns caching off, 1 forces a refresh, 2 asks for a soft refresh, and any other
	 * value leaves the default; null or empty ids return before any request, so no broadcast
	 * follows.
	 */
	public void refreshAlarmStatus(final Activity activity, final List<String> ids, int cacheType) {
		if (ids == null || ids.size() == 0) {
			return;
		}
		
		// Every id gets its entry before any request is queued, so the all-received check in
		// handleResults counts the whole set from the first reply.
		for (final String id : ids) {
			AlarmResult item = new AlarmResult();
			item.setId(id);
			results.add(item);
		}
		
		lastIds.clear();
		for (final String id : ids) {
			lastIds.add(id);
			
			MelnevanPost alarmPost = new MelnevanPost("track/findAlarmInfo.action", new Response.Listener<APIResult>() {
				@Override
				public void onResponse(APIResult response) {
					// An empty string means no alarm for this id; handleResults stores it as null
					// and leaves it out of the broadcast.
					String alarm = "";
					// State 0 leaves alarm empty; state 2 keeps only the first listed alarm; state
					// 1 shows the server message; any other state just logs.
					if (response.state != 0) {
						if (response.state == 2) {
							List<ALARM_INFO> list = JSONArray.parseArray(response.result, ALARM_INFO.class);
							if (list.size() != 0) {
								alarm = JSON.toJSONString(list.get(0));
								L.i(alarm);
							}
						} else if (response.state == 1) {
							SafeCloudApp.toast(response.message);
						} else {
							L.i(activity.getString(R.string.data_null));
						}
					}
					handleResults(id, alarm);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					L.handleException(error);
					// A failed request still counts as received with no alarm, so one network
					// error does not hold back the broadcast.
					handleResults(id, "");
				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					return new ApiParams().with("ids", id);
				}
			};
			if (cacheType == 0) {
				alarmPost.setShouldCache(false);
			} else if (cacheType == 1) {
				alarmPost.shouldForceRefresh(true);
			} else if (cacheType == 2) {
				alarmPost.shouldSoftRefresh(true);
			}
			RequestManager.addRequest(alarmPost, activity);
		}
	}
	
	// Broadcasts the collected alarms once every requested id has answered
	private void handleResults(String id, String alarm) {
		synchronized (this) {
			synchronized (this) {
				if (results == null) {
					return;
				}
				boolean isAllReceived = true;
				// Example: ids [a, b]; a reply for a marks a, but b is still unreceived, so
				// nothing is sent; the reply for b completes the set and triggers the broadcast.
				// If an id appears twice, one reply marks both entries.
				for (AlarmResult item : results) {
					if (item.getId().equals(id)) {
						item.setReceived(true);
						item.setAlarm(TextUtils.isEmpty(alarm) ? null : alarm);
					}
					
					if (!item.isReceived()) {
						isAllReceived = false;
					}
				}
				if (isAllReceived) {
					List<ALARM_INFO> resultArray = new ArrayList<ALARM_INFO>();
					// Entries with a null alarm are skipped, so the broadcast holds "[]" when no
					// id had an alarm.
					for (AlarmResult item : results) {
						if (!TextUtils.isEmpty(item.getAlarm()))
							resultArray.add(JSONObject.parseObject(item.getAlarm(), ALARM_INFO.class));
					}
					L.i("send alarm broadcast:" + JSON.toJSONString(resultArray));
					Intent intent = new Intent();
					intent.putExtra("alarm", JSON.toJSONString(resultArray));
					intent.setAction(GOT_ALARM_STATUS);
					LocalBroadcastManager.getInstance(SafeCloudApp.getContext()).sendBroadcast(intent);
					
					resultArray.clear();
					results.clear();
					results = null;
				}
			}
		}
	}
	
	/**
	 * Per-id state: whether its reply has arrived and the alarm JSON it returned, if any.
	 */
	private class AlarmResult {
		private String id;
		private boolean received;
		private String alarm;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public boolean isReceived() {
			return received;
		}
		public void setReceived(boolean received) {
			this.received = received;
		}
		
		public String getAlarm() {
			return alarm;
		}
		public void setAlarm(String alarm) {
			this.alarm = alarm;
		}
		
	}

}
