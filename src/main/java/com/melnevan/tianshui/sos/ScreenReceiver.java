/*
 * Turns rapid screen on/off toggling into an SOS: each screen event is timed, and five within five
 * seconds post the last known location with sos=1 and open SOSActivity. Any other broadcast only
 * refreshes the static on-call flag from the telephony call state, and screen events are ignored
 * while that flag is set.
 */
package com.melnevan.tianshui.sos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.amap.api.maps.model.LatLng;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ScreenReceiver extends BroadcastReceiver {
	/**
	 * The last four screen-event times, oldest at index 0; zeros are empty slots and are never
	 * within DURATION of the current time.
	 */
	long[] clickMillis = new long[MILLIS_LENGTH];
	static final int DURATION = 5000;
	static final int MILLIS_LENGTH = 4;	
	static final int CLICK_TIMES = 5;
	
	private static boolean isOnCall = false;
	


	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		L.i("recieve intent = " + intent);
		String action = intent.getAction();

		if (Intent.ACTION_SCREEN_OFF.equals(action)
				|| Intent.ACTION_SCREEN_ON.equals(action)) {
			if (isOnCall) {
				return;
			}
			// 判断screen off的间隔事件

			long currentMillis = System.currentTimeMillis();

			L.i(currentMillis + "");
			// Example: stored 1000, 2000, 3000, 4000 and a new event at 5500 give 5500 - 1000 =
			// 4500 < 5000, so the fifth event fires; at 6500 the gap is 5500, so the window just
			// slides.
			if (currentMillis - clickMillis[0] < DURATION) {
				L.i("difference: "
						+ (currentMillis - clickMillis[0]));
				sendSOS(context);

				// 清除记录的时间
				for (int i = 0; i < MILLIS_LENGTH; i++) {
					// After clearing, the next SOS again needs five fresh events.
					clickMillis[i] = 0l;
				}
			} else {
				// 如果点击的时间大于指定的间隔事件,向前移动一位
				for (int i = 1; i < MILLIS_LENGTH; i++) {
					clickMillis[i - 1] = clickMillis[i];
				}
				clickMillis[MILLIS_LENGTH - 1] = currentMillis;
			}
		}
		
		else {
			// Ringing and off-hook count as being on a call; idle clears the flag.
			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);   

			switch(tManager.getCallState()){
			case TelephonyManager.CALL_STATE_RINGING:
			L.i("Call state: CALL_STATE_RINGING");
			isOnCall = true;
			break;   
			case TelephonyManager.CALL_STATE_OFFHOOK:
			L.i("Call state: CALL_STATE_OFFHOOK");
			isOnCall = true;
			break;   
			case TelephonyManager.CALL_STATE_IDLE:
			L.i("Call state: CALL_STATE_IDLE");
			isOnCall = false;
			break;   
			}  


		}
	}

	private void sendSOS(Context context) {
		L.i("sendsms");

		// Without a stored location no request is sent, but SOSActivity still opens; the request's
		// outcome is ignored, and NEW_TASK is required because a receiver context is not an
		// Activity.
		if (PrefsUtils.getMyLastLocation() != null) {
			RequestParams sosParam = new RequestParams();
			LatLng gcjLatLng = PrefsUtils.getMyLastLocation();
			LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
			sosParam.put("lon", wgsLatLng.longitude + "");
			sosParam.put("lat", wgsLatLng.latitude + "");
			sosParam.put("road", PrefsUtils.get("road", ""));
			sosParam.put("sos", "1");
			HomeClient.doPost("track/uploadClientPositioning.action", sosParam,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {

						}
					});
		}

		Intent smartScreenIntent = new Intent(context, SOSActivity.class);
		smartScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(smartScreenIntent);
	}
}
