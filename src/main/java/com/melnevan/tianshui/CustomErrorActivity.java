/*
 * Shown after a crash: it displays the start layout and opens StartActivity one second later.
 * Meanwhile it posts a crash report with the display size, device model, SDK level, current time
 * and the stack trace carried by the launching intent. Both response listeners are empty, so the
 * report's outcome changes nothing the user sees.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CustomErrorActivity extends TopBannerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_start);
        super.onCreate(savedInstanceState);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(new Intent(activity, StartActivity.class));
            }
        }, 1000);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Date crashDate = new Date();
        // HH gives a 24-hour clock, so reports sort and compare without an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        executeRequest("appLog/sendCrashLog.action", new ApiParams()
                        .with("deviceType", 1)
                        .with("deviceHvga", dm.heightPixels + "*" + dm.widthPixels)
                        .with("deviceInfo", Utils.getDeviceModelName())
                        .with("deviceSysInfo", Build.VERSION.SDK_INT)
                        .with("crashDate", dateFormat.format(crashDate))
                        .with("crashInfo", CustomErrorActivity.getStackTraceFromIntent(getIntent()))
                , 0, new Response.Listener<APIResult>() {

                    @Override
                    public void onResponse(APIResult response) {

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }


    /**
     * Reads the stack trace string extra. getStringExtra returns null when the intent lacks it.
     */
    public static String getStackTraceFromIntent(Intent intent) {
        return intent.getStringExtra("cat.ereza.customactivityoncrash.EXTRA_STACK_TRACE");
    }
}
