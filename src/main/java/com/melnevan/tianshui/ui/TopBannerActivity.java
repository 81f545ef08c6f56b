/*
 * Base activity for the app's screens: it builds a shared top banner from a subclass layout, sends
 * HTTP requests through RequestManager, and shows reusable popup windows for info, confirm, edit,
 * progress, guide, share and emergency messages. A subclass calls setActivityView before onCreate,
 * and may override onAlarmReceived and onLocationReceived, which a local broadcast receiver calls
 * while the activity is started. Every request records the static requestTime, and response
 * handlers compare it with the login time to ignore errors from requests sent before the latest
 * login. After loginHuanXin succeeds, ResumeHxTask copies cached users into the chat contact list
 * and then refreshes the static chat friend and group mappings. refreshHXGroupList then makes the
 * server's chat group memberships match those mappings.
 */
package com.melnevan.tianshui.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.AddDeviceMd5Activity;
import com.melnevan.tianshui.AlarmDisplayActivity;
import com.melnevan.tianshui.FriendConfirmActivity;
import com.melnevan.tianshui.GroupDetailActivity;
import com.melnevan.tianshui.LoginActivity;
import com.melnevan.tianshui.MainActivity;
import com.melnevan.tianshui.MicroPowerHelpDetailActivity;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.RemoteAudioDetailActivity;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.WebViewActivity;
import com.melnevan.tianshui.adapter.MessageListAdapter;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.MelnevanPost;
import com.melnevan.tianshui.http.ConfigPost;
import com.melnevan.tianshui.http.FileOSPost;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.http.StringPost;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.model.CacheFriendListItem;
import com.melnevan.tianshui.model.CacheGroupMemberListItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GetuiTransparentMessage;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.HuanXinAccount;
import com.melnevan.tianshui.model.HuanXinGroupAccount;
import com.melnevan.tianshui.model.LoginResponse;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.db.UserDao;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.easemob.chatuidemo.video.util.AsyncTask;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EasyUtils;
import com.easemob.util.HanziToPinyin;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.sleepbot.datetimepicker.time.TimePickerDialog.OnTimeSetListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Abstract because it supplies shared behaviour only. Each screen extends it and inherits banner
 * clicks, date and time picker callbacks, and every popup helper below.
 */
public abstract class TopBannerActivity extends ActionBarActivity implements OnClickListener, OnDateSetListener, OnTimeSetListener {

    /**
     * Static and shared by every activity. Each execute method overwrites it with the send time,
     * so it always holds the time of the latest request from any screen, not the one whose
     * response is being handled.
     */
    public static long requestTime;
    public static final String TIMEPICKER_TAG = "timepicker";
    public static final String DATEPICKER_TAG = "datepicker";
    public static final String EMERGENCY = "emergency";
    /**
     * Static, so it is lost if the process dies. onSaveInstanceState and onRestoreInstanceState
     * carry it through a recreated activity.
     */
    private static boolean isVisitor = false;
    /**
     * Used both as the PendingIntent request code and as the notification id in notifyNewMessage,
     * so a newer message notification replaces the previous one.
     */
    private static final int notifiId = 11;
    /**
     * Lazily filled from preferences by getHxFriendList, and replaced whenever refreshHXFriendList
     * gets a successful response. Both lists are static, so every screen shares them.
     */
    private static List<HuanXinAccount> hxFriendList;
    private static List<HuanXinGroupAccount> hxGroupList;
    private ImageView leftImage;
    protected NotificationManager notificationManager;
    private TextView leftText;
    protected ImageView rightImage;
    private TextView rightText;
    private TextView titleText;
    private EditText searchEdt;
    private LinearLayout tgTitle;
    private TextView tgLeftText;
    private TextView tgRightText;
    private ImageView imgTriangle;
    /**
     * Zero means no layout. onCreate then skips setContentView and initNavBar, and every banner
     * view field stays null.
     */
    private int layoutResId = 0;
    private int titleResId = 0;
    private String title;
    private View.OnClickListener rightClickListener, leftClickListener;
    /**
     * Same object as this. It is kept so anonymous listeners and callbacks can name the activity
     * without writing TopBannerActivity.this.
     */
    protected TopBannerActivity activity;
    private RefreshReceiver receiver;
    private Context mContext;
    public DatePickerDialog datePickerDialog;
    public TimePickerDialog timePickerDialog;
    public long lastTitleClickMillis;

    /**
     * Each popup window is created on first use and reused afterwards. Later calls only swap its
     * content view. onDestroy dismisses any that are showing.
     */
    private PopupWindow mpopupEmergencyWindow, mpopupEditWindow, mpopupSNSWindow, mpopupProgressWindow, mpopupGuideWindow, mpopupInfoTwoBtnWindow;
    private PopupWindow mpopupInfoWindow, mpopupLeftInfoWindow;
    private View mEditView, mInfoView, mInfoTwoBtnView, mLeftInfoView;
    /**
     * Stored by showShareMenu and read later by share, because the chosen platform is only known
     * after the user taps a row.
     */
    private String tokenId, shareTitle, shareBody, shareAvatar;
    private String SINA_WEIBO = "SinaWeibo", WX = "Wechat", WX_MOMENTS = "WechatMoments", SMS = "ShortMessage";
    /**
     * Three-state share result: 1 success, 0 error, -1 none or cancelled. OneKeyShareCallback sets
     * it, and onResume shows the matching toast once and resets it to -1.
     */
    private int isShareSucceed = -1;
    /**
     * Set when share shows the progress popup, so onPause can hide it once the share screen takes
     * over.
     */
    private boolean isShowSharingProgress = false;

    /**
     * 设置布局资源和标题资源，需在onCreate之前调用
     */
    public void setActivityView(int layoutRes, int resId) {
        // Only stores the ids. onCreate reads them, so a call after super.onCreate has no effect
        // on the layout or the title.
        layoutResId = layoutRes;
        titleResId = resId;
    }

    /**
     * Order matters: the content view and banner are set up first, then the date and time pickers,
     * which are built from the current clock, for example 14:05 on the current day.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain a RelativeLayout with id top_banner_layout, because initNavBar
        // looks up every banner view inside it.
        if (layoutResId != 0) {
            setContentView(layoutResId);
            RelativeLayout contentView = (RelativeLayout) findViewById(R.id.top_banner_layout);
            initNavBar(contentView);
        }
        activity = this;
        mContext = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Both pickers are created on every onCreate with this activity as listener.
        // TimePickerDialog gets false for the 24-hour flag and the vibrate flag.
        final Calendar calendar = Calendar.getInstance();
        timePickerDialog = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);
        datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);
        // On recreation the fragment manager brings back any picker that was showing. That
        // restored instance is not the one just created, so this activity is set as its listener
        // again under the same tags.
        if (savedInstanceState != null){
            DatePickerDialog dpd = (DatePickerDialog) getSupportFragmentManager().findFragmentByTag(DATEPICKER_TAG);
            if(dpd != null) {
                dpd.setOnDateSetListener(this);
            }
            TimePickerDialog tpd = (TimePickerDialog) getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
            if(tpd != null) {
                tpd.setOnTimeSetListener(this);
            }
        }
    }

    public static CacheUserInfo getMyInfo() {
        return SafeCloudApp.getMyInfo();
    }

    /**
     * Finds every banner view in the given container and routes left and right clicks to this
     * activity's onClick. All banner setters below need these fields, so they only work after this
     * has run.
     */
    protected void initNavBar(View contentView) {
        leftImage = (ImageView) contentView
                .findViewById(R.id.banner_left_button);
        leftText = (TextView) contentView
                .findViewById(R.id.banner_left_text);
        rightImage = (ImageView) contentView
                .findViewById(R.id.banner_right_button);
        rightText = (TextView) contentView
                .findViewById(R.id.banner_right_text);
        titleText = (TextView) contentView
                .findViewById(R.id.banner_title);
        imgTriangle = (ImageView) contentView
                .findViewById(R.id.img_triangle);
        searchEdt = (EditText) contentView.findViewById(R.id.top_banner_search_keywords);
        tgTitle = (LinearLayout) contentView.findViewById(R.id.tg_title);
        tgLeftText = (TextView) contentView.findViewById(R.id.txt_tg_left);
        tgRightText = (TextView) contentView.findViewById(R.id.txt_tg_right);

        // The image and the text on each side share one handler, so either view triggers
        // onLeftButtonClick or onRightButtonClick.
        leftImage.setOnClickListener(this);
        leftText.setOnClickListener(this);
        rightImage.setOnClickListener(this);
        rightText.setOnClickListener(this);
        // A title resource given to setActivityView wins. The title field is only used when no
        // resource id was given.
        if (titleResId != 0)
            titleText.setText(titleResId);
        else if (title != null)
            titleText.setText(title);

    }

