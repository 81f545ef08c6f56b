package com.melnevan.tianshui.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * A Bluetooth device found by a scan, with the cached user it belongs to (for "my devices"),
 * its GATT connection and whether it is watched for loss.
 */
public class BTDeviceSearchResult {
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private CacheUserInfo userInfo;
    private boolean isMonitorLost;

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public CacheUserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(CacheUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isMonitorLost() {
        return isMonitorLost;
    }

    public void setIsMonitorLost(boolean isMonitorLost) {
        this.isMonitorLost = isMonitorLost;
    }
}
