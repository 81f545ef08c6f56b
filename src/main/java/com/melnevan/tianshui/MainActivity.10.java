package com.melnevan.tianshui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import butterknife.InjectView;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.melnevan.tianshui.adapter.HlvAvatarAdapter;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.GroupMemberListItem;
import com.melnevan.tianshui.model.MyLocation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.domain.User;
import com.easemob.util.HanziToPinyin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TopBannerActivity implements
		com.amap.api.maps.AMap.InfoWindowAdapter,
		com.amap.api.maps.AMap.OnMarkerClickListener,
		com.amap.api.maps.LocationSource, AMapLocationListener,
		SensorEventListener, AMapNaviListener,
		com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener {
	/**
	 * Static fields are shared by every instance of this activity and outlive any single one.
	 */
	public static MyLocation myBaiduLocation = new MyLocation();
	// 地图
	private AMap mAMap;
	private static Marker mTagMarker;
	private static int pageMode = 0; // 页面模式(0:群组，1：好友)

	private static GroupListItem mCurGroupInfo = new GroupListItem();
	private static List<GroupMemberListItem> mGroupMemberListForHLv = new ArrayList<GroupMemberListItem>();
	private static List<Marker> mMarkerList = new ArrayList<Marker>();

	private boolean isMapLoaded;
	// 群成员缓存列表
	private static List<CacheUserInfo> mGroupMemberListFromCache = new ArrayList<CacheUserInfo>();
	private static List<String> curGroupMemberIds = new ArrayList<String>();

	private PopupWindow mpopupGroupList, mpopupFriendList;

	// 环信
	@InjectView(R.id.img_hx)
	ImageView imgHx;

	private NewMessageBroadcastReceiver msgReceiver;
	private BroadcastReceiver ackMessageReceiver;
	private BroadcastReceiver cmdMessageReceiver;
	private HlvAvatarAdapter mHlvAvatarAdapter;

	private LocationRefreshHandler handler;

	/**
	 * Each marker's object must be a Bundle with an "id". The first alarm whose user id matches
	 * sets "alarmType". Markers with no matching alarm keep their earlier value.
	 */
	private void renewMarkerAlarmStates(List<ALARM_INFO> alarmInfo) {

		if (alarmInfo.size() != 0 && mMarkerList.size() != 0) {
			for (Marker marker : mMarkerList) {
				Bundle bundle = (Bundle) marker.getObject();
				String markerId = bundle.getString("id");
				for (ALARM_INFO alarm : alarmInfo) {
					if (markerId.equals(alarm.getUserId())) {
						bundle.putString("alarmType", alarm.getAlarmType());
						marker.setObject(bundle);
						break;
					}
				}
			}

		}

	}

	/**
	 * Fits the camera around every marker plus the tag marker when it is visible, with 100 px
	 * padding. With no markers nothing moves.
	 */
	private void showAllMarker() {
		if (mMarkerList.size() != 0) {
			double minLat = 0;
			double maxLat = 0;
			double minLng = 0;
			double maxLng = 0;

			// The bounds start from the first marker rather than 0 so that a 0 value can never be
			// taken as a real coordinate.
			LatLng firstMarker = mMarkerList.get(0).getPosition();

			minLat = firstMarker.latitude;
			maxLat = firstMarker.latitude;
			minLng = firstMarker.longitude;
			maxLng = firstMarker.longitude;

			for (Marker item : mMarkerList) {
				LatLng gcjLatLng = item.getPosition();
				minLat = Math.min(minLat, gcjLatLng.latitude);
				maxLat = Math.max(maxLat, gcjLatLng.latitude);
				minLng = Math.min(minLng, gcjLatLng.longitude);
				maxLng = Math.max(maxLng, gcjLatLng.longitude);

			}

			if (mTagMarker != null && mTagMarker.isVisible()) {
				LatLng tagLatLng = mTagMarker.getPosition();

				minLat = Math.min(minLat, tagLatLng.latitude);
				maxLat = Math.max(maxLat, tagLatLng.latitude);
				minLng = Math.min(minLng, tagLatLng.longitude);
				maxLng = Math.max(maxLng, tagLatLng.longitude);
			}

			// If all points share a latitude or share a longitude, the bounds are flat, so the
			// camera zooms to level 18 on (minLat, minLng) instead.
			if (minLat != maxLat && minLng != maxLng) {
				final LatLng southWest = new LatLng(minLat, minLng);
				final LatLng northEast = new LatLng(maxLat, maxLng);
				if (isMapLoaded) {
					mAMap.animateCamera(CameraUpdateFactory
							.newLatLngBounds(new LatLngBounds(southWest,
									northEast), 100));
				} else {
					// Before the map has loaded, the move waits for the load callback, which also
					// sets isMapLoaded. Later calls replace this listener, so only the last
					// pending move runs.
					mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
						@Override
						public void onMapLoaded() {
							isMapLoaded = true;
							mAMap.animateCamera(CameraUpdateFactory
									.newLatLngBounds(new LatLngBounds(
											southWest, northEast), 100));
						}
					});
				}
			} else {
				if (isMapLoaded) {
					mAMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(new LatLng(minLat, minLng), 18));
				} else {
					final LatLng latLng = new LatLng(minLat, minLng);
					mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
						@Override
						public void onMapLoaded() {
							isMapLoaded = true;
							mAMap.animateCamera(CameraUpdateFactory
									.newLatLngZoom(latLng, 18));
						}
					});
				}
			}
		}

	}

	private void displayOnHlv() {

		// Rebuilds both lists from the cache so ids and avatars stay in step.
		mGroupMemberListForHLv.clear();
		curGroupMemberIds.clear();
		for (CacheUserInfo item : mGroupMemberListFromCache) {
			GroupMemberListItem itemToAdd = new GroupMemberListItem();
			itemToAdd.setCGuardianId(item.getId());
			itemToAdd.setCNickname(item.getGroupNickname());
			itemToAdd.setCAvatar(item.getCAvatar());
			itemToAdd.setIRegType(item.getIRegType());
			itemToAdd.setIState(item.getIState());
			mGroupMemberListForHLv.add(itemToAdd);
			curGroupMemberIds.add(item.getId());
		}

		GroupMemberListItem headItem = new GroupMemberListItem();
		GroupMemberListItem tailItem = new GroupMemberListItem();

		// A blank placeholder is always put at index 0. The tail placeholder is added only while
		// the group is below its maximum. With a maximum of 10, both 9 and 10 members give 11
		// items.
		mGroupMemberListForHLv.add(0, headItem);

		if (curGroupMemberIds.size() < SafeCloudApp.getGroupMaxMember()) {
			mGroupMemberListForHLv.add(tailItem);
		}

		mHlvAvatarAdapter.setGroupType(mCurGroupInfo);

	}

	/**
	 * Returns null when avatar or gpsFlag is null. Gps flag "A" gets the green frame and any other
	 * value gets the red one.
	 */
	private Bitmap getAvatarDrawable(int mType, Bitmap avatar, String gpsFlag) {

		Bitmap resultIcon = null;

		if (avatar != null && gpsFlag != null) {
			Drawable back;
			if (gpsFlag.equals("A")) {
				back = this.getResources().getDrawable(
						R.drawable.marker_green_idle);
			} else {
				back = this.getResources().getDrawable(
						R.drawable.marker_red_idle);
			}

			Bitmap backBitmap = ((BitmapDrawable) back).getBitmap();

			int backWidth = backBitmap.getWidth();
			int backHeight = backBitmap.getHeight();

			// The avatar is scaled to a square the width of the frame. With an 80x100 frame it
			// becomes 80x80, clipped to a circle centred at (40,40) with radius 39.
			Bitmap scaleBitmap = Bitmap.createScaledBitmap(avatar, backWidth,
					backWidth, true);
			int iconWidth = scaleBitmap.getWidth();
			int iconHeight = scaleBitmap.getHeight();

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			resultIcon = Bitmap.createBitmap(backWidth, backHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resultIcon);

			canvas.drawCircle(backWidth / 2, backWidth / 2, backWidth / 2 - 1,
					paint);

			// SRC_IN keeps the avatar only where the circle was drawn. SRC_OVER then lays the
			// frame on top.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			canvas.drawBitmap(scaleBitmap, (backWidth - iconWidth) / 2,
					(backWidth - iconHeight) / 2, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

			canvas.drawBitmap(backBitmap, 0, 0, paint);

			if (mType != 5) {
				// 最后将指示标志标上!
				Bitmap device_indicator = ((BitmapDrawable) this.getResources()
						.getDrawable(R.drawable.device_indicator)).getBitmap();

				// 得到底部标志的长宽

				int device_indicator_width = device_indicator.getWidth();
				int device_indicator_height = device_indicator.getHeight();
				// The indicator is centred horizontally, with its vertical middle on the line y =
				// backWidth.
				canvas.drawBitmap(device_indicator,
						(backWidth - device_indicator_width) / 2, backWidth
								- device_indicator_height / 2, paint);
			}
		}
		return resultIcon;
	}

	private void registerHxReciever() {

		// The message receiver is created and registered only once, even if this runs again.
		if (msgReceiver == null) {
			// 注册一个接收消息的BroadcastReceiver
			msgReceiver = new NewMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager
					.getInstance().getNewMessageBroadcastAction());
			// Priority 3 lets this receiver see the ordered broadcast before lower-priority ones,
			// which is what makes abortBroadcast in it effective.
			intentFilter.setPriority(3);
			registerReceiver(msgReceiver, intentFilter);
		}

		// 注册一个ack回执消息的BroadcastReceiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		// 注册一个透传消息的BroadcastReceiver
		IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getCmdMessageBroadcastAction());
		cmdMessageIntentFilter.setPriority(3);
		registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

		// 通知sdk应用已初始化完毕
		EMChat.getInstance().setAppInited();

	}

	public void updateUnreadLabel() {
		int count = getUnreadMsgCountTotal();
		L.d("unreadMessageCount:" + count);
		// The icon follows the stored unread flag, not the count. The count is only logged.
		if (getUnreadState()) {
			imgHx.setImageResource(R.drawable.icon_chatroom_new);
		} else {
			imgHx.setImageResource(R.drawable.icon_chatroom_idle);
		}
	}

	/**
	 * 获取未读消息数
	 *
	 * @return
	 */
	public int getUnreadMsgCountTotal() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * 保存是否有未读消息
	 */
	public static void setUnreadState(boolean state) {
		PrefsUtils.refreshBoolean("hasUnreadMsg", state);
	}

	/**
	 * 获取是否有未读消息
	 *
	 * @return
	 */
	public static boolean getUnreadState() {

		return PrefsUtils.loadBoolean("hasUnreadMsg", false);
	}

	/**
	 * 设置hearder属性，方便通讯中对联系人按header分类显示，以及通过右侧ABCD...字母栏快速定位联系人
	 *
	 * @param username
	 */
	User setUserHead(String username) {
		User user = new User();
		user.setUsername(username);

		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}

		// Header rules: "" for the new-friends item, "#" for a leading digit, and otherwise the
		// upper-cased first pinyin letter, or "#" if that is not a to z.
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			user.setHeader(HanziToPinyin.getInstance()
					.get(headerName.substring(0, 1)).get(0).target
					.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}

		return user;
	}

	private class DrawerItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * 新消息广播接收者
	 *
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 消息id
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);

			// 正在与该会话聊天时交给聊天页面处理
			if (EaseChatActivity.activityInstance != null) {
				if (message.getChatType() == EMMessage.ChatType.GroupChat) {
					if (message.getTo().equals(
							EaseChatActivity.activityInstance
									.getToChatUsername()))
						return;
				} else {
					if (from.equals(EaseChatActivity.activityInstance
							.getToChatUsername()))
						return;
				}
			}
			// 中止广播，否则在ChatActivity中会收到这个广播

			abortBroadcast();
			notifyNewMessage(message);
			setUnreadState(true);
			updateUnreadLabel();

		}
	}

	/**
	 * 接收新定位，并刷新群组列表、好友列表和消息数
	 *
	 */
	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.snowball.sshome.gotNewLocation".equals(action)) {
				L.i(
						"Receive New Location",
						intent.getDoubleExtra("lat", 30.204293) + " "
								+ intent.getDoubleExtra("lng", 120.204999));
				myBaiduLocation.setBearing(intent.getFloatExtra("direction",
						0.0f));
				myBaiduLocation.setRadius(intent.getFloatExtra("radius", 0.0f));
				myBaiduLocation.setLat(intent.getDoubleExtra("lat", 30.204293));
				myBaiduLocation
						.setLng(intent.getDoubleExtra("lng", 120.204999));
			} else if ("com.snowball.sshome.reloadGroupList".equals(action)) {

				// Group reloads apply only in group mode, and friend reloads only in friend mode.
				// Any open popup is closed first so it does not show stale data.
				if (pageMode == 0) {

					if (mpopupGroupList != null && mpopupGroupList.isShowing()) {
						mpopupGroupList.dismiss();
					}
					resume(pageMode);

				}

			} else if ("com.snowball.sshome.reloadMessageNum".equals(action)) {

				getNewMessageNum();

			} else if ("com.snowball.sshome.reloadFriendList".equals(action)) {

				if (pageMode == 1) {

					if (mpopupFriendList != null && mpopupFriendList.isShowing()) {
						mpopupFriendList.dismiss();
					}
					resume(pageMode);

				}

			}

		}
	}

	/**
	 * Static, and holds the activity only weakly, so pending messages do not keep it alive. Once
	 * it is collected, messages are dropped.
	 */
	private static class LocationRefreshHandler extends Handler {

		public static final int REFRESH = 1;
		private int currentItem = 0;
		private WeakReference<MainActivity> weakReference;

		public LocationRefreshHandler(WeakReference<MainActivity> reference) {
			weakReference = reference;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MainActivity activity = weakReference.get();
			if (activity != null) {
				// Clearing any queued REFRESH keeps at most one pending refresh, so repeated
				// triggers do not start parallel 60 s loops.
				if (activity.handler.hasMessages(REFRESH)) {
					activity.handler.removeMessages(REFRESH);
				}
				switch (msg.what) {
					case REFRESH: {
						// Refreshes and reschedules only in group mode. In friend mode the loop
						// stops until another REFRESH is sent.
						if (pageMode == 0) {
							new LocationRefresher().refreshLocationStatus(
									activity, activity.getGroupMemberIds());
							activity.handler.sendEmptyMessageDelayed(REFRESH, 60000);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 菜单项点击，延迟打开对应页面
	 *
	 */
	private class MenuClickListener implements View.OnClickListener {

		int position;

		public MenuClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Pages open after 300 ms. The positions map to: 0 information (type 2), 1 add app, 2
			// scan (request code 1), 3 group detail, 4 share token.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					switch (position) {

						case 0: {
							startActivity(new Intent(activity,
									InformationActivity.class).putExtra("type",
									2));
							break;
						}

						case 1: {
							startActivity(new Intent(activity,
									AddAppActivity.class));
							break;
						}

						case 2: {
							startActivityForResult(new Intent(activity,
									ScanActivity.class), 1);
							break;
						}
						case 3: {

							startActivity(new Intent(activity,
									GroupDetailActivity.class)
									.putExtra("groupId", mCurGroupInfo.getId())
									.putExtra(
											"isGroupHost",
											mCurGroupInfo.getIsMine() != 1 ? false
													: true));
							break;
						}
						case 4: {

							getShareToken();
							break;
						}
						default:
							break;
					}
				}

			}, 300);

		}

	}

}