    /**
     * The receiver is registered here and unregistered in onStop, so alarm, location and emergency
     * broadcasts reach a screen only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        // Two of the actions are matched again by exact string in RefreshReceiver.onReceive, so a
        // change to these strings must be made in both places.
        intentFilter.addAction("com.snowball.sshome.cache.AlarmRefresher.got_alarm_status");
        intentFilter.addAction("com.snowball.sshome.cache.LocationRefresher.got_location");
        intentFilter.addAction(EMERGENCY);
        receiver = new RefreshReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                intentFilter);
    }

    /**
     * Only isVisitor is saved. Other static login state lives in SafeCloudApp.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isVisitor", isVisitor);
    }

    /**
     * Restores the visitor flag and calls SafeCloudApp.getmCache().init(null) with no listener
     * when the activity is rebuilt from saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isVisitor = savedInstanceState.getBoolean("isVisitor");
        SafeCloudApp.getmCache().init(null);
    }

    /**
     * Besides analytics, this shows the share result toast and redraws any pending emergency
     * banner every time the screen returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Each result toasts only once: the flag goes back to -1 right after the toast, so the
        // next resume shows nothing.
        if (isShareSucceed == 1){
            SafeCloudApp.toast(R.string.share_succeed);
            isShareSucceed = -1;
        }else if (isShareSucceed == 0){
            SafeCloudApp.toast(R.string.share_failed);
            isShareSucceed = -1;
        }
        // A pending emergency set while another screen was in front is shown here, because that
        // screen's receiver, not this one, was registered when the broadcast was sent.
        showEmergencyPopup();
    }

    /**
     * Hides the soft keyboard and ends the analytics session for this screen before it goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        Utils.hideInput(this);
        // The progress popup from share would otherwise stay on screen when the user comes back.
        // It is hidden only if share showed it.
        if (isShowSharingProgress) {
            hideProgressPopup();
            isShowSharingProgress = false;
        }
    }

    /**
     * Every execute method passes this activity to RequestManager.addRequest, and the same object
     * is passed to cancelAll here, so the two calls are paired.
     */
    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                receiver);
        // After this runs, responses for requests sent by this screen are not delivered through
        // their listeners.
        RequestManager.cancelAll(this);
    }

    /**
     * Each popup still showing is dismissed and dropped so it does not outlive the activity's
     * window. mpopupSNSWindow is not in this list.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mpopupEditWindow != null && mpopupEditWindow.isShowing()) {
            mpopupEditWindow.dismiss();
            mpopupEditWindow = null;
        }
        if (mpopupInfoTwoBtnWindow != null && mpopupInfoTwoBtnWindow.isShowing()) {
            mpopupInfoTwoBtnWindow.dismiss();
            mpopupInfoTwoBtnWindow = null;
        }
        if (mpopupInfoWindow != null && mpopupInfoWindow.isShowing()) {
            mpopupInfoWindow.dismiss();
            mpopupInfoWindow = null;
        }
        if (mpopupLeftInfoWindow != null && mpopupLeftInfoWindow.isShowing()) {
            mpopupLeftInfoWindow.dismiss();
            mpopupLeftInfoWindow = null;
        }
        if (mpopupProgressWindow != null && mpopupProgressWindow.isShowing()) {
            mpopupProgressWindow.dismiss();
            mpopupProgressWindow = null;
        }
        if (mpopupGuideWindow != null && mpopupGuideWindow.isShowing()) {
            mpopupGuideWindow.dismiss();
            mpopupGuideWindow = null;
        }
        if (mpopupEmergencyWindow != null && mpopupEmergencyWindow.isShowing()) {
            mpopupEmergencyWindow.dismiss();
            mpopupEmergencyWindow = null;
        }
    }

    /**
     * Static setter shared across screens. Its value is carried through recreation by the
     * instance-state methods above.
     */
    public static void setIsVisitor(boolean isvisitor) {
        isVisitor = isvisitor;
    }

    public static boolean isVisitor() {
        return isVisitor;
    }

    public static LoginResponse getMyLoginInfo() {
        return SafeCloudApp.getMyLoginInfo();
    }

    public static long getMyLoginTime() {
        return SafeCloudApp.getMyLoginTime();
    }

    /** Errors of requests sent before the current login are ignored; code 100 asks for a login. */
    protected void handleStateOne(APIResult response) {
        // Example: login at time 1000 and the latest request sent at 900. Then 900 <= 1000 and the
        // response is dropped. A request sent at 1200 passes and is handled below.
        if (requestTime <= getMyLoginTime()) {
            return;
        }
        // Code 100 shows the relogin message, then after 2000 ms clears login data, opens
        // LoginActivity and finishes this screen. Any other code just shows the server message.
        if (response.code == 100) {
            showInfoPopup(getString(R.string.your_need_to_relogin), null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.clearLoginInfo();
                    startActivity(new Intent(getApplication(), LoginActivity.class));
                    finish();
                }
            }, 2000);
        } else {
            showInfoPopup(response.message, null);
        }
    }

    /**
     * Default hooks only log the parsed list as JSON. Subclasses override them to react to alarm
     * or location updates.
     */
    protected void onAlarmReceived(List<ALARM_INFO> alarmInfo) {
        L.i("received alarm broadcast" + JSON.toJSONString(alarmInfo));
    }

    protected void onLocationReceived(List<ActiveTrackItem> locationInfo) {
        L.i("received location broadcast"
                + JSON.toJSONString(locationInfo));
    }

    /**
     * Parses the JSON string extras "alarm" and "location" into typed lists before calling the
     * hooks, so subclasses never see raw JSON. The EMERGENCY action carries no data, because
     * showEmergencyPopup reads the content from SafeCloudApp.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.snowball.sshome.cache.AlarmRefresher.got_alarm_status".equals(action)) {
                // parseArray of a null or empty extra yields no list, and that value is passed
                // straight to the hook.
                List<ALARM_INFO> alarmInfo = JSONArray.parseArray(
                        intent.getStringExtra("alarm"), ALARM_INFO.class);
                onAlarmReceived(alarmInfo);
            } else if ("com.snowball.sshome.cache.LocationRefresher.got_location".equals(action)) {
                List<ActiveTrackItem> locationInfo = JSONArray
                        .parseArray(
                                intent.getStringExtra("location"),
                                ActiveTrackItem.class);
                onLocationReceived(locationInfo);
            } else if (EMERGENCY.equals(action)) {
                showEmergencyPopup();//接收到紧急消息，需要展示置顶提示
            }
        }

    }

    /**
     * Convenience form whose error handler logs the error, shows a network failure toast and hides
     * the progress popup, which covers the usual show-progress-then-request pattern.
     */
    public void executeRequest(String url, HashMap<String, String> params,
                               int cacheType, Listener<APIResult> listener) {
        executeRequest(url, params, cacheType, listener, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
            }
        });
    }

    /**
     * Sends a MelnevanPost with the given form parameters. cacheType picks one of the CacheType
     * modes, and DEFAULT_CACHE matches no branch, so the post keeps its own defaults.
     */
    public void executeRequest(String url, final HashMap<String, String> params,
                               int cacheType, Listener<APIResult> listener, ErrorListener errorListener) {
        // Recorded before the request is queued, so a response handler that compares requestTime
        // with the login time treats this request as the latest one.
        requestTime = System.currentTimeMillis();
        // getParams returns the map the caller passed in. The params argument is final so the
        // anonymous subclass can return it when the request is built.
        MelnevanPost post = new MelnevanPost(url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            };
        };
        // Example: NO_CACHE (0) turns caching off, FORCE_REFRESH (1) and SOFT_REFRESH (2) call the
        // matching MelnevanPost setters, and DEFAULT_CACHE (-1) changes nothing.
        if (cacheType == CacheType.NO_CACHE) {
            post.setShouldCache(false);
        } else if (cacheType == CacheType.FORCE_REFRESH) {
            post.shouldForceRefresh(true);
        } else if (cacheType == CacheType.SOFT_REFRESH) {
            post.shouldSoftRefresh(true);
        }
        // Tagging with this activity lets onStop cancel the request through
        // RequestManager.cancelAll.
        RequestManager.addRequest(post, this);
    }

    /**
     * Same pattern as executeRequest but with FileOSPost and no cache option. This variant always
     * sends without caching.
     */
    protected void executeFileOSRequest(final String url, final HashMap<String, String> params,
                                        Listener<APIResult> listener) {
        executeFileOSRequest(url, params, listener, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
            }
        });
    }

    protected void executeFileOSRequest(final String url, final HashMap<String, String> params,
                                        Listener<APIResult> listener, ErrorListener errorListener) {
        requestTime = System.currentTimeMillis();
        FileOSPost post = new FileOSPost(url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            };
        };
        // Caching is always off for this request type, whatever the caller wants.
        post.setShouldCache(false);
        RequestManager.addRequest(post, this);
    }

    /**
     * ConfigPost variant. It also records requestTime and disables caching.
     */
    protected void executeConfigRequest(final String url, final HashMap<String, String> params,
                                        Listener<APIResult> listener) {
        executeConfigRequest(url, params, listener, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
            }
        });
    }

    protected void executeConfigRequest(final String url, final HashMap<String, String> params,
                                        Listener<APIResult> listener, ErrorListener errorListener) {
        requestTime = System.currentTimeMillis();
        ConfigPost post = new ConfigPost(url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        post.setShouldCache(false);
        RequestManager.addRequest(post, this);
    }

    /**
     * Delivers the raw response String instead of a parsed APIResult, for endpoints whose body is
     * not in APIResult form.
     */
    protected void executeStringRequest(final String url, final HashMap<String, String> params,
                                        Listener<String> listener) {
        executeStringRequest(url, params, listener, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
            }
        });
    }

    protected void executeStringRequest(final String url, final HashMap<String, String> params,
                                        Listener<String> listener, ErrorListener errorListener) {
        requestTime = System.currentTimeMillis();
        StringPost post = new StringPost(url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            };
        };
        post.setShouldCache(false);
        RequestManager.addRequest(post, this);
    }

    /**
     * Returns a listener that ignores errors. A caller passes it when a failed request should show
     * no toast and leave the progress popup alone.
     */
    protected ErrorListener errorListener() {
        return new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * The banner show and hide helpers below toggle visibility only. Hiding uses INVISIBLE for
     * buttons and side text, so the banner keeps its spacing.
     */
    public void showRightButton() {
        rightImage.setVisibility(View.VISIBLE);
    }

    public void hideRightButton() {
        rightImage.setVisibility(View.INVISIBLE);
    }

    public void hideLeftButton() {
        leftImage.setVisibility(View.INVISIBLE);
    }

    public void showLeftButton() {
        leftImage.setVisibility(View.VISIBLE);
    }

    public void showRightText() {
        rightText.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the title with the two-part toggle. The title is made GONE, so the toggle takes its
     * place in the layout.
     */
    public void showToggle() {
        titleText.setVisibility(View.GONE);
        tgTitle.setVisibility(View.VISIBLE);
    }

    public TextView getToggleLeftTitle() {
        return tgLeftText;
    }

    public TextView getToggleRightTitle() {
        return tgRightText;
    }

    /**
     * 设置左侧标题被选中
     */
    public void setToggleLeft() {
        // Selected state drives the toggle background, and the text colour is switched to match:
        // the selected side is white, the other black.
        getToggleRightTitle().setSelected(false);
        getToggleRightTitle().setTextColor(getResources().getColor(R.color.text_black));
        getToggleLeftTitle().setSelected(true);
        getToggleLeftTitle().setTextColor(getResources().getColor(R.color.text_white));
    }

    /**
     * 设置右侧标题被选中
     */
    public void setToggleRight() {
        getToggleRightTitle().setSelected(true);
        getToggleRightTitle().setTextColor(getResources().getColor(R.color.text_white));
        getToggleLeftTitle().setSelected(false);
        getToggleLeftTitle().setTextColor(getResources().getColor(R.color.text_black));
    }

    /**
     * The search box takes the title's place. hideSearch makes it INVISIBLE rather than GONE, so
     * it still takes its space next to the restored title.
     */
    public void showSearch() {
        titleText.setVisibility(View.GONE);
        searchEdt.setVisibility(View.VISIBLE);
    }

    public void hideSearch() {
        titleText.setVisibility(View.VISIBLE);
        searchEdt.setVisibility(View.INVISIBLE);
    }

    public EditText getSearchEdt() {
        return searchEdt;
    }

    public String getSearchString() {
        return searchEdt.getText().toString();
    }

    public void hideRightText() {
        rightText.setVisibility(View.INVISIBLE);
    }

    public void hideLeftText() {
        leftText.setVisibility(View.INVISIBLE);
    }

    public void showLeftText() {
        leftText.setVisibility(View.VISIBLE);
    }

    public void setLeftButtonImage(int id) {
        leftImage.setImageResource(id);
    }

    public void setRightButtonImage(int id) {
        rightImage.setImageResource(id);
    }

    /**
     * Both overloads write to the banner title view, not the activity window title, and they need
     * initNavBar to have run.
     */
    public void setTitle(String title) {
       titleText.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    /**
     * Shows the triangle and sets its image. The overload without an argument keeps whatever image
     * the triangle already has.
     */
    public void showTriangle(int arrow) {
        imgTriangle.setVisibility(View.VISIBLE);
        imgTriangle.setImageResource(arrow);
    }

    public void showTriangle() {
        imgTriangle.setVisibility(View.VISIBLE);
    }

    public void hideTriangle() {
        imgTriangle.setVisibility(View.GONE);
    }

    public void setLeftText(String leftText) {
        this.leftText.setText(leftText);
    }

    public void setLeftText(int resId) {
        leftText.setText(resId);
    }

    public void setRightText(String Text) {
        rightText.setText(Text);
    }

    public void setRightText(int resId) {
        rightText.setText(resId);
    }

    /**
     * colorId is a colour resource id, resolved through getResources().getColor before it is
     * applied.
     */
    public void setRightText(String Text, int colorId) {
        rightText.setText(Text);
        rightText.setTextColor(this.getResources().getColor(colorId));
    }

    public void setRightText(int resId, int colorId) {
        rightText.setText(resId);
        rightText.setTextColor(this.getResources().getColor(colorId));
    }

    /**
     * Left image or left text go to onLeftButtonClick, and right image or right text go to
     * onRightButtonClick. Any other id, including the title container set up by setTitltClick,
     * reaches the empty default branch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.banner_left_text:
            case R.id.banner_left_button:
                onLeftButtonClick(v);
                break;
            case R.id.banner_right_button:
            case R.id.banner_right_text:
                onRightButtonClick(v);
                break;

            default:
                break;
        }
    }

    /**
     * Forwards to the listener from setLeftClick when there is one. Subclasses can instead
     * override this method to handle the click directly.
     */
    protected void onLeftButtonClick(View v) {
        if (leftClickListener != null) {
            leftClickListener.onClick(v);
        }
    }

    protected void onRightButtonClick(View v) {
        if (rightClickListener != null) {
            rightClickListener.onClick(v);
        }
    }

    /**
     * Only one listener per side is kept. A second call replaces the first.
     */
    public void setLeftClick(View.OnClickListener listener) {
        leftClickListener = listener;
    }

    public void setRightClick(View.OnClickListener listener) {
        rightClickListener = listener;
    }

    /**
     * Sets clickability on both the text and the image of one side at once, so they never
     * disagree.
     */
    public void setRightClickable(boolean click) {
        rightText.setClickable(click);
        rightImage.setClickable(click);
    }

    public void setLefttClickable(boolean click) {
        leftText.setClickable(click);
        leftImage.setClickable(click);
    }

    /**
     * Sends clicks on rl_title_txt to this activity's onClick. The layout must contain that id.
     */
    public void setTitltClick() {
        findViewById(R.id.rl_title_txt).setOnClickListener(this);
    }

    /**
     * Empty callbacks for the pickers built in onCreate. Subclasses that show the pickers override
     * these to receive the chosen value.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {

    }

    /**
     * Returns silently when token, title or body is empty, so no menu appears. An empty avatar is
     * stored as null, so share later uses its default image.
     */
    public void showShareMenu(String token, String avatar, String title, String body) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(title)
                || TextUtils.isEmpty(body))
            return;
        tokenId = token;
        shareTitle = title;
        shareBody = body;
        if (TextUtils.isEmpty(avatar)) {
            shareAvatar = null;
        } else {
            shareAvatar = avatar;
        }
        View view = View.inflate(mContext, R.layout.popup_menu_share, null);
        RelativeLayout rl_weixin = (RelativeLayout) view
                .findViewById(R.id.rl_weixin);
        RelativeLayout rl_weibo = (RelativeLayout) view
                .findViewById(R.id.rl_weixin_penyou);
        RelativeLayout rl_duanxin = (RelativeLayout) view
                .findViewById(R.id.rl_duanxin);
        RelativeLayout rl_sina_weibo = (RelativeLayout) view.findViewById(R.id.rl_sina_weibo);
        // The QQ row is made invisible rather than gone, which keeps the menu's grid positions.
        view.findViewById(R.id.rl_qq_weibo).setVisibility(View.INVISIBLE);
        Button bt_cancle = (Button) view.findViewById(R.id.bt_cancle);
        rl_weixin.setOnClickListener(snsListener);
        rl_weibo.setOnClickListener(snsListener);
        rl_duanxin.setOnClickListener(snsListener);
        rl_sina_weibo.setOnClickListener(snsListener);
        bt_cancle.setOnClickListener(snsListener);
        // The whole inflated view dismisses the menu on tap. Row clicks go to snsListener instead.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupSNSWindow.dismiss();
            }
        }); //点击pop区域外部时 pop消失
        // Window settings are applied only on first creation. Later calls reuse the window and
        // only swap its content view.
        if (mpopupSNSWindow == null) {
            mpopupSNSWindow = new PopupWindow(this);
            mpopupSNSWindow.setAnimationStyle(R.style.AnimBottom);
            mpopupSNSWindow.setWidth(LayoutParams.MATCH_PARENT);             //填满屏幕的横
            mpopupSNSWindow.setHeight(LayoutParams.MATCH_PARENT);        //填满屏幕的竖
            mpopupSNSWindow.setBackgroundDrawable(new PaintDrawable(0xC0000000));           //填充背景色，不然点击pop区域外部不会消失pop
            mpopupSNSWindow.setFocusable(true);                                           //获取焦点
            mpopupSNSWindow.setOutsideTouchable(true);                                    //设置点击pop区域外部pop消失
        }
        mpopupSNSWindow.setContentView(view);
        // Showing a popup while the activity is finishing is skipped, so nothing is attached to a
        // closing window.
        if (!isFinishing()) {
            mpopupSNSWindow.showAtLocation(findViewById(R.id.root_content), Gravity.BOTTOM, 0, 0);
            mpopupSNSWindow.update();
        }
    }

    /**
     * Maps each menu row to a platform constant and closes the menu. The row held in rl_weibo is
     * rl_weixin_penyou, which shares to WX_MOMENTS. Cancel only closes.
     */
    OnClickListener snsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_weixin_penyou:
                    share(WX_MOMENTS);
                    mpopupSNSWindow.dismiss();
                    break;
                case R.id.rl_weixin:
                    share(WX);
                    mpopupSNSWindow.dismiss();
                    break;
                case R.id.rl_duanxin:
                    share(SMS);
                    mpopupSNSWindow.dismiss();
                    break;
                case R.id.rl_sina_weibo:
                    share(SINA_WEIBO);
                    mpopupSNSWindow.dismiss();
                    break;
                case R.id.bt_cancle:
                    mpopupSNSWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * Builds and opens one OnekeyShare for the chosen platform. The progress popup stays up until
     * onPause hides it, and the result comes back through OneKeyShareCallback.
     */
    private void share(String platform) {
        if (TextUtils.isEmpty(tokenId)) {
            SafeCloudApp.toast("tokenId=null");
            return;
        }
        showProgressPopup();
        isShowSharingProgress = true;
        // The shared link is the server share URL with the stored token appended. An empty token
        // toasts and stops before any progress is shown.
        String url = HomeClient.getShareUrl() + tokenId;
        OnekeyShare oks = new OnekeyShare();
        // Default text puts the link on its own line after the body. The branches below may
        // replace this per platform.
        oks.setText(shareBody + "\n" + url);
        if (TextUtils.isEmpty(shareAvatar)) {
            // With no avatar a fixed default image URL is used. Otherwise the avatar path goes
            // through Utils.getLitAvatar and is joined to the image server URL.
            oks.setImageUrl("http://app.example/pinganyun2.png");
        } else {
            oks.setImageUrl(HomeClient.getImageUrl() + Utils.getLitAvatar(shareAvatar));
        }
        // WX and WX_MOMENTS get title, plain body and a separate link. SINA_WEIBO and SMS get the
        // editing screen (not silent) with the link kept inside the text and SSO disabled during
        // authorization.
        if (platform.equals(WX) || platform.equals(WX_MOMENTS)) {
            oks.setTitle(shareTitle);
            oks.setText(shareBody);
            oks.setUrl(url);
        } else if (platform.equals(SINA_WEIBO) || platform.equals(SMS)) {
            //设置微博分享内容
            oks.setSilent(false);
            oks.setText(shareBody + "\n" + url);
            oks.disableSSOWhenAuthorize();
        }
        oks.setCallback(new OneKeyShareCallback());
        oks.setPlatform(platform);
        oks.show(this);
    }

    /**
     * Records the outcome in isShareSucceed, which onResume reads after the share screen closes.
     * Cancel sets -1, so no toast follows.
     */
    public class OneKeyShareCallback implements PlatformActionListener {

        @Override
        public void onComplete(Platform plat, int action,
                               HashMap<String, Object> res) {
            L.i("share succeed");
            isShareSucceed = 1;
        }

        @Override
        public void onError(Platform plat, int action, Throwable t) {
            L.i("share failed");
            t.printStackTrace();
            isShareSucceed = 0;
        }

        @Override
        public void onCancel(Platform plat, int action) {
            L.i("share canceled");
            isShareSucceed = -1;
        }
    }

    /**
     * Dims the whole activity window to half opacity, and hideDialogueBg restores full opacity.
     * Both change the window attributes directly.
     */
    private void showDialogueBg() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.5f;
        getWindow().setAttributes(lp);
    }

    private void hideDialogueBg() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1;
        getWindow().setAttributes(lp);
    }

    /**
     * Runs through root_content.post, so the work happens on the UI thread after pending layout.
     * That lets callers on any thread use it and makes sure the anchor is attached. The layout
     * must contain root_content.
     */
    public void showGuidePopup(final int drawable) {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                View view = View.inflate(mContext, R.layout.popup_guide_image, null);
                ((ImageView) view.findViewById(R.id.img_guide)).setImageResource(drawable);
                ((ImageView) view.findViewById(R.id.img_guide)).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideGuidePopup();
                    }
                });
                // The guide window is neither focusable nor outside-touchable, so only a tap on
                // the guide image, which calls hideGuidePopup, closes it.
                if (mpopupGuideWindow == null) {
                    mpopupGuideWindow = new PopupWindow(mContext);
                    mpopupGuideWindow.setAnimationStyle(R.style.FadeInOut);
                    mpopupGuideWindow.setWidth(LayoutParams.MATCH_PARENT);             //填满屏幕的横
                    mpopupGuideWindow.setHeight(LayoutParams.MATCH_PARENT);        //填满屏幕的竖
                    mpopupGuideWindow.setBackgroundDrawable(new PaintDrawable(0x80000000));
                    mpopupGuideWindow.setFocusable(false);
                    mpopupGuideWindow.setOutsideTouchable(false);
                }
                mpopupGuideWindow.setContentView(view);
                if (!isFinishing()) {
                    mpopupGuideWindow.showAtLocation(findViewById(R.id.root_content), Gravity.CENTER_VERTICAL, 0, 0);
                    mpopupGuideWindow.update();
                }
            }
        });
    }

    public void hideGuidePopup() {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (mpopupGuideWindow != null && mpopupGuideWindow.isShowing())
                    mpopupGuideWindow.dismiss();
            }
        });
    }

    /**
     * Inflates a fresh progress view on each call. Calling it twice while one is showing repeats
     * showAtLocation on the same window.
     */
    public void showProgressPopup() {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                View view = View.inflate(mContext, R.layout.popup_gif_progressbar, null);
                if (mpopupProgressWindow == null) {
                    mpopupProgressWindow = new PopupWindow(mContext);
                    mpopupProgressWindow.setAnimationStyle(R.style.FadeInOut);
                    mpopupProgressWindow.setWidth(LayoutParams.MATCH_PARENT);             //填满屏幕的横
                    mpopupProgressWindow.setHeight(LayoutParams.MATCH_PARENT);        //填满屏幕的竖
                    // Fully transparent background, non-focusable and not outside-touchable: the
                    // progress view covers the screen without taking focus.
                    mpopupProgressWindow.setBackgroundDrawable(new PaintDrawable(0));
                    mpopupProgressWindow.setFocusable(false);
                    mpopupProgressWindow.setOutsideTouchable(false);
                }
                mpopupProgressWindow.setContentView(view);
                if (!isFinishing()) {
                    mpopupProgressWindow.showAtLocation(findViewById(R.id.root_content), Gravity.CENTER_VERTICAL, 0, 0);
                    mpopupProgressWindow.update();
                }
            }
        });
    }

    /**
     * Posted like the show call, so a hide right after a show runs after it in the same queue.
     */
    public void hideProgressPopup() {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (mpopupProgressWindow != null && mpopupProgressWindow.isShowing())
                    mpopupProgressWindow.dismiss();
            }
        });
    }

    /**
     * Short form: no custom confirm action and cancellable by tapping outside.
     */
    public void showInfoPopup(final String body, final String title) {
        showInfoPopup(body, title, null, true);
    }

    /**
     * Shows a full-screen message popup. The confirm button closes it unless the caller passes its
     * own listener, which must then dismiss the popup itself if needed.
     */
    public void showInfoPopup(final String body, final String title, final OnClickListener listener, final boolean isCancelable) {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted runnable, so an empty body never inflates a view or
                // touches the window.
                if (TextUtils.isEmpty(body))
                    return;
                final OnClickListener dismissListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoPopup();
                    }
                };
                View view = View.inflate(mContext, R.layout.popup_info, null);
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                // Example: title "Note" and body "Done" give "Note\n\nDone" with characters 0 to 4
                // coloured orange. Without a title only the body is shown.
                if (!TextUtils.isEmpty(title)) {
                    spannable.append(title).append("\n\n").append(body);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.append(body);
                }
                ((TextView) view.findViewById(R.id.dialog_body)).setText(spannable);
                mInfoView = view.findViewById(R.id.popup_info);
                // When cancellable, tapping the popup's background view also dismisses it.
                // Otherwise only the confirm button closes it.
                if (isCancelable) {
                    mInfoView.setFocusable(isCancelable);
                    mInfoView.setFocusableInTouchMode(isCancelable);
                    mInfoView.setOnClickListener(dismissListener);
                }
                if (listener == null) {
                    view.findViewById(R.id.bt_confirm).setOnClickListener(dismissListener);
                } else {
                    view.findViewById(R.id.bt_confirm).setOnClickListener(listener);
                }
                // The background and animation are set once. Focus and outside touch depend on
                // isCancelable and are set again on every call, because the window is reused.
                if (mpopupInfoWindow == null) {
                    mpopupInfoWindow = new PopupWindow(mContext);
                    mpopupInfoWindow.setAnimationStyle(R.style.FadeInOutAsQRCode);
                    mpopupInfoWindow.setWidth(LayoutParams.MATCH_PARENT);             //填满屏幕的横
                    mpopupInfoWindow.setHeight(LayoutParams.MATCH_PARENT);        //填满屏幕的竖
                    mpopupInfoWindow.setBackgroundDrawable(new PaintDrawable(0x80000000));           //填充背景色，不然点击pop区域外部不会消失pop
                }
                mpopupInfoWindow.setContentView(view);
                mpopupInfoWindow.setFocusable(isCancelable);                                       //获取焦点
                mpopupInfoWindow.setOutsideTouchable(isCancelable);                                //设置点击pop区域外部pop消失
                if (!isFinishing()) {
                    mpopupInfoWindow.showAtLocation(findViewById(R.id.root_content), Gravity.CENTER_VERTICAL, 0, 0);
                    mpopupInfoWindow.update();
                }
            }
        });
    }

    /**
     * Checks that mInfoView was ever set instead of checking isShowing. The view field is only
     * assigned when a popup is built.
     */
    public void hideInfoPopup() {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (mpopupInfoWindow != null && mInfoView != null) {
                    mpopupInfoWindow.dismiss();
                }
            }
        });
    }

    /**
     * Same as showInfoPopup but uses popup_left_info, which has separate title and body views and
     * no orange span. A null title is passed straight to setText.
     */
    public void showLeftInfoPopup(final String body, final String title) {
        showLeftInfoPopup(body, title, null, true);
    }

    /**
     * Cancellable behaviour, confirm handling and window reuse follow the same rules as
     * showInfoPopup, with mpopupLeftInfoWindow and mLeftInfoView.
     */
    public void showLeftInfoPopup(final String body, final String title, final OnClickListener listener, final boolean isCancelable) {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(body))
                    return;
                final OnClickListener dismissListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideLeftInfoPopup();
                    }
                };
                View view = View.inflate(mContext, R.layout.popup_left_info, null);
                ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
                ((TextView) view.findViewById(R.id.dialog_body)).setText(body);
                mLeftInfoView = view.findViewById(R.id.popup_info);
                if (isCancelable) {
                    mLeftInfoView.setFocusable(isCancelable);
                    mLeftInfoView.setFocusableInTouchMode(isCancelable);
                    mLeftInfoView.setOnClickListener(dismissListener);
                }
                if (listener == null) {
                    view.findViewById(R.id.bt_confirm).setOnClickListener(dismissListener);
                } else {
                    view.findViewById(R.id.bt_confirm).setOnClickListener(listener);
                }
                if (mpopupLeftInfoWindow == null) {
                    mpopupLeftInfoWindow = new PopupWindow(mContext);
                    mpopupLeftInfoWindow.setAnimationStyle(R.style.FadeInOutAsQRCode);
                    mpopupLeftInfoWindow.setWidth(LayoutParams.MATCH_PARENT);             //填满屏幕的横
                    mpopupLeftInfoWindow.setHeight(LayoutParams.MATCH_PARENT);        //填满屏幕的竖
                    mpopupLeftInfoWindow.setBackgroundDrawable(new PaintDrawable(0x80000000));           //填充背景色，不然点击pop区域外部不会消失pop
                }
                mpopupLeftInfoWindow.setContentView(view);
                mpopupLeftInfoWindow.setFocusable(isCancelable);                                           //获取焦点
                mpopupLeftInfoWindow.setOutsideTouchable(isCancelable);                                    //设置点击pop区域外部pop消失
                if (!isFinishing()) {
                    mpopupLeftInfoWindow.showAtLocation(findViewById(R.id.root_content), Gravity.CENTER_VERTICAL, 0, 0);
                    mpopupLeftInfoWindow.update();
                }
            }
        });
    }

    public void hideLeftInfoPopup() {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (mpopupLeftInfoWindow != null && mLeftInfoView != null) {
                    mpopupLeftInfoWindow.dismiss();
                }
            }
        });
    }

    /**
     * Short form with a default cancel button that only closes, and tapping outside allowed.
     */
    public void showInfoTwoBtnPopup(final String body, final String title, OnClickListener onConfirmClick) {
        showInfoTwoBtnPopup(body, title, null, onConfirmClick, true);
    }

    /**
     * Two-button variant. The confirm listener is installed as given and does not close the popup
     * by itself, while a null cancel listener becomes plain dismissal.
     */
    public void showInfoTwoBtnPopup(final String body, final String title,
                                    final OnClickListener onCancelClick, final OnClickListener onConfirmClick, final boolean isCancelable) {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(body))
                    return;
                final OnClickListener dismissListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                    }
                };
                View view = View.inflate(mContext, R.layout.popup_info_two_button, null);
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                if (!TextUtils.isEmpty(title)) {
                    spannable.append(title).append("\n\n").append(body);
                    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_orange)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    spannable.append(body);
                }
                ((TextView) view.findViewById(R.id.dialog_body)).setText(spannable);
                mInfoTwoBtnView = view.findViewById(R.id.popup_info_two_btn);
                if (isCancelable) {
                    mInfoTwoBtnView.setFocusable(isCancelable);
                    mInfoTwoBtnView.setFocusableInTouchMode(isCancelable);
                    mInfoTwoBtnView.setOnClickListener(dismissListener);
                }
                // A caller-supplied cancel listener replaces dismissal, so that listener must
                // close the popup itself if it should disappear.
                if (onCancelClick == null) {
                    view.findViewById(R.id.bt_cancel).setOnClickListener(dismissListener);
                } else {
                    view.findViewById(R.id.bt_cancel).setOnClickListener(onCancelClick);
                }
                view.findViewById(R.id.bt_confirm).setOnClickListener(onConfirmClick);
                if (mpopupInfoTwoBtnWindow == null) {
                    mpopupInfoTwoBtnWindow = new PopupWindow(mContext);
                    mpopupInfoTwoBtnWindow.setAnimationStyle(R.style.FadeInOutAsQRCode);
                    mpopupInfoTwoBtnWindow.setWidth(LayoutParams.MATCH_PARENT);             //填满屏幕的横
                    mpopupInfoTwoBtnWindow.setHeight(LayoutParams.MATCH_PARENT);        //填满屏幕的竖
                    mpopupInfoTwoBtnWindow.setBackgroundDrawable(new PaintDrawable(0x80000000));           //填充背景色，不然点击pop区域外部不会消失pop
                }
                mpopupInfoTwoBtnWindow.setContentView(view);
                mpopupInfoTwoBtnWindow.setFocusable(isCancelable);                                           //获取焦点
                mpopupInfoTwoBtnWindow.setOutsideTouchable(isCancelable);                                    //设置点击pop区域外部pop消失
                if (!isFinishing()) {
                    mpopupInfoTwoBtnWindow.showAtLocation(findViewById(R.id.root_content), Gravity.CENTER_VERTICAL, 0, 0);
                    mpopupInfoTwoBtnWindow.update();
                }
            }
        });
    }

    public void hideInfoTwoBtnPopup() {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (mpopupInfoTwoBtnWindow != null && mInfoTwoBtnView != null) {
                    mpopupInfoTwoBtnWindow.dismiss();
                }
            }
        });
    }

    /**
     * Shows a text-input popup. On confirm it sends a Message with the given what code to
     * mCusHandler, carrying the entered text and the caller's position, then closes. Tapping the
     * background or cancel only closes.
     */
    public void showEditPopup(final String title, final Handler mCusHandler, final int what, final int position) {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                View view = View.inflate(mContext, R.layout.popup_edit, null);
                if (TextUtils.isEmpty(title)) {
                    ((TextView) view.findViewById(R.id.dialog_title)).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
                }
                mEditView = view.findViewById(R.id.ll_dialog);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideEditPopup();
                    }
                });
                view.findViewById(R.id.bt_cancel).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideEditPopup();
                    }
                });
                view.findViewById(R.id.bt_confirm).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Bundle keys "edittext" and "position" are what the receiving handler
                        // must read. The text is read from the edit box when confirm is tapped.
                        Message msg = new Message();
                        msg.what = what;
                        Bundle bundle = new Bundle();
                        bundle.putString("edittext", ((EditText) mEditView.findViewById(R.id.edt_popup_input)).getText().toString());
                        bundle.putInt("position", position);
                        msg.setData(bundle);
                        mCusHandler.sendMessage(msg);
                        hideEditPopup();
                    }
                });
                if (mpopupEditWindow == null) {
                    mpopupEditWindow = new PopupWindow(mContext);
                    mpopupEditWindow.setAnimationStyle(R.style.FadeInOutAsQRCode);
                    mpopupEditWindow.setWidth(LayoutParams.MATCH_PARENT);             //填满屏幕的横
                    mpopupEditWindow.setHeight(LayoutParams.MATCH_PARENT);        //填满屏幕的竖
                    mpopupEditWindow.setBackgroundDrawable(new PaintDrawable(0x80000000));           //填充背景色，不然点击pop区域外部不会消失pop
                    mpopupEditWindow.setFocusable(true);                                           //获取焦点
                    mpopupEditWindow.setOutsideTouchable(true);                                    //设置点击pop区域外部pop消失
                }
                mpopupEditWindow.setContentView(view);
                if (!isFinishing()) {
                    mpopupEditWindow.showAtLocation(findViewById(R.id.root_content), Gravity.CENTER_VERTICAL, 0, 0);
                    mpopupEditWindow.update();
                }
            }
        });
    }

    public void hideEditPopup() {
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                if (mpopupEditWindow != null && mEditView != null) {
                    mpopupEditWindow.dismiss();
                }
            }
        });
    }

    /**
     * Returns without doing anything when the current layout lacks root_content or
     * top_banner_layout, because the popup needs both to show and to anchor.
     */
    private void showEmergencyPopup() {
        if ((findViewById(R.id.root_content)) == null || findViewById(R.id.top_banner_layout) == null)
            return;
        findViewById(R.id.root_content).post(new Runnable() {
            @Override
            public void run() {
                // Pending emergency content lives in SafeCloudApp as a JSON string. An empty
                // string means nothing to show, so each resume or EMERGENCY broadcast is a no-op
                // until new content arrives.
                if (!TextUtils.isEmpty(SafeCloudApp.getEmergencyContent())) {
                    // The parsed message decides both the banner text (its title) and what a tap
                    // opens (its messageType and ids).
                    final GetuiTransparentMessage item = JSONObject.parseObject(SafeCloudApp.getEmergencyContent(), GetuiTransparentMessage.class);
                    View view = View.inflate(mContext, R.layout.popup_emergency, null);
                    view.findViewById(R.id.txt_time).setVisibility(View.GONE);
                    ((TextView)view.findViewById(R.id.txt_content)).setText(item.getTitle());
                    view.findViewById(R.id.ll_emergency).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping clears the stored content first, so the same emergency is
                            // not shown again on the next resume, then closes the banner and acts
                            // on the type.
                            SafeCloudApp.setEmergencyContent("");
                            mpopupEmergencyWindow.dismiss();
                            // Types are matched with contains, in this order, so when a type
                            // string contains several codes the first matching branch wins. Only
                            // "50_1" and "70_0" need an exact match.
                            if (item.getMessageType().contains("10_1")) {
                                showProgressPopup();
                                final String optId = item.getOptId();
                                // optId is split on "|", and the first part is the user id to look
                                // up. The full optId is still passed to FriendConfirmActivity.
                                final String[] temp = optId.split("\\|");
                                SafeCloudApp.getmCache().getCacheUserInfo(activity, temp[0], -1, new FileCache.UserInfoListener<CacheUserInfo>() {
                                    @Override
                                    public void onResponse(CacheUserInfo response) {
                                        hideProgressPopup();
                                        if (response == null) {
                                            showInfoPopup(getString(R.string.search_user_doesnt_exist), null);
                                        } else {
                                            Intent intent = new Intent(activity,
                                                    FriendConfirmActivity.class);
                                            intent.putExtra("userInfo",
                                                    JSON.toJSONString(response));
                                            intent.putExtra("type", "addFriend");
                                            intent.putExtra("optId", optId);
                                            startActivity(intent);
                                        }
                                    }
                                });
                            } else if (item.getMessageType().contains("11_1")) {
                                showProgressPopup();
                                // Same user lookup as above, but the screen opens as
                                // "applySucceed" and no optId is passed.
                                String[] temp = item.getOptId().split("\\|");
                                SafeCloudApp.getmCache().getCacheUserInfo(activity, temp[0], -1, new FileCache.UserInfoListener<CacheUserInfo>() {
                                    @Override
                                    public void onResponse(CacheUserInfo response) {
                                        hideProgressPopup();
                                        if (response == null) {
                                            showInfoPopup(getString(R.string.search_user_doesnt_exist), null);
                                        } else {
                                            Intent intent = new Intent(activity,
                                                    FriendConfirmActivity.class);
                                            intent.putExtra("userInfo",
                                                    JSON.toJSONString(response));
                                            intent.putExtra("type", "applySucceed");
                                            startActivity(intent);
                                        }
                                    }
                                });
                            } else if (item.getMessageType().contains("10_2")
                                    || item.getMessageType().contains("12_2")
                                    || item.getMessageType().contains("20_2")
                                    || item.getMessageType().contains("30_2")) {
                                // For these group types optId is the group id. Members go to the
                                // group detail screen, and others see the message content in an
                                // info popup.
                                String groupId = item.getOptId();
                                if (Utils.isGroupMember(groupId)) {
                                    Intent intentGroupDetail = new Intent(activity, GroupDetailActivity.class);
                                    intentGroupDetail.putExtra("groupId", groupId);
                                    intentGroupDetail.putExtra("isGroupHost", Utils.isGroupHost(groupId));
                                    startActivity(intentGroupDetail);
                                } else {
                                    showInfoPopup(item.getContent(), item.getTitle());
                                }
                            } else if (item.getMessageType().contains("100_3")
                                    || item.getMessageType().contains("300_3")
                                    || item.getMessageType().contains("400_3") || item.getMessageType().contains("60_1")
                                    || item.getMessageType().contains("500_3")) {
                                // Alarm types pass optId as the user id plus type, content,
                                // applyId as target and msgId through to AlarmDisplayActivity.
                                Intent historyTrack = new Intent(
                                        activity, AlarmDisplayActivity.class);
                                historyTrack.putExtra("userId", item.getOptId());
                                historyTrack.putExtra("alarmType",
                                        item.getMessageType());
                                historyTrack.putExtra("alarmContent",
                                        item.getContent());
                                historyTrack.putExtra("targetId",
                                        item.getApplyId());
                                historyTrack.putExtra("messageId",
                                        item.getMsgId());
                                startActivity(historyTrack);
                            } else if (item.getMessageType().contains("200_3")
                                    || item.getMessageType().contains(
                                    "210_3")) {
                                // For "200_3" and "210_3" optId holds two parts, user id then
                                // fence id, for example "U1|F7" gives userId "U1" and fenceId
                                // "F7".
                                String[] param = item.getOptId()
                                        .split("\\|");
                                Intent historyTrack = new Intent(
                                        activity, AlarmDisplayActivity.class);
                                historyTrack.putExtra("userId",
                                        param[0]);
                                historyTrack.putExtra("fenceId",
                                        param[1]);
                                historyTrack.putExtra("alarmType",
                                        item.getMessageType());
                                historyTrack.putExtra("alarmContent",
                                        item.getContent());
                                historyTrack.putExtra("targetId",
                                        item.getApplyId());
                                historyTrack.putExtra("messageId",
                                        item.getMsgId());
                                startActivity(historyTrack);
                            } else if (item.getMessageType().contains("20_0")) {
                                // A random float in the query string makes each opened URL differ.
                                // An empty access key is sent when there is no login info.
                                Random random = new Random();
                                float fl = random.nextFloat();
                                Uri uri = Uri.parse(HomeClient.getBaseUrl() + "msg.html?ak=" + (getMyLoginInfo() == null ? "" : getMyLoginInfo().getCAk()) + "&random=" + fl);
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else if (item.getMessageType().contains("999_9")) {
                                Intent intent = new Intent(activity,
                                        WebViewActivity.class);
                                intent.putExtra("type", 1);
                                intent.putExtra("content", item.getContent());
                                startActivity(intent);
                            } else if (item.getMessageType().equals("50_1")) {
                                // MicroPowerHelpDetailActivity gets optId as the item id. "70_0"
                                // below passes applyId as user and optId, with an empty time.
                                Intent intent = new Intent(activity, MicroPowerHelpDetailActivity.class);
                                intent.putExtra("id", item.getOptId());
                                startActivity(intent);
                            } else if (item.getMessageType().equals("70_0")) {//跳转遥听
                                Intent intent = new Intent(activity, RemoteAudioDetailActivity.class);
                                intent.putExtra("userId", item.getApplyId());
                                intent.putExtra("optId", item.getOptId());
                                intent.putExtra("time", "");
                                startActivity(intent);
                            } else {
                                // Any type not matched above shows the message content with its
                                // title in an info popup.
                                showInfoPopup(item.getContent(), item.getTitle());
                            }
                        }
                    });

                    // The first window is built around this view as focusable. Later calls dismiss
                    // the showing window before swapping the content, as the inline note explains.
                    if (mpopupEmergencyWindow == null) {
                        mpopupEmergencyWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
                        mpopupEmergencyWindow.setAnimationStyle(R.style.TopOut);
                        mpopupEmergencyWindow.setFocusable(true);
                        mpopupEmergencyWindow.setBackgroundDrawable(new PaintDrawable(0));
                        mpopupEmergencyWindow.setOutsideTouchable(true);
                    } else {
                        // A later emergency replaces the one shown (a showing window keeps its view).
                        mpopupEmergencyWindow.dismiss();
                        mpopupEmergencyWindow.setContentView(view);
                    }
                    // Drops the banner just below the top banner. Only update() is skipped when
                    // the activity is finishing.
                    mpopupEmergencyWindow.showAsDropDown(findViewById(R.id.top_banner_layout));
                    if (!isFinishing()) {
                        mpopupEmergencyWindow.update();
                    }
                }
            }
        });


    }

    /**
     * Posts a message ticker with the sender's display name. The notification opens MainActivity
     * in a new task.
     */
    protected void notifyNewMessage(EMMessage message) {
        // 如果程序不是运行在后台时才需要发通知栏
        if (!EasyUtils.isAppRunningForeground(this))
            return;

        // Auto-cancel with the app icon and the current time. The ticker set below is the only
        // text.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(this.getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true);

        String ticker = CommonUtils.getMessageDigest(message, this);
        // For text messages every bracketed token of two or three characters is replaced with the
        // expression string, for example "hi [ab]" becomes "hi " plus that string.
        String st = getResources().getString(R.string.expression);
        if (message.getType() == EMMessage.Type.TXT)
            ticker = ticker.replaceAll("\\[.{2,3}\\]", st);
        String from = message.getFrom();
        // Chat ids built in processContactsAndGroups are "hxid" plus the lower-case user id.
        // substring(4) removes that prefix and upper-cases the rest to get the cache key.
        if (from.contains("hxid")) {
            // A friend nickname is preferred over the user's name. With no cached user the raw
            // chat id is kept and a cache refresh is started for next time.
            CacheUserInfo userInfo = FileCache.getCacheUserInfo(from.substring(4).toUpperCase());
            if (userInfo != null) {
                if (TextUtils.isEmpty(userInfo.getFriendNickname())) {
                    from = userInfo.getCName();
                } else {
                    from = userInfo.getFriendNickname();
                }
            } else {
                SafeCloudApp.getmCache().refreshCacheUserInfo(
                        from.substring(4).toUpperCase());
            }
        }
        mBuilder.setTicker(from + ": " + ticker);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets the pending intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notifiId,
                intent, PendingIntent.FLAG_ONE_SHOT);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // The notification is cancelled right after it is posted, so it is not left in the
        // notification tray.
        notificationManager.notify(notifiId, notification);
        notificationManager.cancel(notifiId);
    }

    /**
     * @param s: add user's id
     * @param isFromAddGroupMenber: if this true, the isFromAddGroupMenber flag is passed to FriendConfirmActivity
     */
    public void addApp(String s, final boolean isFromAddGroupMenber) {
        // Looks the user up through the cache with -1 as the third argument and opens
        // FriendConfirmActivity as "adddirectly". A user not found shows an info popup instead.
        SafeCloudApp.getmCache().getCacheUserInfo(activity, s, -1, new FileCache.UserInfoListener<CacheUserInfo>() {
            @Override
            public void onResponse(CacheUserInfo response) {
                // The progress popup is hidden on every response, whether or not a caller showed
                // one.
                hideProgressPopup();
                if (response == null) {
                    showInfoPopup(getString(R.string.search_user_doesnt_exist), null);
                } else {
                    Intent intent = new Intent(activity,
                            FriendConfirmActivity.class);
                    if (isFromAddGroupMenber) {
                        intent.putExtra("isFromAddGroupMenber", true);
                    }
                    intent.putExtra("userInfo",
                            JSON.toJSONString(response));
                    intent.putExtra("type", "adddirectly");
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Looks up the account behind md5 (type "4"). A match opens FriendConfirmActivity, and code
     * 301 instead opens the device-add screen for this id.
     */
    public void addDevice(final String md5) {
        // NO_CACHE makes every lookup reach the server.
        executeRequest("user/findUserInfoV2.action", new ApiParams().with("type", "4").with("accounts", md5), CacheType.NO_CACHE, new Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    // Same stale-response rule as handleStateOne, written inline so code 301 can
                    // be handled here.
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
                        } else if (response.code == 301) {
                            // The server message is toasted before AddDeviceMd5Activity opens,
                            // with md5 passed as deviceId.
                            SafeCloudApp.toast(response.message);
                            Intent addDevice = new Intent(
                                    activity, AddDeviceMd5Activity.class);
                            addDevice.putExtra("deviceId", md5);
                            startActivity(addDevice);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2) {
                    // State 2 carries a JSON array in result. Only the first entry is shown, and
                    // an empty array reports that the user does not exist.
                    List<CacheUserInfo> list = JSONArray.parseArray(response.result, CacheUserInfo.class);
                    if (list.size() == 0) {
                        showInfoPopup(getString(R.string.search_user_doesnt_exist), null);
                    } else {
                        Intent intent = new Intent(activity, FriendConfirmActivity.class);
                        intent.putExtra("userInfo", JSON.toJSONString(list.get(0)));
                        intent.putExtra("type", "adddirectly");
                        startActivity(intent);
                    }
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });
    }

    public void addGroup(String tokenId) {
        // Joins a shared group by token. Here state 0 and state 2 are treated alike: the server
        // message is shown and the group cache is refreshed.
        executeRequest("friendgroup/addShareGroup.action", new ApiParams().with("tokenId", tokenId), CacheType.NO_CACHE, new Listener<APIResult>() {
            @Override
            public void onResponse(APIResult tR) {
                if (tR == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if ((tR.state == 0 || tR.state == 2)) {
                    showInfoPopup(tR.message, null);
                    // On a successful refresh, the local "reloadGroupList" broadcast tells any
                    // listening screen to reload. On failure the user is asked to refresh the
                    // group info.
                    SafeCloudApp.getmCache().refreshGroupInfo(new CacheInitializer.InitialListener<String>() {
                        @Override
                        public void onInitialSucceed(String response) {
                            Intent intent = new Intent();
                            intent.setAction("com.snowball.sshome.reloadGroupList");
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                        }

                        @Override
                        public void onInitialFailed(String response) {
                            SafeCloudApp.toast(getString(R.string.pls_refresh_group_info));
                        }
                    });
                } else if (tR.state == 1) {
                    // Unlike addDevice, this reads the login time straight from SafeCloudApp. The
                    // stale check is the same.
                    if (requestTime > SafeCloudApp.getMyLoginTime()) {
                        if (tR.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(),
                                            LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(tR.message, null);
                        }
                    }
                } else {
                    showInfoPopup(getString(R.string.search_user_doesnt_exist), null);
                }
            }
        });
    }

    /**
     * 用户登录环信
     */
    public void loginHuanXin() {
        // getMyInfo() must be non-null here. DEFAULT_CACHE leaves MelnevanPost's own caching
        // settings in place.
        executeRequest("easemob/findEasemobUsers.action", new ApiParams().with("ids", getMyInfo().getId()), CacheType.DEFAULT_CACHE, new Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                // The progress popup is hidden on every response outcome here and in the error
                // listener.
                hideProgressPopup();
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(),
                                            LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2) {
                    // The first returned account supplies the chat user name and password stored
                    // on SafeCloudApp, and the current user name becomes the chat nickname.
                    SafeCloudApp.toast(response.message);
                    // An empty list ends here with only the toast, and no chat login is attempted.
                    List<HuanXinAccount> list = JSONArray.parseArray(response.result, HuanXinAccount.class);
                    if (list.size() != 0) {
                        SafeCloudApp.getInstance().setUserName(
                                list.get(0).getEasemobId());
                        SafeCloudApp.getInstance().setPassword(
                                list.get(0).getEasemobPwd());
                        L.i("huanxin account: "
                                + list.get(0).getEasemobId());
                        SafeCloudApp.currentUserNick = (getMyInfo()).getCName();
                        if (!TextUtils.isEmpty(SafeCloudApp.getInstance()
                                .getUserName())
                                && !TextUtils.isEmpty(SafeCloudApp
                                .getInstance().getPassword())) {
                            // Login is tried only when both stored credentials are non-empty.
                            // Otherwise the user is told there is no chat id.
                            EMChatManager.getInstance().login(
                                    SafeCloudApp.getInstance().getUserName(),

                                    SafeCloudApp.getInstance().getPassword(),
                                    new EMCallBack() {

                                        @Override
                                        public void onSuccess() {

                                            // ResumeHxTask is created and started inside
                                            // runOnUiThread, so its field initializer reads the
                                            // user cache on the main thread. The nickname update
                                            // then runs in the login callback.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    ResumeHxTask resumeHxTask = new ResumeHxTask();
                                                    resumeHxTask.execute();
                                                }
                                            });
                                            // 更新当前用户的nickname
                                            boolean updatenick = EMChatManager
                                                    .getInstance()
                                                    .updateCurrentUserNick(
                                                            SafeCloudApp.currentUserNick
                                                                    .trim());
                                            if (!updatenick) {
                                                L.e("huanxin update current user nick fail");
                                            }
                                        }

                                        @Override
                                        public void onProgress(int progress,
                                                               String status) {

                                        }

                                        @Override
                                        public void onError(int code,
                                                            final String message) {
                                            // The failure toast appends the library's message to
                                            // the localized text and is posted to the UI thread.
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    SafeCloudApp.toast(getString(R.string.Login_failed) + message);
                                                }
                                            });
                                        }
                                    });
                        } else {
                            showInfoPopup(getString(R.string.dont_have_hx_id), null);
                        }
                    }
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        }, new ErrorListener() {

            // Unlike the default error listener, this one only logs and hides progress, with no
            // network toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                hideProgressPopup();
            }
        });
    }

    /**
     * Loads chat contacts, groups and conversations off the main thread after a chat login. Then
     * it refreshes the chat id mappings and, on MainActivity, the unread count.
     */
    public class ResumeHxTask extends
            AsyncTask<String, Integer, String> {
        // Made on the main thread, which changes the cached user list while the task runs.
        private final List<CacheUserInfo> cachedUsers = new ArrayList<>(FileCache.getAllCacheUserInfoList());

        @Override
        protected void onPreExecute() {
            // 第一个执行方法
            System.out.println("pretExecute------");
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                // 加载自己的好友和群组到内存
                processContactsAndGroups(cachedUsers);
            } catch (Exception e) {
                // 取消异步加载任务。
                cancel(true);
                L.handleException(e);

            }
            // These loads run even if contact processing failed and cancel was requested.
            EMGroupManager.getInstance().loadAllGroups();
            EMChatManager.getInstance().loadAllConversations();
            return null;
        }

        /**
         * Refreshing the mappings sends two more requests through this activity. On MainActivity
         * the unread badge is then updated.
         */
        @Override
        protected void onPostExecute(String result) {
            // 当doInBackground完成以后，系统将自动调用此方法，并将结果显示到UI线
            super.onPostExecute(result);
            refreshHX();
            if (activity instanceof MainActivity)
                ((MainActivity) activity)
                        .updateUnreadLabel();
        }

        /**
         * A cancelled load, which is the exception path above, logs the chat session out and tells
         * the user the login failed.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            SafeCloudApp.getInstance().logout(null);
            SafeCloudApp.toast(R.string.login_failure_failed);
        }

    }

    /**
     * 刷新缓存文件中的环信好友列表与环信群组列表
     */
    private void refreshHX() {
        // Refreshes friends first and then groups. The two requests run on their own, and each
        // keeps its own static list.
        refreshHXFriendList();
        refreshHXGroupList();
    }

    /**
     * 刷新环信好友列表，包括好友和群成员
     */
    private void refreshHXFriendList() {
        // Ids are gathered from every cached group's members and then from cached friends. The
        // contains check drops duplicates, so a friend who is also a group member appears once.
        List<String> ids = new ArrayList<>();
        for (GroupListItem item : FileCache.getCacheGroupList()) {
            List<CacheGroupMemberListItem> itemList = FileCache.getCacheGroupMemberList(item.getId());
            for (CacheGroupMemberListItem groupMemberListItem : itemList) {
                if (!ids.contains(groupMemberListItem.getId()))
                    ids.add(groupMemberListItem.getId());
            }
        }
        for (CacheFriendListItem friendListItem : FileCache.getCacheFriendList()) {
            if (!ids.contains(friendListItem.getCFriendId()))
                ids.add(friendListItem.getCFriendId());
        }
        // Each id is followed by "|" and the user's own id ends the string, so there is no
        // trailing separator. Example: ids [A, B] and own id M give "A|B|M".
        StringBuffer sb = new StringBuffer();
        for (String id : ids){
            sb.append(id);
            sb.append("|");
        }
        // getMyInfo() must be non-null here.
        sb.append(getMyInfo().getId());
        executeRequest("easemob/findEasemobUsers.action", new ApiParams().with("ids", sb.toString()), CacheType.DEFAULT_CACHE, new Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(),
                                            LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2) {
                    SafeCloudApp.toast(response.message);
                    // The raw JSON is saved to preferences so getHxFriendList can rebuild the list
                    // after a restart, and the parsed list replaces the static copy.
                    PrefsUtils.refresh("cache_hx_friend_list", response.result);
                    hxFriendList = JSONArray.parseArray(response.result, HuanXinAccount.class);
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });
    }

    /**
     * Lazy loader: the first call reads the saved JSON, and a missing or empty value yields an
     * empty list. The result is never null unless parsing returns null.
     */
    public static List<HuanXinAccount> getHxFriendList() {
        if (hxFriendList == null) {
            // The lock is on MainActivity.class and getHxGroupList uses the same lock. The second
            // null check stops two threads from both loading.
            synchronized (MainActivity.class) {
                if (hxFriendList == null) {
                    String temp = PrefsUtils.load("cache_hx_friend_list", null);
                    if (TextUtils.isEmpty(temp)){
                        hxFriendList = new ArrayList<>();
                    }else{
                        hxFriendList = JSONArray.parseArray(temp, HuanXinAccount.class);
                    }
                }
            }
        }
        return hxFriendList;
    }
    public static List<HuanXinGroupAccount> getHxGroupList() {
        if (hxGroupList == null) {
            synchronized (MainActivity.class) {
                if (hxGroupList == null) {
                    String temp = PrefsUtils.load("cache_hx_group_list", null);
                    if (TextUtils.isEmpty(temp)){
                        hxGroupList = new ArrayList<>();
                    }else{
                        hxGroupList = JSONArray.parseArray(temp, HuanXinGroupAccount.class);
                    }
                }
            }
        }
        return hxGroupList;
    }
    /**
     * Linear search of the group mapping from the app group id to the chat group id. Returns null
     * when no entry matches.
     */
    public static String getHXGroupId(String curGroupId) {
        for (HuanXinGroupAccount groupAccount : getHxGroupList()) {
            if (groupAccount.getId().equals(curGroupId)){
                return groupAccount.getEasemobGroupId();
            }
        }
        return null;
    }
    /**
     * Reverse of getHXGroupId: maps a chat group id back to the app group id, or null when none
     * matches.
     */
    public static String getMelnevanGroupId(String curHxGroupId) {
        for (HuanXinGroupAccount groupAccount : getHxGroupList()) {
            if (groupAccount.getEasemobGroupId().equals(curHxGroupId)){
                return groupAccount.getId();
            }
        }
        return null;
    }
    /**
     * 刷新环信群组列表
     */
    public void refreshHXGroupList(){
        // No cached groups means no request at all. The static group mapping keeps its previous
        // value.
        final List<String> ids = new ArrayList<>();
        if (FileCache.getCacheGroupList().size() == 0){
            return;
        }else{
            for (GroupListItem item : FileCache.getCacheGroupList()) {
                ids.add(item.getId());
            }
        }

        StringBuffer sb = new StringBuffer();
        for (String id : ids){
            sb.append(id);
            sb.append("|");
        }
        // The non-empty check above guarantees at least one "|" to remove. Example: groups G1 and
        // G2 give "G1|G2".
        sb.deleteCharAt(sb.length() - 1);
        executeRequest("easemob/findEasemobGroups.action", new ApiParams().with("ids", sb.toString()), CacheType.DEFAULT_CACHE, new Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    if (requestTime > getMyLoginTime()) {
                        if (response.code == 100) {
                            showInfoPopup(getString(R.string.your_need_to_relogin), null);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.clearLoginInfo();
                                    Intent intent = new Intent(getApplication(),
                                            LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 2000);
                        } else {
                            showInfoPopup(response.message, null);
                        }
                    }
                } else if (response.state == 2) {
                    SafeCloudApp.toast(response.message);
                    PrefsUtils.refresh("cache_hx_group_list", response.result);
                    hxGroupList = JSONArray.parseArray(response.result, HuanXinGroupAccount.class);
                    // The server-side membership check runs only after the new mapping is stored,
                    // because it reads getHxGroupList.
                    checkHxGroupLIst();

                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });


    }

    /**
     * 检验hxGroupList中是由有已经解散或者退出的群组
     */
    private void checkHxGroupLIst() {
        // Compares the chat server's group list for this user with the stored mapping and sends
        // the difference to two endpoints. Their responses are ignored, and a server error does
        // nothing.
        EMGroupManager.getInstance().asyncGetGroupsFromServer(new EMValueCallBack<List<EMGroup>>() {
            @Override
            public void onSuccess(List<EMGroup> emGroups) {
                List<String> toRecheckGroupId = new ArrayList<>();
                List<String> toRemoveGroupId = new ArrayList<>();
                List<String> emGroupIds = new ArrayList<>();
                List<String> melnevanGroupIds = new ArrayList<>();
                final StringBuilder emGroupsSb = new StringBuilder();
                // Every server group's name and id is logged in one line.
                for (EMGroup item : emGroups){
                    emGroupsSb.append("EMGroups: groupName = " + item.getGroupName() + "groupId = " + item.getGroupId() + " -- ");
                }
                L.i(emGroupsSb.toString());
                for (HuanXinGroupAccount groupAccount : getHxGroupList()) {
                    melnevanGroupIds.add(groupAccount.getEasemobGroupId());
                }
                for (EMGroup emGroup : emGroups){
                    emGroupIds.add(emGroup.getGroupId());
                }
                for (String melnevanId : melnevanGroupIds){
                    // melnevanGroupIds holds the easemob ids from the local mapping. Ids the server
                    // no longer lists are turned back into the mapping's own ids and sent to
                    // addEasemobGroupUser. Server groups with no local mapping are sent as easemob
                    // ids to delEasemobGroupUser.
                    if (!emGroupIds.contains(melnevanId)){
                        toRecheckGroupId.add(melnevanId);
                    }
                }
                for (String emId : emGroupIds){
                    if (!melnevanGroupIds.contains(emId)){
                        toRemoveGroupId.add(emId);
                    }
                }
                // Each missing chat id is mapped back to its first matching app group id. Example:
                // mapping {G1 to E1} with E1 missing on the server sends "G1".
                StringBuilder recheckIds = new StringBuilder();
                for (String item : toRecheckGroupId){
                    for (HuanXinGroupAccount groupAccount : getHxGroupList()) {
                        if (groupAccount.getEasemobGroupId().equals(item)){
                            recheckIds.append(groupAccount.getId());
                            recheckIds.append("|");
                            break;
                        }
                    }
                }
                // The last "|" is trimmed only when something was added, and an empty set sends no
                // request.
                if (recheckIds.length() > 0) {
                    recheckIds.deleteCharAt(recheckIds.length() - 1);
                    executeRequest("easemob/addEasemobGroupUser.action", new ApiParams().with("ids",
                            recheckIds.toString()), CacheType.DEFAULT_CACHE, new Listener<APIResult>() {
                        @Override
                        public void onResponse(APIResult response) {
                        }
                    });
                }
                // Server groups absent from the mapping are sent as chat ids, joined by "|" with
                // the trailing separator removed.
                StringBuffer removeIds = new StringBuffer();
                for (String item : toRemoveGroupId){
                    removeIds.append(item);
                    removeIds.append("|");
                }
                if (removeIds.length() > 0) {
                    removeIds.deleteCharAt(removeIds.length() - 1);
                    executeRequest("easemob/delEasemobGroupUser.action", new ApiParams().with("ids",
                            removeIds.toString()), CacheType.DEFAULT_CACHE, new Listener<APIResult>() {
                        @Override
                        public void onResponse(APIResult response) {

                        }
                    });
                }

            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }

    /**
     * 加载联系人和群聊信息,并存入本地数据库
     */
    private void processContactsAndGroups(List<CacheUserInfo> cachedUsers) throws EaseMobException {
        // Builds the contact map keyed by chat user name. Two cached entries with the same id,
        // case aside, collapse into one contact.
        Map<String, User> userlist = new HashMap<String, User>();
        for (CacheUserInfo userInfo : cachedUsers) {
            if (TextUtils.isEmpty(userInfo.getId()))
                continue;
            // The chat user name is "hxid" plus the lower-cased id. notifyNewMessage reverses this
            // by dropping four characters and upper-casing.
            String username = "hxid" + userInfo.getId().toLowerCase();
            User user = new User();
            user.setUsername(username);
            user.setAvatar(userInfo.getCAvatar());
            user.setNick(userInfo.getFriendNickname());
            // The header needs the nick and the user name already set, so it is computed after
            // both setters.
            setUserHearder(username, user);
            userlist.put(username, user);
        }

        // 存入内存
        SafeCloudApp.getInstance().setContactList(userlist);
        // 存入db
        UserDao dao = new UserDao(activity);
        // The same map goes both into app memory and into the local database through UserDao.
        List<User> users = new ArrayList<User>(
                userlist.values());
        dao.saveContactList(users);

        // 从服务器获取群列表
        EMGroupManager.getInstance().getGroupsFromServer();
    }


    /**
     * 设置hearder属性：昵称或用户名首字的拼音首字母，数字或非字母时为"#"
     */
    protected void setUserHearder(String username, User user) {
        // The header comes from the nick when present, otherwise from the user name. Users built
        // in processContactsAndGroups have names starting with "hxid", so an empty nick gives
        // header "H".
        String headerName = null;
        if (!TextUtils.isEmpty(user.getNick())) {
            headerName = user.getNick();
        } else {
            headerName = user.getUsername();
        }
        // The "item_new_friends" entry gets an empty header, and a leading digit gives "#".
        // Example: nick "7up" gives "#".
        if (username.equals("item_new_friends")) {
            user.setHeader("");
        } else if (Character.isDigit(headerName.charAt(0))) {
            user.setHeader("#");
        } else {
            // The first character is converted to pinyin and the first letter of the result is
            // upper-cased. Example: nick "Zoe" gives "Z".
            user.setHeader((HanziToPinyin.getInstance()
                    .get(headerName.substring(0, 1)).get(0).target.substring(0,
                            1).toUpperCase()));
            // Anything that does not reduce to a letter a to z, such as a symbol, is grouped under
            // "#".
            char header = user.getHeader().toLowerCase().charAt(0);
            if (header < 'a' || header > 'z') {
                user.setHeader("#");
            }
        }
    }

    /**
     * Cache modes for executeRequest. Only NO_CACHE, FORCE_REFRESH and SOFT_REFRESH change the
     * request; any other value, including DEFAULT_CACHE, leaves it as built.
     */
    public interface CacheType {
        int DEFAULT_CACHE = -1;
        int NO_CACHE = 0;
        int FORCE_REFRESH = 1;
        int SOFT_REFRESH = 2;
    }

}
