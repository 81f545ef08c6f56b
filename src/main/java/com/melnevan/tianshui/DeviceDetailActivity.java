/*
 * Builds the profile screen from a cached CacheUserInfo and keeps it current. onCreate binds
 * views, sets up the map and hides the owner-only rows. Each onResume loads the profile and asks
 * the alarm and location refreshers for this id. Their answers come back through onAlarmReceived
 * and onLocationReceived, which copy fields into userInfo and redraw only the affected panels.
 * Every tap goes through onClick and is ignored until userInfo is set. Server actions use
 * executeRequest and branch on APIResult.state: state 1 goes to handleStateOne, and null or
 * unknown states show R.string.data_null.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.android.volley.Response;
import com.easemob.chat.EMChatManager;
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A device's profile, the counterpart of AppDetailActivity for watches (extras "friendId", the
 * device id, and "regType", 1 elder, 2 child, 3 pet). It shows a fixed map preview of the last
 * position, the battery, the latest alarm or the guard days, the watch's and its contacts'
 * numbers, and offers track, chat, QR code, fences, desktop shortcut, clear chat and delete. For
 * a device of mine (Utils.isDeviceEditable) it also opens the device's settings: locating
 * interval, whitelist, its friends and groups, and remote listening, which asks the watch to
 * record (device/remoteRecording.action); the recording arrives later as a message that opens
 * RemoteAudioDetailActivity. Deleting a device of mine unbinds it.
 */
public class DeviceDetailActivity extends TopBannerActivity {

    /**
     * The map needs the activity lifecycle forwarded to it: onCreate (in initMap), onResume,
     * onPause, onDestroy and onSaveInstanceState each call the matching MapView method.
     */
    private MapView mMapView;
    private AMap mAMap;
    /**
     * Set by the map-loaded listener; until then camera moves are deferred to a listener instead
     * of applied at once.
     */
    private boolean isMapLoaded;
    private ImageView imgAvatar;
    private TextView txtName;
    private TextView txtBattery;
    private TextView txtLocationAddr;
    private TextView txtLocationTime;
    private LinearLayout llHasBeenGuardYou;
    private TextView txtEscort;
    private TextView txtDay;
    private LinearLayout llAlarmInfo;
    private TextView txtAlarmType;
    private TextView txtDeviceTel;
    private TextView txtFirstContact;
    private TextView txtSecondContact;

