/*
 * Runs the login screen: phone-and-password login, visitor login by device id, and QQ, WeChat or
 * Weibo login through ShareSDK. Every login button first goes through versionCodeCheck, which
 * either stops at an upgrade prompt or picks attemptLogin, doVisitorLogin or authorize from the
 * clicked view's id. A third-party authorisation comes back through the PlatformActionListener
 * callbacks. login turns it into a Bundle, and handleMessage passes that Bundle to
 * doThirdPartyLogin. Each successful path stores the login info, initialises the app cache and
 * opens MainActivity; a third-party login can also download the platform avatar, upload it and
 * save its key as the user's avatar.
 */
package com.melnevan.tianshui;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.VersionResponse;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.PushUtils;
import com.melnevan.tianshui.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mob.tools.utils.UIHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.Header;

/**
 * The activity is its own listener for button clicks, for ShareSDK authorisation results and for
 * the messages it posts to itself through UIHandler, so all three flows meet in this one instance.
 */
public class LoginActivity extends TopBannerActivity implements View.OnClickListener, PlatformActionListener,
    Handler.Callback {

    // 三方登录distinct_id
    public static final String PLATFORM_LOGIN = "PlatformLogin!@#$%%^";

    // 三方登录类型
    public static final String PLATFORM_QQ = "QQ";
    /**
     * Compared against Platform.getName() in login; any platform name other than this one and
     * PLATFORM_WECHAT falls into the QQ branch there.
     */
    public static final String PLATFORM_WEIBO = "SinaWeibo";
    public static final String PLATFORM_WECHAT = "Wechat";

    // 账号输入框
    private EditText edt_account;
    // 密码输入框
    private EditText edt_password;

    // Button
    private Button btnSignin;

    // 消息类型
    private static final int MSG_USERID_FOUND = 1;
    /**
     * handleMessage dispatches on these codes; MSG_LOGIN is the only one that carries data, with
     * the third-party Bundle as its data and the platform label in obj.
     */
    private static final int MSG_LOGIN = 2;
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR = 4;
    private static final int MSG_AUTH_COMPLETE = 5;

    /**
     * Counts consecutive failed version checks. It is reset to 0 on any successful response and
     * after the third failure, so each login attempt makes at most three check requests.
     */
    private int retryTime;
    private ImageView img_account_clear, img_password_clear;
    /**
     * Default for the stored lastClickTime; a stored value equal to it means no logo tap has been
     * recorded yet, so the first tap only stores its time.
     */
    private long zero = 0;// 点击时间初始值

    /**
     * Wires both fields so their clear icons show only while they hold text. It pre-fills the last
     * phone account and registers this activity as the click listener. The ShareSDK started here
     * is stopped again in onDestroy.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);
        // 初始化ShareSDK

        ShareSDK.initSDK(this);

        edt_account = (EditText) findViewById(R.id.edt_account);
        edt_password = (EditText) findViewById(R.id.edt_password);

        img_account_clear = (ImageView) findViewById(R.id.img_phone_clear);
        img_password_clear = (ImageView) findViewById(R.id.img_pwd_clear);

        edt_account.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the icon's space, so the field does not shift
                // as the text appears or disappears.
                if (TextUtils.isEmpty(s.toString())) {
                    img_account_clear.setVisibility(View.INVISIBLE);
                } else {
                    img_account_clear.setVisibility(View.VISIBLE);
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });

        edt_password.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s.toString())) {
                    img_password_clear.setVisibility(View.INVISIBLE);
                } else {
                    img_password_clear.setVisibility(View.VISIBLE);
                }
            }

            @Override public void afterTextChanged(Editable s) {

            }
        });

        // 填入上次登录的账号
        String str = PrefsUtils.getLoginedName();
        // After a third-party login the saved account name is the PLATFORM_LOGIN marker, so it is
        // skipped here rather than shown in the phone field.
        if (null != str && !PLATFORM_LOGIN.equals(str)) {
            edt_account.setText(str);
        }

        btnSignin = (Button) findViewById(R.id.sign_in_button);
        findViewById(R.id.txt_first_login).setOnClickListener(this);
        findViewById(R.id.txt_forget_pwd).setOnClickListener(this);
        img_account_clear.setOnClickListener(this);
        img_password_clear.setOnClickListener(this);
        btnSignin.setOnClickListener(this);
        findViewById(R.id.ic_tianshui).setOnClickListener(this);
    }

    /**
     * Paired with initSDK in onCreate, and called before super.onDestroy.
     */
    @Override protected void onDestroy() {
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }

    /**
     * Every login button takes the same path: the progress popup is shown, then versionCodeCheck
     * runs with the clicked view, which it later uses to choose the login to perform.
     */
    @Override public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.sign_in_button:
                showProgressPopup();
                versionCodeCheck(v);
                break;
            case R.id.txt_first_login:
                intent = new Intent(this, RegistActivity.class);
                startActivity(intent);
                break;
            case R.id.txt_forget_pwd:
                intent = new Intent(this, FindPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.img_phone_clear:
                edt_account.setText("");
                break;
            case R.id.img_pwd_clear:
                edt_password.setText("");
                break;
            case R.id.qq_login:
                showProgressPopup();
                versionCodeCheck(v);
                break;
            case R.id.weibo_login:
                showProgressPopup();
                versionCodeCheck(v);
                break;
            case R.id.wechat_login:
                showProgressPopup();
                versionCodeCheck(v);
                break;
            case R.id.btn_visitor_login:
                showProgressPopup();
                versionCodeCheck(v);
                break;
            case R.id.ic_tianshui:
                // Two logo taps within one second open the server-address popup. Example: a tap
                // stored at 5000 ms followed by one at 5800 ms gives 800 ≤ 1000, so the popup
                // appears. In either case the newer time is stored for the next comparison.
                if (PrefsUtils.get("lastClickTime", zero) == zero) {
                    PrefsUtils.put("lastClickTime", System.currentTimeMillis());
                } else {
                    if (System.currentTimeMillis() - PrefsUtils.get("lastClickTime", zero) <= 1000) {
                        new PopupIpAddr(activity, "IP", findViewById(R.id.root_content));
                    }
                    PrefsUtils.put("lastClickTime", System.currentTimeMillis());
                }
                break;
        }
    }

    /**
     * Fetches version info from the server before any login. If the compatible version code
     * exceeds the installed one, only an upgrade prompt is shown. Otherwise the new-version flag
     * is recorded and the login matching v's id runs. On network failure the method calls itself
     * again, up to three requests in all, and then logs in without the check.
     */
    private void versionCodeCheck(final View v) {
        // Blocks repeated taps while the check and the login it leads to are running; the result
        // handlers below set it clickable again.
        btnSignin.setClickable(false);
        RequestParams param = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(HomeClient.getHttpVersionCheck(), param, new AsyncHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String content = new String(bytes);
                retryTime = 0;
                PackageManager pm;
                VersionResponse tR;

                pm = getPackageManager();
                tR = VersionResponse.parse(content);
                if (null != tR) {
                    // 应用下载地址
                    if (!TextUtils.isEmpty(tR.getUpgradeApp())) {
                        // Only a non-empty download address replaces the one held by HomeClient,
                        // so a response with an empty field keeps the earlier address.
                        HomeClient.setUpgradeApp(tR.getUpgradeApp());
                    }
                    try {
                        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                        // Example: compatible 12 against installed 10 blocks login with the
                        // upgrade prompt. Compatible 9 and latest 12 against installed 10
                        // continues to login and sets the new-version flag to true.
                        if (tR.getCompatibleVersioncode() > pi.versionCode) {
                            hideProgressPopup();
                            // Login stops at this prompt; its button opens UpgradeActivity with
                            // the download address and version name taken from the response.
                            showLeftInfoPopup(tR.getDescription(), getString(R.string.discovered_new_version),
                                new View.OnClickListener() {
                                    @Override public void onClick(View v) {
                                        hideLeftInfoPopup();
                                        Intent intent = new Intent(activity, UpgradeActivity.class);
                                        intent.putExtra("download", tR.getUpgradeApp());
                                        intent.putExtra("verName", tR.getVersion());
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.qrcode_activity_open,
                                            R.anim.qrcode_activity_close);
                                    }
                                }, false);
                        } else {
                            if (tR.getVersioncode() > pi.versionCode) {
                                PrefsUtils.putboolean(PrefsUtils.NEW_VERSION_NAME, true);
                            } else {
                                PrefsUtils.putboolean(PrefsUtils.NEW_VERSION_NAME, false);
                            }
                            // 普通登录
                            if (v.getId() == R.id.sign_in_button) {
                                // The view id recorded in onClick decides the path; an id that
                                // matches none of these branches does nothing more.
                                attemptLogin();
                            } else if (v.getId() == R.id.btn_visitor_login) {
                                doVisitorLogin();
                            } else if (v.getId() == R.id.qq_login) {
                                authorize(new QQ(LoginActivity.this)); // 授权QQ登录
                            } else if (v.getId() == R.id.wechat_login) {
                                authorize(new Wechat(LoginActivity.this)); // 授权微信登录
                            } else if (v.getId() == R.id.weibo_login) {
                                authorize(new SinaWeibo(LoginActivity.this)); // 授权微博登录
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Without the installed package info no comparison can be made, so the
                        // attempt ends and the button is released.
                        e.printStackTrace();
                        btnSignin.setClickable(true);
                        hideProgressPopup();
                    }
                } else {
                    // A body that VersionResponse cannot parse ends the attempt without any login.
                    btnSignin.setClickable(true);
                    hideProgressPopup();
                }
            }

            @Override public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Example: the first failure sets 1 and retries, the second sets 2 and retries,
                // and the third sets 3 and falls through. So three requests are made before the
                // check is abandoned.
                retryTime++;
                if (retryTime < 3) {
                    versionCodeCheck(v);
                } else {
                    hideProgressPopup();
                    retryTime = 0;
                    // 重新试图3次不成功
                    // 普通登录
                    if (v.getId() == R.id.sign_in_button) {
                        // After the third failure the same dispatch as on success runs, but no
                        // new-version flag is written.
                        attemptLogin();
                    } else if (v.getId() == R.id.btn_visitor_login) {
                        doVisitorLogin();
                    } else if (v.getId() == R.id.qq_login) {
                        authorize(new QQ(LoginActivity.this)); // 授权QQ登录
                    } else if (v.getId() == R.id.wechat_login) {
                        authorize(new Wechat(LoginActivity.this)); // 授权微信登录
                    } else if (v.getId() == R.id.weibo_login) {
                        authorize(new SinaWeibo(LoginActivity.this)); // 授权微博登录
                    }
                }
            }
        });
    }

    /**
     * 授权登录方法
     *
     * @param plat
     */
    private void authorize(Platform plat) {
        // If the platform has a valid saved session and a profile stored in prefs under its user
        // id, authorisation is skipped: login is called with null info so that it reloads that
        // profile. Otherwise showUser starts SSO authorisation, and its result arrives in
        // onComplete, onError or onCancel.
        if (plat.isValid()) {
            String userId = plat.getDb().getUserId();
            // The prefs entry keyed by user id is written only by login, so this shortcut needs an
            // earlier completed login with the same platform account.
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(PrefsUtils.get(userId, ""))) {
                UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
                // 不用重新授权，就公开登录
                login(plat.getName(), userId, null);
                return;
            }
        }
        // Registered before showUser so that the authorisation result is delivered to this
        // activity's callbacks.
        plat.setPlatformActionListener(this);
        plat.SSOSetting(true);
        plat.showUser(null);
    }

    /**
     * 普通登录
     */
    public void attemptLogin() {

        // Reset errors.
        edt_account.setError(null);
        edt_password.setError(null);

        // Store values at the time of the login attempt.
        String strAccount = edt_account.getText().toString();
        String strPwd = edt_password.getText().toString();

        // The checks run in a fixed order and the first failure wins: network, empty account,
        // phone format, empty password, password length. Every failing branch sets focusView, so
        // it is non-null whenever cancel is true.
        boolean cancel = false;
        View focusView = null;

        Utils.hideInput(this);
        if (!Utils.IsHaveInternet(getApplicationContext())) { // if have not net
            showInfoPopup(getString(R.string.no_internet), null);
            focusView = edt_account;
            cancel = true;
        } else { // if have net
            // Check for a valid account and password.
            if (TextUtils.isEmpty(strAccount)) { // if the value is empty
                showInfoPopup(getString(R.string.error_field_required), null);
                focusView = edt_account;
                cancel = true;
            } else if (!Utils.isCellPhone(strAccount)) { // 账号不合法
                showInfoPopup(getString(R.string.error_invalid_account), null);
                focusView = edt_account;
                cancel = true;
            } else if (TextUtils.isEmpty(strPwd)) { // 密码为空
                showInfoPopup(getString(R.string.pls_input_pwd), null);
                focusView = edt_password;
                cancel = true;
            } else if (!isPasswordValid(strPwd)) { // 密码输入长度不够
                showInfoPopup(getString(R.string.error_invalid_password), null);
                focusView = edt_password;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            btnSignin.setClickable(true);
            hideProgressPopup();
            focusView.requestFocus();
            findViewById(R.id.sign_in_button).setClickable(true);
        } else {
            // start login
            doLogin(strAccount, strPwd);
        }
    }

    /**
     * 验证密码输入
     *
     * @param password
     */
    private boolean isPasswordValid(String password) {
        // Only the length is checked: "abc" fails and "abcd" passes. There is no upper bound and
        // no character rule.
        if (password.length() < 4) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 执行真正的登录操作
     *
     * @param strAccount
     * @param strPwd
     */
    private void doLogin(String strAccount, final String strPwd) {
        // The shared push id is refreshed before the params are built, because both deviceType and
        // baiduUserId depend on it.
        MainActivity.mBaidupush_userid = PushUtils.getBaidu_BindUserId(getApplicationContext());
        ApiParams param = new ApiParams();
        param.put("loginname", strAccount);// 账号
        param.put("loginType", "1");// 登录方式
        // With no push binding the request sends deviceType -1 and no baiduUserId; otherwise it
        // sends deviceType 3 together with the id.
        if (TextUtils.isEmpty(MainActivity.mBaidupush_userid)) {
            param.put("deviceType", "-1");
        } else {
            param.put("deviceType", "3");
            param.put("baiduUserId", MainActivity.mBaidupush_userid);
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            // The device id is added only when the telephony service exists and returns a
            // non-empty value.
            if (!TextUtils.isEmpty(tm.getDeviceId())) {
                param.put("IMEI", tm.getDeviceId());
            }
        }
        param.put("password", strPwd);
        // Results are handled by case. A null response shows the empty-data popup. States 0 and 1
        // end the attempt with the server's message. Only state 2 with a non-null result logs in,
        // and any other outcome counts as empty data.
        executeRequest("account/login.action", param, 0, new Response.Listener<APIResult>() {
            @Override public void onResponse(APIResult response) {
                if (response == null) {
                    L.i("response == null");
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    L.i(JSON.toJSONString(response));
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    L.i("response.state == 1");
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(response.message, null);
                } else if (response.state == 2) {
                    if (null != response.result) {
                        L.i(JSON.toJSONString(response));
                        SafeCloudApp.toast(response.message);
                        // visitor
                        setIsVisitor(false);
                        // 不是三方便登录
                        PrefsUtils.setLoginedName(strAccount);
                        // The saved account is the value onCreate pre-fills on the next visit.
                        PrefsUtils.setLoginedPwd(strPwd);
                        // 记录LoginInfo
                        SafeCloudApp.setMyLoginInfo(response.result);
                        SafeCloudApp.setMyLoginTime(System.currentTimeMillis());
                        // This must come after setMyLoginInfo, because it reads the id from the
                        // login info just stored.
                        PrefsUtils.setDynamicPrefs(SafeCloudApp.getMyLoginInfo().getId());
                        // refresh
                        SafeCloudApp.getmCache().init(new CacheInitializer.InitialListener<String>() {
                            // MainActivity opens only after the cache reports success. On failure
                            // the user stays here and sees the server's text, or a generic network
                            // message if that text is empty.
                            @Override public void onInitialSucceed(String response) {
                                hideProgressPopup();
                                btnSignin.setClickable(true);

                                L.i("mainFrom", "2");

                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }

                            @Override public void onInitialFailed(String response) {
                                hideProgressPopup();
                                btnSignin.setClickable(true);
                                showInfoPopup(
                                    TextUtils.isEmpty(response) ? getString(R.string.network_failed) : response, null);
                            }
                        });
                    } else {
                        L.i("else");
                        hideProgressPopup();
                        btnSignin.setClickable(true);
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                } else {
                    L.i("else");
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        }, new Response.ErrorListener() {
            // Any transport error ends the attempt, frees the button and moves focus to the
            // password field.
            @Override public void onErrorResponse(VolleyError error) {
                L.i("error");
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
                btnSignin.setClickable(true);
                edt_password.requestFocus();
            }
        });
    }

    /**
     * 游客登录
     */
    private void doVisitorLogin() {
        // Visitor login is keyed only by the device id; without one no request is sent and a hint
        // is shown instead. Its success path matches doLogin, except that it marks the session as
        // a visitor and saves no account or password.
        ApiParams param = new ApiParams();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && !TextUtils.isEmpty(tm.getDeviceId())) {
            param.put("machineCode", tm.getDeviceId());
            executeRequest("account/visitorLogin.action", param, 0, new Response.Listener<APIResult>() {
                @Override public void onResponse(APIResult response) {
                    if (response == null) {
                        L.i("response == null");
                        hideProgressPopup();
                        btnSignin.setClickable(true);
                        showInfoPopup(getString(R.string.data_null), null);
                    } else if (response.state == 0) {
                        L.i(JSON.toJSONString(response));
                        hideProgressPopup();
                        btnSignin.setClickable(true);
                        showInfoPopup(response.message, null);
                    } else if (response.state == 1) {
                        L.i("response.state == 1");
                        hideProgressPopup();
                        btnSignin.setClickable(true);
                        showInfoPopup(response.message, null);
                    } else if (response.state == 2) {
                        if (null != response.result) {
                            L.i(JSON.toJSONString(response));
                            SafeCloudApp.toast(response.message);
                            // visitor
                            setIsVisitor(true);
                            // 记录LoginInfo
                            SafeCloudApp.setMyLoginInfo(response.result);
                            SafeCloudApp.setMyLoginTime(System.currentTimeMillis());
                            PrefsUtils.setDynamicPrefs(SafeCloudApp.getMyLoginInfo().getId());
                            // refresh
                            SafeCloudApp.getmCache().init(new CacheInitializer.InitialListener<String>() {
                                @Override public void onInitialSucceed(String response) {
                                    hideProgressPopup();
                                    btnSignin.setClickable(true);

                                    L.i("mainFrom", "2");

                                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                    finish();
                                }

                                @Override public void onInitialFailed(String response) {
                                    hideProgressPopup();
                                    btnSignin.setClickable(true);
                                    showInfoPopup(
                                        TextUtils.isEmpty(response) ? getString(R.string.network_failed) : response,
                                        null);
                                }
                            });
                        } else {
                            L.i("else");
                            hideProgressPopup();
                            btnSignin.setClickable(true);
                            showInfoPopup(getString(R.string.data_null), null);
                        }
                    } else {
                        L.i("else");
                        hideProgressPopup();
                        btnSignin.setClickable(true);
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    L.i("error");
                    L.handleException(error);
                    SafeCloudApp.toast(R.string.network_failed);
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    edt_password.requestFocus();
                }
            });
        } else {
            showInfoPopup(getString(R.string.pls_visitor_hint), null);
            btnSignin.setClickable(true);
        }
    }

    // action 8: 获取用户信息
    @Override public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Only action 8 leads further: the platform's user id and the returned profile map go to
        // login, which queues MSG_LOGIN before MSG_AUTH_COMPLETE is queued here.
        L.i("entered onComplete, userInfo:" + hashMap.toString());
        if (i == 8) {
            login(platform.getName(), platform.getDb().getUserId(), hashMap);
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
        }
        System.out.println(hashMap.toString());
        System.out.println("------Plat Name ---------" + platform.getName());
        System.out.println("------User ID ---------" + platform.getDb().getUserId());
    }

    @Override public void onError(Platform platform, int i, Throwable throwable) {
        // For action 8 the queued message makes handleMessage hide the progress popup; errors from
        // other actions only reach the exception handler below.
        if (i == 8) {
            UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
        }
        L.handleException(throwable);
    }

    @Override public void onCancel(Platform platform, int i) {
        if (i == 8) {
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
        }
    }

    /**
     * Turns a platform profile map into the Bundle that doThirdPartyLogin reads (userId, type,
     * gender, nickname, avatar) and posts it as MSG_LOGIN. A null map comes from the authorize
     * shortcut, so the profile is rebuilt from the string saved in prefs. If nothing is saved
     * there, the login stops without any message.
     */
    private void login(String plat, String userId, HashMap<String, Object> userInfo) {
        L.i("start Login");
        if (null == userInfo) {
            String value = PrefsUtils.get(userId, "");
            if (TextUtils.isEmpty(value)) {
                L.e("return because of null userInfo");
                return;
            } else {
                userInfo = Utils.transferStringToHashMap(value);
            }
        }
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        Bundle b = new Bundle();
        b.putString("userId", userId);
        if (plat.equals(PLATFORM_WECHAT)) {
            msg.obj = getString(R.string.wechat);
            userInfo.put("userId", userId);
            userInfo.put("type", 3);// 1. 手机号，2.qq，3.微信，4.微博
            // Saving the map under the user id is what lets authorize skip authorisation on a
            // later login.
            PrefsUtils.put(userId, userInfo.toString());
            b.putInt("type", 3);
            // WeChat's sex value may be a String or an Integer. "1" or 1 gives gender 1, and any
            // other value or type gives 0; for example, Integer 2 gives 0.
            if (userInfo.get("sex") instanceof String) {
                b.putInt("gender", ((String) userInfo.get("sex")).equals("1") ? 1 : 0);
            } else if (userInfo.get("sex") instanceof Integer) {
                b.putInt("gender", ((int) userInfo.get("sex")) == 1 ? 1 : 0);
            } else {
                b.putInt("gender", 0);
            }

            b.putString("nickname", (String) userInfo.get("nickname"));
            b.putString("avatar", (String) userInfo.get("headimgurl"));
        } else if (plat.equals(PLATFORM_WEIBO)) {
            msg.obj = getString(R.string.weibo);
            userInfo.put("userId", userId);
            userInfo.put("type", 4);// 1. 手机号，2.qq，3.微信，4.微博
            PrefsUtils.put(userId, userInfo.toString());
            b.putInt("type", 4);
            // Weibo's gender maps to 1 only for "m"; every other string gives 0.
            b.putInt("gender", ((String) userInfo.get("gender")).equals("m") ? 1 : 0);
            b.putString("nickname", (String) userInfo.get("name"));
            b.putString("avatar", (String) userInfo.get("avatar_large"));
        } else {
            // Every platform name other than WeChat and Weibo is handled as QQ. Its gender is
            // compared with the localised male string, and obj holds the constant label rather
            // than a string resource.
            msg.obj = PLATFORM_QQ;
            userInfo.put("userId", userId);
            userInfo.put("type", 2);// 1.手机号，2.qq，3.微信，4.微博
            PrefsUtils.put(userId, userInfo.toString());
            b.putInt("type", 2);
            b.putInt("gender", ((String) userInfo.get("gender")).equals(getString(R.string.male)) ? 1 : 0);
            b.putString("nickname", (String) userInfo.get("nickname"));
            b.putString("avatar", (String) userInfo.get("figureurl_qq_2"));
        }

        L.i(userInfo.toString());

        msg.setData(b);
        // Posted through UIHandler rather than calling doThirdPartyLogin directly, so the server
        // login starts from handleMessage together with its toast.
        UIHandler.sendMessage(msg, this);
    }

    /**
     * Handles the codes posted through UIHandler. MSG_LOGIN starts the server login and toasts the
     * platform label from msg.obj. Cancel and error hide the progress popup, and the found and
     * complete cases only toast. Returning false leaves the message unconsumed for the Handler.
     */
    @Override public synchronized boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_USERID_FOUND: {
                Toast.makeText(this, R.string.userid_found, Toast.LENGTH_SHORT).show();
            }
                break;
            case MSG_LOGIN: {
                doThirdPartyLogin(msg.getData());
                SafeCloudApp.toast(getString(R.string.logining_share, msg.obj));
            }
                break;
            case MSG_AUTH_CANCEL: {
                Toast.makeText(this, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
                System.out.println("-------MSG_AUTH_CANCEL--------");
                hideProgressPopup();
            }
                break;
            case MSG_AUTH_ERROR: {
                Toast.makeText(this, R.string.auth_error, Toast.LENGTH_SHORT).show();
                System.out.println("-------MSG_AUTH_ERROR--------");
                hideProgressPopup();
            }
                break;
            case MSG_AUTH_COMPLETE: {
                Toast.makeText(this, R.string.auth_complete, Toast.LENGTH_SHORT).show();
                System.out.println("--------MSG_AUTH_COMPLETE-------");
            }
                break;
        }
        return false;
    }

    /**
     * 三方注册登录
     *
     * @param b
     */
    private void doThirdPartyLogin(final Bundle b) {
        // Sends the platform user id, type, gender and nickname from the Bundle, with the same
        // device fields as doLogin. On success it stores the PLATFORM_LOGIN marker as the account
        // name and a map string of outId, type and name as the password, then initialises the
        // cache just as the phone login does.
        MainActivity.mBaidupush_userid = PushUtils.getBaidu_BindUserId(getApplicationContext());
        ApiParams param = new ApiParams();
        param.with("outId", b.getString("userId"));

        param.with("type", b.getInt("type", 0));
        param.with("gender", b.getInt("gender", 0));
        param.with("name", b.getString("nickname"));
        if (TextUtils.isEmpty(MainActivity.mBaidupush_userid)) {
            param.put("deviceType", "-1");
        } else {
            param.put("deviceType", "3");
            param.put("baiduUserId", MainActivity.mBaidupush_userid);
        }
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (!TextUtils.isEmpty(tm.getDeviceId())) {
                param.put("IMEI", tm.getDeviceId());
            }
        }
        executeRequest("account/updateThirdPartyLogin.action", param, 0, new Response.Listener<APIResult>() {
            @Override public void onResponse(APIResult response) {
                if (response == null) {
                    L.i("response == null");
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    L.i(JSON.toJSONString(response));
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    L.i("response.state == 1");
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(response.message, null);
                } else if (response.state == 2) {
                    if (null != response.result) {
                        L.i(JSON.toJSONString(response));
                        SafeCloudApp.toast(response.message);
                        // visitor
                        setIsVisitor(false);
                        // 三方登录
                        PrefsUtils.setLoginedName(PLATFORM_LOGIN);
                        // Only outId, type and name go into this saved map; gender and avatar are
                        // not kept.
                        HashMap<String, Object> hashPwd = new HashMap<String, Object>();
                        hashPwd.put("outId", b.getString("userId"));
                        hashPwd.put("type", b.getInt("type", 0));
                        hashPwd.put("name", b.getString("nickname"));
                        PrefsUtils.setLoginedPwd(hashPwd.toString());

                        // 记录LoginInfo
                        SafeCloudApp.setMyLoginInfo(response.result);
                        SafeCloudApp.setMyLoginTime(System.currentTimeMillis());
                        PrefsUtils.setDynamicPrefs(SafeCloudApp.getMyLoginInfo().getId());
                        // refresh
                        SafeCloudApp.getmCache().init(new CacheInitializer.InitialListener<String>() {
                            @Override public void onInitialSucceed(String response) {
                                hideProgressPopup();
                                btnSignin.setClickable(true);
                                L.i("mainFrom", "3");

                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }

                            @Override public void onInitialFailed(String response) {
                                hideProgressPopup();
                                btnSignin.setClickable(true);
                                showInfoPopup(
                                    TextUtils.isEmpty(response) ? getString(R.string.network_failed) : response, null);
                            }
                        });
                        // This runs right after cache initialisation is started, without waiting
                        // for it. The avatar is fetched when the server reports isRegister 1, or
                        // when the account has no avatar and the platform supplied one.
                        if (getMyLoginInfo().getIsRegister() == 1
                            || (TextUtils.isEmpty(getMyLoginInfo().getCAvatar()) && !TextUtils.isEmpty(
                            b.getString("avatar")))) {
                            // 下载三方头像
                            downUpLoadImg(b.getString("avatar"));
                        }
                    } else {
                        L.i("else");
                        hideProgressPopup();
                        btnSignin.setClickable(true);
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                } else {
                    L.i("else");
                    hideProgressPopup();
                    btnSignin.setClickable(true);
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                L.i("error");
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
                btnSignin.setClickable(true);
                edt_password.requestFocus();
            }
        });
    }

    /**
     * Loop flag of the polling thread in downUpLoadImg. It is cleared there when the download row
     * disappears, and in statusMessage on success or failure.
     */
    private boolean isDownloading = false;
    private DownloadManager downloadManager;
    /**
     * File name of the current download, shared with statusMessage to rebuild the upload path; a
     * new download replaces it.
     */
    private String downloadingName;

    /**
     * 首次三方登陆后，下载头像图片
     *
     * @param imgPath
     */
    private void downUpLoadImg(String imgPath) {
        // Enqueues the avatar download into Utils.CACHE_FOLDER under a millisecond-timestamp file
        // name. A new thread then polls its status once a second until it succeeds, fails or its
        // entry vanishes, and on success the file is handed to uploadImg.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadingName = System.currentTimeMillis() + "";
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(imgPath));
        String folderName = "melnevan/safecloud/photo_cache";
        File picCache = new File(Utils.CACHE_FOLDER);
        // The cache folder is created if absent before its file URI is given to the download
        // request.
        if (!picCache.exists()) {
            picCache.mkdirs();
        }
        // The folder is not a standard public one, so it is named by its path.
        request.setDestinationUri(Uri.fromFile(new File(picCache, downloadingName)));
        // The id returned here is the only handle the polling thread uses to find this download.
        final long downloadId = downloadManager.enqueue(request);
        isDownloading = true;
        // 每秒查询一次下载状态，完成后上传
        new Thread(new Runnable() {
            @Override public void run() {
                while (isDownloading) {
                    try {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        // Queried by id; an empty cursor means the download entry no longer
                        // exists, which ends the loop.
                        Cursor cursor = downloadManager.query(q);
                        try {
                            if (cursor.moveToFirst()) {
                                L.i(statusMessage(cursor));
                            } else {
                                isDownloading = false;
                            }
                        } finally {
                            // Closed in finally so each poll releases its cursor even when reading
                            // the status throws.
                            cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The sleep follows every poll, so the loop checks the status about once a
                        // second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the status column of the current row. Success stops polling and starts uploadImg on
     * the polling thread, failure only stops polling, and pending or running states keep the loop
     * going. The returned text is always the fixed placeholder, which the caller only logs.
     */
    private String statusMessage(Cursor c) {
        String msg = "???";
        switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            case DownloadManager.STATUS_SUCCESSFUL:
                isDownloading = false;
                // 上传图片
                uploadImg(Utils.CACHE_FOLDER + File.separator + downloadingName);
                break;

            case DownloadManager.STATUS_FAILED:
                isDownloading = false;
                break;

            default:
                break;
        }
        return msg;
    }

    /**
     * Key of the last upload, sent as cAvatar to modifyUserInfo.
     */
    private String tRcode;// 七牛上传返回的key

    /**
     * 上传图片流程： 调用getToken接口获取uploadToken后上传。
     */
    private void uploadImg(final String filePath) {
        // Requests an upload token, uploads the file to Qiniu under a timestamped random key, then
        // asks the server to grey the image and saves the key as the user's avatar. A state-1
        // reply with code 100 that is newer than the current login forces a re-login after two
        // seconds.
        L.d("filePath", filePath);
        // 获取TOKEN
        executeFileOSRequest("qnUpload/getToken.action", new ApiParams(), new Response.Listener<APIResult>() {
            @Override public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 1) {
                    // When requestTime is later than the stored login time, the reply belongs to
                    // the current session; only then does code 100 clear the login info and reopen
                    // this activity after 2000 ms.
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        }
                    }
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else {
                    // Any state other than a null response, 0 or 1 is taken as success, and result
                    // is used as the upload token.
                    String token = response.result;
                    Date dt = new Date(System.currentTimeMillis());
                    Random random = new Random();
                    // Example: nextInt returning 4521 is padded to "00004521" and appended to the
                    // formatted time prefix. The bound is exclusive, so the suffix is at most
                    // 99999998.
                    String key =
                        Utils.getStringDate("yyyy-MM-dd-hh-mm-ss-", dt) + String.format("%08d", random.nextInt(99999999));
                    UploadManager uploadManager = new UploadManager();
                    uploadManager.put(filePath, key, token, new UpCompletionHandler() {
                        public void complete(String key, ResponseInfo info, org.json.JSONObject response) {
                            // A missing or failed response info stops here, so neither the
                            // grey-image call nor the avatar update runs.
                            if (info == null || !info.isOK()) {
                                SafeCloudApp.toast(R.string.network_failed);
                                return;
                            }
                            // 对图片作灰化处理
                            executeFileOSRequest("qnUpload/toGrayImage.action", new ApiParams().with("key", key),
                                null);
                            // The grey-image request is sent without a listener, so its result is
                            // not checked before the avatar key is saved.
                            tRcode = key;

                            // 保存imgCode
                            executeRequest("user/modifyUserInfo.action",
                                new ApiParams().with("id", getMyLoginInfo().getId()).with("cAvatar", tRcode),
                                0, new Response.Listener<APIResult>() {
                                    @Override public void onResponse(APIResult response) {
                                        if (response == null) {
                                            showInfoPopup(getString(R.string.data_null), null);
                                        } else if (response.state == 0 || response.state == 2) {
                                            SafeCloudApp.toast(response.message);
                                        } else if (response.state == 1) {
                                            if (requestTime > getMyLoginTime()) {
                                                if (response.code == 100) {
                                                    showInfoPopup(getString(R.string.your_need_to_relogin), null);
                                                    new Handler().postDelayed(new Runnable() {
                                                        public void run() {
                                                            MainActivity.clearLoginInfo();
                                                            Intent intent =
                                                                new Intent(getApplication(), LoginActivity.class);
                                                            startActivity(intent);
                                                            finish();
                                                        }
                                                    }, 2000);
                                                } else
                                                    showInfoPopup(response.message, null);
                                            }
                                        } else {
                                            showInfoPopup(getString(R.string.data_null), null);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                @Override public void onErrorResponse(VolleyError error) {
                                    L.handleException(error);
                                    SafeCloudApp.toast(R.string.network_failed);
                                    setRightClickable(true);
                                }
                            });
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * IP 地址修改
     */
    public class PopupIpAddr extends PopupWindow {
        /**
         * The server-address popup shows itself from its constructor, full screen over parent.
         * Confirm stores the typed host as the APP_SERVER pref and sets HomeClient's base URL to
         * empty; cancel only dismisses.
         */
        private EditText edt_name;

        @SuppressWarnings("deprecation") public PopupIpAddr(final TopBannerActivity mContext, String title, View parent) {
            View view = View.inflate(mContext, R.layout.pop_edit_ip, null);
            edt_name = (EditText) view.findViewById(R.id.edt_popup_name); // IP 地址输入
            view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dismiss();
                }
            });
            view.findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    PrefsUtils.put("APP_SERVER", "http://" + edt_name.getText().toString() + "/");
                    HomeClient.setBaseUrl("");
                    dismiss();
                }
            });
            this.setWidth(LayoutParams.MATCH_PARENT);
            this.setHeight(LayoutParams.MATCH_PARENT);
            this.setBackgroundDrawable(new PaintDrawable(0x80000000));
            // Focusable so the address field can take keyboard input while the popup is shown.
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            this.setContentView(view);
            // Shown immediately, so constructing the popup in onClick is all that is needed to
            // display it.
            this.showAtLocation(parent, Gravity.CENTER_VERTICAL, 0, 0);
        }
    }
}
