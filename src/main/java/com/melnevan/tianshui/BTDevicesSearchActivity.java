/*
 * Lists nearby Bluetooth devices in two lists and watches monitored tags for loss. onCreate
 * registers a receiver for discovery broadcasts, onStart asks the user to turn Bluetooth on, and
 * onResume starts a fresh discovery. The receiver empties both lists when discovery starts. Each
 * found device goes into the first list when its name carries the URI prefix and maps to a cached
 * user, and into the second list otherwise. When discovery finishes, the receiver opens a GATT
 * connection to each listed device marked as monitored. A disconnect on one of these connections
 * posts a loss notification whose id comes from a counter kept in preferences, and the connections
 * sit in a static list shared by every instance of the screen.
 */
package com.melnevan.tianshui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.adapter.BluetoothMyDeviceAdapter;
import com.melnevan.tianshui.adapter.BluetoothOtherDeviceAdapter;
import com.melnevan.tianshui.model.BTDeviceSearchResult;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.MyListView;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BTDevicesSearchActivity extends TopBannerActivity {

    /**
     * These fields are package-visible because the generated injector assigns them directly, not
     * through reflection or setters.
     */
    @InjectView(R.id.lv_my_device)
    MyListView lvMyDevice;
    @InjectView(R.id.lv_other_device)
    MyListView lvOtherDevice;

    // Key 常量 用于保存和获取Activity变量状态
    private static final String SAVED_PENDING_REQUEST_ENABLE_BT = "PENDING_REQUEST_ENABLE_BT";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Links the enable-Bluetooth prompt started in onStart to its result in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    // 菜单常量
    private static final int MENU_SETTINGS = 4;

    // 蓝牙适配器变量声明
    private BluetoothAdapter mBluetoothAdapter = null;

    //保存所有发现的设备
    private List<BTDeviceSearchResult> myDeviceList = new ArrayList<BTDeviceSearchResult>();
    /**
     * Both lists are handed to their adapters in initView, and every change made to them here is
     * followed by notifyDataSetChanged on the matching adapter.
     */
    private List<BTDeviceSearchResult> otherDeviceList = new ArrayList<BTDeviceSearchResult>();

    // GATT connections opened for monitored devices. They outlive the screen, so that a lost tag
    // still alerts; each new scan closes them before it connects the monitored tags again.
    private static final List<BluetoothGatt> mGattList = new ArrayList<BluetoothGatt>();

    /**
     * Created once in initView; the receiver and resumePairedDevices rely on them being set before
     * any broadcast arrives.
     */
    private BluetoothMyDeviceAdapter mMyAdapter;
    private BluetoothOtherDeviceAdapter mOtherAdapter;

    /**
     * Set by the first ACTION_FOUND that carries a device; the discovery-finished branch shows the
     * not-found toast only while this is still false.
     */
    private boolean isFound = false;

    //是否请求开启蓝牙状态的标志
    private boolean pendingRequestEnableBt = false;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    protected void onCreate(Bundle savedInstanceState) {
        // The layout and title go to the base class before super.onCreate, and ButterKnife.inject
        // comes after both because findRequiredView fails when an id is not in the current layout.
        super.setActivityView(R.layout.activity_btdevices_search,R.string.title_activity_btdevices_search);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        if (savedInstanceState != null) {
            // Restoring the flag keeps a recreated screen from opening a second enable prompt
            // while the first one is still showing.
            pendingRequestEnableBt = savedInstanceState.getBoolean(SAVED_PENDING_REQUEST_ENABLE_BT);
        }
        // Read once here; every lifecycle method and the receiver below use this same adapter.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 注册广播接收器 receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // Registered for the screen's whole life and unregistered in onDestroy, so discovery
        // results keep arriving while the screen is stopped.
        registerReceiver(mReceiver, intentFilter);

        // Must follow ButterKnife.inject, because it sets adapters on the injected list views.
        initView();
    }

    private void initView() {
        mMyAdapter = new BluetoothMyDeviceAdapter(BTDevicesSearchActivity.this, myDeviceList);
        lvMyDevice.setAdapter(mMyAdapter);

        mOtherAdapter = new BluetoothOtherDeviceAdapter(BTDevicesSearchActivity.this, otherDeviceList);
        lvOtherDevice.setAdapter(mOtherAdapter);

        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 如果蓝牙没打开则请求打开蓝牙
        if (!mBluetoothAdapter.isEnabled() && !pendingRequestEnableBt) {
            // The flag is set before the prompt opens, so a later onStart, or a recreated screen
            // reading the saved state, does not launch the prompt again.
            pendingRequestEnableBt = true;
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled enable request closes the screen; any other request or result is passed
        // to the base class.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // 如果返回结果为取消，则关闭页面
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onResume() {
        super.onResume();
        // 如果正在搜索则取消
        if (mBluetoothAdapter.isDiscovering()) {
            // A scan that is still running is stopped first, so the call below starts a fresh one
            // whose ACTION_DISCOVERY_STARTED clears both lists and closes the old connections.
            mBluetoothAdapter.cancelDiscovery();
        }

        // 请求搜索蓝牙设备
        mBluetoothAdapter.startDiscovery();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_lost_hint:
                // Tapping the lost-hint row opens the lost-alert screen; any other id is handled
                // only by the base class.
                startActivity(new Intent(activity,LostAudioActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 取消设备搜索
        if (mBluetoothAdapter.isDiscovering()) {
            // Discovery stops whenever the screen leaves the foreground, and onResume starts it
            // again.
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * 获取配对设备并添加到列表中
     */
    private void resumePairedDevices() {
        // Sorts bonded devices into the two lists using the same prefix rule as the receiver, but
        // without its duplicate-address check.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Logger.i("paired device num is : " + pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                BTDeviceSearchResult item = new BTDeviceSearchResult();
                if (SafeCloudApp.isLostMonitor(device.getAddress())) {
                    item.setIsMonitorLost(true);
                } else {
                    item.setIsMonitorLost(false);
                }

                if (device.getName() == null) return;

                // The part of the name after the prefix is the lookup key; for example, the prefix
                // followed by "a1b2" looks up "a1b2", and a non-null user puts the device in the
                // first list with that user attached.
                if (device.getName().contains("melnevan://") && Utils.getUserInfoByMd5(device.getName().substring("melnevan://".length())) != null) {
                    item.setDevice(device);
                    item.setUserInfo(Utils.getUserInfoByMd5(device.getName().substring("melnevan://".length())));
                    myDeviceList.add(item);
                    mMyAdapter.notifyDataSetChanged();
                } else {
                    item.setDevice(device);
                    otherDeviceList.add(item);
                    mOtherAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        L.i("++onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it after the screen is recreated.
        outState.putBoolean(SAVED_PENDING_REQUEST_ENABLE_BT, pendingRequestEnableBt);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    private void closeGatts() {
        for (BluetoothGatt gatt : mGattList) {
            // Closing each connection releases it along with its callback, so disconnects from an
            // earlier scan raise no further alerts.
            gatt.close();
        }
        // The list is static, so clearing it also drops connections opened by any earlier instance
        // of this screen.
        mGattList.clear();
    }

    private boolean isMyDeviceListContains(BluetoothDevice device) {
        for (BTDeviceSearchResult item : myDeviceList) {
            // Devices are matched by hardware address, so the same device reported twice during
            // one scan is listed once.
            if (item.getDevice().getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private boolean isOtherDeviceListContains(BluetoothDevice device) {
        for (BTDeviceSearchResult item : otherDeviceList) {
            // Same address match as isMyDeviceListContains; the receiver checks both lists so that
            // a device never appears in both.
            if (item.getDevice().getAddress().equals(device.getAddress())) {
                return true;
            }
        }
        return false;
    }

    // 广播接收器 Receiver 用于当搜索蓝牙设备时获取相应的信息并添加到列表中
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // The receiver is registered without a handler, so it runs on the main thread, and the
        // list changes and adapter notifications here happen on the UI thread.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    Logger.i("found Device: " + device.getAddress());
                    // Set for any reported device, including ones skipped below because they have
                    // no name or are already listed.
                    isFound = true;
                    BTDeviceSearchResult item = new BTDeviceSearchResult();
                    // The monitored flag is taken from the app-wide monitored set by address,
                    // before any name or duplicate check.
                    if (SafeCloudApp.isLostMonitor(device.getAddress())) {
                        item.setIsMonitorLost(true);
                    } else {
                        item.setIsMonitorLost(false);
                    }

                    // Devices without a name are left out, and an address already in either list
                    // is ignored.
                    if (device.getName() != null && !isMyDeviceListContains(device) && !isOtherDeviceListContains(device)) {
                        // Same prefix-and-user rule as resumePairedDevices; only devices routed to
                        // the first list get user info attached.
                        if (device.getName().contains("melnevan://") && Utils.getUserInfoByMd5(device.getName().substring("melnevan://".length())) != null) {
                            item.setDevice(device);
                            item.setUserInfo(Utils.getUserInfoByMd5(device.getName().substring("melnevan://".length())));
                            myDeviceList.add(item);
                            mMyAdapter.notifyDataSetChanged();
                        } else {
                            item.setDevice(device);
                            otherDeviceList.add(item);
                            mOtherAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    L.i("Could not get parcelable extra from device: " + BluetoothDevice.EXTRA_DEVICE);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                showProgressPopup();
                // Connections from the previous scan are closed before the lists are cleared,
                // because the lists hold the items those connections belong to.
                closeGatts();
                myDeviceList.clear();
                mMyAdapter.notifyDataSetChanged();
                otherDeviceList.clear();
                mOtherAdapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                hideProgressPopup();
                if (!isFound) {
                    SafeCloudApp.toast(R.string.cant_find_bt_device);
                }
                mBluetoothAdapter.cancelDiscovery();
                // Opens one connection for each monitored device in the first list; a device that
                // is not in range then reports a disconnect, which triggers the alert.
                for (BTDeviceSearchResult item : myDeviceList) {
                    if (item.isMonitorLost()) {
                        final BluetoothDevice device = item.getDevice();
                        final CacheUserInfo userInfo = item.getUserInfo();
                        // autoConnect is false, so the system makes a single direct connection
                        // attempt instead of waiting in the background for the device.
                        BluetoothGatt gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                super.onConnectionStateChange(gatt, status, newState);
                                Logger.i("newState = " + newState);
                                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                    // The address leaves the monitored set, so the next scan will
                                    // not flag this device or connect to it again.
                                    SafeCloudApp.delLostMonitor(device.getAddress());
                                    NotificationManager nm = (NotificationManager)
                                            activity.getApplicationContext()
                                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                    String name = device.getName();
                                    // The label prefers the friend nickname, then the user's
                                    // CName, and falls back to the device name only when no user
                                    // is attached; for example, an empty nickname with a CName of
                                    // "Li" gives "Li".
                                    if (userInfo != null) {
                                        if (TextUtils.isEmpty(userInfo.getFriendNickname())) {
                                            name = userInfo.getCName();
                                        } else {
                                            name = userInfo.getFriendNickname();
                                        }
                                    }
                                    Intent intentNoti = new Intent(activity.getApplicationContext(),
                                            BTDevicesSearchActivity.class);
                                    // Request code 0 with FLAG_UPDATE_CURRENT makes every loss
                                    // alert share one PendingIntent that reopens this screen.
                                    PendingIntent pi = PendingIntent.getActivity(activity.getApplicationContext(), 0, intentNoti, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(activity
                                            .getApplicationContext())
                                            .setContentTitle(getString(R.string.title_activity_lost_audio))
                                            .setContentText(getString(R.string.has_lost, name))
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setContentIntent(pi)
                                            .build();
                                    // Sound is added unless the app's silent-alert setting is on.
                                    if (!SafeCloudApp.isLostHintSilent()) notification.defaults |= Notification.DEFAULT_SOUND;
                                    // This assignment replaces whatever flags the builder set,
                                    // leaving only auto-cancel, so a tap dismisses the alert.
                                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                                    // The stored counter gives each alert its own id, so a new
                                    // alert does not replace an earlier one; for example, a stored
                                    // 4 gives id 5, and 5 is written back.
                                    int notiNum = (int) PrefsUtils.load("messageNum", 0l);
                                    notiNum += 1;
                                    nm.notify(notiNum, notification);

                                    PrefsUtils.refresh("messageNum", notiNum);
                                    // Marks that an unread alert exists, separate from the running
                                    // count.
                                    PrefsUtils.refresh("newmessage", 1l);
                                }
                            }
                        });

                        // connectGatt can return null; only live connections are recorded, both on
                        // the item and in the list that closeGatts empties.
                        if (gatt != null) {
                            item.setGatt(gatt);
                            mGattList.add(gatt);
                        }
                    }
                }

                // Same connect-and-alert flow for monitored devices in the second list, except
                // that a disconnect here leaves the address in the monitored set.
                for (BTDeviceSearchResult item : otherDeviceList) {
                    if (item.isMonitorLost()) {
                        final BluetoothDevice device = item.getDevice();
                        // Items in the second list never receive user info, so userInfo is null
                        // here and the alert always uses the device name.
                        final CacheUserInfo userInfo = item.getUserInfo();
                        BluetoothGatt gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                super.onConnectionStateChange(gatt, status, newState);
                                Logger.i("newState = " + newState);
                                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                    NotificationManager nm = (NotificationManager)
                                            activity.getApplicationContext()
                                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                    String name = device.getName();
                                    if (userInfo != null) {
                                        if (TextUtils.isEmpty(userInfo.getFriendNickname())) {
                                            name = userInfo.getCName();
                                        } else {
                                            name = userInfo.getFriendNickname();
                                        }
                                    }
                                    Intent intentNoti = new Intent(activity.getApplicationContext(),
                                            BTDevicesSearchActivity.class);
                                    PendingIntent pi = PendingIntent.getActivity(activity.getApplicationContext(), 0, intentNoti, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(activity
                                            .getApplicationContext())
                                            .setContentTitle(getString(R.string.title_activity_lost_audio))
                                            .setContentText(getString(R.string.has_lost, name))
                                            .setSmallIcon(R.drawable.ic_launcher)
                                            .setContentIntent(pi)
                                            .build();
                                    if (!SafeCloudApp.isLostHintSilent()) notification.defaults |= Notification.DEFAULT_SOUND;
                                    notification.flags = Notification.FLAG_AUTO_CANCEL;

                                    // Shares the messageNum counter with the first loop, so alerts
                                    // from both lists get consecutive ids.
                                    int notiNum = (int) PrefsUtils.load("messageNum", 0l);
                                    notiNum += 1;
                                    nm.notify(notiNum, notification);

                                    PrefsUtils.refresh("messageNum", notiNum);
                                    PrefsUtils.refresh("newmessage", 1l);
                                }
                            }
                        });
                        // The connection is kept so that the next ACTION_DISCOVERY_STARTED can
                        // close it.
                        if (gatt != null) {
                            item.setGatt(gatt);
                            mGattList.add(gatt);
                        }
                    }
                }
            }
        }
    };
}
