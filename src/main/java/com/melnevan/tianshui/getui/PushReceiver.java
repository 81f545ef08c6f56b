/*
 * Handles broadcasts from the push SDK, branching on the integer "action" extra. For 10001 it
 * acknowledges the message through PushManager, parses the payload as a GetuiTransparentMessage,
 * posts a notification that opens InformationActivity, raises a stored message counter, and by
 * substrings of the message type refreshes group, friend or alarm data and sends local broadcasts.
 * For 10002 it stores the client id and posts it to the server, skipping the reply handling when a
 * login happened after the request started. Any other action does nothing.
 */
package com.melnevan.tianshui.getui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.melnevan.tianshui.InformationActivity;
import com.melnevan.tianshui.MainActivity;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.GetuiTransparentMessage;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 个推、百度SDK消息转发
 */
public class PushReceiver extends BroadcastReceiver {
	/**
	 * Id of the last posted notification; it is reloaded from preferences on every message, so ids
	 * keep growing across receiver instances.
	 */
	private int notiNum;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		L.d("onReceive() action="+bundle.getInt("action"));

		switch (bundle.getInt("action")) {

		// The feedback call runs before the payload check, so the message is acknowledged even
		// when its payload is null.
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// 第三方回执调用接口
			boolean result = PushManager.getInstance().sendFeedbackMessage(
					context, taskid, messageid, 90001);
			// Prints one of two fixed strings chosen by whether the feedback call succeeded.
			System.out.println("\u7b2c\u4e09\u65b9\u56de\u6267\u63a5\u53e3\u8c03\u7528"
					+ (result ? "\u6210\u529f" : "\u5931\u8d25"));

			if (payload != null) {
				// Decodes the bytes with the platform default charset before parsing them as JSON.
				String data = new String(payload);
				L.i("receiver payload : " + data);
				GetuiTransparentMessage transMessage = JSON.parseObject(data,GetuiTransparentMessage.class);

				// A null parse result skips the notification, the counters and all refreshes.
				if (transMessage != null) {
					// 原生跳转
					NotificationManager manager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

					// FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an
					// activity; request code 0 with no flags means every notification opens the
					// same type 2 view.
					Intent i = new Intent(context,InformationActivity.class).putExtra("type", 2).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pi = PendingIntent.getActivity(context.getApplicationContext(), 0, i, 0);

					Notification notification = new NotificationCompat.Builder(context.getApplicationContext())
							.setContentTitle(transMessage.getTitle())
							.setContentText(transMessage.getContent())
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pi).build();
					// The sound default is added with |=, while flags is replaced outright,
					// leaving only auto-cancel.
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.flags = Notification.FLAG_AUTO_CANCEL;

					// The stored long counter gives each message its own notification id: a stored
					// 4 posts id 5 and saves 5, so earlier notifications are not replaced.
					notiNum = (int)PrefsUtils.load("messageNum",0l);
					notiNum++;
					manager.notify(notiNum, notification);
					PrefsUtils.refresh("messageNum", notiNum);
					PrefsUtils.refresh("newmessage", 1l);

					Intent newMessage = new Intent();
					// Tells listeners to reload the unread message count now that the counter and
					// the new-message flag are saved.
					newMessage.setAction("com.snowball.sshome.reloadMessageNum");
					LocalBroadcastManager.getInstance(context).sendBroadcast(newMessage);

					// Substring tests on the message type; only the first matching branch runs.
					// Group refresh broadcasts reloadGroupList on success and toasts on failure;
					// the friend branch does the same for the friend list.
					if (transMessage.getMessageType().contains("10_2")
							|| transMessage.getMessageType().contains("20_2")
							|| transMessage.getMessageType().contains("12_2")
							|| transMessage.getMessageType().contains("29_2")
							|| transMessage.getMessageType().contains("39_2")
							|| transMessage.getMessageType().contains("30_2")
							|| transMessage.getMessageType().contains("40_2")
							|| transMessage.getMessageType().contains("49_2")) {
						// 群信息相关操作
						SafeCloudApp.getmCache().refreshGroupInfo(
								new CacheInitializer.InitialListener<String>() {
									@Override
									public void onInitialSucceed(String data) {
										Intent intent = new Intent();
										intent.setAction("com.snowball.sshome.reloadGroupList");
										LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
									}

									@Override
									public void onInitialFailed(String data) {
										SafeCloudApp.toast(context.getResources().getString(R.string.pls_refresh_group_info));
									}
								});

					} else if (transMessage.getMessageType().contains("11_1")) {
						// 刷新好友列表
						SafeCloudApp.getmCache().refreshFriendList(1,
								new CacheInitializer.InitialListener<String>() {
									@Override
									public void onInitialSucceed(String data) {
										Intent intent = new Intent();
										intent.setAction("com.snowball.sshome.reloadFriendList");
										LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
									}

									@Override
									public void onInitialFailed(String data) {
										SafeCloudApp.toast(context.getResources().getString(R.string.pls_refresh_friend_info));
									}
								});
					} else if (transMessage.getMessageType().contains("100_3")
							|| transMessage.getMessageType().contains("200_3")
							|| transMessage.getMessageType().contains("210_3")
							|| transMessage.getMessageType().contains("220_3")
							|| transMessage.getMessageType().contains("300_3")
							|| transMessage.getMessageType().contains("400_3")
							|| transMessage.getMessageType().contains("500_3")
							|| transMessage.getMessageType().contains("510_3")
							|| transMessage.getMessageType().contains("600_3")
							|| transMessage.getMessageType().contains("610_3")
							|| transMessage.getMessageType().contains("620_3")) {
						// 报警信息相关操作
						new AlarmRefresher().refreshLastAlarmRequest(null, 1);
					}

					// Checked apart from the branches above, so a message can both refresh data
					// and raise the emergency broadcast; the raw payload text is kept as the
					// emergency content.
					if (SafeCloudApp.getExigencyAlarm().contains(transMessage.getMessageType())) {
						Intent emergenctIntent = new Intent();
						emergenctIntent.setAction("emergency");
						LocalBroadcastManager.getInstance(context).sendBroadcast(emergenctIntent);
						SafeCloudApp.setEmergencyContent(data);
					}
				}
			}

