/*
 * Fetches the active track of each given id with one POST request per id and gathers the answers
 * in a shared list of pending entries. Every response or error marks its entry as received through
 * handleResults. Once every entry is received, the non-empty locations are parsed back into
 * ActiveTrackItem objects and sent together as one local broadcast with action GOT_LOCATION,
 * carrying the JSON array in the "location" extra. The entry list is created with the object and
 * set to null after that broadcast.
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
import com.melnevan.tianshui.MainActivity;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.MelnevanPost;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.utils.L;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//查询位置获取请求类
public class LocationRefresher {

	/**
	 * Action of the local broadcast sent once every id has answered; receivers read the JSON array
	 * from the "location" extra.
	 */
	public static final String GOT_LOCATION = "com.snowball.sshome.cache.LocationRefresher.got_location";
	/**
	 * One entry per requested id, filled by refreshLocationStatus and updated by handleResults,
	 * which returns at once when it is null.
	 */
	private List<LocationResult> results = new ArrayList<LocationResult>();

	/**
	 * Pending state for one id: received turns true on any reply or error, and location holds the
	 * first track item as JSON, or null when there was none.
	 */
	private static class LocationResult {
		private String id;
		private boolean received;
		private String location;

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
		}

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

	}

	/**
	 * Null or empty ids return before any entry or request exists. All entries are added before
	 * any request is queued, so the all-received check in handleResults counts every id.
	 */
	public void refreshLocationStatus(final Activity activity, List<String> ids) {
		if (ids == null || ids.size() == 0) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		for (final String id : ids) {
			// Builds "a|b|" from the ids only for the log line below.
			sb.append(id).append("|");
			LocationResult item = new LocationResult();
			item.setId(id);
			results.add(item);
		}
		Logger.json(sb.toString());

		for (final String id : ids) {
			MelnevanPost locationPost = new MelnevanPost("track/findActiveTrackList.action",
					new Response.Listener<APIResult>() {
						@Override
						public void onResponse(final APIResult response) {
							String location = "";
							// State 0 leaves location empty with no message; state 2 parses the
							// track list and keeps only its first item; state 1 shows the server
							// message unless the caller is MainActivity and the code is 501; any
							// other state is only logged.
							if(response.state != 0) {
								if (response.state == 2) {
									List<ActiveTrackItem> list = JSONArray.parseArray(response.result, ActiveTrackItem.class);
									if (list.size() != 0)
										location = JSON.toJSONString(list.get(0));
								} else if(response.state == 1) {
									if(!(activity instanceof MainActivity) || response.code != 501) {
										SafeCloudApp.toast(response.message);
									}
								} else {
									L.i(activity.getString(R.string.data_null));
								}
							}
							// Reached for every state, so the entry is marked received even when
							// no location came back.
							handleResults(id, location);
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					L.handleException(error);
					// A network error counts as an empty answer, so the broadcast still goes out
					// once the other ids reply.
					handleResults(id, "");
				}
			}) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// Each request carries only its own id under "ids".
					return new ApiParams().with("ids", id);
				}
			};
			RequestManager.addRequest(locationPost, activity);
		}
	}

	/**
	 * Marks every entry with the given id as received, storing an empty location as null, and
	 * checks whether any entry is still waiting. Example: ids a and b; if a replies first, b is
	 * unreceived and nothing is sent; b's reply completes the set and triggers the broadcast.
	 */
	private void handleResults(String id, String location) {
		synchronized (this) {
			synchronized (this) {
				if (results == null)
					return;

				boolean isAllReceived = true;
				for (LocationResult item : results) {
					if (item.getId() == null) {
						continue;
					}

					if (item.getId().equals(id)) {
						item.setReceived(true);
						item.setLocation(TextUtils.isEmpty(location) ? null : location);
					}
					if (!item.isReceived()) {
						isAllReceived = false;
					}
				}

				if (isAllReceived) {
					List<ActiveTrackItem> resultArray = new ArrayList<ActiveTrackItem>();
					// Entries with a null location are left out, so the broadcast array can be
					// shorter than the id list or empty.
					for (LocationResult item : results) {
						if (!TextUtils.isEmpty(item.getLocation()))
							resultArray.add(JSONObject.parseObject(
									item.getLocation(), ActiveTrackItem.class));
					}

					L.i("send location broadcast:"
							+ JSON.toJSONString(resultArray));
					Intent intent = new Intent();
					intent.putExtra("location", JSON.toJSONString(resultArray));
					intent.setAction(GOT_LOCATION);
					LocalBroadcastManager.getInstance(SafeCloudApp.getContext())
							.sendBroadcast(intent);
					resultArray.clear();
					results.clear();
					// After the broadcast the list is null, so any later call returns at the null
					// check above.
					results = null;
				}
			}
		}
	}
}
