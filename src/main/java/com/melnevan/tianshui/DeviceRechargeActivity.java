/*
 * Lets the user extend a device's service by one, two or three years and pay for it. onCreate
 * reads the device id and current expiry day, setSelected records the chosen product id and
 * previews the new expiry, and tapping the pay row sends a create-order request whose result goes
 * to the payment SDK's PayTask on a worker thread. The SDK's answer returns to the main thread
 * through DeviceRechargeHandler, which reports the outcome and closes the screen on success. The
 * pay row is disabled while an order is in flight and re-enabled once the request fails, is
 * refused or the payment answer arrives.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.alipay.PayResult;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.PayInfo;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DeviceRechargeActivity extends TopBannerActivity {
    /**
     * Device id, sent as optId; kept across recreation through onSaveInstanceState.
     */
    String id;
    /**
     * Current expiry as a day string with a fixed time appended in onCreate; setSelected parses
     * it.
     */
    String valid;
    /**
     * Product id of the chosen term; it stays null until setSelected picks one, and the pay row
     * refuses to order while it is empty.
     */
    String productId;
    /**
     * Server product ids for the three terms, sent unchanged as productId.
     */
    private static final String ONE_YEAR_ID = "JLEJNMMRIZCZHVLNLPDRDBSZEBEJRQJW";
    private static final String TWO_YEAR_ID = "ZSTLTQRBMIHJAMYNTDBGQVTONJTFDWNH";
    private static final String THREE_YEAR_ID = "SWKBLCPXYKAEORNYFFQHMDKMBMQXMFIE";
    @InjectView(R.id.btn_recharge_one)
    ImageView imgRechargeOne;
    @InjectView(R.id.btn_recharge_two)
    ImageView imgRechargeTwo;
    @InjectView(R.id.btn_recharge_three)
    ImageView imgRechargeThree;
    @InjectView(R.id.txt_recharge_introduce)
    TextView txtRecharge;
    @InjectView(R.id.rl_recharge)
    RelativeLayout rlRecharge;
    /**
     * Created with the activity on the main thread, so messages posted from the pay thread are
     * handled there; the weak reference lets a finished activity be collected while messages are
     * still queued.
     */
    public DeviceRechargeHandler handler = new DeviceRechargeHandler(new WeakReference<DeviceRechargeActivity>(this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_device_recharge, R.string.title_activity_device_recharge);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);
        id = getIntent().getStringExtra("id");
        // A fixed time is appended to the day; a restored valid already carries it, so the bundle
        // values below replace these without a second suffix.
        valid = getIntent().getStringExtra("valid") + " 01:01:01";
        if (savedInstanceState != null) {
            id = savedInstanceState.getString("id");
            valid = savedInstanceState.getString("valid");
        }
        initView();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceRechargeActivity.this.finish();
            }
        });
        // The activity itself is the listener for all five clickable views; onClick dispatches on
        // the view id.
        imgRechargeOne.setOnClickListener(this);
        imgRechargeTwo.setOnClickListener(this);
        imgRechargeThree.setOnClickListener(this);
        findViewById(R.id.rl_why_recharge).setOnClickListener(this);
        rlRecharge.setOnClickListener(this);
        // Starts with the one-year term selected, so productId is set and the preview shown before
        // any tap.
        setSelected(1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", id);
        outState.putString("valid", valid);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_recharge:
                // Disabled first so repeated taps cannot create a second order; each branch that
                // ends the attempt without starting payment turns it back on.
                rlRecharge.setEnabled(false);
                if (TextUtils.isEmpty(productId)) {
                    showInfoPopup(getString(R.string.pls_choose_year), null);
                    rlRecharge.setEnabled(true);
                    return;
                }
                showProgressPopup();
                // Asks the server to create an order for one unit of the chosen product for this
                // device; the listeners below receive the parsed APIResult.
                executeRequest(
                        "pay/createOrderToPay.action",
                        new ApiParams().with("optId", id).with("productId", productId).with("productCount", "1").with("channel", "1"),
                        0,
                        new Response.Listener<APIResult>() {
                            @Override
                            public void onResponse(APIResult response) {
                                hideProgressPopup();
                                if (response == null) {
                                    showInfoPopup(getString(R.string.data_null), null);
                                    rlRecharge.setEnabled(true);
                                    return;
                                }
                                // States 0 and 2 both carry order data in response.result; it is
                                // parsed into PayInfo and its pay string is handed to the SDK.
                                if (response.state == 0 || response.state == 2) {
                                    SafeCloudApp.toast(response.message);
                                    final PayInfo payInfo = JSON.parseObject(response.result, PayInfo.class);
                                    // pay returns its result string only when the payment flow
                                    // ends, so it runs on its own thread and only posts that
                                    // string back to handler; the pay row stays disabled until
                                    // handler reads it.
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            // 构造PayTask 对象
                                            PayTask alipay = new PayTask(DeviceRechargeActivity.this);
                                            // 调用支付接口，获取支付结果
                                            String result = alipay.pay(payInfo.getPayInfo());

                                            Message msg = new Message();
                                            msg.what = DeviceRechargeHandler.SDK_PAY_FLAG;
                                            msg.obj = result;
                                            handler.sendMessage(msg);
                                        }
                                    };

                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                } else if (response.state == 1) {
                                    // 仅处理登录之后发出的请求的结果
                                    if (requestTime > getMyLoginTime()) {
                                        // Code 100 shows the relogin notice, then after 2000 ms
                                        // clears the stored login, opens LoginActivity and closes
                                        // this screen; other codes show the server message.
                                        if (response.code == 100) {
                                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.clearLoginInfo();
                                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                                    startActivity(intent);
                                                    DeviceRechargeActivity.this.finish();
                                                }
                                            }, 2000);
                                        } else {
                                            showInfoPopup(response.message, null);
                                        }
                                    }
                                    // Re-enabled for every state 1 answer, including ones from
                                    // requests older than the last login, which show nothing.
                                    rlRecharge.setEnabled(true);
                                } else {
                                    showInfoPopup(getString(R.string.data_null), null);
                                    rlRecharge.setEnabled(true);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed request logs the error, shows the network message and
                                // unlocks the pay row for a retry.
                                L.handleException(error);
                                SafeCloudApp.toast(R.string.network_failed);
                                hideProgressPopup();
                                rlRecharge.setEnabled(true);
                            }
                        }
                );
                break;
            case R.id.rl_why_recharge:
                showInfoPopup(getString(R.string.recharge_why), null);
                break;
            case R.id.btn_recharge_one:
                setSelected(1);
                break;
            case R.id.btn_recharge_two:
                setSelected(2);
                break;
            case R.id.btn_recharge_three:
                setSelected(3);
                break;
        }
    }

    /**
     * Marks exactly one of the three term images as selected, stores the matching product id and
     * previews the new expiry as valid plus that many years, formatted as year, month and day. For
     * example, selecting 2 with an expiry in year N shows year N+2. Any other value clears all
     * three marks, keeps the previous productId and shows the current expiry instead.
     */
    private void setSelected(int year) {
        Calendar mCalendar = Calendar.getInstance();
        switch (year) {
            case 1:
                imgRechargeOne.setSelected(true);
                imgRechargeTwo.setSelected(false);
                imgRechargeThree.setSelected(false);
                productId = ONE_YEAR_ID;
                mCalendar.setTime(Utils.getDate(valid));
                mCalendar.add(Calendar.YEAR, 1);
                txtRecharge.setText(getString(R.string.after_recharge) + Utils.getStringDate("yyyy年MM月dd日", mCalendar.getTime()));
                break;
            case 2:
                imgRechargeOne.setSelected(false);
                imgRechargeTwo.setSelected(true);
                imgRechargeThree.setSelected(false);
                productId = TWO_YEAR_ID;
                mCalendar.setTime(Utils.getDate(valid));
                mCalendar.add(Calendar.YEAR, 2);
                txtRecharge.setText(getString(R.string.after_recharge) + Utils.getStringDate("yyyy年MM月dd日", mCalendar.getTime()));
                break;
            case 3:
                imgRechargeOne.setSelected(false);
                imgRechargeTwo.setSelected(false);
                imgRechargeThree.setSelected(true);
                productId = THREE_YEAR_ID;
                mCalendar.setTime(Utils.getDate(valid));
                mCalendar.add(Calendar.YEAR, 3);
                txtRecharge.setText(getString(R.string.after_recharge) + Utils.getStringDate("yyyy年MM月dd日", mCalendar.getTime()));
                break;
            default:
                imgRechargeOne.setSelected(false);
                imgRechargeTwo.setSelected(false);
                imgRechargeThree.setSelected(false);
                txtRecharge.setText(getString(R.string.device_sim_service_valid) + Utils.getStringDate("yyyy年MM月dd日", valid));
        }
    }

    /**
     * Receives the payment result on the main thread and reports it; it holds the activity only
     * weakly, so a message arriving after the activity is collected is logged and otherwise
     * dropped.
     */
    private static class DeviceRechargeHandler extends Handler {
        private WeakReference<DeviceRechargeActivity> weakReference;
        private int currentItem = 0;
        /**
         * 支付宝支付
         */
        public static final int SDK_PAY_FLAG = 1;
        public static final int SDK_CHECK_FLAG = 2;

        public DeviceRechargeHandler(WeakReference<DeviceRechargeActivity> wk) {
            weakReference = wk;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            L.i("DeviceRechargeHandler: receive message " + msg.what);
            DeviceRechargeActivity activity = weakReference.get();
            if (activity != null) {
                // Drops any further queued pay results so only the one being handled is reported.
                if (activity.handler.hasMessages(SDK_PAY_FLAG)) {
                    activity.handler.removeMessages(SDK_PAY_FLAG);
                }
                switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // Unlocks the pay row that onClick disabled before ordering.
                        activity.rlRecharge.setEnabled(true);
                        PayResult payResult = new PayResult((String) msg.obj);

                        payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            SafeCloudApp.toast("支付成功");
                            activity.finish();
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            SafeCloudApp.toast("支付结果确认中");
                        } else {
                            SafeCloudApp.toast("支付失败");
                        }
                        break;
                    }
                    case SDK_CHECK_FLAG: {
                        SafeCloudApp.toast("检查结果为：" + msg.obj);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
