package com.melnevan.tianshui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import cn.sharesdk.framework.ShareSDK;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.melnevan.tianshui.adapter.FriendListPopAdapter;
import com.melnevan.tianshui.adapter.GroupListPopAdapter;
import com.melnevan.tianshui.adapter.HlvAvatarAdapter;
import com.melnevan.tianshui.cache.LocationRefresher;
import com.melnevan.tianshui.location.LocationService;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.FriendListItem;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.model.GroupMemberListItem;
import com.melnevan.tianshui.model.MyLocation;
import com.melnevan.tianshui.sos.SOSService;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.ui.dragLayout.DragLayout;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.Utils;
import com.capricorn.ArcRayMenu;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.EMLog;
import com.igexin.sdk.PushManager;
import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 应用的主页面。使用高德地图做实现。
 */
public class MainActivity extends TopBannerActivity implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
        LocationSource, AMapLocationListener, SensorEventListener, AMapNaviListener,
        GeocodeSearch.OnGeocodeSearchListener {



    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 主页面收到消息后，主要为了提示未读，实际消息内容需要到chat页面查看
            String from = intent.getStringExtra("from");
            String msgId = intent.getStringExtra("msgid");
            EMMessage message = EMChatManager.getInstance().getMessage(msgId);
            // Returning here skips abortBroadcast, so the ordered broadcast goes on to the open
            // chat page. Group messages are matched by their target (the group), one-to-one
            // messages by their sender.
            if (EaseChatActivity.activityInstance != null) {
                if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                    if (message.getTo().equals(EaseChatActivity.activityInstance.getToChatUsername()))
                        return;
                } else {
                    if (from.equals(EaseChatActivity.activityInstance.getToChatUsername()))
                        return;
                }

            }
            // 中止有序广播，否则在ChatActivity页面也会调用此broadcastreceiver
            abortBroadcast();

            notifyNewMessage(message);
            setUnreadState(true);

            updateUnreadLabel();
        }
    }

    private static class LocationRefreshHandler extends Handler {

        public static final int REFRESH = 0x1;
        private int currentItem = 0;
        private WeakReference<MainActivity> weakReference;

        public LocationRefreshHandler(WeakReference<MainActivity> wk) {
            this.weakReference = wk;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The activity is held weakly. Once it has been collected, the message is dropped and
            // no refresh is queued again.
            MainActivity activity = weakReference.get();
            if (activity != null) {
                // Dropping any queued REFRESH first keeps at most one pending refresh, however
                // many times REFRESH is sent.
                if (activity.handler.hasMessages(REFRESH)) {
                    activity.handler.removeMessages(REFRESH);
                }
                switch (msg.what) {
                case REFRESH:
                    if(pageMode == MODE_GROUP/*我的群组*/){
                        new LocationRefresher().refreshLocationStatus(activity, activity.getGroupMemberIds());
                        // This reschedules itself every 60000 ms (60 s), but only in group mode.
                        // After a switch to friend mode, the loop stops at the next tick.
                        activity.handler.sendEmptyMessageDelayed(REFRESH, 60000);
                    }
                    break;
                }
            }
        }
    }

    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("MainActivity", "Service Disconnected: " + name);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            locationService = ((LocationService.MelnevanBinder) serviceBinder).getService();
            if (getMyLoginInfo() != null) {
                locationService.setUploadInterval(getMyLoginInfo().getIInterval());
            } else {
                // Used when there is no login info; otherwise the interval comes from the login
                // record.
                locationService.setUploadInterval(300);
            }
        }
    };

    /**
     * Built with a weak reference, so delayed refresh messages do not keep a finished activity
     * alive.
     */
    private LocationRefreshHandler handler = new LocationRefreshHandler(new WeakReference<>(this));

    // 消息已读回执
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting the ordered broadcast stops lower-priority receivers from handling the same
            // read receipt.
            abortBroadcast();
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                EMMessage msg = conversation.getMessage(msgid);
                // The message is marked acked unless the chat page is open on a one-to-one chat
                // with the same sender.
                if (msg != null && (EaseChatActivity.activityInstance == null
                        || msg.getChatType() != EMMessage.ChatType.Chat
                        || !from.equals(EaseChatActivity.activityInstance.getToChatUsername()))) {
                    msg.isAcked = true;
                }
            }
        }
    };

    // 透传消息
    private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            EMLog.d(activity.getClass().getSimpleName(), "收到透传消息");
            intent.getStringExtra("msgid");
            // The passed-through message and its CmdMessageBody are read from the intent extras,
            // not looked up by id.
            EMMessage message = (EMMessage) intent.getParcelableExtra("message");
            CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
            String action = cmdMsgBody.action;
            EMLog.d(activity.getClass().getSimpleName(),
                    String.format("透传消息：action:%s,message:%s", action, message.toString()));
            String st9 = getResources().getString(R.string.receive_the_passthrough);
            SafeCloudApp.toast(st9 + action);
        }
    };



    private static final int TAG = 1;
    private static final int BT_SIGN = 2;
    private static final int SCAN_SIGN = 1;
    private static final int SELECT_TAG = 3;
    private static final int LOGOUT = 4;
    public static final String DEVICE_MD5_HEADER = "melnevan://";
    public static final String GOT_NEW_LOCATION = "com.snowball.sshome.gotNewLocation";
    public static final String GROUP_INFO_RELOADED = "com.snowball.sshome.reloadGroupList";
    public static final String FRIEND_LIST_RELOADED = "com.snowball.sshome.reloadFriendList";
    public static final String RELOAD_MESSAGE_NUM = "com.snowball.sshome.reloadMessageNum";
    public static MyLocation myBaiduLocation = new MyLocation();
    public static String mBaidupush_userid;
    public static LocationService locationService;
    // 显示群成员模式
    public static final int MODE_GROUP = 0;
    // 显示好友模式
    public static final int MODE_FRIEND = 1;
    // 当前显示模式
    private static int pageMode = 0;
    // 好友模式下，当前选中的联系人
    private static String curFriendId = "";
    private static Marker curFriendMarker;
    private static List<FriendListItem> mFriendList = new ArrayList<FriendListItem>();
    private static CacheUserInfo curFriendInfo = new CacheUserInfo();
    // 群组模式下，当前选中的群组id
    private static String curGroupId = "";
    private static GroupListItem mCurGroupInfo = new GroupListItem();
    private static List<GroupMemberListItem> mGroupMemberListForHLv = new ArrayList<>();
    private static List<Marker> mMarkerList = new ArrayList<>();
    private static List<CacheUserInfo> mGroupMemberListFromCache = new ArrayList<>();
    private static List<String> curGroupMemberIds = new ArrayList<>();
    private static Marker mTagMarker;
    private FriendListPopAdapter mFriendListAdapter;
    private GroupListPopAdapter mPopAdapter;
    private HlvAvatarAdapter mHlvAvatarAdapter;

    private static final int GROUP_MEMBER = 0;

    @InjectView(R.id.arc_menu)
    ArcRayMenu arcRayMenu;
    @InjectView(R.id.dialog_bg)
    ImageView bgMenu;
    @InjectView(R.id.dl)
    DragLayout dragLayout;
    @InjectView(R.id.txt_user_name)
    TextView txtUserName;
    @InjectView(R.id.img_user_avatar)
    ImageView img_avatar;
    @InjectView(R.id.img_drawer)
    ImageView img_drawer;
    @InjectView(R.id.ll_checkin)
    LinearLayout llCheckin;
    @InjectView(R.id.ll_mp_checkin)
    LinearLayout llMpCheckin;
    @InjectView(R.id.img_locating)
    ImageView imgLocating;
    @InjectView(R.id.left_drawer)
    ListView mDrawerList;
    @InjectView(R.id.h_lv_avatar)
    HListView hListView;
    @InjectView(R.id.img_zoom_in)
    ImageView imgZoomIn;
    @InjectView(R.id.img_zoom_out)
    ImageView imgZoomOut;
    @InjectView(R.id.img_stealth)
    ImageView imgStealth;
    @InjectView(R.id.img_info)
    ImageView imgInfo;
    @InjectView(R.id.img_tag)
    ImageView imgTag;
    @InjectView(R.id.img_triangle)
    ImageView imgTriangle;
    @InjectView(R.id.img_menu)
    @Optional
    ImageView img_menu;
    @InjectView(R.id.banner_title)
    TextView txtTitle;
    @InjectView(R.id.unread_msg_number)
    ImageView unreadLabel;

    //显示群内终端二维码
    @InjectView(R.id.img_hx)
    ImageView imgHx;

    // 群组模式下标签列表显示状态
    private boolean isShowAllMarker;
    private Sensor mSensor;
    private SensorManager mSensorManager;

    private String[] mMenuTitles;
    private int[] mMenuDrawable;
    private PopupWindow mpopupGroupList;
    private PopupWindow mpopupFriendList;
    private PopupWindow mpopupMenu;
    // 当前显示群组列表or好友列表
    private boolean isOpPopup;
    private boolean isMapLoaded;
    private long exitTime;
    private HashMap<String, Bitmap> mBitmaps = new HashMap<>();
    private GeocodeSearch mGeoSearch = null;

    private LocationReceiver receiver;
    private NewMessageBroadcastReceiver msgReceiver;
    /**
     * Index n is the icon for 10·n percent, from 0 to 10, eleven entries in all.
     */
    protected int[] batterys = new int[] { R.drawable.battery_0, R.drawable.battery_10, R.drawable.battery_20,
            R.drawable.battery_30, R.drawable.battery_40, R.drawable.battery_50, R.drawable.battery_60,
            R.drawable.battery_70, R.drawable.battery_80, R.drawable.battery_90, R.drawable.battery_100 };
    // map start
    private AMap mAMap;
    private LocationManagerProxy mAMapLocationManager;

    private OnLocationChangedListener mListener;
    // end
    LatLng startMyLoc;
    //方向
    private float mAngle;
    private long lastTime = 0L;
    private final int TIME_SENSOR = 20;

    private String calculatingId;

    private static final int CALC_TIME_TO_TAG = 1;// 计算所有人到标签的时间
    private static final int CALC_ROUTE_TO_TAG = 2;// 计算所有人到标签的距离
    private static final int CALC_ROUTE_TO_MEMBER = 3;// 计算一个制定人到所有人的里程
    private static final int CALC_ROUTE_TO_FRIEND = 4;// 按照好友模式展示路径
    private int calcState = 0;
    private static final int REFRESH_MARKER = 1;
    private static final int REQUEST_ENABLE_BT = 0;

    private boolean shouldUpgrade = true;

    @InjectView(R.id.amap_view)
    MapView mMapView;

    /**
     * 账号在别处登录
     */
    public boolean isConflict = false;
    /**
     * 账号被移除
     */
    private boolean isCurrentAccountRemoved = false;

    /**
     * Returns the live static list, so callers see and share later changes.
     */
    public List<String> getGroupMemberIds() {
        return curGroupMemberIds;
    }

    @Override
    public void setTitle(String title) {
        this.txtTitle.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        this.txtTitle.setText(resId);
    }

    /**
     * This sets the static mode and the matching id before launching, so the new instance reads
     * them. Any other mode leaves the state unchanged but still starts the page.
     */
    public static void start(Activity activity, int mode, String id) {
        if (mode == MODE_GROUP) {
            pageMode = MODE_GROUP;
            curGroupId = id;
        } else if (mode == MODE_FRIEND) {
            pageMode = MODE_FRIEND;
            curFriendId = id;
        }
        L.i("mainFrom", "4");
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The content view is set before super.onCreate. Any view lookup in the base class's
        // onCreate then finds the inflated layout.
        super.setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        ShareSDK.setConnTimeout(5000);
        ShareSDK.setReadTimeout(10000);
        // 有butterknife时，这里一定调用，否则视图无法注入
        ButterKnife.inject(this);
        startService(new Intent(this, LocationService.class));
        // 启动SOS服务是必要的
        startService(new Intent(this, SOSService.class));
        startAlarm();
        // 向广播注册接收器，以获得定位通知
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.GOT_NEW_LOCATION);
        intentFilter.addAction(MainActivity.GROUP_INFO_RELOADED);
        intentFilter.addAction(MainActivity.FRIEND_LIST_RELOADED);
        intentFilter.addAction(MainActivity.RELOAD_MESSAGE_NUM);
        receiver = new LocationReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        PushManager.getInstance().initialize(this.getApplicationContext());

        if (savedInstanceState != null) {
            // On restore, shouldUpgrade defaults to false. Only a fresh start keeps the field's
            // initial true.
            pageMode = savedInstanceState.getInt("pageMode", 0);
            this.shouldUpgrade = savedInstanceState.getBoolean("shouldUpgrade", false);
        }
        // A removed account or a login elsewhere leads straight to logout. None of the page, map
        // or chat setup below runs.
        if (savedInstanceState != null && savedInstanceState.getBoolean("account_removed", false)) {
            logout();
        } else if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            logout();
        } else {
            initDragLayout();
            initDragMenu();
            initMainMenu();
            initMainPage();
            initMap(savedInstanceState);

            loginHuanXin();
            registerHxReciever();

            // 从launcher入口来的
            Bundle shortcutData = getIntent().getBundleExtra("shortcut");
            // Read after the page and map are initialised. The group branch only updates the
            // static mode and id.
            if (shortcutData != null) {
                int type = shortcutData.getInt("type");
                if (type == MODE_GROUP) {
                    pageMode = MODE_GROUP;
                    curGroupId = shortcutData.getString("groupId");
                } else if (type == MODE_FRIEND) {
                    int regType = shortcutData.getInt("iRegType");
                    String friendId = shortcutData.getString("cFriendId");
                    // Detail pages open only for contacts that Utils.isFriend accepts. regType 5
                    // goes to AppDetailActivity, all other values to DeviceDetailActivity.
                    if (Utils.isFriend(friendId)) {
                        if (regType == 5) {
                            Intent intent = new Intent(activity, AppDetailActivity.class);
                            intent.putExtra("friendId", friendId);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(activity, DeviceDetailActivity.class);
                            intent.putExtra("regType", regType);
                            intent.putExtra("friendId", friendId);
                            startActivity(intent);
                        }
                    }
                }
            }

            // The marker lists are static and outlive an earlier instance of this activity. Each
            // marker is removed from the map, then destroyed, and the list is cleared so none is
            // reused.
            for (Marker item : mMarkerList) {
                item.remove();
                item.destroy();
            }
            mMarkerList.clear();
            if (curFriendMarker != null) {
                curFriendMarker.remove();
                curFriendMarker.destroy();
                curFriendMarker = null;
            }

            // A new page starts with all markers shown.
            isShowAllMarker = true;

        }
    }

    /**
     * The drawable and title arrays are parallel. The loop index i is passed to MenuClickListener,
     * so the order sets the click index: 0 information, 1 add friend, 2 scan, 3 detail.
     */
    private void initMainMenu() {
        int[] itemDrawables = new int[] { R.drawable.icon_menu_information, R.drawable.icon_menu_add_friend,
                R.drawable.icon_menu_scan, R.drawable.icon_menu_detail };
        int[] itemTitles = new int[] { R.string.icon_menu_information, R.string.icon_menu_add_friend,
                R.string.icon_menu_scan, R.string.icon_menu_detail };

        int itemSize = itemDrawables.length;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arcRayMenu.setOpenListener(new ArcRayMenu.OpenListener() {
            @Override
            public void onClose() {
                arcRayMenu.hideText();
                bgMenu.setClickable(false);
                bgMenu.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onOpen() {
                bgMenu.setVisibility(View.VISIBLE);
                arcRayMenu.showText();
                bgMenu.setClickable(true);
            }

            @Override
            public void hideBg() {
                // The background stops taking clicks at once but stays visible for 300 ms before
                // it is hidden.
                bgMenu.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bgMenu.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        });
        // Each item gets its own inflated view with the icon and title at the same index.
        for (int i = 0; i < itemSize; i++) {
            View item = inflater.inflate(R.layout.item_arcray_menu, null);
            ImageView img = (ImageView) (item.findViewById(R.id.img));
            img.setImageResource(itemDrawables[i]);
            TextView text = (TextView) (item.findViewById(R.id.text));
            text.setText(itemTitles[i]);
            arcRayMenu.addItem(item, new MenuClickListener(i));
        }
    }

    /**
     * This removes the current tag marker, then adds a new one only when the group has a target
     * name, an address and non-zero coordinates.
     */
    private void refreshTagMarker() {
        // Only a visible tag marker is removed here. Its info window is hidden first.
        if (mTagMarker != null && mTagMarker.isVisible()) {
            if (mTagMarker.isInfoWindowShown()) {
                mTagMarker.hideInfoWindow();
            }
            mTagMarker.setVisible(false);
            mTagMarker.remove();
            mTagMarker = null;
        }
        imgTag.setVisibility(View.GONE);
        // A latitude or longitude of exactly 0.0 counts as no tag, so a point on the equator or
        // the prime meridian is not shown.
        if (!TextUtils.isEmpty(mCurGroupInfo.getTargetName()) && !TextUtils.isEmpty(mCurGroupInfo.getCTargetAddress())
                && mCurGroupInfo.getILon() != 0.0 && mCurGroupInfo.getILat() != 0.0) {
            imgTag.setVisibility(View.VISIBLE);
            Bundle object = new Bundle();
            // markerType marks this marker as the group tag, as opposed to member or friend
            // markers.
            object.putInt("markerType", CALC_TIME_TO_TAG);
            // Stored coordinates are WGS-84. AMap draws in GCJ-02, so they are converted before
            // placing the marker.
            LatLng latLng = Utils.wgs84ToGcj02(new LatLng(mCurGroupInfo.getILat(), mCurGroupInfo.getILon()));
            Drawable shape = getResources().getDrawable(R.drawable.icon_tag_in_map);
            int width = shape.getIntrinsicWidth();
            // getIntrinsicWidth/Height return -1 for drawables with no intrinsic size.
            // Bitmap.createBitmap throws on sizes of zero or less, so both are clamped to at least
            // 1.
            if (width <= 0) {
                width = 1;
            }
            int height = shape.getIntrinsicHeight();
            if (height <= 0) {
                height = 1;
            }
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            // The drawable is stretched to the full bitmap, so the icon fills the marker image
            // exactly.
            shape.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            shape.draw(canvas);

            // Anchor (0.5, 1) puts the icon's bottom centre on the tag position. The title and
            // snippet carry the name and address for the info window.
            mTagMarker = mAMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bm))
                    .title(mCurGroupInfo.getTargetName()).snippet(mCurGroupInfo.getCTargetAddress()).anchor(0.5f, 1f)
                    .position(latLng).draggable(false));
            mTagMarker.setObject(object);
        }
    }
}
