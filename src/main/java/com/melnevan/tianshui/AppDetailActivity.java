/*
 * Shows one friend's profile: avatar, name, contact number, guard times, escort-day count, last
 * reported location on a fixed map, and the latest alarm. Each onResume asks the app cache for the
 * user record named by the "friendId" extra and fills the views in setCacheUserInfo. It also
 * starts alarm and location refreshes, whose results come back through onAlarmReceived and
 * onLocationReceived; these update the shared userInfo and redraw their section. Camera moves
 * depend on isMapLoaded: they happen at once after the map reports loaded, and otherwise through a
 * load listener. Clicks open the avatar, the track history, calls, shortcut creation, chat
 * clearing and friend deletion, and all of them read userInfo.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.android.volley.Response;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppDetailActivity extends TopBannerActivity {

    /**
     * Set true by the map-loaded listeners in this class. setLocationInfo reads it to choose
     * between moving the camera now and deferring the move to a load listener.
     */
    private boolean isMapLoaded;
    @InjectView(R.id.AMapView)
    MapView mMapView;
    @InjectView(R.id.txt_escort)
    TextView txtEscort;
    @InjectView(R.id.txt_day)
    TextView txtDay;
    @InjectView(R.id.txt_alarm_type)
    TextView txtAlarmType;
    @InjectView(R.id.img_avatar)
    ImageView imgAvatar;
    @InjectView(R.id.txt_location_addr)
    TextView txtLocationAddr;
    @InjectView(R.id.txt_location_time)
    TextView txtLocationTime;
    @InjectView(R.id.rl_query_track)
    RelativeLayout rlHistoryTrack;
    @InjectView(R.id.rl_has_been_guard_you)
    LinearLayout llHasBeenGuardYou;
    @InjectView(R.id.rl_alarm_info)
    LinearLayout llAlarmInfo;
    @InjectView(R.id.txt_app_contact_num)
    TextView txtAppContactNum;
    @InjectView(R.id.img_app_contact_dial)
    ImageView imgAppContactDial;
    @InjectView(R.id.txt_name)
    TextView txtName;
    @InjectView(R.id.txt_post)
    TextView txtPost;
    @InjectView(R.id.txt_start_time)
    TextView txtStartTime;
    @InjectView(R.id.txt_end_time)
    TextView txtEndTime;
    @InjectView(R.id.txt_user_depict)
    TextView txtDepict;
    @InjectView(R.id.txt_friend_op)
    TextView txtFriendOp;
    @InjectView(R.id.rl_clear_chat)
    RelativeLayout rlClearChat;

    private UiSettings mUiSettings;
    AMap mAMap;
    /**
     * Null until the cache callback in onResume delivers a record. The alarm and location handlers
     * skip their work while it is null, and the click handlers assume it has been set.
     */
    CacheUserInfo userInfo;

    /**
     * Friend id from the "friendId" extra; it keys the cache lookup, the refresh requests and the
     * track screen.
     */
    String id;
    private boolean isSaveable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_app_detail, R.string.title_activity_app_detail);
        super.onCreate(savedInstanceState);
        // Injection must come before initMap and initView, because both use mMapView and the other
        // injected views straight away.
        ButterKnife.inject(this);
        id = getIntent().getStringExtra("friendId");
        initMap(savedInstanceState);
        initView();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txtLocationAddr.requestFocus();
        imgAppContactDial.setOnClickListener(this);
        imgAvatar.setOnClickListener(this);
        rlHistoryTrack.setOnClickListener(this);
        rlClearChat.setOnClickListener(this);
        txtFriendOp.setOnClickListener(this);
        findViewById(R.id.rl_share).setOnClickListener(this);
        findViewById(R.id.rl_add_shortcut).setOnClickListener(this);
        // Shown here; setCacheUserInfo hides it again when the profile is the signed-in user's
        // own.
        rlClearChat.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AMap's MapView needs the host activity's lifecycle forwarded to it. The same
        // null-guarded forwarding appears in onPause, onDestroy and onSaveInstanceState.
        if (mMapView != null) {
            mMapView.onResume();
        }
        showProgressPopup();
        // The cache lookup answers through a callback, and the progress popup stays up until it
        // arrives. A null record closes the screen, because every later step needs userInfo.
        SafeCloudApp.getmCache().getCacheUserInfo(activity, id,1, new FileCache.UserInfoListener<CacheUserInfo>() {
            @Override
            public void onResponse(CacheUserInfo response) {
                hideProgressPopup();
                if (response != null) {
                    userInfo = response;
                    setCacheUserInfo();
                    List<String> list = new ArrayList<>();
                    list.add(id);
                    // With the record known, alarm and location refreshes start for this single
                    // id, so their results can be matched against userInfo.
                    new AlarmRefresher().refreshAlarmStatus(activity, list);
                    new LocationRefresher().refreshLocationStatus(activity, list);
                } else {
                    finish();
                }
            }
        });
        // These refreshes start at once, before the cache answers. Results that arrive while
        // userInfo is still null are dropped by the handlers below.
        List<String> list = new ArrayList<>();
        list.add(id);
        new AlarmRefresher().refreshAlarmStatus(activity, list, 1);
        new LocationRefresher().refreshLocationStatus(activity, list);

    }

    @Override
    protected void onLocationReceived(List<ActiveTrackItem> locationInfo) {
        super.onLocationReceived(locationInfo);
        if (userInfo != null) {
            // Only the first entry counts, and only when its id equals the shown user's id. An
            // entry with an empty receive time is ignored. For example, if the first item belongs
            // to another friend, the view stays unchanged even when this friend appears later in
            // the list.
            if (locationInfo.size() > 0) {
                ActiveTrackItem item = locationInfo.get(0);
                if (item.getId().equals(userInfo.getId())) {
                    if (!TextUtils.isEmpty(item.getDRcvTime())) {
                        userInfo.setILon(item.getILon());
                        userInfo.setILat(item.getILat());
                        userInfo.setIBattery(item.getIBattery());
                        // The road is passed through Utils.getLocation before it is stored, so
                        // setLocationInfo can display the stored value unchanged.
                        userInfo.setCRoad(Utils.getLocation(item.getCRoad()));
                        userInfo.setDRcvTime(item.getDRcvTime());
                        setLocationInfo();
                    }
                }
            }
        }
    }

    @Override
    protected void onAlarmReceived(List<ALARM_INFO> alarmInfo) {
        super.onAlarmReceived(alarmInfo);
        // Every case without a current alarm for this user falls back to the guard panel and hides
        // the alarm panel: an empty list, a first entry for someone else, or an empty alarm type.
        // Only a matching alarm with a type switches to the alarm panel.
        if (userInfo != null) {
            if (alarmInfo.size() > 0) {
                ALARM_INFO item = alarmInfo.get(0);
                if (item.getUserId().equals(userInfo.getId())) {
                    if (!TextUtils.isEmpty(item.getAlarmType())) {
                        userInfo.setAlarmType(item.getAlarmType());
                        userInfo.setAlarmInfo(item.getInfo());
                        userInfo.setAlarmMessageId(item.getMessageId());
                        userInfo.setAlarmOptId(item.getOptId());
                        setAlarmInfo();
                    } else {
                        llHasBeenGuardYou.setVisibility(View.VISIBLE);
                        llAlarmInfo.setVisibility(View.GONE);
                    }
                } else {
                    llHasBeenGuardYou.setVisibility(View.VISIBLE);
                    llAlarmInfo.setVisibility(View.GONE);
                }
            } else {
                llHasBeenGuardYou.setVisibility(View.VISIBLE);
                llAlarmInfo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    private void initMap(Bundle savedInstanceState) {
        // MapView.onCreate receives the saved state before getMap is used, as AMap's MapView
        // requires.
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                isMapLoaded = true;
                // On load, the camera centres at zoom 18 on the point from
                // PrefsUtils.getMyLastLocation, if one is stored.
                if (PrefsUtils.getMyLastLocation() != null) {
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
                }
            }
        });
        mUiSettings = mAMap.getUiSettings();
        // Zoom buttons and all gestures are off, so the map works as a fixed preview that only
        // code moves.
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setAllGesturesEnabled(false);
    }

    private void setLocationInfo() {
        txtLocationTime.setText(userInfo.getDRcvTime() == null ? "" : userInfo.getDRcvTime());
        txtLocationAddr.setText(userInfo.getCRoad() == null ? "" : userInfo.getCRoad());
        // The camera uses the point returned by Utils.wgs84ToGcj02, while the outOfChina test runs
        // on the stored coordinates as received.
        final LatLng gcjLatLng = Utils.wgs84ToGcj02(new LatLng(userInfo.getILat(), userInfo.getILon()));
        // If the map has loaded, the camera moves now. Otherwise a load listener is registered
        // that records the load and then moves to the same converted point.
        if (isMapLoaded) {
            if (!Utils.outOfChina(new LatLng(userInfo.getILat(), userInfo.getILon()))) {
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
            }
        } else {
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
                }
            });
        }
    }

    private void setAlarmInfo() {
        // Swaps the guard panel for the alarm panel and binds the panel's click listener again on
        // each call.
        llHasBeenGuardYou.setVisibility(View.GONE);
        llAlarmInfo.setVisibility(View.VISIBLE);
        txtAlarmType.setText(userInfo.getAlarmInfo());
        llAlarmInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types are matched by substring, so any type containing one of these codes opens
                // AlarmDisplayActivity with the alarm's operator id as "userId". A type that
                // contains none of the listed codes makes the click do nothing.
                if (userInfo.getAlarmType().contains("100_3")
                        || userInfo.getAlarmType().contains("300_3")
                        || userInfo.getAlarmType().contains("400_3")
                        || userInfo.getAlarmType().contains("500_3")) {
                    Intent historyTrack = new Intent(AppDetailActivity.this, AlarmDisplayActivity.class);
                    historyTrack.putExtra("userId", userInfo.getAlarmOptId());
                    historyTrack.putExtra("alarmType", userInfo.getAlarmType());
                    historyTrack.putExtra("alarmContent", userInfo.getAlarmInfo());
                    historyTrack.putExtra("targetId", userInfo.getId());
                    historyTrack.putExtra("messageId", userInfo.getAlarmMessageId());
                    startActivity(historyTrack);
                } else if (userInfo.getAlarmType().contains("200_3")
                        || userInfo.getAlarmType().contains("210_3")) {
                    // optId holds "userId|fenceId" for fence alarms
                    String[] optId = userInfo.getAlarmOptId().split("\\|");
                    // The bar is escaped in the split because | means alternation in a regex. For
                    // example, "u7|f3" gives userId "u7" and fenceId "f3". An optId without a bar
                    // leaves optId[1] out of range.
                    Intent historyTrack = new Intent(AppDetailActivity.this, AlarmDisplayActivity.class);
                    historyTrack.putExtra("userId", optId[0]);
                    historyTrack.putExtra("fenceId", optId[1]);
                    historyTrack.putExtra("alarmType", userInfo.getAlarmType());
                    historyTrack.putExtra("alarmContent", userInfo.getAlarmInfo());
                    historyTrack.putExtra("targetId", userInfo.getId());
                    historyTrack.putExtra("messageId", userInfo.getAlarmMessageId());
                    startActivity(historyTrack);
                }
            }
        });
    }

    private void setCacheUserInfo() {
        // The header shows the real name, while the track and shortcut labels prefer the friend
        // nickname when one is set.
        setTitle(userInfo.getCName());
        // The avatar is requested at 86 dp square, and the same pixel size goes into both the
        // Utils.addLitSuffix URL suffix and resize. For example, if dp2px gives 172, both are 172
        // by 172. centerCrop plus CircleTransformation gives a round image, and the default avatar
        // covers both loading and failure.
        Picasso.with(this)
                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(userInfo.getCAvatar(), Utils.dp2px(this, 86), Utils.dp2px(this,86)))
                .resize(Utils.dp2px(this, 86), Utils.dp2px(this,86)).centerCrop()
                .transform(new CircleTransformation())
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default)
                        .noFade()
                .into(imgAvatar);
        txtLocationTime.setText(userInfo.getDRcvTime() == null ? "" : userInfo.getDRcvTime());
        // Here the cached road goes through Utils.getLocation. onLocationReceived converts its
        // road before storing it, so setLocationInfo shows the stored road as is.
        txtLocationAddr.setText(userInfo.getCRoad() == null ? "" : Utils.getLocation(userInfo.getCRoad()));
        final LatLng gcjLatLng = Utils.wgs84ToGcj02(new LatLng(userInfo.getILat(), userInfo.getILon()));
        // Coordinates that fail the outOfChina test leave the camera alone. Otherwise a load
        // listener covers a map that has not loaded yet, and the move inside the try is attempted
        // at once; any exception it throws is ignored.
        if (!Utils.outOfChina(new LatLng(userInfo.getILat(), userInfo.getILon()))) {
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
                }
            });
            try {
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
            } catch (Exception e) {
            }
        }
        txtAppContactNum.setText(userInfo.getCTel() == null ? "" : userInfo.getCTel());
        // The dial icon shows only when the number is non-empty, which is also the condition the
        // dial click handler checks.
        if (TextUtils.isEmpty(userInfo.getCTel())) {
            imgAppContactDial.setVisibility(View.GONE);
        } else {
            imgAppContactDial.setVisibility(View.VISIBLE);
        }
        txtDepict.setText(userInfo.getDepict());
        // A time-only value gets a fixed date prefix so that Utils.getStringDate receives a full
        // date-time. The "HH点mm分" pattern keeps only hour and minute, so a value at 8:30 shows as
        // 08点30分. An empty value leaves the current text in place.
        if (!TextUtils.isEmpty(userInfo.getEndtime())) {
            txtEndTime.setText(Utils.getStringDate("HH点mm分", "2000-01-01 " + userInfo.getEndtime()));
        }
        if (!TextUtils.isEmpty(userInfo.getStartTime())) {
            txtStartTime.setText(Utils.getStringDate("HH点mm分", "2000-01-01 " + userInfo.getStartTime()));
        }
        txtPost.setText(userInfo.getPost());
        txtName.setText(userInfo.getCName() == null ? "" : userInfo.getCName());
        // The user's own record gets the neutral string. For other users, gender "1" picks the
        // "him" string and any other value picks "her", null included, because "1".equals
        // tolerates null.
        if (!userInfo.getId().equals(getMyInfo().getId())) {
            if ("1".equals(userInfo.getGuaGender())) {
                txtEscort.setText(R.string.has_been_guard_him_for);
            } else {
                txtEscort.setText(R.string.has_been_guard_her_for);
            }
        } else {
            txtEscort.setText(R.string.has_been_guard_for);
        }
        // Concatenating with "" turns the count into text, so setText does not treat a number as a
        // string resource id.
        txtDay.setText("" + userInfo.getIEscortDays());
        // On the user's own profile, deleting the friend and clearing the chat do not apply, so
        // both controls are hidden.
        if (userInfo.getId().equals(getMyInfo().getId())) {
            txtFriendOp.setVisibility(View.GONE);
            rlClearChat.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        // The base class handles the click first, then the view id picks the action. Every branch
        // reads userInfo, so clicks are expected only after the cache record has arrived.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_avatar:
                Intent startImageView = new Intent(this, ImageViewActivity.class);
                if (!TextUtils.isEmpty(userInfo.getCAvatar())) {
                    startImageView.putExtra("imagePath", userInfo.getCAvatar());
                }
                startActivity(startImageView);
                overridePendingTransition(R.anim.image_activity_open, R.anim.image_activity_close);
                break;
            case R.id.rl_query_track:
                Intent track = new Intent(this, TrackMapActivity.class);
                track.putExtra("id", id);
                track.putExtra("name", TextUtils.isEmpty(userInfo.getFriendNickname()) ? userInfo.getCName() : userInfo.getFriendNickname());
                // The track screen receives the id, the nickname (or the real name when no
                // nickname is set), and the current time formatted as "yyyy-MM-dd HH:mm:ss" as
                // "date".
                track.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
                startActivity(track);
                break;
            case R.id.rl_remote_chat:
                String targetId = userInfo.getId();
                if (!TextUtils.isEmpty(targetId) && !targetId.equals(getMyInfo().getId())) {
                    if (EMChatManager.getInstance().isConnected()) {
                        Intent intent = new Intent(activity, EaseChatGroupAppActivity.class);
                        intent.putExtra("chatType", 1);
                        // The chat peer is "hxid" followed by the lower-cased user id, the same
                        // key the clear-chat branch uses. Only non-empty ids of other users
                        // qualify. If the chat manager reports no connection, loginHuanXin is
                        // called instead of opening the chat.
                        intent.putExtra("userId", "hxid" + targetId.toLowerCase());
                        startActivity(intent);
                    } else {
                        loginHuanXin();
                    }
                }
                break;
            case R.id.rl_add_shortcut:
                showInfoTwoBtnPopup(getString(R.string.pls_confirm_add_friend_shortcut_on_desktop), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        addAppShortcut();
                    }
                });
                break;
            case R.id.img_app_contact_dial:
                if (!TextUtils.isEmpty(userInfo.getCTel())) {
                    showInfoTwoBtnPopup(getString(R.string.pls_confirm_call), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            String phoneNum = "tel:" + userInfo.getCTel();
                            // After confirmation, ACTION_CALL dials directly, which needs the
                            // CALL_PHONE permission.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNum));
                            startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.img_contact_dial:
                if (!TextUtils.isEmpty(userInfo.getCFirstConTel())) {
                    showInfoTwoBtnPopup(getString(R.string.pls_confirm_call), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            String phoneNum = "tel:" + userInfo.getCFirstConTel();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNum));
                            startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.img_second_contact_dial:
                if (!TextUtils.isEmpty(userInfo.getCSecondConTel())) {
                    showInfoTwoBtnPopup(getString(R.string.pls_confirm_call), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            String phoneNum = "tel:" + userInfo.getCSecondConTel();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNum));
                            startActivity(intent);
                        }
                    });
                }
                break;
            case R.id.rl_clear_chat:
                showInfoTwoBtnPopup(getResources().getString(R.string.Whether_to_empty_all_chats), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        final String delContact = "hxid" + userInfo.getId().toLowerCase();
                        EMChatManager.getInstance().clearConversation(delContact);
                    }
                });
                break;
            case R.id.txt_friend_op:
                String s = TextUtils.isEmpty(userInfo.getFriendNickname()) ? userInfo.getCName() : userInfo.getFriendNickname();
                String hint = getString(R.string.pls_confirm_delete_friend);
                showInfoTwoBtnPopup(hint + s, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        ApiParams params = new ApiParams();
                        params.put("friendId", userInfo.getId());
                        // The friend's id is posted as "friendId", and the response state decides
                        // what follows.
                        executeRequest("friendship/deleteFriend.action", params, 0, new Response.Listener<APIResult>() {
                            @Override
                            public void onResponse(APIResult response) {
                                if (response == null) {
                                    showInfoPopup(getString(R.string.data_null), null);
                                } else if (response.state == 0 || response.state == 2) {
                                    SafeCloudApp.getmCache().deleteFriendListItem(userInfo.getId());

                                    finish();
                                } else if (response.state == 1) {
                                    // A failure is reported only when the request was sent after
                                    // the latest login, so replies to requests from before it are
                                    // ignored. Code 100 shows the re-login message, then after
                                    // 2000 ms clears the stored login, opens LoginActivity and
                                    // closes this screen.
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
                                } else {
                                    showInfoPopup(getString(R.string.data_null), null);
                                }
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 创建快捷方式
     */
    private void addAppShortcut() {
        // The launcher broadcast carries the display name (nickname first), "duplicate" set to
        // false, a StartActivity launch intent with type 1 plus the friend's id and registration
        // type, and an icon built from the avatar currently shown.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, TextUtils.isEmpty(userInfo.getFriendNickname()) ? userInfo.getCName() : userInfo.getFriendNickname());
        shortcut.putExtra("duplicate", false);
        Intent pi = new Intent(getApplicationContext(), StartActivity.class);
        pi.putExtra("type", 1);
        pi.putExtra("cFriendId", userInfo.getId());
        pi.putExtra("iRegType", userInfo.getIRegType());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, pi);
        // The cast needs imgAvatar to hold a BitmapDrawable at this moment, or it throws
        // ClassCastException. Utils.getShortCut builds the icon from that bitmap.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.getShortCut(((BitmapDrawable)imgAvatar.getDrawable()).getBitmap()));
        sendBroadcast(shortcut);
        // The confirmation is shown right after sending, because the broadcast returns no result
        // here.
        showInfoPopup(getString(R.string.have_create_shortcut), null);
    }

}