			break;

		case 10002:
			// 获取ClientID
			String cid = bundle.getString("clientid");

			// An empty client id skips both the local save and the server update.
			if (!TextUtils.isEmpty(cid)) {

				// Kept both in the static field and in preferences under "bind_flag".
				MainActivity.mBaidupush_userid = cid;
				PrefsUtils.put("bind_flag",MainActivity.mBaidupush_userid);

				final RequestParams param = new RequestParams();
				// Without login info the post is sent with no parameters.
				if (SafeCloudApp.getMyLoginInfo() != null) {
					param.put("deviceType", "3");
					param.put("baiduUserId", MainActivity.mBaidupush_userid);
				}
				// Taken before the request so the reply can be compared with the last login time.
				final long requestTime = System.currentTimeMillis();
				HomeClient.doPost("user/updatePushInfo.action",param, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {

						final String content = new String(bytes);
						L.i("user/updatePushInfo.action="+content);

						// 比较请求到的时间和最近是否重新登录了
						if (requestTime > SafeCloudApp.getMyLoginTime()) {
							L.i("user/updatePushInfo.action = " + content);

							// Reached only when the request began after the last recorded login,
							// so replies to requests from an earlier session are dropped.
							APIResult tR = (APIResult) HomeClient.ParserJSON(content,APIResult.class);

							if (tR == null) {
								SafeCloudApp.toast(R.string.data_null);
							} else if ((tR.state == 0) || (tR.state == 2)) {
								SafeCloudApp.toast(tR.message);
							}
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes,
										  Throwable throwable) {

						// Any HTTP failure shows the network error toast, with no retry.
						SafeCloudApp.toast(R.string.network_failed);
					}
				});
			}
			break;
		default:
			break;
		}
	}
}