    /** The device's user id, from the "friendId" extra. */
    private String id;
    private int regType;
    /**
     * Null until the cache answers; onClick and both received-callbacks return early or skip their
     * work while it is null.
     */
    private CacheUserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_device_detail, R.string.h9_title_activity_device_detail);
        super.onCreate(savedInstanceState);
        id = getIntent().getStringExtra("friendId");
        // A missing extra counts as 1. Only 3 changes behaviour here (no gendered guard text); the
        // value is also passed on to the QR code screen.
        regType = getIntent().getIntExtra("regType", 1);
        mMapView = (MapView) findViewById(R.id.AMapView);
        imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        txtName = (TextView) findViewById(R.id.txt_name);
        txtBattery = (TextView) findViewById(R.id.txt_battery);
        txtLocationAddr = (TextView) findViewById(R.id.txt_location_addr);
        txtLocationTime = (TextView) findViewById(R.id.txt_location_time);
        llHasBeenGuardYou = (LinearLayout) findViewById(R.id.rl_has_been_guard_you);
        txtEscort = (TextView) findViewById(R.id.txt_escort);
        txtDay = (TextView) findViewById(R.id.txt_day);
        llAlarmInfo = (LinearLayout) findViewById(R.id.rl_alarm_info);
        txtAlarmType = (TextView) findViewById(R.id.txt_alarm_type);
        txtDeviceTel = (TextView) findViewById(R.id.txt_device_tel);
        txtFirstContact = (TextView) findViewById(R.id.txt_first_contact);
        txtSecondContact = (TextView) findViewById(R.id.txt_second_contact);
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
        // The activity itself is the click listener for all of these; onClick switches on the view
        // id.
        int[] clickable = {R.id.img_avatar, R.id.img_device_dial, R.id.img_contact_dial,
                R.id.img_second_contact_dial, R.id.rl_query_track, R.id.rl_remote_chat,
                R.id.rl_locating_frequent, R.id.rl_white_list, R.id.rl_device_friends,
                R.id.rl_device_groups, R.id.rl_device_qrcode, R.id.rl_device_fence,
                R.id.rl_remote_recording, R.id.rl_add_shortcut, R.id.rl_clear_chat, R.id.txt_friend_op};
        for (int viewId : clickable) {
            findViewById(viewId).setOnClickListener(this);
        }
        // Shown once the profile says the device is mine.
        setEditableRowsVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        showProgressPopup();
        // The profile may come from the file cache or the server; a null answer means the device
        // cannot be shown, so the screen closes.
        SafeCloudApp.getmCache().getCacheUserInfo(activity, id, 1, new FileCache.UserInfoListener<CacheUserInfo>() {
            @Override
            public void onResponse(CacheUserInfo response) {
                hideProgressPopup();
                if (response != null) {
                    userInfo = response;
                    setCacheUserInfo();
                    // Asked again now that userInfo is set: earlier answers are dropped.
                    List<String> list = new ArrayList<>();
                    list.add(id);
                    new AlarmRefresher().refreshAlarmStatus(activity, list);
                    new LocationRefresher().refreshLocationStatus(activity, list);
                } else {
                    finish();
                }
            }
        });
        // Fired at once so status requests start in parallel with the profile load; answers that
        // arrive before userInfo is set are dropped by the callbacks.
        List<String> list = new ArrayList<>();
        list.add(id);
        new AlarmRefresher().refreshAlarmStatus(activity, list, 1);
        new LocationRefresher().refreshLocationStatus(activity, list);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /** A fixed preview: no zoom controls or gestures; first centred on my own last location. */
    private void initMap(Bundle savedInstanceState) {
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                isMapLoaded = true;
                // A first view only: setLocationInfo may replace this listener before the map
                // loads, so the device position wins over my own.
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
            }
        });
        UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setAllGesturesEnabled(false);
    }

    @Override
    protected void onLocationReceived(List<ActiveTrackItem> locationInfo) {
        super.onLocationReceived(locationInfo);
        // Only the first item is checked, and only if it is for this device and has a receive
        // time; anything else leaves the shown position untouched.
        if (userInfo != null && locationInfo.size() > 0) {
            ActiveTrackItem item = locationInfo.get(0);
            if (item.getId().equals(userInfo.getId()) && !TextUtils.isEmpty(item.getDRcvTime())) {
                userInfo.setILon(item.getILon());
                userInfo.setILat(item.getILat());
                userInfo.setIBattery(item.getIBattery());
                // The road is normalised with Utils.getLocation before storing, the same way
                // setCacheUserInfo treats the cached value.
                userInfo.setCRoad(Utils.getLocation(item.getCRoad()));
                userInfo.setDRcvTime(item.getDRcvTime());
                setLocationInfo(userInfo.getCRoad());
            }
        }
    }

    @Override
    protected void onAlarmReceived(List<ALARM_INFO> alarmInfo) {
        super.onAlarmReceived(alarmInfo);
        if (userInfo == null) {
            return;
        }
        // The alarm panel appears only for a non-empty alarm type aimed at this device. An empty
        // list, another device's alarm or an empty type all fall back to the guard-days panel.
        if (alarmInfo.size() > 0 && alarmInfo.get(0).getUserId().equals(userInfo.getId())
                && !TextUtils.isEmpty(alarmInfo.get(0).getAlarmType())) {
            ALARM_INFO item = alarmInfo.get(0);
            userInfo.setAlarmType(item.getAlarmType());
            userInfo.setAlarmInfo(item.getInfo());
            userInfo.setAlarmMessageId(item.getMessageId());
            userInfo.setAlarmOptId(item.getOptId());
            setAlarmInfo();
        } else {
            llHasBeenGuardYou.setVisibility(View.VISIBLE);
            llAlarmInfo.setVisibility(View.GONE);
        }
    }

    /** Positions arrive as WGS-84; the map camera takes GCJ-02, moved only inside China. */
    private void setLocationInfo(String road) {
        // Text and battery update even when the position is outside China; only the camera move is
        // skipped there.
        txtLocationTime.setText(userInfo.getDRcvTime() == null ? "" : userInfo.getDRcvTime());
        txtLocationAddr.setText(road == null ? "" : road);
        txtBattery.setText(getString(R.string.h9_device_battery, userInfo.getIBattery()));
        LatLng wgsLatLng = new LatLng(userInfo.getILat(), userInfo.getILon());
        if (Utils.outOfChina(wgsLatLng)) {
            return;
        }
        final LatLng gcjLatLng = Utils.wgs84ToGcj02(wgsLatLng);
        // When the map is not loaded yet, this listener replaces the earlier one, so the camera
        // lands on the device rather than on my last location.
        if (isMapLoaded) {
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18));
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

    /** The alarm panel replaces the guard days; a tap shows the alarm on the map. */
    private void setAlarmInfo() {
        llHasBeenGuardYou.setVisibility(View.GONE);
        llAlarmInfo.setVisibility(View.VISIBLE);
        txtAlarmType.setText(userInfo.getAlarmInfo());
        llAlarmInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String alarmType = userInfo.getAlarmType();
                Intent intent = new Intent(DeviceDetailActivity.this, AlarmDisplayActivity.class);
                // The alarm type picks the target. Types containing 100_3, 300_3, 400_3 or 500_3
                // pass optId whole as the user. Types containing 200_3 or 210_3 split optId, so
                // "u1|f9" gives userId "u1" and fenceId "f9".
                if (alarmType.contains("100_3") || alarmType.contains("300_3")
                        || alarmType.contains("400_3") || alarmType.contains("500_3")) {
                    intent.putExtra("userId", userInfo.getAlarmOptId());
                } else if (alarmType.contains("200_3") || alarmType.contains("210_3")) {
                    // optId holds "userId|fenceId" for fence alarms
                    String[] optId = userInfo.getAlarmOptId().split("\\|");
                    intent.putExtra("userId", optId[0]);
                    intent.putExtra("fenceId", optId[1]);
                } else {
                    // Any other alarm type opens nothing; the panel stays as shown.
                    return;
                }
                intent.putExtra("alarmType", alarmType);
                intent.putExtra("alarmContent", userInfo.getAlarmInfo());
                intent.putExtra("targetId", userInfo.getId());
                intent.putExtra("messageId", userInfo.getAlarmMessageId());
                startActivity(intent);
            }
        });
    }

    private void setCacheUserInfo() {
        setTitle(getDisplayName());
        // The avatar URL asks for an 86dp square thumbnail via the size suffix, then Picasso crops
        // it to a circle; the default avatar covers loading and failure.
        Picasso.with(this)
                .load(HomeClient.getImageUrl() + Utils.addLitSuffix(userInfo.getCAvatar(), Utils.dp2px(this, 86), Utils.dp2px(this, 86)))
                .resize(Utils.dp2px(this, 86), Utils.dp2px(this, 86)).centerCrop()
                .transform(new CircleTransformation())
                .placeholder(R.drawable.avatar_default)
                .error(R.drawable.avatar_default)
                .noFade()
                .into(imgAvatar);
        txtName.setText(userInfo.getCName() == null ? "" : userInfo.getCName());
        setLocationInfo(Utils.getLocation(userInfo.getCRoad()));
        setTel(txtDeviceTel, R.id.img_device_dial, userInfo.getCTel());
        setTel(txtFirstContact, R.id.img_contact_dial, userInfo.getCFirstConTel());
        setTel(txtSecondContact, R.id.img_second_contact_dial, userInfo.getCSecondConTel());
        // Pets have no gender; a watch with guaGender "1" is a "him".
        if (regType == 3 || TextUtils.isEmpty(userInfo.getGuaGender())) {
            txtEscort.setText(R.string.has_been_guard_for);
        } else if (userInfo.getGuaGender().equals("1")) {
            txtEscort.setText(R.string.has_been_guard_him_for);
        } else {
            txtEscort.setText(R.string.has_been_guard_her_for);
        }
        // The escort-day count is an int, shown as its decimal text.
        txtDay.setText("" + userInfo.getIEscortDays());
        // The owner-only rows show or hide on each profile load, because the ownership check can
        // change between visits.
        setEditableRowsVisible(Utils.isDeviceEditable(id));
    }

    private void setTel(TextView txtTel, int dialId, String tel) {
        txtTel.setText(tel == null ? "" : tel);
        // The dial icon is hidden when there is no number, so its tap cannot reach call with an
        // empty number.
        findViewById(dialId).setVisibility(TextUtils.isEmpty(tel) ? View.GONE : View.VISIBLE);
    }

    /** The settings of a device of mine: interval, whitelist, its friends and groups, listening. */
    private void setEditableRowsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        findViewById(R.id.rl_locating_frequent).setVisibility(visibility);
        findViewById(R.id.rl_white_list).setVisibility(visibility);
        findViewById(R.id.rl_device_friends).setVisibility(visibility);
        findViewById(R.id.rl_device_groups).setVisibility(visibility);
        findViewById(R.id.rl_remote_recording).setVisibility(visibility);
    }

    /** The friend nickname wins over the registered name whenever it is set. */
    private String getDisplayName() {
        return TextUtils.isEmpty(userInfo.getFriendNickname()) ? userInfo.getCName() : userInfo.getFriendNickname();
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first, including clicks on its own banner.
        super.onClick(v);
        // Every action needs the profile.
        if (userInfo == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.img_avatar:
                Intent startImageView = new Intent(this, ImageViewActivity.class);
                if (!TextUtils.isEmpty(userInfo.getCAvatar())) {
                    startImageView.putExtra("imagePath", userInfo.getCAvatar());
                }
                startActivity(startImageView);
                overridePendingTransition(R.anim.image_activity_open, R.anim.image_activity_close);
                break;
            case R.id.img_device_dial:
                call(userInfo.getCTel());
                break;
            case R.id.img_contact_dial:
                call(userInfo.getCFirstConTel());
                break;
            case R.id.img_second_contact_dial:
                call(userInfo.getCSecondConTel());
                break;
            case R.id.rl_query_track:
                Intent track = new Intent(this, TrackMapActivity.class);
                track.putExtra("id", id);
                track.putExtra("name", getDisplayName());
                // The track screen gets the current time as "yyyy-MM-dd HH:mm:ss".
                track.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
                startActivity(track);
                break;
            case R.id.rl_remote_chat:
                // Chat needs a live chat-server connection. Without one, this tap only logs in,
                // and the user taps again to open the chat.
                if (EMChatManager.getInstance().isConnected()) {
                    Intent chat = new Intent(activity, EaseChatDeviceActivity.class);
                    chat.putExtra("chatType", 1);
                    // The chat id is "hxid" plus the lower-cased device id; clearing the chat uses
                    // the same form.
                    chat.putExtra("userId", "hxid" + id.toLowerCase());
                    startActivity(chat);
                } else {
                    loginHuanXin();
                }
                break;
            case R.id.rl_locating_frequent:
                startActivity(new Intent(activity, ChooseLocatingFrequent.class)
                        .putExtra("id", id)
                        .putExtra("cTel", userInfo.getCTel()));
                break;
            case R.id.rl_white_list:
                startActivity(new Intent(activity, DeviceWhiteListActivity.class).putExtra("id", id));
                break;
            case R.id.rl_device_friends:
                startActivity(new Intent(activity, DeviceFriendListActivity.class).putExtra("id", id));
                break;
            case R.id.rl_device_groups:
                startActivity(new Intent(activity, DeviceGroupListActivity.class).putExtra("id", id));
                break;
            case R.id.rl_device_qrcode:
                startActivity(new Intent(activity, DeviceQRCodeActivity.class)
                        .putExtra("id", id)
                        .putExtra("avatar", userInfo.getCAvatar())
                        .putExtra("name", getDisplayName())
                        .putExtra("gender", userInfo.getGuaGender() == null ? "" : userInfo.getGuaGender())
                        .putExtra("regType", regType));
                break;
            case R.id.rl_device_fence:
                // Swipe rename and delete ("1") only on a device of mine.
                startActivity(new Intent(activity, SmartFenceListActivity.class)
                        .putExtra("id", id)
                        .putExtra("viewType", Utils.isDeviceEditable(id) ? "1" : "0"));
                break;
            case R.id.rl_remote_recording:
                // Remote listening, shortcut, clear chat and delete each ask for confirmation
                // first, and run only from the confirm button.
                showInfoTwoBtnPopup(getString(R.string.h9_pls_confirm_remote_recording), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        remoteRecording();
                    }
                });
                break;
            case R.id.rl_add_shortcut:
                showInfoTwoBtnPopup(getString(R.string.pls_confirm_add_friend_shortcut_on_desktop), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        addDeviceShortcut();
                    }
                });
                break;
            case R.id.rl_clear_chat:
                showInfoTwoBtnPopup(getString(R.string.Whether_to_empty_all_chats), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        EMChatManager.getInstance().clearConversation("hxid" + id.toLowerCase());
                    }
                });
                break;
            case R.id.txt_friend_op:
                // Deleting a device of mine unbinds it.
                String hint = getString(Utils.isDeviceEditable(id)
                        ? R.string.pls_confirm_unbind_your_device : R.string.pls_confirm_delete_friend);
                showInfoTwoBtnPopup(hint + getDisplayName(), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideInfoTwoBtnPopup();
                        deleteDevice();
                    }
                });
                break;
            default:
                break;
        }
    }

    private void call(final String tel) {
        // No popup is shown at all for an empty number.
        if (TextUtils.isEmpty(tel)) {
            return;
        }
        showInfoTwoBtnPopup(getString(R.string.pls_confirm_call), null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoTwoBtnPopup();
                // ACTION_CALL places the call without a further dialer prompt; the confirmation
                // above is the only step before it.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
            }
        });
    }

    /** Asks the watch to record; the recording comes back as a message. */
    private void remoteRecording() {
        // State 2 means the request was sent: it shows the server message, or the default text if
        // empty. State 0 shows the server message as an error popup.
        executeRequest(HomeClient.REMOTE_RECORDING, new ApiParams().with("id", id), CacheType.NO_CACHE, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 2) {
                    SafeCloudApp.toast(TextUtils.isEmpty(response.message)
                            ? getString(R.string.h9_remote_recording_sent) : response.message);
                } else if (response.state == 0) {
                    showInfoPopup(response.message, null);
                } else if (response.state == 1) {
                    handleStateOne(response);
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });
    }

    /** The device leaves my friends (for a device of mine: it is unbound); state 0 or 2 is done. */
    private void deleteDevice() {
        ApiParams params = new ApiParams();
        params.put("friendId", id);
        // Unlike remoteRecording, both state 0 and state 2 count as done here.
        executeRequest("friendship/deleteFriend.action", params, CacheType.NO_CACHE, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult response) {
                if (response == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else if (response.state == 0 || response.state == 2) {
                    // The friend is dropped from the cached list before closing, so screens
                    // reading the cache no longer show it.
                    SafeCloudApp.getmCache().deleteFriendListItem(id);
                    finish();
                } else if (response.state == 1) {
                    handleStateOne(response);
                } else {
                    showInfoPopup(getString(R.string.data_null), null);
                }
            }
        });
    }

    /** A launcher icon that opens StartActivity with type 1 and this device, as for a friend. */
    private void addDeviceShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getDisplayName());
        // "duplicate" false asks the launcher not to add a second identical icon.
        shortcut.putExtra("duplicate", false);
        Intent pi = new Intent(getApplicationContext(), StartActivity.class);
        pi.putExtra("type", 1);
        pi.putExtra("cFriendId", userInfo.getId());
        pi.putExtra("iRegType", userInfo.getIRegType());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, pi);
        // The icon is taken from the avatar bitmap currently shown, so it is whatever Picasso last
        // drew (the default avatar if the image did not load).
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, Utils.getShortCut(((BitmapDrawable) imgAvatar.getDrawable()).getBitmap()));
        sendBroadcast(shortcut);
        showInfoPopup(getString(R.string.have_create_shortcut), null);
    }
}
