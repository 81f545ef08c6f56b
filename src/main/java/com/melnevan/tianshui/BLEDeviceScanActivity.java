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
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class BLEDeviceScanActivity extends TopBannerActivity {

    @InjectView(R.id.lv_my_device)
    MyListView lvMyDevice;
    @InjectView(R.id.lv_other_device)
    MyListView lvOtherDevice;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothMyDeviceAdapter mMyAdapter;
    private BluetoothOtherDeviceAdapter mOtherAdapter;
    /**
     * Backing list of mMyAdapter; every add or clear is followed by notifyDataSetChanged, and the
     * add happens only on the UI thread.
     */
    private List<BTDeviceSearchResult> myDeviceList = new ArrayList<BTDeviceSearchResult>();
    /**
     * Backing list of mOtherAdapter, kept the same way: unique by address, and changed on the UI
     * thread.
     */
    private List<BTDeviceSearchResult> otherDeviceList = new ArrayList<BTDeviceSearchResult>();
    // Monitoring connections outlive the screen, so that a lost tag still alerts; each new scan
    // closes them before it connects the monitored tags again.
    private static List<BluetoothGatt> mGattList = new ArrayList<BluetoothGatt>();
    /**
     * Set by any found device from either source; read when discovery finishes to decide whether
     * the cant_find_bt_device toast is shown.
     */
    private boolean isFound = false;

    private boolean isScanning = false;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    private static final int MENU_SETTINGS = 4;

    /**
     * Bundle key that carries pendingRequestEnableBt across recreation of the activity.
     */
    private static final String SAVED_PENDING_REQUEST_ENABLE_BT = "PENDING_REQUEST_ENABLE_BT";

    /**
     * True once the enable-Bluetooth prompt has been launched, so onStart does not launch it again
     * on each restart while Bluetooth stays off.
     */
    private boolean pendingRequestEnableBt = false;

    // Callback of the running LE scan, so that the same instance can be stopped
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    @Override
    @TargetApi(18)
    protected void onCreate(Bundle savedInstanceState) {

        super.setActivityView(R.layout.activity_btdevices_search, R.string.title_activity_btdevices_search);
        super.onCreate(savedInstanceState);
        // Injection looks up lv_my_device and lv_other_device through findRequiredView, so the
        // layout must already be in place; initView then relies on both fields.
        ButterKnife.inject(this);

        // A null bundle means a fresh start, so the flag keeps its false default.
        if (savedInstanceState != null) {
            pendingRequestEnableBt = savedInstanceState.getBoolean(SAVED_PENDING_REQUEST_ENABLE_BT);
        }

        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        // This adapter serves onStart, the LE scan in onResume and onPause, and the
        // discovery-finished branch.
        mBluetoothAdapter = bluetoothManager.getAdapter();


        // The receiver gets classic-discovery results plus the start and end of discovery, and
        // stays registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(mReceiver, intentFilter);

        initView();
    }

    private void initView() {

        // Each adapter is handed its list here; later changes to that list reach the view through
        // notifyDataSetChanged.
        mMyAdapter = new BluetoothMyDeviceAdapter(this, myDeviceList);
        lvMyDevice.setAdapter(mMyAdapter);

        mOtherAdapter = new BluetoothOtherDeviceAdapter(this, otherDeviceList);
        lvOtherDevice.setAdapter(mOtherAdapter);

        // The left banner button acts as back and finishes the screen.
        this.showLeftButton();
        this.setLeftButtonImage(R.drawable.back);
        this.setLeftClick(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The system enable dialog is launched only when Bluetooth is off and no prompt is
        // pending; its answer comes back in onActivityResult under REQUEST_ENABLE_BT.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!pendingRequestEnableBt) {
                pendingRequestEnableBt = true;

                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Refusing to enable Bluetooth closes the screen, since neither scanning nor discovery can
        // run; any other result goes to the base class.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {

            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    @TargetApi(18)
    protected void onResume() {
        super.onResume();

        // A fresh callback is built on each resume and kept in mLeScanCallback, so that onPause
        // stops the same instance that startLeScan received.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {


            @Override
            public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
                // A null device is only logged and never reaches a list.
                if (bluetoothDevice != null) {


                    Logger.i("found Device: " + bluetoothDevice.getAddress());
                    isFound = true;

                    // The item is built on the scan callback's thread; only the list change is
                    // posted to the UI thread.
                    final BTDeviceSearchResult item = new BTDeviceSearchResult();
                    // 判断是否是被丢的设备
                    if (SafeCloudApp.isLostMonitor(bluetoothDevice.getAddress())) {
                        item.setIsMonitorLost(true);
                    } else {
                        item.setIsMonitorLost(false);
                    }

                    // 获取到设备名
                    if (bluetoothDevice.getName() != null) {
                        // 判断是否是自己设备
                        if (bluetoothDevice.getName().contains("melnevan://")
                                && Utils.getUserInfoByMd5(bluetoothDevice.getName().substring("melnevan://".length())) != null) {

                            // The key is the name with the prefix's length cut from its start; a
                            // non-null user for that key makes this one of the user's own devices.
                            // A device with a null name reaches neither list.
                            item.setDevice(bluetoothDevice);
                            item.setUserInfo(Utils.getUserInfoByMd5(bluetoothDevice.getName().substring("melnevan://".length())));

                            // The list views may only be touched on the UI thread, so the list
                            // update and the adapter refresh are posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The duplicate check runs on the UI thread right before the
                                    // add, so repeated advertisements of one address give one
                                    // entry; the refresh runs even when nothing was added.
                                    if (!isMyDeviceListContains(bluetoothDevice)) myDeviceList.add(item);
                                    mMyAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {

                            // A named device without the prefix, or whose key resolves to no user,
                            // goes to the other list without user info.
                            item.setDevice(bluetoothDevice);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isOtherDeviceListContains(bluetoothDevice)) otherDeviceList.add(item);
                                    mOtherAdapter.notifyDataSetChanged();
                                }
                            });

                        }
                    }

                } else {
                    // Reached only for a null device; the message reuses the receiver's wording
                    // about the intent extra.
                    L.i("Could not get parcelable extra from device: " + BluetoothDevice.EXTRA_DEVICE);
                }
            }
        };
        // Scanning runs from here until onPause stops it.
        mBluetoothAdapter.startLeScan(mLeScanCallback);

    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        // rl_lost_hint opens LostAudioActivity; every other id is left to the base class call
        // above.
        switch (view.getId()) {

            case R.id.rl_lost_hint:
                Intent i = new Intent(activity, LostAudioActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * The BroadcastReceiver that listens for discovered devices and
     * for the start and end of discovery
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        @TargetApi(18)
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so unlike the LE callback it changes the lists
            // directly.
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the bluetoothDevice object from the Intent
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Without the device extra the broadcast is skipped and isFound keeps its value.
                if (bluetoothDevice ==  null) {
                    // 获取设备信息失败
                    L.i("Could not get parcelable extra from device: " + BluetoothDevice.EXTRA_DEVICE);
                    return;
                }

                Logger.i("found Device: " + bluetoothDevice.getAddress());
                isFound = true;

                BTDeviceSearchResult item = new BTDeviceSearchResult();
                // 判断是否是被丢的设备
                if (SafeCloudApp.isLostMonitor(bluetoothDevice.getAddress())) {
                    item.setIsMonitorLost(true);
                } else {
                    item.setIsMonitorLost(false);
                }

                // 获取到设备名
                if (bluetoothDevice.getName() != null) {
                    // 判断是否是自己设备
                    if (bluetoothDevice.getName().contains("melnevan://")
                            && Utils.getUserInfoByMd5(bluetoothDevice.getName().substring("melnevan://".length())) != null) {

                        // Same test as in the LE callback: the prefix plus a key that resolves to
                        // a user puts the device in my list, together with that user's info.
                        item.setDevice(bluetoothDevice);
                        item.setUserInfo(Utils.getUserInfoByMd5(bluetoothDevice.getName().substring("melnevan://".length())));
                        if (!isMyDeviceListContains(bluetoothDevice)) myDeviceList.add(item);
                        mMyAdapter.notifyDataSetChanged();
                    } else {

                        item.setDevice(bluetoothDevice);
                        if (!isOtherDeviceListContains(bluetoothDevice)) otherDeviceList.add(item);
                        mOtherAdapter.notifyDataSetChanged();
                    }
                }


            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                // A new discovery drops the previous round: the static GATT connections are closed
                // and both lists emptied, so the finished branch connects only devices found in
                // this round.
                showProgressPopup();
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


                // Discovery is cancelled explicitly before the loops below open GATT connections.
                mBluetoothAdapter.cancelDiscovery();

                // 尝试连接我的设备用来判断是否还在范围内
                for (final BTDeviceSearchResult item : myDeviceList) {

                    if (item.isMonitorLost()) {
                        final BluetoothDevice device = item.getDevice();
                        final CacheUserInfo userInfo = item.getUserInfo();
                        // device and userInfo are captured as finals because the callback runs
                        // later, on a Bluetooth thread, after this loop has moved on.
                        BluetoothGatt gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                super.onConnectionStateChange(gatt, status, newState);

                                Logger.i("newState = " + newState);
                                // 0 is BluetoothProfile's disconnected state; other states are
                                // only logged. For my devices the address also leaves lost
                                // monitoring, so the next scan no longer marks it.
                                if (newState == 0) {
                                    SafeCloudApp.delLostMonitor(device.getAddress());
                                    NotificationManager nm = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Alert name: the friend nickname if set, else the cached
                                    // cName, else the advertised name. For example, an empty
                                    // nickname and a cName of "A" give "A".
                                    String name = device.getName();

                                    if (userInfo != null) {

                                        if (TextUtils.isEmpty(userInfo.getFriendNickname())) {
                                            name = userInfo.getCName();
                                        } else {
                                            name = userInfo.getFriendNickname();
                                        }
                                    }

                                    // Tapping the alert opens BTDevicesSearchActivity;
                                    // FLAG_CANCEL_CURRENT cancels any existing matching
                                    // PendingIntent with request code 0 before the new one is
                                    // made.
                                    Intent intent = new Intent(activity.getApplicationContext(), BTDevicesSearchActivity.class);
                                    PendingIntent pi = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent,
                                            PendingIntent.FLAG_CANCEL_CURRENT);

                                    Notification notification = new NotificationCompat.Builder(activity.getApplicationContext()).setContentTitle(getString(R.string.title_activity_lost_audio))
                                            .setContentText(getString(R.string.has_lost, name)).setSmallIcon(R.drawable.ic_launcher).setContentIntent(pi).build();
                                    // 设置默认声音
                                    if (!SafeCloudApp.isLostHintSilent()) notification.defaults |= Notification.DEFAULT_SOUND;
                                    // 点击清除通知栏
                                    notification.flags = notification.FLAG_AUTO_CANCEL;

                                    // Notification ids come from a stored counter: a stored 3
                                    // gives id 4, and 4 is saved back, so each alert gets a new id
                                    // instead of replacing the previous one. newmessage is set to
                                    // 1 as well.
                                    int notiNum = (int) PrefsUtils.load("messageNum", 0L);
                                    notiNum++;
                                    nm.notify(notiNum, notification);

                                    PrefsUtils.refresh("messageNum", notiNum);
                                    PrefsUtils.refresh("newmessage", 1L);
                                }
                            }
                        });

                        // The handle is kept on the item and in mGattList so that closeGatts can
                        // close it when the next discovery starts; a null return keeps nothing.
                        if (gatt != null) {
                            item.setGatt(gatt);
                            mGattList.add(gatt);
                        }
                    }
                }

                // Lost-monitored items in the other list get the same connection and alert, except
                // that a disconnect does not remove the address from lost monitoring.
                for (final BTDeviceSearchResult item : otherDeviceList) {

                    if (item.isMonitorLost()) {

                        final BluetoothDevice device = item.getDevice();
                        final CacheUserInfo userInfo = item.getUserInfo();
                        BluetoothGatt gatt = device.connectGatt(activity, false, new BluetoothGattCallback() {
                            @Override
                            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                                super.onConnectionStateChange(gatt, status, newState);

                                Logger.i("newState = " + newState);
                                // Same disconnected test as above; here only the alert is raised.
                                if (newState == 0) {
                                    NotificationManager nm = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                                    String name = device.getName();

                                    if (userInfo != null) {

                                        if (TextUtils.isEmpty(userInfo.getFriendNickname())) {
                                            name = userInfo.getCName();
                                        } else {
                                            name = userInfo.getFriendNickname();
                                        }
                                    }

                                    Intent intent = new Intent(activity.getApplicationContext(), BTDevicesSearchActivity.class);
                                    PendingIntent pi = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent,
                                            PendingIntent.FLAG_CANCEL_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(activity.getApplicationContext()).setContentTitle(getString(R.string.title_activity_lost_audio))
                                            .setContentText(getString(R.string.has_lost, name)).setSmallIcon(R.drawable.ic_launcher).setContentIntent(pi).build();
                                    // 设置默认声音
                                    if (!SafeCloudApp.isLostHintSilent()) notification.defaults |= Notification.DEFAULT_SOUND;
                                    // 点击清除通知栏
                                    notification.flags = notification.FLAG_AUTO_CANCEL;

                                    // Shares the messageNum counter with the loop above, so ids
                                    // keep rising across both lists.
                                    int notiNum = (int) PrefsUtils.load("messageNum", 0L);
                                    notiNum++;
                                    nm.notify(notiNum, notification);

                                    PrefsUtils.refresh("messageNum", notiNum);
                                    PrefsUtils.refresh("newmessage", 1L);
                                }
                            }
                        });

                        // Kept for closeGatts in the same way as for my devices.
                        if (gatt != null) {
                            item.setGatt(gatt);
                            mGattList.add(gatt);
                        }
                    }
                }
            }
        }

    };

    @Override
    @TargetApi(18)
    protected void onPause() {
        super.onPause();

        // Stops the callback instance that onResume started; the null check covers the field
        // before any onResume has set it.
        if (mLeScanCallback != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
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

        // Saved so that a recreated activity does not launch a second enable prompt.
        outState.putBoolean(SAVED_PENDING_REQUEST_ENABLE_BT, pendingRequestEnableBt);
    }

    @Override
    protected void onDestroy() {

        // Pairs with registerReceiver in onCreate; the connections in mGattList stay open.
        super.onDestroy();

        // Unregister broadcast listeners
        unregisterReceiver(mReceiver);
    }

    /**
     * Closes every connection from the last round and empties the static list, so no handle is
     * closed a second time by a later call.
     */
    private void closeGatts() {
        for (BluetoothGatt gatt : mGattList) {
            gatt.close();
        }
        mGattList.clear();
    }

    /**
     * Linear search of myDeviceList that compares MAC address strings; an empty list gives false.
     */
    private boolean isMyDeviceListContains(BluetoothDevice device) {

        for (BTDeviceSearchResult item : myDeviceList) {

            if (item.getDevice().getAddress().equals(device.getAddress())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same address test against otherDeviceList; each list is checked on its own, so the two lists
     * do not share this check.
     */
    private boolean isOtherDeviceListContains(BluetoothDevice device) {

        for (BTDeviceSearchResult item : otherDeviceList) {

            if (item.getDevice().getAddress().equals(device.getAddress())) {
                return true;
            }
        }

        return false;
    }


}
