package com.melnevan.tianshui.adapter;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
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

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.AddDeviceInfoActivity;
import com.melnevan.tianshui.BTDevicesSearchActivity;
import com.melnevan.tianshui.LoginActivity;
import com.melnevan.tianshui.MainActivity;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.BTDeviceSearchResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.ChangeSim;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.orhanobut.logger.Logger;

import java.util.List;

public class BluetoothOtherDeviceAdapter extends BaseAdapter {

    /**
     * The adapter reads this list but never adds or removes entries; callers that change it must
     * call notifyDataSetChanged.
     */
    private List<BTDeviceSearchResult> mInformationList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    /**
     * The inflater is fetched once from the context here and reused for every row.
     */
    public BluetoothOtherDeviceAdapter(Context context, List<BTDeviceSearchResult> apkInfoList) {
        this.mContext = context;
        this.mInformationList = apkInfoList;
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return this.mInformationList != null ? this.mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.mInformationList != null ? this.mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row carries its holder as the view tag, so only new rows inflate the layout and
     * run injection. setContentView runs on every call because a recycled row may have shown a
     * different item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactListViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = this.mLayoutInflater.inflate(R.layout.item_device_bt_search_list, null);
            viewHolder = new ContactListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactListViewHolder) convertView.getTag();
        }
        setContentView(viewHolder, position);
        return convertView;
    }

    /**
     * ButterKnife.inject fills these three fields by view id, through the ViewInjector class's
     * inject method.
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

    /**
     * The list is expected to be non-empty whenever getView is asked for a row, and each device
     * name is read without a null check.
     */
    private void setContentView(final ContactListViewHolder viewHolder, int pos) {
        if (mInformationList != null && mInformationList.size() > 0) {
            final BTDeviceSearchResult information = mInformationList.get(pos);
            viewHolder.mTxtMd5.setText(information.getDevice().getName());
            // Both branches replace the previous click listener, so a recycled row never keeps the
            // handler bound for another item.
            if (information.isMonitorLost()) {
                viewHolder.imgLost.setImageResource(R.drawable.icon_lost_enable);
                viewHolder.imgLost.setOnClickListener(new View.OnClickListener() {
                    // The API level annotation covers the GATT calls in this handler, which need
                    // Android 4.3 (API 18).
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    public void onClick(View view) {
                        // The flag is cleared first and the list refreshed, so the row redraws
                        // with the disabled icon through getView before the monitor is removed.
                        information.setIsMonitorLost(false);
                        BluetoothOtherDeviceAdapter.this.notifyDataSetChanged();
                        SafeCloudApp.delLostMonitor(information.getDevice().getAddress());
                        // An existing GATT object is only disconnected, not closed, so a later
                        // enable can reconnect it on the branch below.
                        if (information.getGatt() != null)
                            information.getGatt().disconnect();
                    }
                });
            } else {
                viewHolder.imgLost.setImageResource(R.drawable.icon_lost_disable);
                viewHolder.imgLost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    public void onClick(View view) {
                        information.setIsMonitorLost(true);
                        BluetoothOtherDeviceAdapter.this.notifyDataSetChanged();
                        SafeCloudApp.addLostMonitor(information.getDevice().getAddress());
                        // An existing GATT object is reused through connect; otherwise connectGatt
                        // opens a new one, with autoConnect false asking for a direct connection
                        // attempt.
                        if (information.getGatt() != null)
                            information.getGatt().connect();
                        else {
                            final BluetoothDevice device = information.getDevice();
                            final CacheUserInfo userInfo = information.getUserInfo();
                            // Each connection state change first drops the address from the lost
                            // monitor; a notification follows only when the new state is 0
                            // (disconnected) and the item's monitor flag is still on. Turning the
                            // toggle off clears that flag first, so its own disconnect raises no
                            // notification.
                            BluetoothGatt gatt = device.connectGatt(BluetoothOtherDeviceAdapter.this.mContext, false, new BluetoothGattCallback() {
                                        @Override
                              public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                    super.onConnectionStateChange(gatt, status, newState);
                                    SafeCloudApp.delLostMonitor(device.getAddress());
                                    Logger.i("newState = " + newState);
                                    // Disconnected: notify the user that the device was lost
                                    if (newState == 0 && information.isMonitorLost()) {
                                        NotificationManager nm =
                                                (NotificationManager) BluetoothOtherDeviceAdapter.this.mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                        String name = device.getName();
                                       // The display name prefers the friend nickname, then the
                                       // cached CName, and falls back to the Bluetooth device name
                                       // only when there is no user info.
                                       if (userInfo != null) {
                                          if (TextUtils.isEmpty(userInfo.getFriendNickname())) {
                                             name = userInfo.getCName();
                                            } else {
                                             name = userInfo.getFriendNickname();
                                            }
                                        }
                                        Intent intentNoti = new Intent(BluetoothOtherDeviceAdapter.this.mContext.getApplicationContext(), BTDevicesSearchActivity.class);
                                        // Tapping the notification opens BTDevicesSearchActivity;
                                        // with request code 0 and FLAG_UPDATE_CURRENT, one pending
                                        // intent is reused and its extras updated.
                                        PendingIntent pi =PendingIntent.getActivity(BluetoothOtherDeviceAdapter.this.mContext.getApplicationContext(), 0,
                                                        intentNoti, PendingIntent.FLAG_UPDATE_CURRENT);
                                        Notification notification = new NotificationCompat.Builder(BluetoothOtherDeviceAdapter.this.mContext.getApplicationContext())
                                                        .setContentTitle(BluetoothOtherDeviceAdapter.this.mContext.getString(R.string.title_activity_lost_audio))
                                                        .setContentText(BluetoothOtherDeviceAdapter.this.mContext.getString(R.string.has_lost, name)).setSmallIcon(R.drawable.ic_launcher).setContentIntent(pi).build();
                                        // Sound is added only when lost hints are not silenced.
                                        if (!SafeCloudApp.isLostHintSilent()) notification.defaults |= Notification.DEFAULT_SOUND;
                                        // Plain assignment leaves auto-cancel as the only flag, so
                                        // the notification is dismissed once tapped.
                                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                                        // The stored counter gives each notification a new id, so
                                        // earlier alerts are not replaced: a stored 4 yields id 5,
                                        // and 5 is saved back. "newmessage" set to 1 records that
                                        // an unread message exists.
                                        int notiNum = (int) PrefsUtils.load("messageNum", 0L);
                                        notiNum++;
                                        nm.notify(notiNum, notification);
                                        PrefsUtils.refresh("messageNum", notiNum);
                                        PrefsUtils.refresh("newmessage", 1L);
                                      }
                                  }
                                });

                            // If connectGatt returns null, the enable is rolled back: the flag is
                            // cleared, the row redrawn and the address removed from the monitor
                            // again.
                            if (gatt != null) {
                                information.setGatt(gatt);
                            } else {
                                information.setIsMonitorLost(false);
                                BluetoothOtherDeviceAdapter.this.notifyDataSetChanged();
                                SafeCloudApp.delLostMonitor(information.getDevice().getAddress());
                            }
                        }
                    }
                });
            }
            // The bind icon applies only to names with the prefix; other rows keep the space but
            // hide the icon, so row layout stays the same.
            if (information.getDevice().getName().startsWith("melnevan://")) {
                viewHolder.imgBond.setVisibility(View.VISIBLE);
                // The context must be a TopBannerActivity here, since the request, popups and
                // addDevice all go through that cast. The serial number sent is the name after the
                // 11-character prefix.
                viewHolder.imgBond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((TopBannerActivity) BluetoothOtherDeviceAdapter.this.mContext).executeRequest("device/checkDevice.action",
                                        new ApiParams().with("sn", information.getDevice().getName().substring("melnevan://".length())),
                                        0, new Response.Listener<APIResult>() {
                                            @Override
                                            public void onResponse(APIResult response) {
                                                // By operator precedence the device info branch runs
                                                // for state 0 with any result, or state 2 with a
                                                // non-empty result. State 2 with an empty result,
                                                // and any state other than 0, 1 or 2, fall to the
                                                // data_null popup at the end.
                                                if (response == null) {
                                                    ((TopBannerActivity) BluetoothOtherDeviceAdapter.this.mContext).showInfoPopup(
                                                                    BluetoothOtherDeviceAdapter.this.mContext.getString(R.string.data_null), null);
                                                            } else if (response.state == 0 || response.state == 2 && !TextUtils.isEmpty(response.result)) {
                                                    // ChangeSim value 2 sets showTel true on the device
                                                    // info screen; any other value, or a result that
                                                    // parses to null, sets it false.
                                                    ChangeSim changeSim = JSONObject.parseObject(response.result, ChangeSim.class);
                                                    Intent intent = new Intent(BluetoothOtherDeviceAdapter.this.mContext, AddDeviceInfoActivity.class);
                                                    intent.putExtra("md5", information.getDevice().getName().substring("melnevan://".length()));
                                                    intent.putExtra("showTel", changeSim != null && changeSim.getIChangeSim() == 2);
                                                    BluetoothOtherDeviceAdapter.this.mContext.startActivity(intent);
                                        } else if (response.state == 1) {
                                                    // A state 1 reply is handled only when the request
                                                    // time is later than the stored login time;
                                                    // otherwise it is ignored without any message.
                                                    if (TopBannerActivity.requestTime > TopBannerActivity.getMyLoginTime()) {
                                                // Code 100 means re-login: the popup shows first,
                                                // then after 2000 ms login info is cleared,
                                                // LoginActivity started and this activity finished.
                                                // Any other code adds the device by its serial
                                                // number.
                                                if (response.code == 100) {
                                                            ((TopBannerActivity) BluetoothOtherDeviceAdapter.this.mContext).showInfoPopup(
                                                                            BluetoothOtherDeviceAdapter.this.mContext
                                                                                                          .getString(R.string.your_need_to_relogin),
                                                                                          null);
                                                                        new Handler().postDelayed(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                            MainActivity.clearLoginInfo();
                                                                                Intent intent = new Intent(BluetoothOtherDeviceAdapter.this.mContext, LoginActivity.class);
                                                                                BluetoothOtherDeviceAdapter.this.mContext.startActivity(intent);
                                                                                ((TopBannerActivity) BluetoothOtherDeviceAdapter.this.mContext).finish();
                                                                            }
                                                                        }, 2000);
                                            } else {
                                                ((TopBannerActivity) BluetoothOtherDeviceAdapter.this.mContext).addDevice(information.getDevice().getName().substring("melnevan://".length()));
                                                                }
                                                            }
                                        } else {
                                                    ((TopBannerActivity) BluetoothOtherDeviceAdapter.this.mContext).showInfoPopup(BluetoothOtherDeviceAdapter.this.mContext.getString(R.string.data_null), null);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Network failures are logged and shown as a toast;
                                                // the row itself does not change.
                                                L.handleException(error);
                                                SafeCloudApp.toast(R.string.network_failed);
                                            }
                                        });
                    }
                });
            } else {
                // INVISIBLE also resets the icon for a recycled row that was used by a prefixed
                // device.
                viewHolder.imgBond.setVisibility(View.INVISIBLE);
            }
        }
    }

}
