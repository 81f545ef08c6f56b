/*
 * Lists BTDeviceSearchResult entries, each row showing the friend's nickname or name and an icon
 * that toggles lost-monitoring. A tap flips the item's isMonitorLost flag, adds or removes the
 * device address in SafeCloudApp's lost monitor, and calls notifyDataSetChanged so the row redraws
 * with the other icon and listener. Switching on reuses the item's stored BluetoothGatt through
 * connect, or opens a new GATT connection whose callback posts a notification when the link drops
 * while monitoring is on. Switching off disconnects the stored gatt but keeps it on the item for
 * the next connect.
 */
package com.melnevan.tianshui.adapter;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.BTDevicesSearchActivity;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.model.BTDeviceSearchResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.orhanobut.logger.Logger;

import java.util.List;

public class BluetoothMyDeviceAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<BTDeviceSearchResult> mInformationList;

	public BluetoothMyDeviceAdapter(Context context,
			List<BTDeviceSearchResult> informationList) {
		super();
		mContext = context;
		mInformationList = informationList;
		if (mLayoutInflater == null) {
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	@Override
	public int getCount() {
		return mInformationList != null ? mInformationList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mInformationList != null ? mInformationList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListViewHolder viewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.item_device_bt_search_list, null);
			viewHolder = new ContactListViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ContactListViewHolder) convertView.getTag();
		}
		setContentView(viewHolder, position);
		return convertView;
	}

	private void setContentView(ContactListViewHolder viewHolder, int position) {
		if ((mInformationList == null) || (mInformationList.size() <= 0)) {
			return;
		}
		final BTDeviceSearchResult information = mInformationList.get(position);
		// Shows the friend nickname when it is non-empty and falls back to CName; getUserInfo is
		// read without a null check here.
		viewHolder.mTxtMd5.setText(TextUtils.isEmpty(information.getUserInfo()
				.getFriendNickname()) ? information.getUserInfo().getCName()
				: information.getUserInfo().getFriendNickname());
		// The bond icon is hidden on every row.
		viewHolder.imgBond.setVisibility(View.INVISIBLE);
		if (information.isMonitorLost()) {
			viewHolder.imgLost.setImageResource(R.drawable.icon_lost_enable);
			// A fresh listener is set on each bind because rows are recycled; it replaces the one
			// left by the row's previous item.
			viewHolder.imgLost.setOnClickListener(new View.OnClickListener() {

				@TargetApi(18)
				@Override
				public void onClick(View v) {
					information.setIsMonitorLost(false);
					// The flag is cleared before disconnect, so the callback's isMonitorLost check
					// fails and the resulting disconnect posts no notification.
					SafeCloudApp.delLostMonitor(information.getDevice().getAddress());
					notifyDataSetChanged();
					// The gatt stays stored rather than closed, which lets the enable branch call
					// connect() on it later.
					if (information.getGatt() != null) {
						information.getGatt().disconnect();
					}
				}
			});
		} else {
			viewHolder.imgLost.setImageResource(R.drawable.icon_lost_disable);
			viewHolder.imgLost.setOnClickListener(new View.OnClickListener() {

				@TargetApi(18)
				@Override
				public void onClick(View v) {
					// The flag is set before any connection starts, so the callback already sees
					// monitoring as on.
					information.setIsMonitorLost(true);
					notifyDataSetChanged();
					SafeCloudApp.addLostMonitor(information.getDevice().getAddress());
					if (information.getGatt() != null) {
						information.getGatt().connect();
					} else {
						final BluetoothDevice device = information.getDevice();
						final CacheUserInfo userInfo = information
								.getUserInfo();
						// autoConnect is false, so this is a direct connection attempt to the
						// device. The callback only logs and posts notifications and never touches
						// row views.
						BluetoothGatt tems = device.connectGatt(mContext,
								false, new BluetoothGattCallback() {

									@Override
									public void onConnectionStateChange(
											BluetoothGatt gatt, int status,
											int newState) {
										super.onConnectionStateChange(gatt,
												status, newState);
										Logger.i("newState = " + newState);
										// Fires only when the link drops while this item is still
										// monitored. The address is removed from the monitor, but
										// the item's flag stays true.
										if (newState == BluetoothProfile.STATE_DISCONNECTED
												&& information.isMonitorLost()) {
											SafeCloudApp.delLostMonitor(device.getAddress());
											NotificationManager mNotificationManager = (NotificationManager) mContext
													.getApplicationContext()
													.getSystemService(
															Context.NOTIFICATION_SERVICE);
											// The title name falls back from the friend nickname,
											// to CName, to the Bluetooth device name when there is
											// no user info.
											String name = device.getName();
											if (userInfo != null) {
												if (TextUtils
														.isEmpty(userInfo
																.getFriendNickname())) {
													name = userInfo.getCName();
												} else {
													name = userInfo
															.getFriendNickname();
												}
											}
											Intent intentNoti = new Intent(
													mContext
															.getApplicationContext(),
													BTDevicesSearchActivity.class);
											// Request code 0 with FLAG_UPDATE_CURRENT makes every
											// such notification share one PendingIntent, refreshed
											// with the latest intent, that opens
											// BTDevicesSearchActivity.
											PendingIntent pi = PendingIntent
													.getActivity(
															mContext
																	.getApplicationContext(),
															0,
															intentNoti,
															PendingIntent.FLAG_UPDATE_CURRENT);
											Notification notification = new NotificationCompat.Builder(
													mContext
															.getApplicationContext())
													.setContentTitle(
															mContext.getString(R.string.title_activity_lost_audio))
													.setContentText(
															mContext.getString(
																	R.string.has_lost,
																	name))
													.setSmallIcon(
															R.drawable.ic_launcher)
													.setContentIntent(pi)
													.build();
											// Sound is added to the builder's defaults unless the
											// app's lost hint is set to silent.
											if (!SafeCloudApp.isLostHintSilent()) notification.defaults |= Notification.DEFAULT_SOUND;
											// Plain assignment leaves FLAG_AUTO_CANCEL as the only
											// flag, so tapping the notification dismisses it.
											notification.flags = Notification.FLAG_AUTO_CANCEL;
											// The stored long counter is cast to int and
											// pre-incremented, giving each notification a new id:
											// a saved 4 posts as id 5, and 5 is written back.
											// newmessage is then set to 1.
											int num = (int) PrefsUtils
													.load("messageNum",
															0L);
											mNotificationManager.notify(++num,
													notification);
											PrefsUtils
													.refresh(
															"messageNum",
															num);
											PrefsUtils.refresh(
													"newmessage", 1L);
										}
									}

								});
						// connectGatt returns null when the connection cannot start. In that case
						// the toggle is rolled back: the flag is cleared, the row redrawn and the
						// address removed from the monitor.
						if (tems != null) {
							information.setGatt(tems);
						} else {
							information.setIsMonitorLost(false);
							notifyDataSetChanged();
							SafeCloudApp.delLostMonitor(information.getDevice().getAddress());
						}
					}
				}
			});
		}
	}

	/**
	 * Non-static inner holder for one row's views, bound by ButterKnife in the constructor.
	 */
	public class ContactListViewHolder {
		@InjectView(R.id.txt_device_md5)
		TextView mTxtMd5;
		@InjectView(R.id.img_bond)
		ImageView imgBond;
		@InjectView(R.id.img_lost)
		ImageView imgLost;

		public ContactListViewHolder(View view) {
			ButterKnife.inject(this, view);
		}
	}

}
