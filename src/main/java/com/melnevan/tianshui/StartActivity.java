/*
 * Decides which screen follows the launch screen. onCreate clears the stored app server, then
 * posts a step that goes straight to LoginActivity when offline, or else starts versionCodeCheck.
 * Once the version check succeeds without forcing an upgrade, or gives up, it fires getUrl and
 * getSystemValue side by side. getUrl stores the server addresses in preferences and then calls
 * afterGetUrl, which chooses the guide, an automatic password or third-party login, or the login
 * screen. A successful login fills the app-wide login state, initializes the cache and opens
 * MainActivity, passing on any launch extras.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.KeyConfig;
import com.melnevan.tianshui.model.UrlConfig;
import com.melnevan.tianshui.model.VersionResponse;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.PushUtils;
import com.melnevan.tianshui.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.apache.http.Header;

/**
 * Launch screen that runs the startup checks and hands off to guide, login or main screen; it
 * builds on TopBannerActivity, whose popups, request helpers and activity field it uses
 * throughout.
 */
public class StartActivity extends TopBannerActivity {

    private static final String TAG = StartActivity.class.getSimpleName();
    /**
     * Failure counter shared by versionCodeCheck and the login error path; each resets it to 0
     * when it succeeds or gives up, so login always starts counting from 0.
     */
    private int retryTime;
    /**
     * Value of the "type" launch extra, or -1 when it is absent; it decides in onInitialSucceed
     * whether launch extras are forwarded to MainActivity.
     */
    int type;
    /**
     * All launch extras, kept only when a "type" extra is present.
     */
    Bundle bundle;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_start);
        super.onCreate(savedInstanceState);
        // Empties the stored app server and the client base URL; getUrl writes APP_SERVER again
        // once the server config arrives.
        PrefsUtils.put("APP_SERVER", "");
        HomeClient.setBaseUrl("");

        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) L.i(intent.getData().toString());

        // getIntExtra falls back to -1 when the extra is missing, so any real type value keeps the
        // whole extras bundle.
        type = getIntent().getIntExtra("type", -1);
        if (type != -1) bundle = getIntent().getExtras();
        // The check runs in a later message on the main thread, after onCreate has returned; being
        // offline skips the version check, the config requests and any auto login.
        new Handler().post(new Runnable() {

            @Override public void run() {
                if (!Utils.IsHaveInternet(SafeCloudApp.getContext())) {
                    goToLoginActivity();
                } else {
                    versionCodeCheck();
                }
            }
        });

    }

    /**
     * finish removes the launch screen, so pressing back from the login screen does not return
     * here.
     */
    private void goToLoginActivity() {
        Intent intent;
        intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToGuideActivity() {
        // Clears FIRST_START before leaving, so on the next launch afterGetUrl skips the guide.
        PrefsUtils.putboolean(PrefsUtils.FIRST_START, false);
        startActivity(new Intent(this, GuideActivity.class));
        finish();
    }

    /**
     * Sends a password login with the saved credentials and acts on the result state: 0 opens the
     * login screen, 1 may force a relogin, and 2 stores the session and opens MainActivity. Errors
     * are retried through the shared counter.
     */
    private void login(final String name, final String pwd) {
        MainActivity.mBaidupush_userid = PushUtils.getBaidu_BindUserId(getApplicationContext());
        ApiParams param = new ApiParams();
        param.put("loginname", name);
        param.put("loginType", "1");
        // deviceType is "3" together with the push user id when one is bound, and "-1" with no
        // push id otherwise.
        if (TextUtils.isEmpty(MainActivity.mBaidupush_userid)) {
            param.put("deviceType", "-1");
        } else {
            param.put("deviceType", "3");
            param.put("baiduUserId", MainActivity.mBaidupush_userid);
        }
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // The device id is sent only when the TelephonyManager exists and returns a non-empty id.
        if (tm != null && !TextUtils.isEmpty(tm.getDeviceId())) {
            param.put("IMEI", tm.getDeviceId());
        }
        param.put("password", pwd);
        executeRequest("account/login.action", param, 0, new Response.Listener<APIResult>() {

            @Override public void onResponse(APIResult response) {
                if (response == null) {
                    goToLoginActivity();
                } else if (response.state == 0) {
                    goToLoginActivity();
                } else if (response.state == 1) {
                    // State 1 is acted on only when requestTime is later than the stored login
                    // time; otherwise the response is ignored and this screen stays open.
                    if (requestTime > SafeCloudApp.getMyLoginTime()) {
                        // Code 100 shows the relogin message, then after 2000 ms clears the saved
                        // login info and opens LoginActivity; any other code opens it at once.
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {

                                @Override public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            goToLoginActivity();
                        }
                    }
                } else if (response.state == 2) {
                    // A success state without a result is treated as empty data and sends the user
                    // to the login screen instead of storing a session.
                    if (response.result == null) {
                        SafeCloudApp.toast(R.string.data_null);
                        goToLoginActivity();
                        return;
                    } else {
                        SafeCloudApp.toast(response.message);
                    }
                    TopBannerActivity.setIsVisitor(false);
                    // Saves the credentials again along with the session, so the next launch can
                    // log in automatically through afterGetUrl.
                    PrefsUtils.setLoginedName(name);
                    PrefsUtils.setLoginedPwd(pwd);
                    SafeCloudApp.setMyLoginInfo(response.result);
                    SafeCloudApp.setMyLoginTime(System.currentTimeMillis());

                    // Must follow setMyLoginInfo, because the user id for the per-user preferences
                    // is read back from the login info just stored.
                    PrefsUtils.setDynamicPrefs(SafeCloudApp.getMyLoginInfo().getId());

                    SafeCloudApp.getmCache().init(new CacheInitializer.InitialListener<String>() {

                        @Override public void onInitialSucceed(String response) {
                            // -1 means the app was launched without a "type" extra, so
                            // MainActivity starts plain.
                            if (type == -1) {
                                L.i("mainFrom", "6");
                                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                L.i("mainFrom", "7");
                                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                                // Forwards the launch extras as the "shortcut" extra; NEW_TASK
                                // together with CLEAR_TASK starts MainActivity in a fresh task.
                                if (bundle != null) {
                                    intent.putExtra("shortcut", bundle);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                                startActivity(intent);
                                finish();
                            }
                        }

                        @Override public void onInitialFailed(String response) {
                            // On a failed cache init the screen stays open with a popup, and an
                            // empty message falls back to network_failed.
                            showInfoPopup(TextUtils.isEmpty(response) ? getString(R.string.network_failed) : response, null);
                        }
                    });
                } else {
                    SafeCloudApp.toast(R.string.data_null);
                    goToLoginActivity();
                }
            }
        }, new Response.ErrorListener() {

            @Override public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                // Checks the counter before incrementing it: failures at 0, 1 and 2 each resend,
                // and the failure at 3 resets it and opens the login screen, so there are four
                // attempts in total.
                if (retryTime < 3) {
                    retryTime++;
                    login(name, pwd);
                } else {
                    retryTime = 0;
                    goToLoginActivity();
                }
            }
        });
    }

    /**
     * Fetches the version info with a separate AsyncHttpClient. A compatible version code above
     * the installed one blocks startup behind an upgrade popup; otherwise the newer-version flag
     * is saved and the config requests begin.
     */
    private void versionCodeCheck() {
        RequestParams param = new RequestParams();
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(HomeClient.getHttpVersionCheck(), param, new AsyncHttpResponseHandler() {

            @Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Increments before checking, unlike the login path: failures 1 and 2 retry, and
                // failure 3 resets the counter, so there are three attempts in total. Startup then
                // goes on to the config requests without version info.
                retryTime++;
                if (retryTime < 3) {
                    versionCodeCheck();
                } else {
                    retryTime = 0;
                    getUrl();
                    getSystemValue();
                }
            }

            @Override public void onSuccess(int responseId, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset before parsing.
                String content = new String(responseBody);
                retryTime = 0;
                PackageManager pm = getPackageManager();
                L.i(content);
                final VersionResponse versionResponse = VersionResponse.parse(content);
                if (versionResponse != null) {
                    // An empty upgrade address keeps whatever HomeClient already has.
                    if (!TextUtils.isEmpty(versionResponse.getUpgradeApp())) {
                        HomeClient.setUpgradeApp(versionResponse.getUpgradeApp());
                    }
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                        // For example, with installed versionCode 10 and compatible code 12 the
                        // upgrade popup appears and getUrl is never called. Its button opens
                        // UpgradeActivity with the download address and version name.
                        if (versionResponse.getCompatibleVersioncode() > packageInfo.versionCode) {
                            // upgrade
                            showLeftInfoPopup(versionResponse.getDescription(),
                                getString(R.string.discovered_new_version),
                                new View.OnClickListener() {

                                    @Override public void onClick(View view) {
                                        hideLeftInfoPopup();
                                        final Intent intent = new Intent(activity, UpgradeActivity.class);

                                        intent.putExtra("download", versionResponse.getUpgradeApp());
                                        intent.putExtra("verName", versionResponse.getVersion());
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.qrcode_activity_open, R.anim.qrcode_activity_close);
                                    }
                                }, false);
                        } else {
                            // For example, with installed 10, compatible 9 and versioncode 11, the
                            // flag is set to true and startup continues; with versioncode 10 it is
                            // set to false.
                            if (versionResponse.getVersioncode() > packageInfo.versionCode) {
                                PrefsUtils.putboolean(PrefsUtils.NEW_VERSION_NAME, true);
                            } else {
                                PrefsUtils.putboolean(PrefsUtils.NEW_VERSION_NAME, false);
                            }
                            getUrl();
                            getSystemValue();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A response that can't be parsed still lets startup continue with the config
                    // requests.
                    getUrl();
                    getSystemValue();
                }
            }
        });
    }

    /**
     * Fetches four system values in one request as a comma-separated "keys" list and stores them
     * on the application on success. Its outcome never affects which screen opens next.
     */
    private void getSystemValue() {
        executeConfigRequest("systemConfig/findSystemValueByKey.action", new ApiParams().with("keys",
                        "FRIEND_GROUP_RANGE,MICRO_POWER_TIMEOUT,VOLUNTEER_AVATAR,EXIGENCY_ALARM"),
                new Response.Listener<APIResult>() {

                    @Override public void onResponse(APIResult response) {
                        if (response != null) {
                            if (response.state == 0) {
                                showInfoPopup(response.message, null);
                            } else if (response.state == 1) {
                                showInfoPopup(response.message, null);
                            } else if (response.state == 2) {
                                SafeCloudApp.toast(response.message);
                                // The result JSON is mapped onto KeyConfig, whose getters are
                                // pushed one by one to the application-wide settings.
                                KeyConfig keyConfig = JSON.parseObject(response.result, KeyConfig.class);
                                SafeCloudApp.setGroupMaxMember(keyConfig.getFRIEND_GROUP_RANGE());
                                SafeCloudApp.setWaitingForHelpTime(keyConfig.getMICRO_POWER_TIMEOUT());
                                SafeCloudApp.setVolunteerAvatar(keyConfig.getVOLUNTEER_AVATAR());
                                SafeCloudApp.setExigencyAlarm(keyConfig.getEXIGENCY_ALARM());
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override public void onErrorResponse(VolleyError error) {
                        L.handleException(error);
                    }
                });
    }

    /**
     * Requests the server config for environment "1" and serverType "1". Every outcome except a
     * non-empty notice server ends in afterGetUrl, so startup continues even after errors.
     */
    private void getUrl() {
        executeConfigRequest("serverConfig/findConfigByParam.action", new ApiParams().with("environment",
                        "1").with("serverType", "1"),
                new Response.Listener<APIResult>() {

                    @Override public void onResponse(APIResult response) {
                        if (response == null) {
                            showInfoPopup(getString(R.string.data_null), null);
                            afterGetUrl();
                        } else if (response.state == 0) {
                            showInfoPopup(response.message, null);
                            afterGetUrl();
                        } else if (response.state == 1) {
                            showInfoPopup(response.message, null);
                            afterGetUrl();
                        } else if (response.state == 2) {
                            SafeCloudApp.toast(response.message);
                            UrlConfig urlConfig = JSON.parseObject(response.result, UrlConfig.class);

                            // An empty NOTICE_SERVER means normal operation. Each server address
                            // is stored, with missing ones saved as empty strings, before
                            // afterGetUrl runs.
                            if (TextUtils.isEmpty(urlConfig.getNOTICE_SERVER())) {
                                PrefsUtils.put("IMG_SERVER", TextUtils.isEmpty(urlConfig.getIMG_SERVER()) ? ""
                                        : urlConfig.getIMG_SERVER());
                                PrefsUtils.put("NEXT_CONF_SERVER",
                                        TextUtils.isEmpty(urlConfig.getNEXT_CONF_SERVER()) ? "" : urlConfig.getNEXT_CONF_SERVER());
                                PrefsUtils.put("APP_SERVER",
                                        TextUtils.isEmpty(urlConfig.getAPP_SERVER()) ? "" : urlConfig.getAPP_SERVER());
                                PrefsUtils.put("UPLOAD_SERVER", TextUtils.isEmpty(urlConfig.getUPLOAD_SERVER()) ? ""
                                        : urlConfig.getUPLOAD_SERVER());
                                PrefsUtils.put("WEB_CENTER_SERVER",
                                        TextUtils.isEmpty(urlConfig.getWEB_CENTER_SERVER()) ? "" : urlConfig.getWEB_CENTER_SERVER());
                                PrefsUtils.put("WEB_SHARE_SERVER",
                                        TextUtils.isEmpty(urlConfig.getWEB_SHARE_SERVER()) ? "" : urlConfig.getWEB_SHARE_SERVER());
                                afterGetUrl();
                            } else {
                                // A non-empty NOTICE_SERVER is treated as a URL to fetch. Its text
                                // is shown in a popup whose button closes the activity, and
                                // afterGetUrl is not called on this path.
                                executeStringRequest(urlConfig.getNOTICE_SERVER(), null, new Response.Listener<String>() {

                                    @Override public void onResponse(String response) {
                                        showInfoPopup(response, null, new View.OnClickListener() {

                                            @Override public void onClick(View v) {
                                                hideInfoPopup();
                                                finish();
                                            }
                                        }, false);
                                    }
                                });
                            }
                        } else {
                            showInfoPopup(getString(R.string.data_null), null);
                            afterGetUrl();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override public void onErrorResponse(VolleyError error) {
                        // A network error skips the server storage but still moves on to
                        // afterGetUrl.
                        afterGetUrl();
                    }
                });
    }

    /**
     * Picks the next screen in a fixed order. A first start always shows the guide. Otherwise
     * saved non-null credentials with IS_LOCK off trigger an automatic login, and any other case
     * opens the login screen.
     */
    private void afterGetUrl() {
        final String name = PrefsUtils.getLoginedName();
        final String pwd = PrefsUtils.getLoginedPwd();
        boolean islock = PrefsUtils.getboolean(PrefsUtils.IS_LOCK, false);

        if (PrefsUtils.getboolean(PrefsUtils.FIRST_START, true)) {
            goToGuideActivity();
        } else if (name != null && pwd != null && !islock) {
            //第三方
            if (name.equals("PlatformLogin!@#$%%^")) {
                doThirdPartyLogin();
            } else {
                login(name, pwd);
            }
        } else {
            goToLoginActivity();
        }
    }

    /**
     * Logs in again with the third-party account data kept in the saved password. It returns
     * without any navigation when that value is empty.
     */
    private void doThirdPartyLogin() {
        MainActivity.mBaidupush_userid = PushUtils.getBaidu_BindUserId(getApplicationContext());
        String value = PrefsUtils.getLoginedPwd();
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The saved value is turned into a map, and its "outId", "type" and "name" entries are
        // cast to String for the request.
        HashMap<String, Object> userInfo = Utils.transferStringToHashMap(value);
        ApiParams param = new ApiParams();
        param.with("outId", (String)userInfo.get("outId"));
        param.with("type", (String)userInfo.get("type"));
        param.with("name", (String)userInfo.get("name"));
        if (TextUtils.isEmpty(MainActivity.mBaidupush_userid)) {
            param.put("deviceType", "-1");
        } else {
            param.put("deviceType", "3");
            param.put("baiduUserId", MainActivity.mBaidupush_userid);
        }
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && !TextUtils.isEmpty(tm.getDeviceId())) {
            param.put("IMEI", tm.getDeviceId());
        }

        // Unlike login, this path does not retry or save credentials again. State 0 or 1, or a
        // null response, leaves the user here with a popup, and every branch hides the progress
        // popup.
        executeRequest("account/updateThirdPartyLogin.action", param, 0, new Response.Listener<APIResult>() {

            @Override public void onResponse(APIResult response) {
                if (response == null) {
                    L.i("response == null");
                    hideProgressPopup();
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    L.i(JSON.toJSONString(response));
                    hideProgressPopup();
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    L.i("response.state == 1");
                    hideProgressPopup();
                    showInfoPopup(response.message, null);
                } else if (response.state == 2 && response.result != null) {
                    L.i(JSON.toJSONString(response));
                    SafeCloudApp.toast(response.message);
                    TopBannerActivity.setIsVisitor(false);
                    SafeCloudApp.setMyLoginInfo(response.result);
                    SafeCloudApp.setMyLoginTime(System.currentTimeMillis());
                    // As in login, the per-user preferences depend on the login info stored just
                    // before.
                    PrefsUtils.setDynamicPrefs(SafeCloudApp.getMyLoginInfo().getId());
                    SafeCloudApp.getmCache().init(new CacheInitializer.InitialListener<String>() {

                        @Override public void onInitialSucceed(String response) {
                            hideProgressPopup();
                            L.i("mainFrom", "1");
                            // Opens MainActivity without forwarding any launch extras, whatever
                            // the "type" value was.
                            startActivity(new Intent(activity, MainActivity.class));
                            finish();
                        }

                        @Override public void onInitialFailed(String response) {
                            hideProgressPopup();
                            showInfoPopup(TextUtils.isEmpty(response) ? getString(R.string.network_failed) : response, null);
                        }
                    });
                } else {
                    L.i("else");
                    hideProgressPopup();
                    goToLoginActivity();
                }
            }
        }, new Response.ErrorListener() {

            // A network error shows network_failed and goes straight to the login screen with no
            // retry.
            @Override public void onErrorResponse(VolleyError error) {
                L.i("error");
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
                goToLoginActivity();
            }
        });
    }

}
