/*
 * Stands in for the camera QR scanner: the camera is a device, so the scanned text is typed (by a
 * run or a test) into a field and returned on confirm, as the scanner would return what it read.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.melnevan.tianshui.ui.TopBannerActivity;

/**
 * QR scanner. Every caller starts it for a result and reads the scanned text from the "userId"
 * extra of a RESULT_OK reply. Back leaves without a result (RESULT_CANCELED).
 */
public class ScanActivity extends TopBannerActivity {

    private EditText edtScanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_scan, R.string.h9_title_activity_scan);
        super.onCreate(savedInstanceState);
        edtScanResult = (EditText) findViewById(R.id.edt_scan_result);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_scan_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_scan_confirm) {
            String code = edtScanResult.getText().toString().trim();
            // Nothing read yet: the scanner keeps looking.
            if (TextUtils.isEmpty(code)) {
                SafeCloudApp.toast(R.string.scan_fail);
                return;
            }
            Intent data = new Intent();
            data.putExtra("userId", code);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
