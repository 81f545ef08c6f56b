/*
 * Nothing is scanned until the adapter exists and Bluetooth is on. onResume either closes the
 * screen (no adapter), asks once to switch Bluetooth on, or starts a scan. startScan posts
 * stopScanRunnable to end the scan after SCAN_PERIOD_MS, and onPause stops it early. Scan
 * callbacks hop to the main thread into addDevice, which filters and de-duplicates into
 * deviceList, the list that deviceAdapter shows. isScanning is the shared flag that makes repeated
 * start and stop calls harmless.
 */
package com.melnevan.tianshui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevan.tianshui.adapter.BluetoothSelectAdapter;
import com.melnevan.tianshui.ui.TopBannerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a nearby watch by Bluetooth LE. It scans for devices that advertise a name
 * "melnevan://<serial>" and lists them; tapping one returns its serial in the "deviceMd5" extra
 * with RESULT_OK. AddDeviceMd5Activity starts it for a result (request 1) once it has checked
 * that the phone has Bluetooth LE.
 */
public class BluetoothSignActivity extends TopBannerActivity {

    private static final String NAME_PREFIX = "melnevan://";
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult matches on it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /** One scan lasts this long; the list keeps what it found. */
    private static final long SCAN_PERIOD_MS = 10 * 1000;

    private TextView txtSearchState;
    private BluetoothAdapter btAdapter;
    private final List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
    private BluetoothSelectAdapter deviceAdapter;
    private final Handler handler = new Handler();
    /**
     * Guards startScan against a second start from a repeated onResume, and lets stopScan run from
     * both onPause and the timer without stopping twice.
     */
    private boolean isScanning = false;
    /** The enable-Bluetooth dialog is asked for once; declining it closes the screen. */
    private boolean pendingRequestEnableBt = false;

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results may arrive off the main thread; the list is changed on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device);
                }
            });
        }
    };

    /**
     * A single instance, so that stopScan can cancel the pending timed stop with removeCallbacks.
     */
    private final Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_bluetooth_sign, R.string.h9_title_activity_bluetooth_sign);
        super.onCreate(savedInstanceState);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtSearchState = (TextView) findViewById(R.id.txt_ble_search_state);
        ListView lvDevice = (ListView) findViewById(R.id.lv_ble_device);
        deviceAdapter = new BluetoothSelectAdapter(this, deviceList);
        lvDevice.setAdapter(deviceAdapter);
        lvDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = (BluetoothDevice) deviceAdapter.getItem(position);
                Intent data = new Intent();
                // addDevice only lists names starting with NAME_PREFIX, so the substring cannot go
                // out of range here.
                data.putExtra("deviceMd5", device.getName().substring(NAME_PREFIX.length()));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // The adapter may be null on a phone without Bluetooth; onResume checks this before any
        // scan.
        btAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (btAdapter == null) {
            SafeCloudApp.toast(R.string.your_mobile_dont_support_BLE);
            finish();
        } else if (!btAdapter.isEnabled()) {
            // onActivityResult clears the flag before the following onResume. If Bluetooth was
            // switched on, that onResume scans; if the dialog was declined, the screen is already
            // finishing.
            if (!pendingRequestEnableBt) {
                pendingRequestEnableBt = true;
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }
        } else {
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With Bluetooth switched on, onResume starts the scan.
        if (requestCode == REQUEST_ENABLE_BT) {
            pendingRequestEnableBt = false;
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    private void startScan() {
        if (isScanning) {
            return;
        }
        isScanning = true;
        txtSearchState.setText(R.string.h9_searching_bluetooth_device);
        btAdapter.startLeScan(leScanCallback);
        // The stop is timed from this start; stopScan cancels it, so a pause then resume starts a
        // fresh full period.
        handler.postDelayed(stopScanRunnable, SCAN_PERIOD_MS);
    }

    private void stopScan() {
        // Removed before the isScanning check, so no stale timed stop can outlive the scan it
        // belonged to.
        handler.removeCallbacks(stopScanRunnable);
        if (!isScanning) {
            return;
        }
        isScanning = false;
        btAdapter.stopLeScan(leScanCallback);
        // After a scan ends, the status tells whether anything was found; the list itself is kept.
        if (deviceList.isEmpty()) {
            txtSearchState.setText(R.string.h9_no_bluetooth_device);
        } else {
            txtSearchState.setText(R.string.h9_pick_bluetooth_device);
        }
    }

    /** Only the app's watches are listed, each once. */
    private void addDevice(BluetoothDevice device) {
        if (device == null || device.getName() == null || !device.getName().startsWith(NAME_PREFIX)) {
            return;
        }
        // Duplicates are detected by hardware address, since one device is reported many times
        // during a scan.
        for (BluetoothDevice item : deviceList) {
            if (item.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        deviceList.add(device);
        deviceAdapter.notifyDataSetChanged();
        // As soon as one device appears, the status switches from searching to picking, even while
        // the scan goes on.
        txtSearchState.setText(R.string.h9_pick_bluetooth_device);
    }
}
