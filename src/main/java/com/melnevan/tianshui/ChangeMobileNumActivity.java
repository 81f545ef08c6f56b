/*
 * Lets the user move their login to a new phone number: it requests a verification code for the
 * typed number, runs a 60-second resend countdown, and submits number, code and password to change
 * the login name. A background thread started in onCreate posts message 1 to the handler once a
 * second until onDestroy interrupts it. The handler decrements count and redraws the countdown
 * label, and the countdown view only requests a code while count is 0. Server state 0 or 2 counts
 * as success, and a successful change is stored in PrefsUtils and returned to the caller as the
 * "newPhone" extra with RESULT_OK. State 1 with code 100, on a request made after the last login,
 * clears the login and opens LoginActivity after 2 seconds.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

public class ChangeMobileNumActivity extends TopBannerActivity {

    private EditText edt_user_phone;
    private String userphone;
    private TextView txt_count_down;
    /**
     * Seconds left before another code may be requested; 0 means a request is allowed. countdown
     * sets it and each handler tick lowers it by one.
     */
    private int count;
    private EditText edt_user_verify;
    private EditText edt_pwd;
    private Button btn_register;

    /**
     * Reset at each submit and set only when the change succeeds; the back button reads it to
     * decide whether to hand newPhone back.
     */
    private boolean isSucceed = false;
    private String newPhone;
    /**
     * Kept so onDestroy can interrupt the ticker; null once it has been stopped.
     */
    private Thread tickThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_change_mobile_num, R.string.title_activity_change_phone);
        super.onCreate(savedInstanceState);

        initView();
        // The ticker runs for the whole life of the screen, not just during a countdown; while
        // count is 0 each tick only rewrites the get-code label.
        tickThread = new Thread(new MyThread());
        tickThread.start();

    }

    @Override
    protected void onDestroy() {
        if (tickThread != null) {
            // Interrupting makes the pending sleep throw InterruptedException, which returns from
            // MyThread.run.
            tickThread.interrupt();
            tickThread = null;
        }
        // Drops ticks already queued so handleMessage does not update views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        // The back arrow returns the new number only after a successful change; otherwise it
        // closes with no result set here.
        setLeftClick(new View.OnClickListener() {
            public void onClick(View v) {
                if (isSucceed) {
                    Intent result = new Intent();
                    result.putExtra("newPhone", newPhone);
                    setResult(RESULT_OK, result);
                }
                finish();
            }
        });

        findViewById(R.id.btn_register).setOnClickListener(this);

        edt_user_phone = (EditText) findViewById(R.id.edt_user_phone);
        txt_count_down = (TextView) findViewById(R.id.count_down);
        edt_user_verify = (EditText) findViewById(R.id.edt_user_verify);
        edt_pwd = (EditText) findViewById(R.id.edt_pwd);
        btn_register = (Button) findViewById(R.id.btn_register);
        btn_register.setOnClickListener(this);

        txt_count_down.setOnClickListener(this);

        // The password field accepts only the characters in Utils.getABC123().
        edt_pwd.setKeyListener(DigitsKeyListener.getInstance(Utils.getABC123()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewid = v.getId();
        switch (viewid) {
        case R.id.banner_left_button:
            finish();
            break;
        case R.id.count_down:
            // Taps during a running countdown are ignored, so a code cannot be re-requested inside
            // the 60 seconds.
            if (count == 0) {
                getVerifyCode();
            }
            break;
        case R.id.btn_register:
            // Disabled to block double submits; each validation failure below re-enables it, as do
            // both request callbacks.
            btn_register.setClickable(false);
            userphone = edt_user_phone.getText().toString();
            String strEdtUserVerify = edt_user_verify.getText().toString();
            String strEdtPwd = edt_pwd.getText().toString();

            // Fields are checked in order phone, code, password; the first empty one gets focus
            // and a popup, and nothing is sent.
            if (TextUtils.isEmpty(userphone)) {
                edt_user_phone.requestFocus();
                showInfoPopup(getString(R.string.pls_input_phone_num), null);
                btn_register.setClickable(true);
                return;
            }
            if (TextUtils.isEmpty(strEdtUserVerify)) {
                edt_user_verify.requestFocus();
                showInfoPopup(getString(R.string.input_verify), null);
                btn_register.setClickable(true);
                return;
            }
            if (TextUtils.isEmpty(strEdtPwd)) {
                edt_pwd.requestFocus();
                showInfoPopup(getString(R.string.input_pwd), null);
                btn_register.setClickable(true);
                return;
            }
            // The number is sent as typed here, without the trim that getVerifyCode applies.
            doFirstRegister(userphone, strEdtUserVerify, strEdtPwd);
            break;
        }
    }

    /**
     * Created on the thread that builds the activity, so handleMessage runs on that looper and may
     * touch the views.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Trace: after countdown(..., 60) the label reads "60", the next tick shows 59
                // plus the seconds suffix, and so on down to 0; the tick after that, with count
                // already 0, restores the get-code text.
                if (count > 0) {
                    count--;
                    txt_count_down.setText(count + getString(R.string.second));
                } else {
                    txt_count_down.setText(R.string.get_verify_code);
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only sets the start value; the first decrement comes on the ticker's next tick, which may be
     * less than a full second away.
     */
    private void countdown(TextView txt_count_down, int time) {
        count = time;
        txt_count_down.setText("" + time);
    }

    /**
     * Sends message 1 every second until the thread is interrupted. Any other exception is
     * swallowed and the loop goes on.
     */
    public class MyThread implements Runnable {
        @Override
        public void run() {
            // The interrupt flag is checked before each sleep, so an interrupt that arrives
            // between sleeps also stops the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(1000);
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                }
            }
        }
    }

    private void getVerifyCode() {
        // Disabled while the request is in flight; the response and error callbacks both re-enable
        // it.
        txt_count_down.setClickable(false);
        userphone = edt_user_phone.getText().toString().trim();
        if (TextUtils.isEmpty(userphone)) {
            edt_user_phone.requestFocus();
            showInfoPopup(getString(R.string.pls_input_phone_num), null);
            txt_count_down.setClickable(true);
        } else {
            ApiParams param = new ApiParams();
            param.put("account", userphone.trim());
            param.put("accountType", "1");
            param.put("verifyType", "3");
            executeRequest("verify/getVerifyCode.action", param, 0, new Response.Listener<APIResult>() {

                @Override
                public void onResponse(APIResult response) {
                    txt_count_down.setClickable(true);
                    if (response == null) {
                        SafeCloudApp.toast(R.string.data_null);
                    } else if (response.state == 0
                            || response.state == 2) {
                        // Starts the 60-second lock on re-requesting a code.
                        countdown(txt_count_down, 60);
                        SafeCloudApp.toast(response.message);
                    } else if (response.state == 1) {
                        // A state-1 reply is handled only when requestTime is later than
                        // getMyLoginTime(); otherwise it is ignored without any message.
                        if (requestTime > getMyLoginTime()) {
                            if (response.code == 100) {
                                showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                // Shows the relogin notice for 2000 ms, then clears login info,
                                // opens LoginActivity and closes this screen.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.clearLoginInfo();
                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 2000);
                            } else {
                                showInfoPopup(response.message, null);
                            }

                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    L.handleException(error);
                    SafeCloudApp.toast(R.string.network_failed);
                    txt_count_down.setClickable(true);
                }
            });
        }
    }

    public void doFirstRegister(final String userphone, String verify, String strEdtPwd) {
        // Cleared first so a failed retry after an earlier success is not reported as a new
        // success.
        isSucceed = false;
        ApiParams param = new ApiParams();
        param.put("loginname", userphone);
        param.put("loginType", "1");
        param.put("verifyCode", verify);
        param.put("password", strEdtPwd);

        executeRequest("user/changeLoginName.action", param, 0, new Response.Listener<APIResult>() {

            @Override
            public void onResponse(APIResult response) {
                btn_register.setClickable(true);
                if (response == null) {
                    SafeCloudApp.toast(R.string.data_null);
                } else if (response.state == 0
                        || response.state == 2) {
                    // The result is set right away, so the new number reaches the caller however
                    // the screen is closed afterwards.
                    PrefsUtils.setLoginedName(userphone);
                    isSucceed = true;
                    newPhone = userphone;
                    Intent result = new Intent();
                    result.putExtra("newPhone", newPhone);
                    setResult(RESULT_OK, result);
                    // Confirming the popup hides it and closes the screen.
                    showInfoPopup(response.message, null, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            hideInfoPopup();
                            ChangeMobileNumActivity.this.finish();
                        }
                    }, false);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }

                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                // Unlike getVerifyCode's error path, this only logs the error and re-enables the
                // button, without a toast.
                btn_register.setClickable(true);
            }
        });
    }

}
