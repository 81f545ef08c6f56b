/*
 * Runs the main map screen. It shows either the current group's members, with a target tag, or a
 * single friend's last fix, and the static pageMode chooses between the two. Group data flows in
 * this order: resume(0) refreshes the cached group list, initGroupList picks mCurGroupInfo,
 * refreshTagMarker draws the tag, and loadGroupMember rebuilds curGroupMemberIds and the avatar
 * strip before starting LocationRefreshHandler's refresh loop. The onLocationReceived and
 * onAlarmReceived overrides feed resort, displayMarkerOnMap, showOnMap and the alarm updaters,
 * which keep per-marker data in the Bundle stored on each marker; getInfoWindow later reads that
 * Bundle to build the bubble. All route requests go through one AMapNavi instance, and the int
 * calcState records which request is pending so onCalculateRouteSuccess knows how to use the
 * result. Member, marker and selection state is static and outlives each instance;
 * clearDisplayInfor and clearLoginInfo reset it.
 */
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
import android.app.AlarmManager;
import android.app.PendingIntent;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.navi.AMapNavi;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.easemob.chat.EMGroupManager;
import it.sephiroth.android.library.widget.AdapterView;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import com.alibaba.fastjson.JSON;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.ui.CircleTransformation;
import com.easemob.EMCallBack;
import com.squareup.picasso.Picasso;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melnevan.tianshui.adapter.DrawerListViewAdapter;
import com.melnevan.tianshui.cache.CacheInitializer;
import com.melnevan.tianshui.http.ApiParams;
import com.melnevan.tianshui.model.APIResult;
import com.melnevan.tianshui.model.MelnevanScanResult;
import com.melnevan.tianshui.model.UnreadMessage;
import com.melnevan.tianshui.model.VersionResponse;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewHelper;
import java.util.Map;
import org.apache.http.Header;
import com.amap.api.navi.model.NaviLatLng;
import java.util.Date;
import android.hardware.SensorEvent;
import android.location.Location;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melnevan.tianshui.utils.AMapUtil;
import android.graphics.drawable.PaintDrawable;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.melnevan.tianshui.model.TokenId;
import com.melnevan.tianshui.cache.AlarmRefresher;
import com.melnevan.tianshui.model.ALARM_INFO;
import com.melnevan.tianshui.model.ActiveTrackItem;
import com.melnevan.tianshui.model.CacheGroupMemberListItem;
import com.melnevan.tianshui.utils.RcvTimeComparator;
import java.util.Arrays;
import com.melnevan.tianshui.R;
import com.melnevan.tianshui.ui.AvatarTransformer;
import com.melnevan.tianshui.ui.GetMarkerIcon;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import com.easemob.chat.EMChat;
import com.easemob.chatuidemo.domain.User;
import com.easemob.util.HanziToPinyin;

/**
 * 应用的主页面。使用高德地图做实现。
 *
 * Main map screen. pageMode 0 shows the current group (curGroupId, mCurGroupInfo, tag and member
 * markers); any other value shows the current friend (curFriendId, curFriendInfo). onResume
 * handles only 0 and 1.
 *
 * Map screen that tracks a current group and a current friend, hosts the drawer menu, and handles
 * scan, target and logout results.
 *
 * Map screen that shows either the selected group's members (pageMode 0) or a single friend. It
 * reacts to location and alarm pushes. The member, marker and selection state is static, so it
 * outlives any one instance of this activity.
 */
public class MainActivity extends TopBannerActivity implements AMap.InfoWindowAdapter, AMap.OnMarkerClickListener,
        LocationSource, AMapLocationListener, SensorEventListener, AMapNaviListener,
        GeocodeSearch.OnGeocodeSearchListener {

    /**
     * Bound in onStart and unbound in onStop. On connect it stores the service in the static
     * locationService field and sets the upload interval: the login info's interval, or 300 when
     * nobody is logged in.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i("MainActivity", "Service Disconnected: " + name);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The cast requires the binder to be LocationService.MelnevanBinder. The field is
            // static and onServiceDisconnected only logs, so the reference stays set after an
            // unbind.
            locationService = ((LocationService.MelnevanBinder) serviceBinder).getService();
            if (getMyLoginInfo() != null) {
                locationService.setUploadInterval(getMyLoginInfo().getIInterval());
            } else {
                // 300 is the same period in seconds as the 5 * 60 * 1000L milliseconds that
                // startAlarm uses when there is no login info. startAlarm multiplies
                // getIInterval() by 1000, so the interval value is in seconds.
                locationService.setUploadInterval(300);
            }
        }
    };

    /**
     * The handler reaches the activity only through a WeakReference. A delayed REFRESH message
     * still in the queue therefore does not pin a finished activity, and the static nested class
     * adds no hidden outer reference.
     */
    private LocationRefreshHandler handler = new LocationRefreshHandler(new WeakReference<>(this));

    // 消息已读回执
    private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Consumes the ordered broadcast so receivers registered at a lower priority never see
            // it. registerHxReciever registers this receiver with priority 3.
            abortBroadcast();
            String msgid = intent.getStringExtra("msgid");
            String from = intent.getStringExtra("from");
            EMConversation conversation = EMChatManager.getInstance().getConversation(from);
            if (conversation != null) {
                EMMessage msg = conversation.getMessage(msgid);
                // The message is marked acked unless a chat screen is open on this same one-to-one
                // conversation. Example: an ack from user A while EaseChatActivity shows A in Chat
                // type leaves isAcked alone. The same ack for a group message, or while no chat
                // screen exists, sets it.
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
            // Also aborts the ordered broadcast. The rest only reads the command action and shows
            // it after a resource prefix.
            abortBroadcast();
            EMLog.d(activity.getClass().getSimpleName(), "收到透传消息");
            intent.getStringExtra("msgid");
            // The cast requires the extra to be an EMMessage whose body is a CmdMessageBody; any
            // other body type fails at the cast below.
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
    /**
     * SCAN_SIGN and SELECT_TAG have the same values as the request codes 1 and 3 passed to
     * startActivityForResult for the scanner and PickAddrActivity, and LOGOUT equals request code
     * 4 for MenuActivity. onActivityResult switches on the literal numbers, so a new value here
     * must also change there.
     */
    private static final int SCAN_SIGN = 1;
    private static final int SELECT_TAG = 3;
    private static final int LOGOUT = 4;
    public static final String DEVICE_MD5_HEADER = "melnevan://";
    /**
     * LocationReceiver checks these actions by comparing against identical string literals, not
     * these constants. Renaming an action therefore needs the same change in both places.
     */
    public static final String GOT_NEW_LOCATION = "com.snowball.sshome.gotNewLocation";
    public static final String GROUP_INFO_RELOADED = "com.snowball.sshome.reloadGroupList";
    public static final String FRIEND_LIST_RELOADED = "com.snowball.sshome.reloadFriendList";
    public static final String RELOAD_MESSAGE_NUM = "com.snowball.sshome.reloadMessageNum";
    /**
     * Static holder that LocationReceiver overwrites from each GOT_NEW_LOCATION broadcast:
     * bearing, radius, latitude and longitude.
     */
    public static MyLocation myBaiduLocation = new MyLocation();
    public static String mBaidupush_userid;
    /**
     * Null until the first bind in onStart completes. Because it is static, every instance of this
     * activity sees the last service that connected.
     */
    public static LocationService locationService;
    // 显示群成员模式
    public static final int MODE_GROUP = 0;
    // 显示好友模式
    public static final int MODE_FRIEND = 1;
    // 当前显示模式
    private static int pageMode = 0;
    // 好友模式下，当前选中的联系人
    private static String curFriendId = "";
    /**
     * The one marker used in friend mode. It is removed whenever the friend, the mode or the
     * friend list changes, and showOnMap creates it again from the next location.
     */
    private static Marker curFriendMarker;
    // Picasso holds its targets weakly; each marker's icon target is kept here by its id.
    private final Map<String, GetMarkerIcon> markerIconTargets = new HashMap<String, GetMarkerIcon>();
    /**
     * Backing list for the friend popup. initFriendList refills it in place rather than replacing
     * it, so an adapter built on this object in showFriendList keeps seeing current data.
     */
    private static List<FriendListItem> mFriendList = new ArrayList<FriendListItem>();
    /**
     * Details of the selected friend. It starts blank and is replaced by the cache callback in
     * initFriendList or showFriendList; clearLoginInfo resets it to a blank object.
     */
    private static CacheUserInfo curFriendInfo = new CacheUserInfo();
    //分组列表
    // 群组模式下，当前选中的群组id
    private static String curGroupId = "";
    /**
     * Initialised to a blank item. initGroupList replaces it, and clearLoginInfo sets it to null,
     * so group code that reads it after a logout needs initGroupList to run first.
     */
    private static GroupListItem mCurGroupInfo = new GroupListItem();
    /**
     * Data of the horizontal avatar strip. Index 0 holds an empty head item, which the strip
     * handlers treat as group chat and show-all. Members follow, and an empty tail item may come
     * last; its empty id makes a tap open member management.
     */
    private static List<GroupMemberListItem> mGroupMemberListForHLv = new ArrayList<>();
    /**
     * Member markers for group mode. Each marker's object is a Bundle with "markerType" 0, "id"
     * and the display fields that the bubble renderers and alarm updaters read and write.
     */
    private static List<Marker> mMarkerList = new ArrayList<>();
	/**
	 * Searched by id when the add button in a bubble is tapped.
	 */
	// 群成员缓存列表
    private static List<CacheUserInfo> mGroupMemberListFromCache = new ArrayList<>();
    /**
     * Ids of the current group's members. loadGroupMember fills it from the cached member list and
     * displayOnHlv rebuilds it from the detail list. displayMarkerOnMap removes the marker of any
     * id that is not in it.
     */
    private static List<String> curGroupMemberIds = new ArrayList<>();
    /**
     * Target marker of the current group. Its Bundle carries markerType 1 (CALC_TIME_TO_TAG),
     * which getInfoWindow and onMarkerClick use to tell it apart from member markers.
     */
    private static Marker mTagMarker;
    private FriendListPopAdapter mFriendListAdapter;
    private GroupListPopAdapter mPopAdapter;
    private HlvAvatarAdapter mHlvAvatarAdapter;

    private static final int GROUP_MEMBER = 0;

    /**
     * ButterKnife.inject in onCreate fills the annotated views below. They are null before that
     * call and for any instance that logs out in onCreate before injection runs.
     */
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
    //抽屉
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
    //H滑动列表
    @InjectView(R.id.h_lv_avatar)
    HListView hListView;
    @InjectView(R.id.img_zoom_in)
    ImageView imgZoomIn;
    @InjectView(R.id.img_zoom_out)
    ImageView imgZoomOut;
    @InjectView(R.id.img_stealth)
    ImageView imgStealth;
    //主页面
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

	// 环信
    //显示群内终端二维码
    @InjectView(R.id.img_hx)
    ImageView imgHx;

    // 群组模式下标签列表显示状态
    private boolean isShowAllMarker;
    //传感器
    private Sensor mSensor;
    private SensorManager mSensorManager;

    private String[] mMenuTitles;
    private int[] mMenuDrawable;
    private PopupWindow mpopupGroupList;
    private PopupWindow mpopupFriendList;
    private PopupWindow mpopupMenu;
    // 当前显示群组列表or好友列表
    private boolean isOpPopup;
    /**
     * Set to true by the map-loaded callbacks. Camera actions check it and either do nothing or
     * install their own OnMapLoadedListener that sets it and moves the camera later.
     */
    private boolean isMapLoaded;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. onKeyUp compares the
     * next press against it.
     */
    private long exitTime;
    private HashMap<String, Bitmap> mBitmaps = new HashMap<>();
    //地址转换
    private GeocodeSearch mGeoSearch = null;

    private LocationReceiver receiver;
    private NewMessageBroadcastReceiver msgReceiver;
    /**
     * Eleven icons chosen as battery / 10, so values 0–9 map to index 0, 73 to index 7 and 100 to
     * index 10. A value below 0 or above 109 gives an index outside the array.
     */
    protected int[] batterys = new int[] { R.drawable.battery_0, R.drawable.battery_10, R.drawable.battery_20,
            R.drawable.battery_30, R.drawable.battery_40, R.drawable.battery_50, R.drawable.battery_60,
            R.drawable.battery_70, R.drawable.battery_80, R.drawable.battery_90, R.drawable.battery_100 };
	// 地图
    // map start
    private AMap mAMap;
    /**
     * Created on first use in activate. deactivate, which onPause calls, destroys it and sets it
     * back to null.
     */
    private LocationManagerProxy mAMapLocationManager;

    /**
     * Listener handed over by the map in activate. It is null between deactivate and the next
     * activate, and onLocationChanged tests it before forwarding a fix.
     */
    private OnLocationChangedListener mListener;
    // end
    LatLng startMyLoc;
    //方向
    private float mAngle;
    /**
     * Time of the last orientation change applied to the map. onSensorChanged uses it to handle at
     * most one change every 20 ms.
     */
    private long lastTime = 0L;
    private final int TIME_SENSOR = 20;

    /**
     * Id of the member whose drive time to the tag is being calculated under calcState 1.
     * onCalculateRouteSuccess writes the result into every marker whose bundle id equals it.
     */
    private String calculatingId;

    private static final int CALC_TIME_TO_TAG = 1;// 计算所有人到标签的时间
    private static final int CALC_ROUTE_TO_TAG = 2;// 计算所有人到标签的距离
    private static final int CALC_ROUTE_TO_MEMBER = 3;// 计算一个制定人到所有人的里程
    private static final int CALC_ROUTE_TO_FRIEND = 4;// 按照好友模式展示路径
    /**
     * 0 means no route request is pending. Every navi button refuses to start a request unless it
     * is 0. The values 1 to 4 match the CALC_* constants, but the code writes them as literals.
     */
    private int calcState = 0;
    private static final int REFRESH_MARKER = 1;
    private static final int REQUEST_ENABLE_BT = 0;

    /**
     * True on a fresh start, so the first onResume runs versionCodeCheck once and then clears it.
     * A recreated activity restores it from saved state with false as the default.
     */
    private boolean shouldUpgrade = true;

    //地图相关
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
     * Returns the live static list, not a copy. LocationRefreshHandler passes it straight to
     * LocationRefresher, so later changes to the list are visible there as well.
     */
    public List<String> getGroupMemberIds() {
        return curGroupMemberIds;
    }

    /**
     * Writes to the banner's title view instead of the window title; both overloads do this.
     */
    @Override
    public void setTitle(String title) {
        this.txtTitle.setText(title);
    }

    @Override
    public void setTitle(int resId) {
        this.txtTitle.setText(resId);
    }

    /**
     * Sets the static mode and id before starting the activity, and onResume of the started screen
     * reads them. Group mode changes only curGroupId and friend mode only curFriendId, so the
     * other id keeps its old value. Any other mode value leaves both unchanged.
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

        // The layout is set before the base onCreate runs, and ButterKnife.inject below needs it
        // in place. Keep both calls ahead of any code that touches views.
        super.setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        ShareSDK.initSDK(this);
        // Timeouts in milliseconds: 5000 to connect and 10000 to read.
        ShareSDK.setConnTimeout(5000);
        ShareSDK.setReadTimeout(10000);
        // 有butterknife时，这里一定调用，否则视图无法注入
        ButterKnife.inject(this);
        // The service is started as well as bound, so it keeps running after onStop unbinds it.
        // The SOS service below is only started.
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
        // Registered with the local broadcast manager and removed only in onDestroy, so
        // LocationReceiver keeps handling reloads while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        PushManager.getInstance().initialize(this.getApplicationContext());

        // Restores the mode and the upgrade flag. The static pageMode usually still holds the
        // value, but after the process is killed statics return to their initial values and this
        // read brings the mode back.
        if (savedInstanceState != null) {
            pageMode = savedInstanceState.getInt("pageMode", 0);
            this.shouldUpgrade = savedInstanceState.getBoolean("shouldUpgrade", false);
        }
        // A saved account-removed or conflict flag logs out at once. None of the view, map or chat
        // setup in the else branch runs for such an instance, and onResume returns early because
        // logout has called finish().
        if (savedInstanceState != null && savedInstanceState.getBoolean("account_removed", false)) {
            logout();
        } else if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false)) {
            logout();
        } else {
            // Order matters. initMainPage puts the head and tail items into the avatar list before
            // any member data arrives, and initMap creates mAMap, which onResume and the marker
            // code use.
            initDragLayout();
            initDragMenu();
            initMainMenu();
            initMainPage();
            initMap(savedInstanceState);

            loginHuanXin();
            registerHxReciever();

            // 从launcher入口来的
            Bundle shortcutData = getIntent().getBundleExtra("shortcut");
            // A launcher shortcut can preselect a group, or open a friend's detail page: regType 5
            // goes to AppDetailActivity and any other regType to DeviceDetailActivity. The friend
            // branch leaves pageMode and curFriendId unchanged, and an id not in the friend list
            // does nothing.
            if (shortcutData != null) {
                int type = shortcutData.getInt("type");
                if (type == MODE_GROUP) {
                    pageMode = MODE_GROUP;
                    curGroupId = shortcutData.getString("groupId");
                } else if (type == MODE_FRIEND) {
                    int regType = shortcutData.getInt("iRegType");
                    String friendId = shortcutData.getString("cFriendId");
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

            // The marker lists are static and may still hold markers from a previous instance's
            // map. They are removed here so displayMarkerOnMap starts from an empty list on this
            // map.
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

            // The first location update after creation fits the camera to all markers;
            // onLocationReceived then clears this flag.
            isShowAllMarker = true;

        }
    }

    private void initMainMenu() {
        // Icons and titles pair up by index, and MenuClickListener receives the same index.
        // Reordering these arrays changes which screen each arc item opens.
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
                // Clicks on the background are blocked at once, but the view is hidden only after
                // 300 ms, the same delay MenuClickListener waits before opening a screen.
                bgMenu.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bgMenu.setVisibility(View.INVISIBLE);
                    }
                }, 300);
            }
        });
        for (int i = 0; i < itemSize; i++) {
            // Each arc item is inflated without a parent and handed to the menu with a listener
            // that remembers its index.
            View item = inflater.inflate(R.layout.item_arcray_menu, null);
            ImageView img = (ImageView) (item.findViewById(R.id.img));
            img.setImageResource(itemDrawables[i]);
            TextView text = (TextView) (item.findViewById(R.id.text));
            text.setText(itemTitles[i]);
            arcRayMenu.addItem(item, new MenuClickListener(i));
        }
    }

    private void refreshTagMarker() {
        // Only a visible tag marker is removed here; a hidden one keeps its reference and stays on
        // the map.
        if (mTagMarker != null && mTagMarker.isVisible()) {
            if (mTagMarker.isInfoWindowShown()) {
                mTagMarker.hideInfoWindow();
            }
            mTagMarker.setVisible(false);
            mTagMarker.remove();
            mTagMarker = null;
        }
        imgTag.setVisibility(View.GONE);
        // A tag is drawn only when the name, the address and both coordinates are set. A
        // coordinate of exactly 0.0 counts as unset, so a target at latitude 0 or longitude 0
        // shows no tag.
        if (!TextUtils.isEmpty(mCurGroupInfo.getTargetName()) && !TextUtils.isEmpty(mCurGroupInfo.getCTargetAddress())
                && mCurGroupInfo.getILon() != 0.0 && mCurGroupInfo.getILat() != 0.0) {
            imgTag.setVisibility(View.VISIBLE);
            Bundle object = new Bundle();
            object.putInt("markerType", CALC_TIME_TO_TAG);
            // Group target coordinates are stored in WGS-84 and converted to GCJ-02 for the map.
            // onActivityResult case 3 converts picked points the other way before saving them.
            LatLng latLng = Utils.wgs84ToGcj02(new LatLng(mCurGroupInfo.getILat(), mCurGroupInfo.getILon()));
            Drawable shape = getResources().getDrawable(R.drawable.icon_tag_in_map);
            // An intrinsic size of 0 or less, which a drawable without a fixed size reports, is
            // raised to 1 because Bitmap.createBitmap rejects zero or negative sizes.
            int width = shape.getIntrinsicWidth();
            if (width <= 0) {
                width = 1;
            }
            int height = shape.getIntrinsicHeight();
            if (height <= 0) {
                height = 1;
            }
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            shape.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            shape.draw(canvas);

            // An anchor of (0.5, 1) places the bottom centre of the pin on the coordinate.
            mTagMarker = mAMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bm))
                    .title(mCurGroupInfo.getTargetName()).snippet(mCurGroupInfo.getCTargetAddress()).anchor(0.5f, 1f)
                    .position(latLng).draggable(false));
            // The bundle's markerType 1 is how getInfoWindow and onMarkerClick recognise this
            // marker as the tag.
            mTagMarker.setObject(object);
        }
    }

    /**
     * Chooses the group to show from the cached list. With an empty cache it removes all member
     * markers and hides the group controls; otherwise it settles curGroupId and the title.
     */
    private void initGroupList() {
        calcState = 0;
        // Reset first, so a group shown earlier is not kept when curGroupId no longer matches any
        // cached group.
        mCurGroupInfo = new GroupListItem();
        if (FileCache.getCacheGroupList().size() == 0) {
            setTitle(R.string.add_group);
            hListView.setVisibility(View.GONE);
            for (Marker item : mMarkerList) {
                if (item.isInfoWindowShown())
                    item.hideInfoWindow();
                item.remove();
                item.destroy();
            }
            mMarkerList.clear();
            imgLocating.setVisibility(View.GONE);
            imgInfo.setVisibility(View.GONE);
            imgTag.setVisibility(View.GONE);
        } else {
            imgLocating.setVisibility(View.VISIBLE);
            imgInfo.setVisibility(View.VISIBLE);
            // The loop does not break, so if the cache holds the same id twice the later entry
            // wins.
            for (GroupListItem item : FileCache.getCacheGroupList()) {
                if (item.getId().equals(curGroupId))
                    mCurGroupInfo = item;
            }
            // If no cached id matched, mCurGroupInfo is still the blank item from above and its id
            // tests empty. Index 0 is safe because this branch runs only when the list is not
            // empty.
            if (TextUtils.isEmpty(mCurGroupInfo.getId()))
                mCurGroupInfo = FileCache.getCacheGroupList().get(0);
            // Written back so curGroupId names the group actually shown. For example, an empty or
            // deleted id becomes the first cached group's id.
            curGroupId = mCurGroupInfo.getId();
            setTitle(mCurGroupInfo.getGroupName());
            hListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开启定时服务
     */
    private void startAlarm() {
        L.i("start alarm");
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent collectIntent = new Intent(this, LocationService.class);
        // The same intent, request code 0 and no flags give back the same PendingIntent each time,
        // so cancel removes any earlier schedule before the new one is set.
        PendingIntent collectSender = PendingIntent.getService(this, 0, collectIntent, 0);
        am.cancel(collectSender);
        // The repeat period is getIInterval() seconds turned into milliseconds, for example 300
        // gives 300000. Without login info it is 5 minutes. In both cases the first trigger is
        // now.
        if (getMyLoginInfo() != null)
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), getMyLoginInfo().getIInterval() * 1000, collectSender);
        else
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 60 * 1000L, collectSender);
    }

    /**
     * 设置地图监听等
     */
    private void initMap(Bundle savedInstanceState) {
        // The MapView must receive onCreate with the saved state before getMap is called on it.
        mMapView.onCreate(savedInstanceState);
        if (mAMap == null) {
            mAMap = mMapView.getMap();
        }
        // On load the camera jumps to the last saved own location at zoom 18, or to a fixed
        // coordinate when none was saved. showOnMap and showAllMarker may replace this listener
        // before the map loads.
        mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                isMapLoaded = true;
                if (PrefsUtils.getMyLastLocation() != null)
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PrefsUtils.getMyLastLocation(), 18));
                else
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.266582, 120.162392), 18));
            }
        });
        // This activity receives the result of every route calculation started here. onDestroy
        // removes the listener and destroys the navi instance.
        AMapNavi.getInstance(this).setAMapNaviListener(this);
        mGeoSearch = new GeocodeSearch(this);
        mGeoSearch.setOnGeocodeSearchListener(this);
        mAMap.setInfoWindowAdapter(this);
        // Tapping empty map closes any open bubble on member markers, the tag and the friend
        // marker.
        mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                for (Marker item : mMarkerList) {
                    if (item.isInfoWindowShown())
                        item.hideInfoWindow();
                }
                if (mTagMarker != null && mTagMarker.isInfoWindowShown())
                    mTagMarker.hideInfoWindow();
                if (curFriendMarker != null && curFriendMarker.isInfoWindowShown())
                    curFriendMarker.hideInfoWindow();
            }
        });
        mAMap.setOnMarkerClickListener(this);
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Zoom-in is disabled exactly at the maximum level and zoom-out exactly at the
                // minimum; the checks compare floats for exact equality with the map's limits.
                if (cameraPosition.zoom == mAMap.getMaxZoomLevel()) {
                    imgZoomIn.setEnabled(false);
                    imgZoomOut.setEnabled(true);
                } else if (cameraPosition.zoom == mAMap.getMinZoomLevel()) {
                    imgZoomIn.setEnabled(true);
                    imgZoomOut.setEnabled(false);
                } else {
                    imgZoomIn.setEnabled(true);
                    imgZoomOut.setEnabled(true);
                }
            }
        });
        //设置定位蓝点样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        myLocationStyle.strokeColor(getResources().getColor(R.color.stroke_blue));
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.transparent_blue));
        myLocationStyle.strokeWidth(1f);
        mAMap.setMyLocationStyle(myLocationStyle);
        // With this activity as the location source, the map calls activate and deactivate here,
        // and fixes reach the blue dot through mListener.
        mAMap.setLocationSource(this);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setRotateGesturesEnabled(false);
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        //初始化传感器对象
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Orientation sensor. It is registered only through resume(0), that is in group mode, and
        // unregistered in onPause.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * 首页设置.
     */
    private void initMainPage() {
        img_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 4: any RESULT_OK from MenuActivity ends in logout in
                // onActivityResult.
                startActivityForResult(new Intent(activity, MenuActivity.class), 4);
            }
        });
        imgHx.setVisibility(View.VISIBLE);
        // Passing this routes these views to the onClick switch below, which also calls the base
        // class first.
        imgInfo.setOnClickListener(this);
        imgLocating.setOnClickListener(this);
        imgHx.setOnClickListener(this);
        imgTag.setOnClickListener(this);
        img_menu.setOnClickListener(this);
        llCheckin.setOnClickListener(this);
        findViewById(R.id.rl_title_txt).setOnClickListener(this);
        findViewById(R.id.rl_micro_power).setOnClickListener(this);
        findViewById(R.id.rl_check_in).setOnClickListener(this);

        // The strip starts with only the two placeholder items; displayOnHlv later rebuilds the
        // list around the real members.
        GroupMemberListItem headItem = new GroupMemberListItem();
        GroupMemberListItem tailItem = new GroupMemberListItem();

        mGroupMemberListForHLv.add(0, headItem);
        mGroupMemberListForHLv.add(tailItem);
        mHlvAvatarAdapter = new HlvAvatarAdapter(this, mGroupMemberListForHLv);
        hListView.setAdapter(mHlvAvatarAdapter);
        hListView.setChoiceMode(0);
        hListView.setDividerWidth(0);
        // A long press on the head item opens the group chat. A long press on another member opens
        // a one-to-one chat: the app chat for regType 5, the device chat for a friend's device.
        // Each branch that acts returns true to consume the press; a press on yourself or on an
        // item with no id returns false.
        hListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    if (position == 0) {
                        // When the chat connection is down the press only starts a login, so the
                        // user has to press again once it is connected.
                        if (EMChatManager.getInstance().isConnected()) {
                            // A group with 0 or 1 members cannot chat, so each case gets its own
                            // hint instead.
                            if (mCurGroupInfo.getMemberNum() == 0) {
                                showInfoPopup(getString(R.string.pls_add_group), null);
                                return true;
                            }
                            if (mCurGroupInfo.getMemberNum() == 1) {
                                showInfoPopup(getString(R.string.pls_add_group_member_before_chat), null);
                                return true;
                            }
                            // If the chat group mapped to this group is missing locally, a refresh
                            // of the chat groups starts and the user is told the room is not
                            // ready.
                            if (getHXGroupId(curGroupId) != null &&
                                    EMGroupManager.getInstance().getGroup(getHXGroupId(curGroupId)) != null) {
                                Intent intent = new Intent(activity, EaseChatGroupAppActivity.class);
                                intent.putExtra("chatType", 2);
                                intent.putExtra("groupId", getHXGroupId(curGroupId));
                                startActivity(intent);
                                return true;
                            } else {
                                showInfoPopup(getString(R.string.hx_room_not_ready), null);
                                refreshHXGroupList();
                                return true;
                            }
                        } else {
                            loginHuanXin();
                            return true;
                        }
                    } else {
                        GroupMemberListItem targetItem = mGroupMemberListForHLv.get(position);
                        String targetId = targetItem.getCGuardianId();
                        // The chat id is "hxid" followed by the member id in lower case, for
                        // example "ABC12" becomes "hxidabc12". The device branch below builds it
                        // the same way.
                        if (!TextUtils.isEmpty(targetId) && !targetId.equals(getMyInfo().getId()) && targetItem.getIRegType() == 5) {
                            if (EMChatManager.getInstance().isConnected()) {
                                Intent intent = new Intent(activity, EaseChatGroupAppActivity.class);
                                intent.putExtra("chatType", 1);
                                intent.putExtra("userId", "hxid" + targetId.toLowerCase());
                                startActivity(intent);
                                return true;
                            } else {
                                loginHuanXin();
                                return true;
                            }
                        } else if (!TextUtils.isEmpty(targetId) && !targetId.equals(getMyInfo().getId())
                                && targetItem.getIRegType() != 5 && Utils.isFriendDevice(targetId)) {
                            if (EMChatManager.getInstance().isConnected()) {
                                Intent intent = new Intent(activity, EaseChatDeviceActivity.class);
                                intent.putExtra("chatType", 1);
                                intent.putExtra("userId", "hxid" + targetId.toLowerCase());
                                startActivity(intent);
                                return true;
                            } else {
                                loginHuanXin();
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        });
        hListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (parent.getAdapter().getItem(position) != null) {
                    if (position == 0) {
                        // Tapping the head item fits the camera to all member markers and the tag.
                        showAllMarker();
                    } else {
                        GroupMemberListItem targetItem = mGroupMemberListForHLv.get(position);
                        String targetId = targetItem.getCGuardianId();
                        // A device entry whose state is "0" shows a SIM warning instead of moving
                        // the map.
                        if (targetItem.getIState() != null && targetItem.getIState().equals("0")) {
                            String body = getString(R.string.device) + targetItem.getCNickname() + getString(R.string.wrong_sim_alert);
                            showInfoPopup(body, null);
                        } else if (TextUtils.isEmpty(targetId)) {
                            // An empty id marks the tail placeholder, which opens member
                            // management for the current group.
                            Intent intent = new Intent(MainActivity.this, ModifyGroupMemberActivity.class);
                            intent.putExtra("groupId", mCurGroupInfo.getId());
                            startActivity(intent);
                        } else {
                            // Camera centre before the move, used with the member's position to
                            // build the bounds.
                            LatLng nowCamera = mAMap.getCameraPosition().target;
                            for (Marker marker : mMarkerList) {
                                if (marker.isInfoWindowShown())
                                    marker.hideInfoWindow();
                            }
                            if (mTagMarker != null && mTagMarker.isInfoWindowShown())
                                mTagMarker.hideInfoWindow();

                            if (!targetId.equals(getMyInfo().getId())) {
                                for (final Marker markerItem : mMarkerList) {
                                    // Finds the member's marker by the "id" in its bundle. A
                                    // member with no marker falls through to the no_data_yet toast
                                    // after the loop.
                                    if (((Bundle) markerItem.getObject()).getString("id").equals(targetId)) {
                                        final LatLng target = markerItem.getPosition();
                                        // The bounds span the current centre and the marker.
                                        // Example: centre (30.0, 120.0) and marker (30.2, 119.8)
                                        // give south-west (30.0, 119.8) and north-east (30.2,
                                        // 120.0).
                                        LatLng southWest = new LatLng(Math.min(target.latitude, nowCamera.latitude), Math.min(target.longitude, nowCamera.longitude));
                                        final LatLng northEast = new LatLng(Math.max(target.latitude, nowCamera.latitude), Math.max(target.longitude, nowCamera.longitude));
                                        // Before the map has loaded, nothing moves and no bubble
                                        // opens.
                                        if (isMapLoaded) {
                                            // An off-screen marker first gets a 700 ms fit of both
                                            // points with padding 100, then a 300 ms recentre at
                                            // that zoom, then a 300 ms zoom to 20, and only then
                                            // its bubble. Each step starts in the previous step's
                                            // onFinish, so a cancelled animation ends the chain.
                                            if (!mAMap.getMapScreenMarkers().contains(markerItem)) {
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast), 100), 700, new AMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        float zoom = mAMap.getCameraPosition().zoom;
                                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                                            @Override
                                                            public void onFinish() {
                                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                                                    @Override
                                                                    public void onFinish() {
                                                                        markerItem.showInfoWindow();
                                                                        markerItem.setToTop();
                                                                    }

                                                                    @Override
                                                                    public void onCancel() {

                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onCancel() {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                            } else {
                                                // A marker already on screen skips the fitting step
                                                // and goes straight to the recentre and zoom.
                                                float zoom = mAMap.getCameraPosition().zoom;
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                                            @Override
                                                            public void onFinish() {
                                                                markerItem.showInfoWindow();
                                                                markerItem.setToTop();
                                                            }

                                                            @Override
                                                            public void onCancel() {

                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                            }
                                        }
                                        // Stops after the first marker whose id matches.
                                        return;
                                    }
                                }
                                // Reached when the member has no marker yet, for example before
                                // their first location arrives.
                                SafeCloudApp.toast(R.string.no_data_yet);
                            } else {
                                // Your own entry uses the map's current location, or the last
                                // saved one when the map has no fix yet.
                                final LatLng target;
                                if (mAMap.getMyLocation() == null) {
                                    target = PrefsUtils.getMyLastLocation();
                                } else {
                                    target = new LatLng(mAMap.getMyLocation().getLatitude(), mAMap.getMyLocation().getLongitude());
                                }
                                LatLng southWest = new LatLng(Math.min(target.latitude, nowCamera.latitude), Math.min(target.longitude, nowCamera.longitude));
                                final LatLng northEast = new LatLng(Math.max(target.latitude, nowCamera.latitude), Math.max(target.longitude, nowCamera.longitude));
                                if (isMapLoaded) {
                                    // Your own marker is hidden, so instead of an on-screen test
                                    // the straight-line distance decides: more than 1000 m from
                                    // the centre fits both points first. This chain only zooms and
                                    // opens no bubble.
                                    if (AMapUtils.calculateLineDistance(target, nowCamera) > 1000) {
                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast), 100), 700, new AMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                float zoom = mAMap.getCameraPosition().zoom;
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                                    @Override
                                                    public void onFinish() {
                                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, null);
                                                    }

                                                    @Override
                                                    public void onCancel() {

                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    } else {
                                        float zoom = mAMap.getCameraPosition().zoom;
                                        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, null);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Menu are consumed by returning true; every other key goes to the base class.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (arcRayMenu.isExpanded()) {
                    arcRayMenu.animateSwitch();
                } else if (isOpPopup) {
                    isOpPopup = !isOpPopup;
                } else {
                    // second back press within two seconds closes the screen
                    if (System.currentTimeMillis() - exitTime > 2000) {
                        // Example: a press at 10000 ms shows the toast and stores 10000. A second
                        // press at 11500 is only 1500 ms later and finishes the screen, while one
                        // at 12500 would show the toast again.
                        SafeCloudApp.toast(R.string.exit_confirm);
                        exitTime = System.currentTimeMillis();
                    } else {
                        // Resetting the static ids and markers before finishing keeps a later
                        // start from showing this map's markers.
                        clearDisplayInfor();
                        finish();
                    }
                }
                break;
            // Menu is swallowed and does nothing.
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void showTriangle(int resId) {
        imgTriangle.setImageResource(resId);
    }

    @Override
    public void onClick(final View v) {
        // The base class handles its own views first; this switch covers only ids of this screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.img_tag:
                Animation bounceAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
                imgTag.startAnimation(bounceAnim);
                // The tag button only acts in group mode with an existing tag marker; otherwise it
                // just plays the bounce.
                if (pageMode != 0
                        || mTagMarker == null
                        || mTagMarker.getPosition() == null) {
                    L.i(getString(R.string.should_not_happen));
                    break;
                }

                for (Marker item : mMarkerList) {
                    if (item.isInfoWindowShown())
                        item.hideInfoWindow();
                }
                if (mTagMarker != null && mTagMarker.isInfoWindowShown())
                    mTagMarker.hideInfoWindow();

                final LatLng nowCamera = mAMap.getCameraPosition().target;
                final LatLng target = mTagMarker.getPosition();
                LatLng southwest = new LatLng(
                        Math.min(target.latitude, nowCamera.latitude),
                        Math.min(target.longitude, nowCamera.longitude));
                LatLng northeast = new LatLng(
                        Math.max(target.latitude, nowCamera.latitude),
                        Math.max(target.longitude, nowCamera.longitude));
                // The bounds are built before the loaded check, but nothing moves until the map
                // has loaded.
                if (!isMapLoaded) {
                    break;
                }
                // Beyond 1000 m in a straight line the camera first fits the tag and the current
                // centre, then recentres and zooms to 20. Nearer tags skip the fitting step. Both
                // paths end by opening the tag bubble.
                if (AMapUtils.calculateLineDistance(target, nowCamera)
                        > 1000) {
                    mAMap.animateCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                    new LatLngBounds(
                                            southwest, northeast), 100), 700, new AMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    float zoom = mAMap.getCameraPosition().zoom;
                                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                                @Override
                                                public void onFinish() {
                                                    mTagMarker.showInfoWindow();
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    float zoom = mAMap.getCameraPosition().zoom;
                    mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom), 300, new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 20), 300, new AMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    mTagMarker.showInfoWindow();
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
                break;
            case R.id.img_zoom_in:
                if (!isMapLoaded)
                    return;
                // Steps one level, capped at the maximum. For example zoom 19.5 with a maximum of
                // 20 goes to 20, not 20.5.
                float zoomIn = mAMap.getCameraPosition().zoom;
                if (zoomIn + 1 > mAMap.getMaxZoomLevel())
                    zoomIn = mAMap.getMaxZoomLevel();
                else zoomIn += 1;
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        mAMap.getCameraPosition().target, zoomIn));
                break;
            case R.id.img_zoom_out:
                if (!isMapLoaded)
                    return;
                // The same step downward, floored at the minimum zoom.
                float zoomOut = mAMap.getCameraPosition().zoom;
                if (zoomOut - 1 < mAMap.getMinZoomLevel())
                    zoomOut = mAMap.getMinZoomLevel();
                else zoomOut -= 1;
                mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        mAMap.getCameraPosition().target, zoomOut));
                break;
            case R.id.img_locating:
                Animation bounceAnim2 = AnimationUtils.loadAnimation(this, R.anim.bounce);
                imgLocating.startAnimation(bounceAnim2);
                // Group mode sends message 1, LocationRefreshHandler.REFRESH, which refreshes
                // every member and restarts the 60 s cycle. Friend mode asks for the current
                // friend only.
                if (pageMode == 0) {
                    handler.sendEmptyMessage(1);
                } else {
                    List<String> toList = new ArrayList<>();
                    toList.add(curFriendId);
                    new LocationRefresher().refreshLocationStatus(activity, toList);
                }
                break;
            case R.id.img_info:
                Animation bounceAnim1 = AnimationUtils.loadAnimation(this, R.anim.bounce);
                imgInfo.startAnimation(bounceAnim1);
                // Group mode needs a selected group; the group owner, getIsMine 1, opens the
                // detail page as host.
                if (pageMode == 0) {
                    if (TextUtils.isEmpty(mCurGroupInfo.getId())) {
                        showInfoPopup(getString(R.string.pls_create_or_join_group_first), null);
                    } else {
                        Intent intentGroupDetail = new Intent(this, GroupDetailActivity.class);
                        intentGroupDetail.putExtra("groupId", mCurGroupInfo.getId());
                        intentGroupDetail.putExtra("isGroupHost", mCurGroupInfo.getIsMine() == 1);
                        startActivity(intentGroupDetail);
                    }
                } else {
                    // Friend details split on regType as elsewhere: 5 opens the app page, any
                    // other value the device page along with that regType.
                    if (curFriendInfo.getIRegType() == 5) {
                        Intent intent1 = new Intent(activity, AppDetailActivity.class);
                        intent1.putExtra("friendId", curFriendId);
                        startActivity(intent1);
                    } else {
                        Intent intent2 = new Intent(activity, DeviceDetailActivity.class);
                        intent2.putExtra("regType", curFriendInfo.getIRegType());
                        intent2.putExtra("friendId", curFriendId);
                        startActivity(intent2);
                    }

                }
                break;
            case R.id.img_user_avatar:
            case R.id.txt_user_name:
                // Visitors are offered the registration completion screen instead of the personal
                // info page.
                if (isVisitor()) {
                    showInfoTwoBtnPopup(getString(R.string.visitor_regist_hint), null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideInfoTwoBtnPopup();
                            startActivity(new Intent(activity, VisitorCompleteActivity.class));
                        }
                    });
                } else {
                    Intent intent = new Intent(this, PersonalInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.img_menu:
                startActivity(new Intent(this, MessageCategoryActivity.class));
                break;
            case R.id.img_hx:
                // The nick is stored before any login so the success callback can send it with
                // updateCurrentUserNick.
                SafeCloudApp.currentUserNick = getMyInfo().getCName();
                if (EMChatManager.getInstance().isConnected()) {
                    goToEaseConversationList();
                } else {
                    // Logs in with the stored credentials. On success, ResumeHxTask and the switch
                    // to the conversation list run on the UI thread through runOnUiThread, and the
                    // nick update runs directly in the callback. On error a toast shows the SDK's
                    // message.
                    EMChatManager.getInstance().login(SafeCloudApp.getInstance().getUserName(), SafeCloudApp.getInstance().getPassword(), new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    new ResumeHxTask().execute();
                                                }
                                            }
                            );
                            boolean updatenick = EMChatManager.getInstance().updateCurrentUserNick(SafeCloudApp.currentUserNick.trim());
                            if (!updatenick) {
                                Log.e("LoginActivity", "update current user nick fail");
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    goToEaseConversationList();
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }

                        @Override
                        public void onError(int code, final String message) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    hideProgressPopup();
                                    Toast.makeText(getApplicationContext(), getString(R.string.Login_failed) + message,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
                break;
            // The title toggles the group or friend picker. With nothing cached it opens the
            // matching create screen, but only when the user's own name is set.
            case R.id.rl_title_txt:
                if (pageMode == 0) {
                    if (mpopupGroupList != null && mpopupGroupList.isShowing())
                        mpopupGroupList.dismiss();
                    else {
                        // The nested if/else without braces reads as: empty cache, then the name
                        // check, then AddGroupActivity; a non-empty cache shows the group list.
                        if (FileCache.getCacheGroupList().size() == 0)
                            if (TextUtils.isEmpty(getMyInfo().getCName())) {
                                showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                            } else
                                startActivity(new Intent(this, AddGroupActivity.class));
                        else
                            showGroupList();
                    }
                } else {
                    if (mpopupFriendList != null && mpopupFriendList.isShowing())
                        mpopupFriendList.dismiss();
                    else {
                        if (FileCache.getCacheFriendList().size() == 0)
                            if (TextUtils.isEmpty(getMyInfo().getCName())) {
                                showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
                            } else
                                startActivity(new Intent(this, ChooseFriendTypeActivity.class));
                        else
                            showFriendList();
                    }
                }
                break;
            case R.id.rl_micro_power:
                // A help-me flag of 1 comes before a volunteer approval state of 3; every other
                // user gets the normal page.
                if (getMyInfo().getIHelpMeFlag() == 1 ) {
                    startActivity(new Intent(this, MicroPowerForWeakActivity.class));
                } else if(getMyInfo().getIVolApproveState()== 3 ){
                    startActivity(new Intent(this, MicroPowerForVolunteerActivity.class));
                }else{
                    startActivity(new Intent(this, MicroPowerForNormalActivity.class));
                }
                break;
            case R.id.rl_check_in:
            case R.id.ll_checkin:
                String userId;
                String name;
                String type;
                // Builds the check-in target from the mode: type "2" with the group id and name,
                // or type "1" with the friend id and nickname, falling back to the real name. A
                // missing selection shows a hint and stops.
                if (pageMode == 0) {
                    if (TextUtils.isEmpty(curGroupId)) {
                        showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                        return;
                    }
                    userId = curGroupId;
                    type = "2";
                    name = mCurGroupInfo.getGroupName();
                } else {
                    if (TextUtils.isEmpty(curFriendId)) {
                        showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                        return;
                    }
                    userId = curFriendId;
                    type = "1";
                    if (TextUtils.isEmpty(curFriendInfo.getFriendNickname()))
                        name = curFriendInfo.getCName();
                    else
                        name = curFriendInfo.getFriendNickname();

                    // A friend whose regType is not 5 cannot be checked in to, so the method stops
                    // here.
                    if (curFriendInfo.getIRegType() != 5) {
                        showInfoPopup(getString(R.string.cant_check_in_to_device), null);
                        return;
                    }
                }
                LatLng myLatLng;
                // Your position comes from the map's fix, or from the last saved location when the
                // map has none.
                if (mAMap.getMyLocation() == null)
                    myLatLng = PrefsUtils.getMyLastLocation();
                else
                    myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(), mAMap.getMyLocation().getLongitude());
                // A missing address is sent as an empty string.
                String address = PrefsUtils.getAddress();
                startActivity(new Intent(this, MicroPowerCheckInActivity.class)
                        .putExtra("userId", userId)
                        .putExtra("name", name)
                        .putExtra("type", type)
                        .putExtra("latitude", myLatLng.latitude)
                        .putExtra("longitude", myLatLng.longitude)
                        .putExtra("address", TextUtils.isEmpty(address) ? "" : address)
                );
                break;
            case R.id.dialog_bg:
                arcRayMenu.animateSwitch();
                break;
        }
    }

    private void goToEaseConversationList() {
        Intent intent = new Intent(activity, EaseConversationListActivity.class);
        // Only group mode acts; in friend mode the method does nothing. A group with no members
        // gets a hint instead of the list.
        if (pageMode == 0) {
            if (mCurGroupInfo.getMemberNum() == 0) {
                showInfoPopup(getString(R.string.pls_add_group), null);
            } else {
                // When the chat group is not known locally a refresh starts, but the list still
                // opens with whatever getHXGroupId returns for now.
                if (getHXGroupId(curGroupId) == null
                        || EMGroupManager.getInstance().getGroup(getHXGroupId(curGroupId)) == null) {
                    refreshHXGroupList();
                }
                startActivity(intent.putExtra("targetId", getHXGroupId(curGroupId)).putExtra("chatType", 2));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
        // These four values are what onCreate reads back: the mode, the upgrade check, and the two
        // flags that make it log out.
        outState.putInt("pageMode", pageMode);
        outState.putBoolean("shouldUpgrade", shouldUpgrade);
        outState.putBoolean("isConflict", isConflict);
        outState.putBoolean("account_removed", isCurrentAccountRemoved);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Binding in onStart pairs with the unbind in onStop. Exceptions from bindService are
            // caught so they do not end onStart.
            bindService(new Intent(this, LocationService.class),
                    conn, 8);
        } catch (Exception e) {
            L.handleException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // logout in onCreate calls finish(); returning here skips all view and map work for a
        // closing screen.
        if (isFinishing()) {
            return;
        }
        L.i("on resume");
        bgMenu.setVisibility(View.INVISIBLE);
        bgMenu.setClickable(false);

        // Users with help-me flag 1 are sent to the weak-user page while the
        // "first_mp_for_disable" preference is still true, which is its default. The return also
        // skips mMapView.onResume and the data reload for this resume.
        if (getMyInfo().getIHelpMeFlag() == 1 && PrefsUtils.loadBoolean("first_mp_for_disable", true)) {
            startActivity(new Intent(activity, MicroPowerForWeakActivity.class));
            return;
        }

        // Chat is resumed unless both the conflict and the removed-account flags are set.
        if (isConflict && isCurrentAccountRemoved) {
        } else {
            resumeHX();
            EMChatManager.getInstance().activityResumed();
        }
        SafeCloudApp.getmCache().refreshCacheUserInfo(getMyInfo().getId());

        if (mMapView != null)
            mMapView.onResume();

        // Posted so the check runs after onResume returns; the flag is cleared at once so later
        // resumes skip it.
        if (shouldUpgrade) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.versionCodeCheck();
                }
            });
            shouldUpgrade = false;
        }

        if (getMyInfo() != null) {
            L.i("MainActivityResume:" + JSON.toJSONString(getMyInfo()));

            if (!TextUtils.isEmpty(getMyInfo().getCAvatar()))
                Picasso.with(this)
                        .load(HomeClient.getImageUrl() + Utils.addLitSuffix(getMyInfo().getCAvatar(), Utils.dp2px(this, 86), Utils.dp2px(this, 86)))
                        .resize(Utils.dp2px(this, 86), Utils.dp2px(this, 86))
                        .centerCrop()
                        .placeholder(R.drawable.avatar_default)
                        .error(R.drawable.avatar_default)
                        .transform(new CircleTransformation())
                        .into(img_avatar);
            if (!TextUtils.isEmpty(getMyInfo().getCName())) {
                txtUserName.setText(getMyInfo().getCName());
            }
            if (getMyInfo().getIShowFlag() == 1)
                imgStealth.setImageResource(R.drawable.icon_online);
            else
                imgStealth.setImageResource(R.drawable.icon_stealth);
        }else {
            L.i("MainActivityResume:null");
        }

        // Group mode removes the friend marker and turns on the map's own-location dot. Friend
        // mode removes the tag and every member marker, hides the strip and turns the dot off.
        // resume then reloads data for the mode.
        if (pageMode == 0) {
            if (curFriendMarker != null) {
                if (curFriendMarker.isInfoWindowShown())
                    curFriendMarker.hideInfoWindow();
                curFriendMarker.remove();
                curFriendMarker.destroy();
                curFriendMarker = null;
            }
            mAMap.setMyLocationEnabled(true);
            resume(pageMode);
        } else if (pageMode == 1) {

            if (mTagMarker != null) {
                if (mTagMarker.isInfoWindowShown())
                    mTagMarker.hideInfoWindow();
                mTagMarker.remove();
                mTagMarker.destroy();
                mTagMarker = null;
            }
            imgTag.setVisibility(View.GONE);
            for (Marker item : mMarkerList) {
                if (item.isInfoWindowShown())
                    item.hideInfoWindow();
                item.remove();
                item.destroy();
            }
            mMarkerList.clear();
            // INVISIBLE keeps the strip's layout space, unlike the GONE used when there are no
            // groups.
            hListView.setVisibility(View.INVISIBLE);
            mAMap.setMyLocationEnabled(false);
            resume(pageMode);
        }
    }

	private void resumeHX() {
		// A connected chat only needs ResumeHxTask; otherwise a full login is started.
		if (EMChatManager.getInstance().isConnected()) {
			ResumeHxTask task = new ResumeHxTask();
			task.execute();
		} else {
			loginHuanXin();
		}
	}

	private void versionCodeCheck() {
		RequestParams params = new RequestParams();
		// A new client per check. A failed request, a null parse result or a missing package entry
		// leaves the stored new-version flag as it was.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(HomeClient.getHttpVersionCheck(), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The body is decoded with the platform's default charset.
						String response = new String(responseBody);
						PackageManager manager;
						PackageInfo info = null;
						manager = getPackageManager();
						final VersionResponse tR = VersionResponse.parse(response);
						if (tR != null) {
							// The upgrade address is stored whenever the server sends one, even
							// when no upgrade is needed.
							if (!TextUtils.isEmpty(tR.getUpgradeApp())) {
								HomeClient.setUpgradeApp(tR.getUpgradeApp());
							}
							try {
								info = manager.getPackageInfo(getPackageName(),
										0);
								// Up to date only when both the compatible and the latest version
								// codes are at most the installed code. Example: installed 12,
								// compatible 10, latest 12 clears the flag; latest 13 sets it and
								// shows the upgrade popup.
								if (tR.getCompatibleVersioncode() <= info.versionCode
										&& tR.getVersioncode() <= info.versionCode) {
									PrefsUtils
											.putboolean(
													PrefsUtils.NEW_VERSION_NAME,
													false);
								} else {
									PrefsUtils
											.putboolean(
													PrefsUtils.NEW_VERSION_NAME,
													true);
									// The popup's button passes the download address and version
									// name to UpgradeActivity.
									showLeftInfoPopup(
											tR.getDescription(),
											getString(R.string.discovered_new_version),
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													hideLeftInfoPopup();

													Intent intent = new Intent(
															activity,
															UpgradeActivity.class);
													intent.putExtra(
															"download",
															tR.getUpgradeApp());
													intent.putExtra(
															"verName",
															tR.getVersion());
													startActivity(intent);
													overridePendingTransition(
															R.anim.qrcode_activity_open,
															R.anim.qrcode_activity_close);
												}
											}, true);

								}
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});

	}

	private void resume(int isShowFlag) {
		// Flag 0 reloads the group list and then rebuilds the title, the tag and the members. Flag
		// 1 reloads friend data. Any other value does nothing.
		if (isShowFlag == 0) {
			// The sensor listener is registered on every group resume; onPause unregisters it.
			registerSensorListener();
			showProgressPopup();
			SafeCloudApp.getmCache()
					.refreshGroupList(1, new CacheInitializer.InitialListener<String>() {

						@Override
						public void onInitialSucceed(String result) {
							// Order matters: initGroupList settles mCurGroupInfo before
							// refreshTagMarker reads it and before loadGroupMember uses its id.
							hideProgressPopup();
							initGroupList();
							refreshTagMarker();
							if (FileCache.getCacheGroupList().size() != 0) {
								loadGroupMember(mCurGroupInfo.getId());
							}
						}

						@Override
						public void onInitialFailed(String result) {
							// On failure the group state and markers from before stay on screen.
							hideProgressPopup();
						}
					});

		} else if (isShowFlag == 1) {
			initFriendList();
		}
	}

	private void initFriendList() {
		calcState = 0;
		// With an empty friend cache the selection is cleared, the friend marker removed and the
		// friend controls hidden.
		if (FileCache.getCacheFriendList().size() == 0) {
			setTitle(R.string.add_friend);
			curFriendId = "";
			curFriendInfo = new CacheUserInfo();
			if (curFriendMarker != null) {
				if (curFriendMarker.isInfoWindowShown()) {
					curFriendMarker.hideInfoWindow();
				}
				curFriendMarker.remove();
				curFriendMarker.destroy();
				curFriendMarker = null;
			}
			imgLocating.setVisibility(View.GONE);
			imgInfo.setVisibility(View.GONE);
		} else {
			imgLocating.setVisibility(View.VISIBLE);
			imgInfo.setVisibility(View.VISIBLE);
			// Keeps the current friend while it is still in the friend list; otherwise the first
			// cached friend is chosen.
			if (!Utils.isFriend(curFriendId)) {
				curFriendId = FileCache.getCacheFriendList().get(0)
						.getCFriendId();
			}
			if (curFriendMarker != null) {
				if (curFriendMarker.isInfoWindowShown()) {
					curFriendMarker.hideInfoWindow();
				}
				curFriendMarker.remove();
				curFriendMarker.destroy();
				curFriendMarker = null;
			}
			showProgressPopup();
			// The callback sets the title from the nickname, or the real name when the nickname is
			// empty, and requests a location refresh for this friend only.
			SafeCloudApp.getmCache().getCacheUserInfo(activity, curFriendId, -1,
					new FileCache.UserInfoListener<CacheUserInfo>() {

						@Override
						public void onResponse(CacheUserInfo response) {
							hideProgressPopup();
							curFriendInfo = response;
							setTitle(TextUtils
									.isEmpty(curFriendInfo.getFriendNickname()) ? curFriendInfo
									.getCName() : curFriendInfo
									.getFriendNickname());
							List<String> list = new ArrayList<String>();
							list.add(curFriendId);
							new LocationRefresher().refreshLocationStatus(
									activity, list);
						}
					});

			SafeCloudApp
					.getmCache()
					.getSortedFriendDetailList(activity, 2,
							new FileCache.UserInfoListener<List<FriendListItem>>() {

								@Override
								public void onResponse(
										List<FriendListItem> response) {
									// An open popup is closed first, then the list is refilled in
									// the same object so an adapter that holds mFriendList stays
									// valid.
									if (mpopupFriendList != null
											&& mpopupFriendList.isShowing()) {
										mpopupFriendList.dismiss();
									}
									mFriendList.clear();
									for (FriendListItem item : response) {
										mFriendList.add(item);
									}
								}
							});

		}
	}

	private void getNewMessageNum() {
		ApiParams params = new ApiParams();
		// Unread count request. State 2 carries the count; states 0 and 1 show the server message,
		// and state 1 with code 100 leads to a fresh login.
		executeRequest("message/findUnreadMessage.action", params, 2,
				new Response.Listener<APIResult>() {
					@Override
					public void onResponse(APIResult response) {
						if (response == null) {
							showInfoPopup(getString(R.string.data_null), null);
						} else if (response.state == 0) {
							showInfoPopup(response.message, null);
						} else if (response.state == 1) {
							// A state-1 reply is acted on only when requestTime is later than
							// getMyLoginTime(); otherwise it is ignored.
							if (requestTime > getMyLoginTime()) {
								if (response.code == 100) {
									showInfoPopup(
											getString(R.string.your_need_to_relogin),
											null);
									// After 2000 ms, login info is cleared, LoginActivity starts
									// and this screen finishes.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											clearLoginInfo();

											Intent intent = new Intent(
													getApplication(),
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
							// The result must parse as UnreadMessage; an unread count of 0 shows
							// the idle icon and anything else the new-message icon.
							final UnreadMessage unreadMessage = JSON
									.parseObject(response.result,
											UnreadMessage.class);

							new Handler().post(new Runnable() {
								@Override
								public void run() {
									if (unreadMessage.getUnreadMessage() == 0) {
										img_menu.setImageResource(R.drawable.icon_message_center_idle);
									} else {
										img_menu.setImageResource(R.drawable.icon_message_center_new);
									}
								}
							}

							);

						} else {
							showInfoPopup(getString(R.string.data_null), null);
						}
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != mMapView) {
			mMapView.onPause();
		}
		// Stops the location proxy and drops the map's listener; the map calls activate again to
		// resume updates.
		deactivate();
		// Only the group popup is closed here; the friend popup stays.
		if (mpopupGroupList != null && mpopupGroupList.isShowing()) {
			mpopupGroupList.dismiss();
		}
		unRegisterSensorListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Pairs with bindService in onStart; an unbind that throws is caught.
			unbindService(conn);
		} catch (Exception e) {
			L.handleException(e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		// Unregisters the local receiver, then releases the map view and the navi instance. Each
		// of the three chat receivers is unregistered in its own try, so one failure does not skip
		// the others.
		manager.unregisterReceiver(receiver);
		if (null != mMapView) {
			mMapView.onDestroy();
		}
		AMapNavi.getInstance(MainActivity.this).removeAMapNaviListener(this);
		AMapNavi.getInstance(MainActivity.this).destroy();

		try {
			if (msgReceiver != null) {
				unregisterReceiver(msgReceiver);
				L.i("unregister msgReceiver");
			}
		} catch (Exception e) {
		}

		try {
			if (msgReceiver != null) {
				unregisterReceiver(ackMessageReceiver);
				L.i("unregister ackMessageReceiver");
			}
		} catch (Exception e) {
		}

		try {
			if (cmdMessageReceiver != null) {
				unregisterReceiver(cmdMessageReceiver);
				L.i("unregister cmdMessageReceiver");
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled: 1 is the scanner, 3 the picked tag address, 4 the
		// menu screen.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					String code = data.getStringExtra("userId");
					if (code.contains("melnevan://")
							|| code.contains("Melnevan://")
							|| code.contains("MELNEVAN://") || code.contains("MELNEVAN-ID://")) {
						String[] split = code.split("://");
						// A code that ends right after "://" splits into a single element, because
						// split drops trailing empty strings, and counts as a failed scan.
						if (split.length < 2) {
							SafeCloudApp.toast(R.string.scan_fail);
						} else if (split[1].contains("GROUP-")) {
							// Removes the 6 characters of "GROUP-" and passes the rest as the
							// group code.
							addGroup(split[1].substring("GROUP-".length(),
									split[1].length()));
						} else if (split[0].equals("MELNEVAN-ID")) {
							addApp(split[1], false);
						} else if (split[0].equalsIgnoreCase("melnevan")) {
							SafeCloudApp.toast(R.string.scan_fail);
						}

					} else if (code.contains(HomeClient.getQRHeader())) {
						MelnevanScanResult result = MelnevanScanResult.parse(code);

						// Only results with no md5 are accepted: type "1" adds an app user by id,
						// type "2" joins a group by token, and other types do nothing.
						if (TextUtils.isEmpty(result.getMd5())) {
							if (!TextUtils.isEmpty(result.getType())
									&& result.getType().equals("1")) {
								addApp(result.getId(), false);
							} else if (!TextUtils.isEmpty(result.getType())
									&& result.getType().equals("2")) {
								addGroup(result.getToken());
							}
						} else {
							SafeCloudApp.toast(R.string.scan_fail);
						}

					} else {
						SafeCloudApp.toast(R.string.scan_fail);
					}
				} else {
					SafeCloudApp.toast(R.string.scan_fail);
				}
				break;
			case 3:
				// The picker returns GCJ-02 coordinates. They are converted to WGS-84 for the
				// server and the cache, while the visible tag marker is moved to the GCJ-02 point.
				Bundle extras = data.getExtras();
				final String targetName = extras.getString("targetName");
				final LatLng gcjLatLng = new LatLng(extras.getDouble("lat"),
						extras.getDouble("lon"));
				final LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
				final String cTargetAddress = extras
						.getString("cTargetAddress");
				// The progress popup is hidden in both the response and the error listener.
				showProgressPopup();
				ApiParams params = new ApiParams()
						.with("groupId", curGroupId).with("targetName",
								targetName)
						.with("lat", "" + wgsLatLng.latitude).with("lon",
								"" + wgsLatLng.longitude)
						.with("cTargetAddress", cTargetAddress);
				executeRequest("friendgroup/updateGroupInfo.action", params,
						0, new Response.Listener<APIResult>() {
							@Override
							public void onResponse(APIResult response) {
								hideProgressPopup();
								if (response == null) {
									showInfoPopup(
											getString(R.string.server_failed),
											null);
								} else if (response.state == 0
										|| response.state == 2) {
									// States 0 and 2 both count as applied here: the group, the
									// visible tag marker and the cached group list take the new
									// target.
									SafeCloudApp.toast(response.message);
									mCurGroupInfo.setTargetName(targetName);
									mCurGroupInfo.setILat(wgsLatLng.latitude);
									mCurGroupInfo.setILon(wgsLatLng.longitude);
									mCurGroupInfo
											.setCTargetAddress(cTargetAddress);
									// Only a visible tag is moved. Without one, the new target
									// appears when refreshTagMarker next runs.
									if (mTagMarker != null
											&& mTagMarker.isVisible()) {
										if (mTagMarker.isInfoWindowShown()) {
											mTagMarker.hideInfoWindow();
										}
										mTagMarker.setPosition(gcjLatLng);
										mTagMarker.setTitle(targetName);
										mTagMarker
												.setSnippet(cTargetAddress);
									}

									// The cached group list is rebuilt and saved so that the next
									// initGroupList, which starts from the cache, keeps the new
									// target.
									List<GroupListItem> list = new ArrayList<GroupListItem>();
									for (GroupListItem item : FileCache
											.getCacheGroupList()) {
										if (item.getId().equals(curGroupId)) {
											item.setILat(wgsLatLng.latitude);
											item.setILon(wgsLatLng.longitude);
											item.setTargetName(targetName);
											item.setCTargetAddress(cTargetAddress);
										}
										list.add(item);
									}
									FileCache.setCacheGroupList(list);

								} else if (response.state == 1) {
									showInfoPopup(response.message, null);
								} else {
									showInfoPopup(
											getString(R.string.server_failed),
											null);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								hideProgressPopup();
								L.handleException(error);
								showInfoPopup(
										getString(R.string.server_failed), null);
							}
						});
				break;
			case 4:
				// Request code 4 comes from the drawer button's MenuActivity, so any OK result
				// from it logs out.
				logout();
				break;
			default:
				break;
			}
		}
	}

	private void initDragLayout() {
		dragLayout.setDragListener(new DragLayout.DragListener() {
			@Override
			public void onOpen() {
			}

			@Override
			public void onClose() {
				// This default listener is restored by selectItem after each drawer choice.
				shake();
			}

			@Override
			public void onDrag(float percent) {
				// The drawer icon fades as the drawer opens: percent 0 gives alpha 1 and percent 1
				// gives alpha 0.
				ViewHelper.setAlpha(img_drawer, 1 - percent);
			}
		});
	}

	private void initDragMenu() {
		// 设置侧边菜单的列表
		mMenuTitles = getResources().getStringArray(R.array.menu_title_array);
		// Titles come from a resource array and icons from this list, paired by index, so the
		// array needs at least seven entries. selectItem handles the same positions 0 to 6.
		mMenuDrawable = new int[] { R.drawable.icon_friend_list,
				R.drawable.icon_group_list, R.drawable.icon_message,
				R.drawable.icon_sos, R.drawable.icon_shop,
				R.drawable.icon_setting, R.drawable.icon_quit };
		List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mMenuDrawable.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", mMenuTitles[i]);
			map.put("img", mMenuDrawable[i]);
			mList.add(map);
		}

		mDrawerList.setAdapter(new DrawerListViewAdapter(this, mList));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		if (getMyInfo() != null) {
			if (!TextUtils.isEmpty(getMyInfo().getCAvatar())) {
				Picasso.with(this)
						.load(HomeClient.getImageUrl()
								+ Utils.addLitSuffix(getMyInfo().getCAvatar(),
										Utils.dp2px(this, 86),
										Utils.dp2px(this, 86)))
						.resize(Utils.dp2px(this, 86), Utils.dp2px(this, 86))
						.centerCrop().placeholder(R.drawable.avatar_default)
						.error(R.drawable.avatar_default)
						.transform(new CircleTransformation())
						.into(img_avatar);
			} else {
				Picasso.with(this).load(R.drawable.avatar_default)
						.resize(Utils.dp2px(this, 86), Utils.dp2px(this, 86))
						.into(img_avatar);
			}
			// Show flag 2 shows the stealth icon and every other value the online icon.
			if (getMyInfo().getIShowFlag() == 2) {
				imgStealth.setImageResource(R.drawable.icon_stealth);
			} else {
				imgStealth.setImageResource(R.drawable.icon_online);
			}
			txtUserName.setText(getMyInfo().getCName());
		}
		img_avatar.setOnClickListener(this);
		txtUserName.setOnClickListener(this);
	}
	@Override
	public View getInfoWindow(Marker marker) {
		View infoWindow = null;
		// Group mode picks the bubble from the marker's markerType; friend mode uses the friend
		// bubble for every marker.
		if (pageMode == 0) {
			// The cast requires every marker in group mode to carry a Bundle; both marker kinds
			// created in this class do.
			int markerType = ((Bundle) marker.getObject()).getInt("markerType");
			if (markerType ==1)
			{
				infoWindow = renderTag(marker);
			}
			else if(markerType == 0) {
				// Opening a member's bubble also starts a drive-route calculation to the tag when
				// a tag is visible and no time is cached. The result later fills "timeToTag" and
				// reopens this bubble.
				startCalculate(marker);		
				String id = ((Bundle) marker.getObject()).getString("id");
				int regType = ((Bundle) marker.getObject()).getInt("regType");
				// A regType 5 member who is not a friend gets the bubble with the add button;
				// everyone else gets the friend bubble.
				if(!Utils.isFriend(id) && regType == 5) {
					infoWindow = renderNoFriendGroupMember(marker);
				}
				else {
					infoWindow = renderFriendGroupMember(marker);
				}
			}
			else {
				L.i(getString(R.string.should_not_happen));
			}
		}
		else {
			infoWindow = renderFriendMarker(marker);
		}
		return infoWindow;
	}

	private View renderFriendMarker(Marker marker) {
		// Fills the friend bubble from the marker's Bundle. The regType checks in this method read
		// curFriendInfo, not the bundle.
		View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_friend_popinfo, null);
		TextView bubbleNickName = (TextView) popView.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView.findViewById(R.id.img_battery);
		LinearLayout llStreetView = (LinearLayout) popView.findViewById(R.id.ll_street_view);
		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llDetail = (LinearLayout) popView.findViewById(R.id.ll_detail);
		ImageView imgGpsFlag = (ImageView) popView.findViewById(R.id.img_gps_flag);
		popView.findViewById(R.id.txt_time_to_tag).setVisibility(View.GONE);

		Bundle bundle = (Bundle) marker.getObject();
		final String nickName = bundle.getString("cNickName");
		final String name = bundle.getString("cName");
		final String trackName = TextUtils.isEmpty(nickName) ? name : nickName;
		String alarmType = bundle.getString("alarmType");
		String time = Utils.getStringDate("MM-dd HH:mm:ss", bundle.getString("dRcvTime"));
		String gpsFlag = bundle.getString("cGpsFlag");
		// A missing battery key counts as 100, which shows the full icon at index 10.
		int battery = bundle.getInt("iBattery", 100);

		if(TextUtils.isEmpty(alarmType)) {
			bubbleWarning.setVisibility(View.GONE);
		}
		else {
			bubbleWarning.setVisibility(View.VISIBLE);
		}
		LatLng myLatLng;
		if(mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		}
		else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(),mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();

		// A regType 5 friend shows neither battery nor positioning icon.
		if(curFriendInfo.getIRegType() == 5) {
			bubbleBattery.setVisibility(View.GONE);
			imgGpsFlag.setVisibility(View.GONE);				
		}
		else {
			bubbleBattery.setVisibility(View.VISIBLE);
			bubbleBattery.setImageResource(batterys[battery / 10]);
			imgGpsFlag.setVisibility(View.VISIBLE);
			// cGpsFlag "A" shows icon_gps, "G" shows icon_bts and any other value icon_wifi. The
			// flag must not be null here.
			if (gpsFlag.equals("A")) {
				imgGpsFlag.setImageResource(R.drawable.icon_gps);
			} else if (gpsFlag.equals("G")) {
				imgGpsFlag.setImageResource(R.drawable.icon_bts);
			} else {
				imgGpsFlag.setImageResource(R.drawable.icon_wifi);
			}				
		}
		bubbleNickName.setText(marker.getTitle());
		bubbleAddr.setText(marker.getSnippet());
		// Straight-line metres, truncated to an int. Below 1000 metres are shown, e.g. 850. Below
		// 20000 one decimal of km is shown, e.g. 12345 gives "12." plus 345 / 100 = 3, so "12.3",
		// and 1999 gives "1.9". From 20000 whole km are shown, e.g. 25400 gives "25".
		int distance = (int) AMapUtils.calculateLineDistance(myLatLng, markerLatLng);
		if (distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		}
		else if(distance < 20000) {
			bubbleKiloMeter.setText(distance / 1000 + "."  + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		else{
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		llNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A pending calculation blocks a new one. calcState 4 makes
				// onCalculateRouteSuccess open navigation while still in friend mode.
				if(calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
					return;
				}
				calcState = 4;

				double startLat;
				double startLng;
				if(mAMap.getMyLocation() == null) {
					startLat = PrefsUtils.getMyLastLocation().latitude;
					startLng = PrefsUtils.getMyLastLocation().longitude;
				}
				else {
					startLat = mAMap.getMyLocation().getLatitude();
					startLng = mAMap.getMyLocation().getLongitude();
				}
				startNaviCalc(startLat,startLng,markerLatLng.latitude,markerLatLng.longitude);
			}
		});
		llDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Detail pages split on the current friend's regType; the friend id is read from
				// the marker's bundle.
				if (curFriendInfo.getIRegType() == 5) {
					Intent intent = new Intent(activity, AppDetailActivity.class);
					intent.putExtra("friendId", bundle.getString("id"));
					startActivity(intent);
				} else {
					Intent intent = new Intent(activity, DeviceDetailActivity.class);
					intent.putExtra("regType", curFriendInfo.getIRegType());
					intent.putExtra("friendId", bundle.getString("id"));
					startActivity(intent);
				}
			}
		});
		llStreetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TrackMapActivity.class);
				intent.putExtra("id", bundle.getString("id"));
				intent.putExtra("name", trackName);
				// The track screen gets the current time as its date string.
				intent.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
				startActivity(intent);
			}
		});
		bubbleRcvTime.setText(time);
		return  popView;
	}

	private View renderTag(Marker marker) {
		//根据群组是否属于自己加载不同的pop布局
		View popView;
		// The group owner, getIsMine 1, gets the layout with an edit button that opens
		// PickAddrActivity with request code 3; other members get the single-choice layout with
		// that button hidden.
		if(mCurGroupInfo.getIsMine() != 1){
			popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_single_choice_tagpopinfo, null);
		}
		else {
			popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_tagpopinfo, null);
		}
		TextView bubbleNickName = (TextView) popView
				.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView
				.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView
				.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView
				.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView
				.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView
				.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView
				.findViewById(R.id.img_battery);
		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llDetail = (LinearLayout) popView.findViewById(R.id.ll_detail);
		if(mCurGroupInfo.getIsMine() != 1) {
			llDetail.setVisibility(View.GONE);
		} else {
			llDetail.setVisibility(View.VISIBLE);
		}
		LatLng myLatLng;
		if (mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		} else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(),
					mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();

		bubbleNickName.setText(marker.getTitle());
		final String addr = Utils.getLocation(marker.getSnippet());
		bubbleAddr.setText(addr);
		int distance = (int) AMapUtils.calculateLineDistance(myLatLng,
				markerLatLng);
		if(distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		}
		else if(distance < 20000) {
			bubbleKiloMeter.setText(distance / 1000 + "."  + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		else{
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		bubbleBattery.setVisibility(View.GONE);

		llNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
					return;
				}
				// calcState 2: a route that ends at the tag's latitude opens navigation, and any
				// other result is dropped.
				calcState = 2;

				double startLat;
				double startLng;
				if(mAMap.getMyLocation() == null) {
					startLat = PrefsUtils.getMyLastLocation().latitude;
					startLng = PrefsUtils.getMyLastLocation().longitude;
				}
				else {
					startLat = mAMap.getMyLocation().getLatitude();
					startLng = mAMap.getMyLocation().getLongitude();
				}
				// startMyLoc records the start point of this request.
				startMyLoc = new LatLng(startLat, startLng);
				startNaviCalc(startLat,startLng,markerLatLng.latitude,markerLatLng.longitude);
			}
		});
		llDetail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mCurGroupInfo.getIsMine() == 1) {
					Intent startAddr = new Intent(MainActivity.this, PickAddrActivity.class);
					startAddr.putExtra("lon",markerLatLng.longitude);
					startAddr.putExtra("lat",markerLatLng.latitude);
					startAddr.putExtra("targetName", addr);
					startActivityForResult(startAddr, 3);
				}
			}
		});
		return popView;
	}

	private void startNaviCalc(double startLat, double startLng, double latitude, double longitude) {
		//路径规划
		NaviLatLng mNaviStart = new NaviLatLng(startLat, startLng);
		NaviLatLng mNaviEnd = new NaviLatLng(latitude, longitude);
		ArrayList<NaviLatLng> mStartPoints = new ArrayList<NaviLatLng>();
		ArrayList<NaviLatLng> mEndPoints = new ArrayList<NaviLatLng>();
		mStartPoints.add(mNaviStart);
		mEndPoints.add(mNaviEnd);
		AMapNavi navi = AMapNavi.getInstance(MainActivity.this);
		navi.calculateDriveRoute(mStartPoints, mEndPoints, null, AMapNavi.DrivingDefault);
		// The progress popup stays up until onCalculateRouteSuccess or onCalculateRouteFailure
		// hides it.
		showProgressPopup();
	}

	private View renderFriendGroupMember(Marker marker) {
		 View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_friend_popinfo, null);
		TextView bubbleNickName = (TextView) popView.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView.findViewById(R.id.img_battery);
		LinearLayout llStreetView = (LinearLayout) popView.findViewById(R.id.ll_street_view);
		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llDetail = (LinearLayout) popView.findViewById(R.id.ll_detail);
		TextView txtToTag = (TextView)popView.findViewById(R.id.txt_time_to_tag);
		ImageView imgGpsFlag = (ImageView) popView.findViewById(R.id.img_gps_flag);

		Bundle bundle = (Bundle) marker.getObject();
		final int mType = bundle.getInt("regType");
		final String id = bundle.getString("id");
		bundle.getString("dRcvTime");
		final String nickName = bundle.getString("cNickName");
		final String name = bundle.getString("cName");
		final String trackName = TextUtils.isEmpty(nickName) ? name : nickName;
		String time = Utils.getStringDate("MM-dd HH:mm:ss", bundle.getString("dRcvTime"));
		String timeToTag = bundle.getString("timeToTag");
		String alarmType = bundle.getString("alarmType");
		String gpsFlag = bundle.getString("cGpsFlag");
		int battery = bundle.getInt("iBattery", 100);

		if(TextUtils.isEmpty(alarmType)) {
			bubbleWarning.setVisibility(View.GONE);
		}
		else {
			bubbleWarning.setVisibility(View.VISIBLE);
		}
		LatLng myLatLng;
		if(mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		}
		else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(),mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();
		
		// Uses the regType stored in the marker's bundle, unlike renderFriendMarker.
		if(mType == 5) {
			bubbleBattery.setVisibility(View.GONE);
			imgGpsFlag.setVisibility(View.GONE);				
		}
		else {
			bubbleBattery.setVisibility(View.VISIBLE);
			bubbleBattery.setImageResource(batterys[battery / 10]);
			imgGpsFlag.setVisibility(View.VISIBLE);
			if (gpsFlag.equals("A")) {
				imgGpsFlag.setImageResource(R.drawable.icon_gps);
			} else if (gpsFlag.equals("G")) {
				imgGpsFlag.setImageResource(R.drawable.icon_bts);
			} else {
				imgGpsFlag.setImageResource(R.drawable.icon_wifi);
			}				
		}
		// Shows cName when it is set, otherwise the nickname. displayMarkerOnMap puts the group
		// nickname, or the real name, under cName.
		bubbleNickName.setText(!TextUtils.isEmpty(name) ? name : nickName);
		bubbleAddr.setText(marker.getSnippet());

		int distance = (int) AMapUtils.calculateLineDistance(myLatLng, markerLatLng);
		if (distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		}
		else if(distance < 20000) {
			bubbleKiloMeter.setText(distance / 1000 + "."  + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		else {
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}
		//距离围栏
		if(mTagMarker != null && mTagMarker.isVisible()) {
			// The distance to the tag uses the same metre and kilometre formatting as above, and
			// an arrival time cached by onCalculateRouteSuccess is appended.
			int distanceToTag = (int) AMapUtils.calculateLineDistance(mTagMarker.getPosition(), markerLatLng);
			StringBuffer strBf = new StringBuffer();
			strBf.append(getString(R.string.distance_to_tag));
			if (distanceToTag < 1000) {
				strBf.append(distanceToTag + getString(R.string.meter));
			}
			else if(distanceToTag < 20000) {
				strBf.append(distanceToTag / 1000 + "."  + distanceToTag % 1000 / 100 + getString(R.string.kilometer));
			}
			else {
				strBf.append(distanceToTag / 1000 + getString(R.string.kilometer));
			}
			if(TextUtils.isEmpty(timeToTag)) {
				txtToTag.setText(strBf.toString());
			}
			else {
				txtToTag.setText(strBf.toString() + timeToTag);
			}
		}
		else {
			txtToTag.setVisibility(View.GONE);	
		}
		llNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
					return;
				}
				// calcState 3: a result that ends at the tag's latitude is dropped, and any other
				// result opens navigation.
				calcState = 3;

				double startLat;
				double startLng;
				if(mAMap.getMyLocation() == null) {
					startLat = PrefsUtils.getMyLastLocation().latitude;
					startLng = PrefsUtils.getMyLastLocation().longitude;
				}
				else {
					startLat = mAMap.getMyLocation().getLatitude();
					startLng = mAMap.getMyLocation().getLongitude();
				}
				startMyLoc = new LatLng(startLat, startLng);
				startNaviCalc(startLat,startLng,markerLatLng.latitude,markerLatLng.longitude);
			}
		});
		llDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // regType 5 opens the app page; other types open the device page along with their
                // regType.
                if(mType == 5) {
                    Intent intent = new Intent(MainActivity.this, AppDetailActivity.class);
                    intent.putExtra("friendId",id);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MainActivity.this, DeviceDetailActivity.class);
                    intent.putExtra("regType",mType);
                    intent.putExtra("friendId",id);
                    startActivity(intent);
                }
            }
        });
		llStreetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, TrackMapActivity.class);
				intent.putExtra("id", id);
				intent.putExtra("name", trackName);
				intent.putExtra("date", Utils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date()));
				startActivity(intent);
			}
		});
		bubbleRcvTime.setText(time);
		return popView;
	}


	private View renderNoFriendGroupMember(final Marker marker) {
		View popView = LayoutInflater.from(SafeCloudApp.getContext()).inflate(R.layout.component_amap_no_friend_popinfo, null);
		TextView bubbleNickName = (TextView) popView.findViewById(R.id.txt_nick_name);
		TextView bubbleAddr = (TextView) popView.findViewById(R.id.txt_location_addr);
		TextView bubbleKiloMeter = (TextView) popView.findViewById(R.id.txt_kilometer_num);
		TextView bubbleDistanceUnit = (TextView) popView.findViewById(R.id.txt_distance_unit);
		TextView bubbleRcvTime = (TextView) popView.findViewById(R.id.txt_rcv_time);
		ImageView bubbleWarning = (ImageView) popView.findViewById(R.id.img_warning);
		ImageView bubbleBattery = (ImageView) popView.findViewById(R.id.img_battery);

		LinearLayout llNavi = (LinearLayout) popView.findViewById(R.id.ll_navi);
		LinearLayout llAdd = (LinearLayout) popView.findViewById(R.id.ll_add);

		TextView txtToTag = (TextView) popView.findViewById(R.id.txt_time_to_tag);
		ImageView imgGpsFlag = (ImageView) popView.findViewById(R.id.img_gps_flag);
		Bundle bundle = (Bundle) marker.getObject();

		final int mType = bundle.getInt("regType");
		final String id = bundle.getString("id");
		String rcvTime = bundle.getString("dRcvTime");
		String nickName = bundle.getString("cNickName");
		String name = bundle.getString("cName");
		String time = Utils.getStringDate("MM-dd HH:mm:ss", bundle.getString("dRcvTime"));
		String timeToTag = bundle.getString("timeToTag");
		String alarmType = bundle.getString("alarmType");
		String gpsFlag = bundle.getString("cGpsFlag");
		int battery = bundle.getInt("iBattery", 100);

		if (TextUtils.isEmpty(alarmType)) {
			bubbleWarning.setVisibility(View.GONE);
		} else {
			bubbleWarning.setVisibility(View.VISIBLE);
		}

		LatLng myLatLng ;
		if (mAMap.getMyLocation() == null) {
			myLatLng = PrefsUtils.getMyLastLocation();
		} else {
			myLatLng = new LatLng(mAMap.getMyLocation().getLatitude(), mAMap.getMyLocation().getLongitude());
		}
		final LatLng markerLatLng = marker.getPosition();

		if (mType == 5) {
			bubbleBattery.setVisibility(View.GONE);
			imgGpsFlag.setVisibility(View.GONE);
		} else {
			bubbleBattery.setVisibility(View.VISIBLE);
			imgGpsFlag.setVisibility(View.VISIBLE);
			bubbleBattery.setImageResource(batterys[battery / 10]);

			if (gpsFlag.equals("A")){
				imgGpsFlag.setImageResource(R.drawable.icon_gps);
			} else if (gpsFlag.equals("G")){
				imgGpsFlag.setImageResource(R.drawable.icon_bts);
			} else {
				imgGpsFlag.setImageResource(R.drawable.icon_wifi);
			}
		}

		// A non-empty real name replaces the nickname shown in the bubble.
		if (!TextUtils.isEmpty(name)) {
			nickName = name;
		}

		bubbleNickName.setText(nickName);
		bubbleAddr.setText(marker.getSnippet());
		int distance = (int) AMapUtils.calculateLineDistance(myLatLng, markerLatLng);
		if (distance < 1000) {
			bubbleKiloMeter.setText(distance + "");
			bubbleDistanceUnit.setText(R.string.meter);
		} else if (distance < 20000) {
			bubbleKiloMeter.setText(distance / 1000 + "." + distance % 1000 / 100);
			bubbleDistanceUnit.setText(R.string.kilometer);
		} else {
			bubbleKiloMeter.setText(distance / 1000 + "");
			bubbleDistanceUnit.setText(R.string.kilometer);
		}

		if (mTagMarker != null && mTagMarker.isVisible()){
			int distanceToTag = (int) AMapUtils.calculateLineDistance(mTagMarker.getPosition(), markerLatLng);
			StringBuffer strBf = new StringBuffer();
			strBf.append(getString(R.string.distance_to_tag));
			if (distanceToTag < 1000) {
				strBf.append(distanceToTag + getString(R.string.meter));
			} else if (distanceToTag < 20000) {
				strBf.append(
						distanceToTag / 1000 + "."
								+ distanceToTag % 1000 / 100 +
								getString(R.string.kilometer)
				);
			} else {
				strBf.append(
						distanceToTag / 1000 +
								getString(R.string.kilometer)
				);
			}
			if (TextUtils.isEmpty(timeToTag)){
				txtToTag.setText(strBf.toString());
			} else {
				txtToTag.setText(strBf.toString() + timeToTag);
			}
		} else {
			txtToTag.setVisibility(View.GONE);
		}

		llNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (calcState != 0) {
					SafeCloudApp.toast(R.string.pls_try_later);
				} else {
					calcState = 3;
					double startLat, startLng;

					if (mAMap.getMyLocation() == null) {
						startLat = PrefsUtils.getMyLastLocation().latitude;
						startLng = PrefsUtils.getMyLastLocation().longitude;
					} else {
						startLat = mAMap.getMyLocation().getLatitude();
						startLng = mAMap.getMyLocation().getLongitude();
					}
					startMyLoc = new LatLng(startLat, startLng);
					startNaviCalc(startLat, startLng, markerLatLng.latitude, markerLatLng.longitude);
				}
			}
		});

		llAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finds the member in the cached details by id and opens the friend confirmation
				// with that entry as JSON. No match opens nothing, and the same id listed twice
				// opens the screen twice.
				for (CacheUserInfo item : mGroupMemberListFromCache) {
					if (item.getId().equals(id)) {
						Intent addIntent = new Intent(activity, FriendConfirmActivity.class);
						addIntent.putExtra("userInfo", JSON.toJSONString(item));
						addIntent.putExtra("type", "adddirectly");
						startActivity(addIntent);
					}
				}
			}
		});

		bubbleRcvTime.setText(time);
		return popView;
	}


	@Override
	public View getInfoContents(Marker marker) {
		// Only getInfoWindow builds custom bubbles here; null leaves the content view to the map.
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// A tap on the tag with no address starts a reverse geocode within 200 m, and
		// onRegeocodeSearched writes the result into the snippet. Other markers are brought to the
		// front.
		if (((Bundle) marker.getObject()).getInt("markerType") == 1) {
			if (TextUtils.isEmpty(mTagMarker.getSnippet())) {
				RegeocodeQuery query = new RegeocodeQuery(AMapUtil.convertToLatLonPoint(marker.getPosition()), 200, GeocodeSearch.AMAP);
				mGeoSearch.getFromLocationAsyn(query);
			}

		} else {
			marker.setToTop();
		}

		// false leaves the map's default click handling in place after the work above.
		return false;
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		// mListener is replaced on every call, but updates are requested only when no proxy exists
		// yet.
		mListener = onLocationChangedListener;
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);

			//每15秒或移动10米请求一次网络定位
			mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork,
					15000,
					10,
					this
			);
		}
	}

	@Override
	public void deactivate() {
		// The listener is cleared first, so fixes that arrive late are dropped by the null check
		// in onLocationChanged.
		mListener = null;
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(this);
			mAMapLocationManager.destory();
		}

		mAMapLocationManager = null;
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (mListener != null && aMapLocation != null) {
			// Forwards the fix to the blue dot, then sets its rotation to the camera bearing; the
			// next compass reading in onSensorChanged overrides that angle.
			mListener.onLocationChanged(aMapLocation);
			float bearing = mAMap.getCameraPosition().bearing;
			mAMap.setMyLocationRotateAngle(bearing);

		}
	}

	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {

	}

	@Override
	public void onProviderDisabled(String s) {

	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		//每20毫秒最多处理一次方向变化
		if (System.currentTimeMillis() - lastTime < 20) return;
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ORIENTATION:
				float x = event.values[0];

				// Adds the screen rotation, then brings the angle into the range -180 to 180.
				// Example: heading 350 with rotation 90 gives 440 % 360 = 80; heading 200 with
				// rotation 0 gives 200 - 360 = -160.
				x += getScreenRotationOnPhone(this);
				x %= 360.0F;
				if (x > 180.0F)
					x -= 360.0F;
				else if (x < -180.0F)
					x += 360.0F;
				// TODO: 旋转角度是以上北方向旋转，还是以手机方向为准
				if (!(Math.abs(mAngle - x) < 3.0f)) {
					// Changes under 3 degrees are ignored. lastTime is updated only when an angle
					// is applied, so the 20 ms limit counts from the last applied change. The map
					// gets the negated angle.
					mAngle = x;
					mAMap.setMyLocationRotateAngle(
							-mAngle
					);
					lastTime = System.currentTimeMillis();
				}

				break;
		}
	}

	/**
	 * 获取屏幕相对自然方向的旋转角度（度）。
	 */
	public static int getScreenRotationOnPhone(Context context) {
		final Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// ROTATION_270 returns -90 rather than 270; after the modulo and range step in
		// onSensorChanged both give the same angle, e.g. 100 + 270 = 370 % 360 = 10 and 100 - 90 =
		// 10.
		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				return 0;

			case Surface.ROTATION_90:
				return 90;

			case Surface.ROTATION_180:
				return 180;

			case Surface.ROTATION_270:
				return -90;
		}
		return 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	public void registerSensorListener() {
		// Normal rate; the 20 ms check in onSensorChanged limits how often the map is turned.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unRegisterSensorListener() {
		mSensorManager.unregisterListener(this, mSensor);
	}


	@Override
	public void onInitNaviFailure() {

	}

	@Override
	public void onInitNaviSuccess() {

	}

	@Override
	public void onStartNavi(int i) {

	}

	@Override
	public void onTrafficStatusUpdate() {

	}

	@Override
	public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

	}


	@Override
	public void onGetNavigationText(int i, String s) {

	}

	@Override
	public void onEndEmulatorNavi() {

	}

	@Override
	public void onArriveDestination() {

	}

	@Override
	public void onCalculateRouteSuccess() {
		// Only the end latitude is compared with the tag, by exact equality, to tell a route that
		// ends at the tag from one that ends at a member.
		double targetLat = AMapNavi.getInstance(this).getNaviPath().getEndPoint().getLatitude();

		// Member navigation: a result that ends at the tag's latitude is dropped; any other result
		// opens SimpleNaviActivity. Both branches reset calcState.
		if (calcState == 3){
			if (mTagMarker != null && targetLat == mTagMarker.getPosition().latitude) {
				calcState = 0;
				hideProgressPopup();
			} else {
				calcState = 0;
				hideProgressPopup();
				Intent intent = new Intent(MainActivity.this, SimpleNaviActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("activityindex", 2);
				bundle.putBoolean("isemulator", false);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		} else if (calcState == 1) {
			// Arrival time to the tag in seconds. Above 32400 it shows whole hours plus one, e.g.
			// 40000 gives 11 + 1 = 12 h. Above 3600 it shows hours and minutes, e.g. 5000 gives 1
			// h 23 min. Otherwise minutes, e.g. 1800 gives 30 min.
			if (mTagMarker != null && targetLat == mTagMarker.getPosition().latitude) {
				calcState = 0;
				StringBuffer strBf = new StringBuffer();
				strBf.append("\n预计");
				int seconds = AMapNavi.getInstance(this).getNaviPath().getAllTime();
				if (seconds > 32400) {
					strBf.append(seconds / 3600 + 1 + getString(R.string.hour));
				} else if (seconds > 3600) {
					strBf.append(seconds / 3600 + getString(R.string.hour));
					strBf.append(seconds % 3600 / 60 + getString(R.string.minute));
				} else {
					strBf.append(seconds / 60 + getString(R.string.minute));
				}
				strBf.append("后到达");
				// Writes the text into every marker whose id matches calculatingId and reopens a
				// shown bubble so getInfoWindow redraws it. With timeToTag now set, startCalculate
				// will not calculate again for that marker.
				for (Marker item : mMarkerList) {
					Bundle bundle = (Bundle) item.getObject();
					if (calculatingId.equals(bundle.getString("id"))) {
						bundle.putString("timeToTag", strBf.toString());
						item.setObject(bundle);
						if (item.isInfoWindowShown()) {
							item.hideInfoWindow();
							item.showInfoWindow();
						}
					}
				}
			} else {
				calcState = 0;
				hideProgressPopup();
			}
		} else if (calcState == 2) {
			// Tag navigation: only a route that ends at the tag's latitude opens
			// SimpleNaviActivity.
			if (mTagMarker != null && targetLat == mTagMarker.getPosition().latitude) {
				calcState = 0;
				hideProgressPopup();
				Intent intent = new Intent(MainActivity.this, SimpleNaviActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("activityindex", 2);
				bundle.putBoolean("isemulator", false);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				calcState = 0;
				hideProgressPopup();
			}
		} else if (calcState == 4) {
			// Friend navigation opens only if the screen is still in friend mode; in that branch
			// calcState keeps its value 4.
			if (pageMode == 1) {
				hideProgressPopup();
				Intent intent = new Intent(activity, SimpleNaviActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("activityindex", 2);
				bundle.putBoolean("isemulator", false);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				calcState = 0;
				hideProgressPopup();
			}
		} else {
			calcState = 0;
			hideProgressPopup();
		}
	}

	@Override
	public void onCalculateRouteFailure(int i) {
		// Every failure hides the progress popup and clears calcState so the next navi press can
		// start.
		hideProgressPopup();
		SafeCloudApp.toast(R.string.calc_route_failed_pls_try_again);
		calcState = 0;

	}

	@Override
	public void onReCalculateRouteForYaw() {

	}

	@Override
	public void onReCalculateRouteForTrafficJam() {

	}

	@Override
	public void onArrivedWayPoint(int i) {

	}

	@Override
	public void onGpsOpenStatus(boolean b) {

	}

	@Override
	public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

	}


	@Override
	public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

		// rCode 0 builds the address from province, city, district, street, number (followed by 号)
		// and neighbourhood, then reopens the tag bubble. Codes 27 and 21 show the network error,
		// 32 the key error, and any other code the generic error followed by the number.
		if (rCode == 0) {
			if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
					&& regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = regeocodeResult.getRegeocodeAddress().getProvince() +
						regeocodeResult.getRegeocodeAddress().getCity() +
						regeocodeResult.getRegeocodeAddress().getDistrict() +
						regeocodeResult.getRegeocodeAddress().getStreetNumber().getStreet() +
						(TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getStreetNumber().getNumber()) ? "" : regeocodeResult.getRegeocodeAddress().getStreetNumber().getNumber() + "号") +
						regeocodeResult.getRegeocodeAddress().getNeighborhood();

				if (mTagMarker != null){
					mTagMarker.setSnippet(addressName);
					mTagMarker.hideInfoWindow();
					mTagMarker.showInfoWindow();
				}
			} else {
				SafeCloudApp.toast(R.string.no_result);
			}
		} else if (rCode == 27) {
			SafeCloudApp.toast(R.string.error_network);
		} else if (rCode == 32) {
			SafeCloudApp.toast(R.string.error_key);
		} else if (rCode == 21) {
			SafeCloudApp.toast(R.string.error_network);
		} else {
			SafeCloudApp.toast(getString(R.string.error_other) + rCode);
		}

	}

	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

	}

    private void selectItem(final int position) {
        // The drawer listener is swapped for one that acts on the chosen item once the drawer has
        // closed, and close() is called at the end. After acting, initDragLayout puts the default
        // listener back.
        dragLayout.setDragListener(new DragLayout.DragListener() {
            @Override
            public void onOpen() {

            }

            @Override
            public void onClose() {
                // Positions follow the drawer icon order: friends, groups, messages, SOS, shop,
                // settings, logout.
                switch (position) {
                    case 0:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, FriendListActivity.class));
                        break;
                    case 1:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, GroupListActivity.class));
                        break;
                    case 2:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, MessageCategoryActivity.class));
                        break;
                    case 3:
                        showInfoPopup(getString(R.string.pls_confirm_send_sos), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideInfoPopup();
                                // SOS sends the last saved location converted to WGS-84 with sos
                                // set to "1"; if no location was ever saved nothing is sent.
                                if (PrefsUtils.getMyLastLocation() != null) {
                                    ApiParams sosParam = new ApiParams();
                                    LatLng gcjLatLng = PrefsUtils.getMyLastLocation();
                                    LatLng wgsLatLng = Utils.gcj02ToWgs84(gcjLatLng);
                                    sosParam.put("lon", "" + wgsLatLng.longitude);
                                    sosParam.put("lat", "" + wgsLatLng.latitude);
                                    sosParam.put("road", PrefsUtils.get("road", ""));
                                    sosParam.put("sos", "1");
                                    executeRequest("track/uploadClientPositioning.action", sosParam, 0, new Response.Listener<APIResult>() {
                                        @Override
                                        public void onResponse(APIResult obj) {
                                            getMyInfo().setIShowFlag(1);
                                            imgStealth.setImageResource(R.drawable.icon_online);
                                            // The reply marks you as shown online; in group mode
                                            // your own strip entry is flagged online and the strip
                                            // redrawn. The reply's content is not checked.
                                            if (pageMode == 0) {
                                                for (GroupMemberListItem item : mGroupMemberListForHLv) {
                                                    if (getMyInfo().getId().equals(item.getCGuardianId()))
                                                        item.setOnLine(true);
                                                }
                                                mHlvAvatarAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            }
                        }, true);
                        break;
                    case 4:
                        MainActivity.this.startActivity(new Intent(activity, ProductListActivity.class));
                        break;
                    case 5:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, SettingActivity.class));
                        break;
                    case 6:
                        showInfoTwoBtnPopup(getString(R.string.pls_confirm_logout), null, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Logout needs the confirm button; there is no cancel handler
                                // here.
                                logout();
                            }
                        });
                        break;
                }

                initDragLayout();

            }

            @Override
            public void onDrag(float percent) {
                ViewHelper.setAlpha(img_drawer, 1 - percent);
            }
        });
        dragLayout.close();

    }

    private void logout() {
        // finish() only requests closing, so the rest still runs: the logout request is sent
        // without waiting for its reply, local login, display and chat state is cleared, and the
        // login screen starts.
        finish();
        ApiParams params = new ApiParams();
        params.put("loginname", getMyInfo().getCTel());
        params.put("loginType", "1");
        executeRequest("account/logout.action", params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult obj) {


            }
        });

        clearLoginInfo();
        clearDisplayInfor();
        clearHxInfo();

        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        PushManager.getInstance().stopService(getApplicationContext());
    }

    private void clearHxInfo() {
        SafeCloudApp.getInstance().logout(null);
    }

    private void clearDisplayInfor() {
        // The popup references are set to null and both static ids reset. All member markers and
        // the friend marker are removed, while the tag marker stays.
        if(mpopupGroupList != null) {
            mpopupGroupList = null;
        }

        if(mpopupFriendList != null) {
            mpopupFriendList = null;
        }

        curGroupId = "";
        curFriendId = "";

        for(Marker item : mMarkerList) {
            if (item.isInfoWindowShown())
                item.hideInfoWindow();
            item.remove();
            item.destroy();
        }
        mMarkerList.clear();

        if(curFriendMarker != null) {
            if(curFriendMarker.isInfoWindowShown()) {
                curFriendMarker.hideInfoWindow();
            }
            curFriendMarker.remove();
            curFriendMarker.destroy();
            curFriendMarker = null;
        }
    }

    public static void clearLoginInfo() {
        // Clears stored login data and the cache, then resets all static member and friend state
        // and sets the mode back to group. mCurGroupInfo becomes null, not blank.
        PrefsUtils.clearLoginInfo();
        SafeCloudApp.clearMyLoginInfo();
        SafeCloudApp.getmCache().clearCache();
        mCurGroupInfo = null;
        mGroupMemberListForHLv.clear();
        mGroupMemberListFromCache.clear();
        curGroupMemberIds.clear();
        mFriendList.clear();
        pageMode = 0;
        curFriendId = "";
        curFriendInfo = new CacheUserInfo();
        MessageCenterActivity.mHashMapMsgList = new HashMap<>();
    }

    private void shake() {
        img_drawer.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.shake));
    }

    private void showMenu() {
        View popupView = View.inflate(this, R.layout.popup_menu_main, null);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
            }
        });
        View popupContent = popupView.findViewById(R.id.popup_menu_main);
        popupContent.setFocusable(true);
        popupContent.setFocusableInTouchMode(true);
        popupContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    mpopupMenu.dismiss();
                    return true;
                }
                return false;
            }
        });
        View rl_add_friend = popupView.findViewById(R.id.pop_add_friend);
        rl_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                startActivity(new Intent(activity, ChooseFriendTypeActivity.class));
            }
        });
        View rl_add_group = popupView.findViewById(R.id.pop_add_group);
        rl_add_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                startActivity(new Intent(activity, AddGroupActivity.class));
            }
        });
        View rl_scan = popupView.findViewById(R.id.pop_scan);
        rl_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                startActivityForResult(new Intent(activity, ScanActivity.class), 1);
            }
        });
        View rl_share = popupView.findViewById(R.id.pop_share);
        rl_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                getShareToken();
            }
        });
        View rl_feed_back = popupView.findViewById(R.id.pop_feed_back);
        rl_feed_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupMenu.dismiss();
                startActivity(new Intent(activity, FeedbackActivity.class));
            }
        });
        // The popup window is created only once; later calls reuse it and show it under the
        // banner.
        if (mpopupMenu == null) {
            mpopupMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mpopupMenu.setAnimationStyle(R.style.TopInTopOut);
            mpopupMenu.setFocusable(true);
            mpopupMenu.setBackgroundDrawable(new PaintDrawable(0));
            mpopupMenu.setOutsideTouchable(false);
            mpopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    img_menu.setImageResource(R.drawable.icon_menu_close);
                }
            });
        }
        mpopupMenu.showAsDropDown(findViewById(R.id.top_banner_layout));
        if (!isFinishing()) {
            mpopupMenu.update();
            img_menu.setImageResource(R.drawable.icon_menu_open);
        }

    }

    private void getShareToken() {
        showProgressPopup();
        ApiParams params = new ApiParams();
        String url;
        String share_tital = "";
        String share_body = "";
        String share_img = null;
        // Friend mode needs a selected friend and group mode a selected group; with none, the
        // progress popup is hidden and a hint shown.
        if(pageMode == 1) {
            if(TextUtils.isEmpty(curFriendId)) {
                showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                hideProgressPopup();
                return;
            }
            else {
                params.put("userId", curFriendId);
                url = "friendship/userShare.action";
                // regType 5 friends and devices get different title and body texts; both pass the
                // friend's avatar as the share image, while group shares pass none.
                if (curFriendInfo.getIRegType() == 5) {
                    share_tital = (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                            curFriendInfo.getCName() : curFriendInfo.getFriendNickname()) + getString(R.string.share);
                    share_body = getMyInfo().getCName() + getString(R.string.at) +
                            Utils.getStringDate("yyyy-MM-dd", new Date()) +
                            getString(R.string.jiang) +
                            (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                                    curFriendInfo.getCName() : curFriendInfo.getFriendNickname())
                            + getString(R.string.share_friend_body);

                    share_img = curFriendInfo.getCAvatar();
                }
                else {
                    share_tital = getString(R.string.device) + (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                            curFriendInfo.getCName() : curFriendInfo.getFriendNickname()) + getString(R.string.share);
                    share_body = getMyInfo().getCName() + getString(R.string.at) +
                            Utils.getStringDate("yyyy-MM-dd", new Date()) +
                            getString(R.string.jiang) +
                            (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                                    curFriendInfo.getCName() : curFriendInfo.getFriendNickname())
                            + getString(R.string.share_device_body);
                    share_img = curFriendInfo.getCAvatar();
                }
            }
        }
        else {
            if(TextUtils.isEmpty(curGroupId)) {
                showInfoPopup(getString(R.string.pls_add_friend_or_group), null);
                hideProgressPopup();
                return;
            }
            else {
                params.put("groupId",curGroupId);
                url = "friendgroup/groupShare.action";
                share_tital = mCurGroupInfo.getGroupName() + getString(R.string.group_share);
                share_body = getMyInfo().getCName() + getString(R.string.at) +
                        Utils.getStringDate("yyyy-MM-dd", new Date()) +
                        getString(R.string.jiang) +
                        mCurGroupInfo.getGroupName() + getString(R.string.share_group_body);
            }
        }
        final String cShare_tital = share_tital;
        final String cShare_body = share_body;
        final String cShare_img = share_img;
        executeRequest(url, params, 0, new Response.Listener<APIResult>() {
            @Override
            public void onResponse(APIResult obj) {
                hideProgressPopup();

                if (obj == null) {
                    showInfoPopup(getString(R.string.data_null), null);
                } else {
                    if(obj.state == 0) {
                        showInfoPopup(obj.message, null);
                    }
                    else if (obj.state==2 && !TextUtils.isEmpty(obj.result)) {
                        SafeCloudApp.toast(obj.message);
                        TokenId tokenId = JSON.parseObject(obj.result, TokenId.class);
                        showShareMenu(tokenId.getTokenId(), cShare_img, cShare_tital, cShare_body);
                    }
                    else if (obj.state == 1) {
                        // Like getNewMessageNum, a state-1 reply counts only for requests sent
                        // after the current login, and code 100 clears login data and restarts at
                        // the login screen after 2000 ms.
                        if(requestTime > getMyLoginTime()) {
                            if (obj.code==100){
                                showInfoPopup(getString(R.string.your_need_to_relogin), null);

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        clearLoginInfo();
                                        Intent intent = new Intent(getApplication(), LoginActivity.class);
                                        startActivity(intent);

                                        MainActivity.this.finish();
                                    }
                                }, 2000);
                            }
                            else {
                                showInfoPopup(obj.message, null);
                            }
                        }
                    } else {
                        showInfoPopup(getString(R.string.data_null), null);
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.handleException(error);
                SafeCloudApp.toast(R.string.network_failed);
                hideProgressPopup();
            }
        });


    }

    private void showFriendList() {
        View popupView = View.inflate(this, R.layout.popup_friend_list, null);
        ListView lst_friend = (ListView) popupView.findViewById(R.id.lst_friend);
        RelativeLayout rl_add_friend = (RelativeLayout) popupView.findViewById(R.id.rl_add_friend);
        mFriendListAdapter = new FriendListPopAdapter(MainActivity.this, mFriendList);
        lst_friend.setAdapter(mFriendListAdapter);

        // Highlights the current friend in the new adapter; the loop stops at the first match.
        for(int i = 0; i < mFriendList.size(); i++) {
            if(!TextUtils.isEmpty(mFriendList.get(i).getCFriendId()) && mFriendList.get(i).getCFriendId().equals(curFriendId)) {
                mFriendListAdapter.setSeleted(i);
                break;
            }
        }

        lst_friend.setDividerHeight(0);
        lst_friend.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                mpopupFriendList.dismiss();
                if(parent.getAdapter().getItem(position) != null){
                    String selectedFriendId = ((FriendListItem)parent.getAdapter().getItem(position)).getCFriendId();
                    // Choosing the friend already shown only closes the popup.
                    if(!TextUtils.isEmpty(selectedFriendId) && !selectedFriendId.equals(curFriendId)) {
                        curFriendId = selectedFriendId;
                        if(curFriendMarker != null) {
                            if(curFriendMarker.isInfoWindowShown()) {
                                curFriendMarker.hideInfoWindow();
                            }
                            curFriendMarker.remove();
                            curFriendMarker.destroy();
                            curFriendMarker = null;
                        }

                        // The old marker is removed at once; showOnMap creates a new one after the
                        // location refresh for the new friend.
                        SafeCloudApp.getmCache().getCacheUserInfo(activity, curFriendId, -1, new FileCache.UserInfoListener<CacheUserInfo>() {
                            @Override
                            public void onResponse(CacheUserInfo response) {
                                curFriendInfo = response;
                                setTitle(TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ?
                                        curFriendInfo.getCName() : curFriendInfo.getFriendNickname());

                                List<String> curFriendIds = new ArrayList<>();
                                curFriendIds.add(curFriendId);
                                LocationRefresher refresher = new LocationRefresher();
                                refresher.refreshLocationStatus(activity, curFriendIds);
                            }
                        });
                    }

                }
            }
        });

        rl_add_friend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupFriendList.dismiss();
                startActivity(new Intent(activity, ChooseFriendTypeActivity.class));
            }
        });

        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mpopupFriendList.dismiss();
            }
        });
        View popupContent = popupView.findViewById(R.id.popup_friend_list);
        popupContent.setFocusable(true);
        popupContent.setFocusableInTouchMode(true);
        popupContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    mpopupFriendList.dismiss();
                    return true;
                }
                return false;
            }
        });

        // A new popup window is built on every call, replacing the reference to the previous one.
        mpopupFriendList = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, true);
        mpopupFriendList.setAnimationStyle(R.style.TopInTopOut);
        mpopupFriendList.setFocusable(true);
        mpopupFriendList.setBackgroundDrawable(new PaintDrawable());
        mpopupFriendList.setOutsideTouchable(false);

        mpopupFriendList.showAsDropDown(findViewById(R.id.top_banner_layout));
        if (!isFinishing()) {
            mpopupFriendList.update();
            showTriangle(R.drawable.icon_drawer_triangle_up);
        }
        mpopupFriendList.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showTriangle(R.drawable.icon_drawer_triangle_down);
            }
        });

    }

	private void showGroupList() {
		final View view = View.inflate(this, R.layout.popup_group_list, null);
		final ListView lst = (ListView) view.findViewById(R.id.lv_group);
		// The adapter reads the cached group list directly, and the loop below highlights the
		// entry whose id equals curGroupId.
		mPopAdapter = new GroupListPopAdapter(this, FileCache.getCacheGroupList());
		lst.setAdapter(mPopAdapter);
		for(int i = 0; i<FileCache.getCacheGroupList().size(); i++){
			if(((GroupListItem) FileCache.getCacheGroupList().get(i)).getId().equals(curGroupId)){
				mPopAdapter.setSeleted(i);
				break;
			}
		}
		lst.setDividerHeight(0);
		lst.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long longid) {
				mpopupGroupList.dismiss();
				GroupListItem groupListItem = (GroupListItem) parent.getAdapter().getItem(position);
				// Choosing another group sets curGroupId and reruns resume(0). isShowAllMarker
				// makes the next location update fit the camera to the new group.
				if (groupListItem != null && !groupListItem.getId().equals(curGroupId)) {
					curGroupId = groupListItem.getId();
					resume(0);
					isShowAllMarker = true;
				}
			}
		});
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mpopupGroupList.dismiss();
			}
		});
		
		view.findViewById(R.id.rl_add_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mpopupGroupList.dismiss();
				if (TextUtils.isEmpty(TopBannerActivity.getMyInfo().getCName())) {
					showInfoPopup(getString(R.string.pls_complete_your_infomation), null);
				} else {
					startActivity(new Intent(MainActivity.this, AddGroupActivity.class));
				}
			}
		});
		
		View layout = view.findViewById(R.id.popup_group_list);
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		layout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// The back key also sets isOpPopup, so the following back press in onKeyUp only
				// clears it.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mpopupGroupList.dismiss();
					showTriangle(R.drawable.icon_drawer_triangle_down);
					isOpPopup = true;
					ret = true;
				}
				return ret;
			}
		});
		
		// -1 for both sizes is ViewGroup.LayoutParams.MATCH_PARENT.
		mpopupGroupList = new PopupWindow(view, -1, -1, true);
		mpopupGroupList.setAnimationStyle(R.style.TopInTopOut);
		mpopupGroupList.setFocusable(true);
		mpopupGroupList.setTouchable(true);
		mpopupGroupList.setBackgroundDrawable(new PaintDrawable());
		mpopupGroupList.setOutsideTouchable(false);
		mpopupGroupList.showAsDropDown(findViewById(R.id.top_banner_layout));
		if (!isFinishing()) {
			mpopupGroupList.update();
			showTriangle(R.drawable.icon_drawer_triangle_up);
		}
		
		mpopupGroupList.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showTriangle(R.drawable.icon_drawer_triangle_down);
			}
		});
	}

	/**
	 * Runs in three steps: refresh the cached member list, load member details, then rebuild the
	 * strip and either remove all markers or refresh alarms and start the location loop. A failure
	 * in the first step changes nothing.
	 */
	private void loadGroupMember(final String groupId) {
		SafeCloudApp.getmCache().refreshGroupMemberList(
				groupId,
				new CacheInitializer.InitialListener<String>() {
					@Override
					public void onInitialSucceed(String response) {
						// Fills curGroupMemberIds from the cached list; displayOnHlv then rebuilds
						// it from the detail list, so the detail list has the last word.
						List<CacheGroupMemberListItem> list = FileCache.getCacheGroupMemberList(groupId);
						curGroupMemberIds.clear();
						for (CacheGroupMemberListItem item : list) {
							curGroupMemberIds.add(item.getId());
						}
						SafeCloudApp
								.getmCache()
								.getGroupMemberDetailList(
										activity,
										groupId,
										2,
										new FileCache.UserInfoListener<ArrayList<CacheUserInfo>>() {
											@Override
											public void onResponse(
													ArrayList<CacheUserInfo> response) {
												mGroupMemberListFromCache.clear();
												for (CacheUserInfo item : response) {
													mGroupMemberListFromCache.add(item);
												}
												displayOnHlv();
												// An empty list after displayOnHlv means the detail
												// list had no members, so every marker is removed
												// and no refresh starts.
												if(curGroupMemberIds.size()==0){
													for(Marker item : mMarkerList){
														if(item.isInfoWindowShown()){
															item.hideInfoWindow();
														}
														item.remove();
														item.destroy();
													}
													mMarkerList.clear();
												}else{
													new AlarmRefresher().refreshAlarmStatus(activity, curGroupMemberIds);
													// Message 1 is LocationRefreshHandler.REFRESH; it
													// also removes any REFRESH already queued.
													handler.sendEmptyMessage(1);
												}
											}
										});
					}

					@Override
					public void onInitialFailed(String response) {
					}
				});
	}

	@Override
	protected void onAlarmReceived(List<ALARM_INFO> alarmInfolist) {
		super.onAlarmReceived(alarmInfolist);
		if (pageMode == 0) {
			// 更新mHlvAvatarAdapter数据源
			for (ALARM_INFO alarmInfo : alarmInfolist) {
				// Strip items not named in the alarm list keep their previous alarm type, while
				// the cached details below are cleared for anyone not named.
				for (GroupMemberListItem item : mGroupMemberListForHLv) {
					if (!TextUtils.isEmpty(item.getCGuardianId())
							&& item.getCGuardianId().equals(alarmInfo.getUserId())) {
						if (TextUtils.isEmpty(alarmInfo.getAlarmType())) {
							item.setAlarmType("");
						} else {
							item.setAlarmType(alarmInfo.getAlarmType());
						}
						break;
					}
				}
			}
			// The strip is redrawn once after all alarms are applied.
			mHlvAvatarAdapter.notifyDataSetChanged();

			// 更新mGroupMemberListFromCache数据源
			for (CacheUserInfo item : mGroupMemberListFromCache) {
				boolean hasAlarm = false;
				for (ALARM_INFO alarmInfo : alarmInfolist) {
					if (item.getId().equals(alarmInfo.getUserId())) {
						hasAlarm = true;
						item.setAlarmType(alarmInfo.getAlarmType());
						break;
					}
				}
				// Cached members with no alarm entry get an empty alarm type.
				if (!hasAlarm) {
					item.setAlarmType("");
				}
			}
			
			// 显示群组内报警
			renewMarkerAlarmStates(alarmInfolist);
		} else {
			// Friend mode uses only the first alarm entry, and only when it is for the current
			// friend. It updates curFriendInfo, the marker bundle (reopening a shown bubble so the
			// warning icon redraws) and the matching entries in mFriendList.
			String id = curFriendInfo.getId();
			if (alarmInfolist.size() > 0) {
				ALARM_INFO alarmInfo = alarmInfolist.get(0);
				if (id.equals(alarmInfo.getUserId())) {
					if (!TextUtils.isEmpty(alarmInfo.getAlarmType())) {
						curFriendInfo.setAlarmType(alarmInfo.getAlarmType());
						if (curFriendMarker != null) {
							Bundle bundle = (Bundle) curFriendMarker.getObject();
							bundle.putString("alarmType", curFriendInfo.getAlarmType());
							if (curFriendMarker.isInfoWindowShown()) {
								curFriendMarker.hideInfoWindow();
								curFriendMarker.showInfoWindow();
							}
						}
					} else {
						curFriendInfo.setAlarmType("");
						if (curFriendMarker != null) {
							((Bundle) curFriendMarker.getObject()).putString("alarmType", "");
							if (curFriendMarker.isInfoWindowShown()) {
								curFriendMarker.hideInfoWindow();
								curFriendMarker.showInfoWindow();
							}
						}
					}

					// 更新朋友list里对象的数据
					if (mFriendList != null) {
						for (FriendListItem item : mFriendList) {
							if (id.equals(item.getCFriendId())) {
								item.setAlarmType(TextUtils.isEmpty(alarmInfo.getAlarmType()) ? "" : alarmInfo.getAlarmType());
							}
						}
					}
				}
			}

		}
	}

	@Override
	protected void onLocationReceived(List<ActiveTrackItem> locationInfo) {
		super.onLocationReceived(locationInfo);
		// Group mode reorders the strip, updates the markers and fits the camera once after
		// creation or a group change.
		if (pageMode == 0) {
			resort(locationInfo);
			mHlvAvatarAdapter.notifyDataSetChanged();
			displayMarkerOnMap(locationInfo);
			if (isShowAllMarker) {
				showAllMarker();
				isShowAllMarker = false;
			}
		} else {
			if (locationInfo.size() > 0) {
				// Friend mode uses only the first item and only for the current friend. An empty
				// receive time or an empty list shows no_data_yet instead.
				if (curFriendId.equals(locationInfo.get(0).getId())) {
					if (!TextUtils.isEmpty(locationInfo.get(0).getDRcvTime())) {
						showOnMap(locationInfo.get(0));
						List<String> list = new ArrayList<String>();
						list.add(curFriendId);
						// A drawn fix is followed by an alarm refresh for the same friend.
						new AlarmRefresher().refreshAlarmStatus(activity, list);
					} else {
						SafeCloudApp.toast(R.string.no_data_yet);
					}
				}
			} else {
				SafeCloudApp.toast(R.string.no_data_yet);
			}
		}
	}

	/**
	 * Puts the strip in fixed sections after the head item: yourself, your online devices, your
	 * offline devices, online friends, online devices, offline friends, offline devices. Items
	 * with an empty id, the head and tail, keep their places.
	 */
	private synchronized void resort(List<ActiveTrackItem> locationInfo) {
		
		List<GroupMemberListItem> onlineFriendList 	 = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> onlineDeviceList 	 = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> offlineFriendList  = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> offlineDeviceList  = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> onlineMyDeviceList = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> offlineMyDeviceList = new ArrayList<GroupMemberListItem>();
		List<GroupMemberListItem> mySelf = new ArrayList<GroupMemberListItem>();
	    for(GroupMemberListItem memberItem : mGroupMemberListForHLv){
	    	String id = memberItem.getCGuardianId();
	    	if(!TextUtils.isEmpty(id)){
	    		if(id.equals(getMyInfo().getId())){
	    			mySelf.add(memberItem);
	    			continue;
	    		}else{
	    			// Utils.isDeviceEditable picks out your own devices. Each takes its receive
	    			// time from the matching location item, or Long.MIN_VALUE and offline status
	    			// when none matches.
	    			if(Utils.isDeviceEditable(id)){
	    				boolean isOnline = false;
	    				for(ActiveTrackItem  trackItem : locationInfo){
	    					if(trackItem.getId().equals(id)){    	
			    				memberItem.setRcvTime(Utils.getDate(trackItem.getDRcvTime()).getTime());
	    						isOnline = true;
			    				if(Utils.isOnline(trackItem.getDRcvTime())){
			    					memberItem.setOnLine(true);
			    					onlineMyDeviceList.add(memberItem);
			    				}else{
			    					memberItem.setOnLine(false);
			    					offlineMyDeviceList.add(memberItem);
			    				}
			    				break;
			    			}
	    				}
	    				if(!isOnline){
	    					// Long.MIN_VALUE gives members without a fix the lowest possible time
	    					// for RcvTimeComparator.
	    					memberItem.setRcvTime(Long.MIN_VALUE);
	    					memberItem.setOnLine(false);
	    					offlineMyDeviceList.add(memberItem);
	    				}
	    			}else{
		    			boolean isStrangerHaveLoc = false;
			    		for(ActiveTrackItem  trackItem : locationInfo){
			    			if(trackItem.getId().equals(id)){
			    				memberItem.setRcvTime(Utils.getDate(trackItem.getDRcvTime()).getTime());
			    				isStrangerHaveLoc = true;
			    				if(Utils.isOnline(trackItem.getDRcvTime())){
			    					memberItem.setOnLine(true);
			    					if(memberItem.getIRegType() == 5){
			    						onlineFriendList.add(memberItem);
			    					}else{
			    						onlineDeviceList.add(memberItem);
			    					}
			    				}else{
			    					memberItem.setOnLine(false);
			    					if(memberItem.getIRegType() == 5){
			    						offlineFriendList.add(memberItem);
			    					}else{
			    						offlineDeviceList.add(memberItem);
			    					}
			    				}    				
			    				break;
			    			}
			    		}
			    		if(!isStrangerHaveLoc){
			    			memberItem.setOnLine(false);
			    			memberItem.setRcvTime(Long.MIN_VALUE);
			    			if(memberItem.getIRegType() == 5){
			    				offlineFriendList.add(memberItem);
			    			}else{
			    				offlineDeviceList.add(memberItem);
			    			}
			    		}
	    			}
	    		}
	    	}
	    }
	    
	    // 暂转换为数组以便排序
	    GroupMemberListItem[] sortedonlineFriendList = new GroupMemberListItem[onlineFriendList.size()];
	    for(int i=0; i < onlineFriendList.size(); i++){
	    	sortedonlineFriendList[i] = onlineFriendList.get(i);
	    }
	    GroupMemberListItem[] sortedonlineDeviceList = new GroupMemberListItem[onlineDeviceList.size()];
	    for(int i=0; i < onlineDeviceList.size(); i++){
	    	sortedonlineDeviceList[i] = onlineDeviceList.get(i);
	    }
	    GroupMemberListItem[] sortedonlineMyDeviceList = new GroupMemberListItem[onlineMyDeviceList.size()];
	    for(int i=0; i < onlineMyDeviceList.size(); i++){
	    	sortedonlineMyDeviceList[i] = onlineMyDeviceList.get(i);
	    }
	    GroupMemberListItem[] sortedofflineFriendList = new GroupMemberListItem[offlineFriendList.size()];
	    for(int i=0; i < offlineFriendList.size(); i++){
	    	sortedofflineFriendList[i] = offlineFriendList.get(i);
	    }
	    GroupMemberListItem[] sortedofflineDeviceList = new GroupMemberListItem[offlineDeviceList.size()];
	    for(int i=0; i < offlineDeviceList.size(); i++){
	    	sortedofflineDeviceList[i] = offlineDeviceList.get(i);
	    }
	    GroupMemberListItem[] sortedofflineMyDeviceList = new GroupMemberListItem[offlineMyDeviceList.size()];
	    for(int i=0; i < offlineMyDeviceList.size(); i++){
	    	sortedofflineMyDeviceList[i] = offlineMyDeviceList.get(i);
	    }
	    
	    //在不同的分支内部按照定位时间排序
		Arrays.sort(sortedonlineFriendList, new RcvTimeComparator());
		// Arrays.sort on objects is stable, so members with equal receive times keep the order
		// they had before.
		Arrays.sort(sortedonlineDeviceList, new RcvTimeComparator());
		Arrays.sort(sortedonlineMyDeviceList, new RcvTimeComparator());
		Arrays.sort(sortedofflineFriendList, new RcvTimeComparator());
		Arrays.sort(sortedofflineDeviceList, new RcvTimeComparator());
		Arrays.sort(sortedofflineMyDeviceList, new RcvTimeComparator());
	
		onlineDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedonlineDeviceList ){
			onlineDeviceList.add(memberItem);
		}
		onlineFriendList.clear();
		for(GroupMemberListItem memberItem : sortedonlineFriendList ){
			onlineFriendList.add(memberItem);
		}
		onlineMyDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedonlineMyDeviceList ){
			onlineMyDeviceList.add(memberItem);
		}
		offlineDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedofflineDeviceList ){
			offlineDeviceList.add(memberItem);
		}
		offlineFriendList.clear();
		for(GroupMemberListItem memberItem : sortedofflineFriendList ){
			offlineFriendList.add(memberItem);
		}
		offlineMyDeviceList.clear();
		for(GroupMemberListItem memberItem : sortedofflineMyDeviceList ){
			offlineMyDeviceList.add(memberItem);
		}
		
		// Removes every sorted item, leaving only the head, the tail and any other items with an
		// empty id, before the sections are put back.
		mGroupMemberListForHLv.removeAll(mySelf);
		mGroupMemberListForHLv.removeAll(onlineMyDeviceList);
		mGroupMemberListForHLv.removeAll(offlineMyDeviceList);
		mGroupMemberListForHLv.removeAll(onlineFriendList);
		mGroupMemberListForHLv.removeAll(onlineDeviceList);
		mGroupMemberListForHLv.removeAll(offlineFriendList);
		mGroupMemberListForHLv.removeAll(offlineDeviceList);
		
		// Sections are inserted from index 1 onward. Example with yourself, 2 online own devices
		// and 1 offline own device: you at 1, the online devices at 2 and 3, the offline one at 4,
		// and online friends from index 5.
		mGroupMemberListForHLv.addAll(1, mySelf);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1, onlineMyDeviceList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 + onlineMyDeviceList.size(), offlineMyDeviceList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
										+ onlineMyDeviceList.size() 
										+ offlineMyDeviceList.size(), onlineFriendList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
									 	+ onlineMyDeviceList.size()
									 	+ offlineMyDeviceList.size()
									 	+ onlineFriendList.size(), onlineDeviceList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
											+ onlineMyDeviceList.size() 
											+ offlineMyDeviceList.size()
											+ onlineFriendList.size()
											+ onlineDeviceList.size(), offlineFriendList);
		mGroupMemberListForHLv.addAll(mySelf.size() + 1 
											+ onlineMyDeviceList.size() 
											+ offlineMyDeviceList.size()
											+ onlineFriendList.size()
											+ onlineDeviceList.size()
											+ offlineFriendList.size(), offlineDeviceList);
	}

    private void showOnMap(final ActiveTrackItem activeTrackItem) {
        // Fixes arrive in WGS-84 and are converted to GCJ-02 before they are placed on the map.
        LatLng oPoint = new LatLng(activeTrackItem.getILat(), activeTrackItem.getILon());
        final LatLng gcjLatLng = Utils.wgs84ToGcj02(oPoint);
        activeTrackItem.getCGpsFlag();
        L.i("gcjLatLng:" + gcjLatLng.latitude + " " + gcjLatLng.longitude);
        if (curFriendMarker == null) {
            Bundle extraInfo = new Bundle();
            extraInfo.putString("id",activeTrackItem.getId());
            extraInfo.putInt("btsNum",activeTrackItem.getBtsNum());
            extraInfo.putString("cGpsFlag",activeTrackItem.getCGpsFlag());
            extraInfo.putString("dRcvTime",activeTrackItem.getDRcvTime());
            extraInfo.putDouble("iLon",activeTrackItem.getILon());
            extraInfo.putDouble("iLat",activeTrackItem.getILat());
            extraInfo.putInt("iBattery",activeTrackItem.getIBattery());
            extraInfo.putString("cNickName", (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ? ""
                    : curFriendInfo.getFriendNickname()));
            extraInfo.putString("cName", TextUtils.isEmpty(curFriendInfo.getCName()) ? "" : curFriendInfo.getCName());
            extraInfo.putInt("regType", curFriendInfo.getIRegType());
            extraInfo.putString("alarmType", TextUtils.isEmpty(curFriendInfo.getAlarmType()) ? ""
                    : curFriendInfo.getAlarmType());
            extraInfo.putString("avatar", TextUtils.isEmpty(curFriendInfo.getCAvatar()) ? ""
                    : curFriendInfo.getCAvatar());

            Drawable drawableBg;
            // The first pin is green for regType 5, the green device pin for GPS flag "A", and red
            // otherwise; the avatar load later replaces it.
            if (curFriendInfo.getIRegType() == 5) {
                drawableBg = getResources().getDrawable(R.drawable.marker_green_default);
            } else {
                if (activeTrackItem.getCGpsFlag().equals("A")) {
                    drawableBg = getResources().getDrawable(R.drawable.marker_green_device);
                } else {
                    drawableBg = getResources().getDrawable(R.drawable.marker_red_device);
                }
            }
            int width = drawableBg.getIntrinsicWidth();
            width = width <= 0 ? 1 : width;
            int height = drawableBg.getIntrinsicHeight();
            height = height <= 0 ? 1 : height;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawableBg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawableBg.draw(canvas);

            MarkerOptions myMarkerOption = new MarkerOptions()
                    .anchor(0.5F, 1.0F).position(gcjLatLng).title(TextUtils.isEmpty(curFriendInfo.getFriendNickname())
                            ? curFriendInfo.getCName() : curFriendInfo.getFriendNickname())
                    .snippet(Utils.getLocation(activeTrackItem.getCRoad()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .perspective(true).draggable(false);
            curFriendMarker = mAMap.addMarker(myMarkerOption);
            curFriendMarker.setObject(extraInfo);
            // The avatar is requested as a square at the pin's width and drawn by
            // AvatarTransformer with the regType and GPS flag.
            markerIconTargets.put(activeTrackItem.getId(), new GetMarkerIcon(activeTrackItem.getId(), curFriendMarker));
            Picasso.with(MainActivity.this)
                    .load(HomeClient.getImageUrl()
                            + Utils.addLitSuffix(curFriendInfo.getCAvatar(),
                                width, width))
                    .resize(width, width)
                    .centerCrop()
                    .transform(new AvatarTransformer(MainActivity.this,
                            curFriendInfo.getIRegType(), extraInfo.getString("cGpsFlag")))
                    .into(markerIconTargets.get(activeTrackItem.getId()));
        } else {
            boolean isGpsFlagChanged = false;
            boolean isAvatarChanged = false;
            if (curFriendMarker.isInfoWindowShown()) {
                curFriendMarker.hideInfoWindow();
            }
            Bundle eInfo = (Bundle) curFriendMarker.getObject();
            // The avatar is loaded again only when the GPS flag or the avatar changed, since
            // AvatarTransformer draws the icon from the flag.
            if (!eInfo.getString("cGpsFlag").equals(activeTrackItem.getCGpsFlag())) {
                isGpsFlagChanged = true;
            }
            String newAvatar = TextUtils.isEmpty(curFriendInfo.getCAvatar()) ? "" : curFriendInfo.getCAvatar();
            if (!eInfo.getString("avatar").equals(newAvatar)) {
                isAvatarChanged = true;
            }
            eInfo.putString("id",activeTrackItem.getId());
            eInfo.putInt("btsNum",activeTrackItem.getBtsNum());
            eInfo.putString("cGpsFlag",activeTrackItem.getCGpsFlag());
            eInfo.putString("dRcvTime",activeTrackItem.getDRcvTime());
            eInfo.putDouble("iLon",activeTrackItem.getILon());
            eInfo.putDouble("iLat",activeTrackItem.getILat());
            eInfo.putInt("iBattery",activeTrackItem.getIBattery());
            eInfo.putString("cNickName", (TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ? ""
                    : curFriendInfo.getFriendNickname()));
            eInfo.putString("cName", TextUtils.isEmpty(curFriendInfo.getCName()) ? "" : curFriendInfo.getCName());
            eInfo.putInt("regType", curFriendInfo.getIRegType());
            eInfo.putString("alarmType", TextUtils.isEmpty(curFriendInfo.getAlarmType()) ? ""
                    : curFriendInfo.getAlarmType());
            eInfo.putString("avatar", newAvatar);

            if (isGpsFlagChanged || isAvatarChanged) {
                // The reload size is taken from the red device pin's width, whichever pin was used
                // at first.
                Drawable drawable = getResources().getDrawable(R.drawable.marker_red_device);
                markerIconTargets.put(activeTrackItem.getId(), new GetMarkerIcon(activeTrackItem.getId(), curFriendMarker));
                Picasso.with(MainActivity.this)
                        .load(HomeClient.getImageUrl()
                                + Utils.addLitSuffix(newAvatar,
                                drawable.getIntrinsicWidth(), drawable.getIntrinsicWidth()))
                        .resize(drawable.getIntrinsicWidth(), drawable.getIntrinsicWidth())
                        .centerCrop().transform(new AvatarTransformer(MainActivity.this,
                        curFriendInfo.getIRegType(), eInfo.getString("cGpsFlag")))
                        .into(markerIconTargets.get(activeTrackItem.getId()));
            }
            curFriendMarker.setTitle(TextUtils.isEmpty(curFriendInfo.getFriendNickname()) ? curFriendInfo.getCName()
                    : curFriendInfo.getFriendNickname());
            curFriendMarker.setSnippet(Utils.getLocation(activeTrackItem.getCRoad()));
            curFriendMarker.setPosition(gcjLatLng);
            curFriendMarker.setObject(eInfo);
        }
        if (isMapLoaded) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18.0F));
            curFriendMarker.showInfoWindow();
        } else {
            // Before the map loads, this listener replaces the one set in initMap, so only this
            // move runs on load.
            mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
                @Override
                public void onMapLoaded() {
                    isMapLoaded = true;
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(gcjLatLng, 18.0F));
                    curFriendMarker.showInfoWindow();
                }
            });
        }
    }
    
    private void startCalculate(Marker item) {
        // Overwrites calcState with 1 and records the member id; the route runs from the member to
        // the tag.
        if (mTagMarker != null
                && mTagMarker.isVisible()
                && TextUtils.isEmpty(((Bundle) item.getObject()).getString("timeToTag"))) {
            calcState = 1;
            calculatingId = ((Bundle) item.getObject()).getString("id");
            ArrayList<NaviLatLng> mStartPoints = new ArrayList<>();
            ArrayList<NaviLatLng> mEndPoints = new ArrayList<>();
            NaviLatLng markerNavi = new NaviLatLng(item.getPosition().latitude,item.getPosition().longitude);
            NaviLatLng tagNavi = new NaviLatLng(mTagMarker.getPosition().latitude,mTagMarker.getPosition().longitude);
            mEndPoints.add(tagNavi);
            mStartPoints.add(markerNavi);
            AMapNavi.getInstance(this).calculateDriveRoute(mStartPoints, mEndPoints, null, AMapNavi.DrivingDefault);
        }
    }

    private synchronized void displayMarkerOnMap(List<ActiveTrackItem> trackList) {
        // the marker lists are static, so lock on the class as well
        synchronized (MainActivity.class) {
            // An empty track list removes every member marker.
            if (trackList.size() == 0) {
                for (Marker item : mMarkerList) {
                    if (item.isInfoWindowShown()) {
                        item.hideInfoWindow();
                    }
                    item.remove();
                    item.destroy();
                }
                mMarkerList.clear();
            } else {
                List<Marker> delMarkerList = new ArrayList<>();
                List<String> updateIds = new ArrayList<>();
                // 删除curGroupMemberIds中没有包含的点
                for (Marker item : mMarkerList) {
                    // Every open bubble is closed first; markers of ids no longer in
                    // curGroupMemberIds are removed and the remaining ids collected.
                    if (item.isInfoWindowShown()) {
                        item.hideInfoWindow();
                    }
                    String id = ((Bundle) item.getObject()).getString("id");
                    if (curGroupMemberIds.contains(id)) {
                        updateIds.add(id);
                    } else {
                        item.remove();
                        item.destroy();
                        delMarkerList.add(item);
                    }
                }
                mMarkerList.removeAll(delMarkerList);

                //对于已经改变的marker选择更新
                for (Marker mk : mMarkerList) {
                    // Updates remaining markers from their matching track item. iLon and iLat are
                    // stored as GCJ-02 here, while showOnMap stores the raw values.
                    Bundle ex = (Bundle) mk.getObject();
                    String id = ex.getString("id");
                    for (ActiveTrackItem at : trackList) {
                        if (id.equals(at.getId())) {
                            LatLng oPoint = new LatLng(at.getILat(), at.getILon());
                            final LatLng gcjLatLng = Utils.wgs84ToGcj02(oPoint);
                            boolean isGpsFlagChanged = false;
                            boolean isAvatarChanged = false;
                            if (!ex.getString("cGpsFlag").equals(at.getCGpsFlag())) {
                                isGpsFlagChanged = true;
                            }
                            ex.putInt("btsNum", at.getBtsNum());
                            ex.putString("cGpsFlag", at.getCGpsFlag());
                            ex.putString("dRcvTime", at.getDRcvTime());
                            ex.putDouble("iLon", gcjLatLng.longitude);
                            ex.putDouble("iLat", gcjLatLng.latitude);
                            ex.putInt("iBattery", at.getIBattery());
                            String avatar = "";
                            String name = "";
                            // Defaults used when the member is missing from the cached details:
                            // empty name and avatar, and regType 5.
                            int regType = 5;
                            for (CacheUserInfo ci : MainActivity.mGroupMemberListFromCache) {
                                if (ci.getId().equals(id)) {
                                    if (TextUtils.isEmpty(ci.getGroupNickname())) {
                                        name = ci.getCName();
                                    } else {
                                        name = ci.getGroupNickname();
                                    }
                                    ex.putString("cName", name);
                                    ex.putString("alarmType", TextUtils.isEmpty(ci.getAlarmType())
                                            ? "" : ci.getAlarmType());
                                    avatar = TextUtils.isEmpty(ci.getCAvatar()) ? "" : ci.getCAvatar();
                                    isAvatarChanged = !ex.getString("avatar").equals(avatar);
                                    ex.putString("avatar",avatar);
                                    regType = ci.getIRegType();
                                    ex.putInt("regType", regType);
                                    break;
                                }
                            }
                            mk.setTitle(name);
                            mk.setSnippet(Utils.getLocation(at.getCRoad()));
                            mk.setObject(ex);
                            mk.setPosition(gcjLatLng);
                            // Your own marker is kept but hidden, so it still counts in
                            // showAllMarker's bounds.
                            if (id.equals(getMyInfo().getId())) {
                                mk.setVisible(false);
                            } else {
                                mk.setVisible(true);
                            }
                            // The avatar is requested when one is set and the bundle has no
                            // isAvatarLoaded true, or when the GPS flag or the avatar changed.
                            if (!TextUtils.isEmpty(avatar) && (!ex.getBoolean("isAvatarLoaded", false)
                                || isGpsFlagChanged || isAvatarChanged)) {
                                final String fid = id;
                                final int ftype = regType;
                                int w = getResources().getDrawable(R.drawable.marker_red_device).getIntrinsicWidth();
                                markerIconTargets.put(fid, new GetMarkerIcon(fid, mk));
                                // Online members get the normal avatar URL; offline members get
                                // the gray URL from addLitGraySuffix and AvatarTransformer with
                                // the extra false argument.
                                if (Utils.isOnline(at.getDRcvTime())) {
                                    Picasso.with(MainActivity.this)
                                            .load(HomeClient.getImageUrl()
                                                    + Utils.addLitSuffix(avatar, w, w))
                                            .resize(w, w).centerCrop()
                                            .transform(new AvatarTransformer(MainActivity.this, ftype,
                                                    ex.getString("cGpsFlag")))
                                            .into(markerIconTargets.get(fid));
                                } else {
                                    Picasso.with(MainActivity.this)
                                            .load(HomeClient.getImageUrl()
                                                    + Utils.addLitGraySuffix(avatar, w, w))
                                            .resize(w, w).centerCrop()
                                            .transform(new AvatarTransformer(MainActivity.this, ftype,
                                                    ex.getString("cGpsFlag"), false))
                                            .into(markerIconTargets.get(fid));
                                }
                            }
                            break;
                        }
                    }
                }
                // 增加没有打印过的点
                for (ActiveTrackItem at : trackList) {
                    String id = at.getId();
                    if (!updateIds.contains(id)) {
                        // New markers are made only for items that have a receive time, belong to
                        // the current group and have cached details.
                        if (TextUtils.isEmpty(at.getDRcvTime())) {
                            continue;
                        }
                        if (!curGroupMemberIds.contains(id)) continue;
                        LatLng oPoint = new LatLng(at.getILat(), at.getILon());
                        final LatLng gcjLatLng = Utils.wgs84ToGcj02(oPoint);
                        Bundle extraInfo = new Bundle();
                        extraInfo.putInt("markerType", 0);
                        extraInfo.putString("id", at.getId());
                        extraInfo.putInt("btsNum", at.getBtsNum());
                        extraInfo.putString("cGpsFlag", at.getCGpsFlag());
                        extraInfo.putString("dRcvTime", at.getDRcvTime());
                        extraInfo.putDouble("iLon", gcjLatLng.longitude);
                        extraInfo.putDouble("iLat", gcjLatLng.latitude);
                        extraInfo.putInt("iBattery", at.getIBattery());
                        extraInfo.putBoolean("isOnline", Utils.isOnline(at.getDRcvTime()));
                        String avatar = "";
                        String name = "";
                        int regType = 5;
                        boolean isCacheFull = false;
                        for (CacheUserInfo ci : MainActivity.mGroupMemberListFromCache) {
                            if (ci.getId().equals(id)) {
                                isCacheFull = true;
                                if (TextUtils.isEmpty(ci.getGroupNickname())) {
                                    name = ci.getCName();
                                } else {
                                    name = ci.getGroupNickname();
                                }
                                extraInfo.putString("cName", name);
                                extraInfo.putString("alarmType", TextUtils.isEmpty(ci.getAlarmType())
                                        ? "" : ci.getAlarmType());
                                regType = ci.getIRegType();
                                extraInfo.putInt("regType", regType);
                                avatar = TextUtils.isEmpty(ci.getCAvatar()) ? "" : ci.getCAvatar();
                                extraInfo.putString("avatar", avatar);
                                break;
                            }
                        }
                        // Members without cached details are skipped until the detail list
                        // includes them.
                        if (!isCacheFull) {
                            L.i("CANT FIND " + name +" in cache");
                            continue;
                        }
                        Drawable drawableBg;
                        final int ftype = regType;
                        final String fid = at.getId();
                        if (ftype == 5) {
                            drawableBg = getResources().getDrawable(R.drawable.marker_green_default);
                        } else {
                            if (at.getCGpsFlag().equals("A")) {
                                drawableBg = getResources().getDrawable(R.drawable.marker_green_device);
                            } else {
                                drawableBg = getResources().getDrawable(R.drawable.marker_red_device);
                            }
                        }
                        int width = drawableBg.getIntrinsicWidth();
                        width = width <= 0 ? 1 : width;
                        int height = drawableBg.getIntrinsicHeight();
                        height = height <= 0 ? 1 : height;
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawableBg.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawableBg.draw(canvas);
                        MarkerOptions myMarkerOption = new MarkerOptions()
                                .anchor(0.5F, 1.0F).position(gcjLatLng).title(name)
                                .snippet(Utils.getLocation(at.getCRoad()))
                                .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                .draggable(false);
                        Marker marker = mAMap.addMarker(myMarkerOption);

                        marker.setObject(extraInfo);
                        mMarkerList.add(marker);
                        L.i("add marker " + marker.getId());
                        if (id.equals(getMyInfo().getId())) {
                            marker.setVisible(false);
                        } else {
                            marker.setVisible(true);
                        }

                        if (!TextUtils.isEmpty(avatar)) {
                            markerIconTargets.put(fid, new GetMarkerIcon(fid, marker));
                            if (Utils.isOnline(at.getDRcvTime())) {
                                Picasso.with(MainActivity.this)
                                        .load(HomeClient.getImageUrl()
                                                + Utils.addLitSuffix(avatar, width, width))
                                        .resize(width, width).centerCrop()
                                        .transform(new AvatarTransformer(MainActivity.this, ftype,
                                                extraInfo.getString("cGpsFlag")))
                                        .into(markerIconTargets.get(fid));
                            } else {
                                Picasso.with(MainActivity.this)
                                .load(HomeClient.getImageUrl()
                                        + Utils.addLitGraySuffix(avatar, width, width))
                                .resize(width, width).centerCrop()
                                .transform(new AvatarTransformer(MainActivity.this, ftype,
                                        extraInfo.getString("cGpsFlag"), false))
                                .into(markerIconTargets.get(fid));
                            }
                        }
                    }
                }
                String s = "";
                for (Marker m : mMarkerList) {
                    s += ((Bundle) m.getObject()).getString("id") + "," + m.getId() + "|";
                }
                L.i("markerlist size = " + mMarkerList.size() + "  " + s);
            }
        }
    }

	private void renewMarkerAlarmStates(List<ALARM_INFO> alarmInfo) {

		// Copies alarm types into matching marker bundles, and markers with no entry keep their
		// old type. Open bubbles are not reopened, so a shown bubble changes only when it is next
		// opened.
		if (alarmInfo.size() != 0 && mMarkerList.size() != 0) {
			for (Marker marker : mMarkerList) {
				Bundle bundle = (Bundle) marker.getObject();
				String markerId = bundle.getString("id");
				for (ALARM_INFO alarm : alarmInfo) {
					if (markerId.equals(alarm.getUserId())) {
						bundle.putString("alarmType", alarm.getAlarmType());
						marker.setObject(bundle);
						break;
					}
				}
			}

		}

	}

	private void showAllMarker() {
		if (mMarkerList.size() != 0) {
			// The zeros are placeholders that the first marker's position overwrites before the
			// loop.
			double minLat = 0;
			double maxLat = 0;
			double minLng = 0;
			double maxLng = 0;

			LatLng firstMarker = mMarkerList.get(0).getPosition();

			minLat = firstMarker.latitude;
			maxLat = firstMarker.latitude;
			minLng = firstMarker.longitude;
			maxLng = firstMarker.longitude;

			for (Marker item : mMarkerList) {
				LatLng gcjLatLng = item.getPosition();
				minLat = Math.min(minLat, gcjLatLng.latitude);
				maxLat = Math.max(maxLat, gcjLatLng.latitude);
				minLng = Math.min(minLng, gcjLatLng.longitude);
				maxLng = Math.max(maxLng, gcjLatLng.longitude);

			}

			if (mTagMarker != null && mTagMarker.isVisible()) {
				LatLng tagLatLng = mTagMarker.getPosition();

				minLat = Math.min(minLat, tagLatLng.latitude);
				maxLat = Math.max(maxLat, tagLatLng.latitude);
				minLng = Math.min(minLng, tagLatLng.longitude);
				maxLng = Math.max(maxLng, tagLatLng.longitude);
			}

			// Bounds are used only when the points differ in both latitude and longitude.
			// Otherwise the camera centres on the south-west corner at zoom 18, e.g. markers
			// (30.1, 120.1) and (30.1, 120.3) share a latitude and centre on (30.1, 120.1).
			if (minLat != maxLat && minLng != maxLng) {
				final LatLng southWest = new LatLng(minLat, minLng);
				final LatLng northEast = new LatLng(maxLat, maxLng);
				if (isMapLoaded) {
					mAMap.animateCamera(CameraUpdateFactory
							.newLatLngBounds(new LatLngBounds(southWest,
									northEast), 100));
				} else {
					// Before the map loads, the move is deferred by replacing the map-loaded
					// listener.
					mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
						@Override
						public void onMapLoaded() {
							isMapLoaded = true;
							mAMap.animateCamera(CameraUpdateFactory
									.newLatLngBounds(new LatLngBounds(
											southWest, northEast), 100));
						}
					});
				}
			} else {
				if (isMapLoaded) {
					mAMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(new LatLng(minLat, minLng), 18));
				} else {
					final LatLng latLng = new LatLng(minLat, minLng);
					mAMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
						@Override
						public void onMapLoaded() {
							isMapLoaded = true;
							mAMap.animateCamera(CameraUpdateFactory
									.newLatLngZoom(latLng, 18));
						}
					});
				}
			}
		}

	}

	private void displayOnHlv() {

		// Rebuilds the strip and the id list from the cached details, with a new head item at
		// index 0.
		mGroupMemberListForHLv.clear();
		curGroupMemberIds.clear();
		for (CacheUserInfo item : mGroupMemberListFromCache) {
			GroupMemberListItem itemToAdd = new GroupMemberListItem();
			itemToAdd.setCGuardianId(item.getId());
			itemToAdd.setCNickname(item.getGroupNickname());
			itemToAdd.setCAvatar(item.getCAvatar());
			itemToAdd.setIRegType(item.getIRegType());
			itemToAdd.setIState(item.getIState());
			mGroupMemberListForHLv.add(itemToAdd);
			curGroupMemberIds.add(item.getId());
		}

		GroupMemberListItem headItem = new GroupMemberListItem();
		GroupMemberListItem tailItem = new GroupMemberListItem();

		mGroupMemberListForHLv.add(0, headItem);

		// A tail item is added only while the member count is below
		// SafeCloudApp.getGroupMaxMember(). Example: a limit of 10 with 10 members leaves no tail,
		// so the add-member entry disappears.
		if (curGroupMemberIds.size() < SafeCloudApp.getGroupMaxMember()) {
			mGroupMemberListForHLv.add(tailItem);
		}

		mHlvAvatarAdapter.setGroupType(mCurGroupInfo);

	}

	private Bitmap getAvatarDrawable(int mType, Bitmap avatar, String gpsFlag) {

		Bitmap resultIcon = null;

		// Returns null when the avatar or the flag is null; otherwise it builds a round avatar set
		// inside a pin.
		if (avatar != null && gpsFlag != null) {
			Drawable back;
			if (gpsFlag.equals("A")) {
				back = this.getResources().getDrawable(
						R.drawable.marker_green_idle);
			} else {
				back = this.getResources().getDrawable(
						R.drawable.marker_red_idle);
			}

			// The cast requires the pin drawables to be bitmap drawables.
			Bitmap backBitmap = ((BitmapDrawable) back).getBitmap();

			int backWidth = backBitmap.getWidth();
			int backHeight = backBitmap.getHeight();

			// The avatar is scaled to a backWidth square. The circle drawn next has radius
			// backWidth / 2 - 1, and SRC_IN keeps only the part of the avatar inside that circle.
			Bitmap scaleBitmap = Bitmap.createScaledBitmap(avatar, backWidth,
					backWidth, true);
			int iconWidth = scaleBitmap.getWidth();
			int iconHeight = scaleBitmap.getHeight();

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			resultIcon = Bitmap.createBitmap(backWidth, backHeight,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(resultIcon);

			canvas.drawCircle(backWidth / 2, backWidth / 2, backWidth / 2 - 1,
					paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			canvas.drawBitmap(scaleBitmap, (backWidth - iconWidth) / 2,
					(backWidth - iconHeight) / 2, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

			canvas.drawBitmap(backBitmap, 0, 0, paint);

			// Any regType other than 5 gets the device indicator, centred on the bottom edge of
			// the circle: its top sits half its height above y = backWidth.
			if (mType != 5) {
				// 最后将指示标志标上!
				Bitmap device_indicator = ((BitmapDrawable) this.getResources()
						.getDrawable(R.drawable.device_indicator)).getBitmap();

				// 得到底部标志的长宽

				int device_indicator_width = device_indicator.getWidth();
				int device_indicator_height = device_indicator.getHeight();
				canvas.drawBitmap(device_indicator,
						(backWidth - device_indicator_width) / 2, backWidth
								- device_indicator_height / 2, paint);
			}
		}
		return resultIcon;
	}

	private void registerHxReciever() {

		// The new-message receiver is created only once; the ack and command receivers are
		// registered on every call.
		if (msgReceiver == null) {
			// 注册一个接收消息的BroadcastReceiver
			msgReceiver = new NewMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager
					.getInstance().getNewMessageBroadcastAction());
			intentFilter.setPriority(3);
			registerReceiver(msgReceiver, intentFilter);
		}

		// 注册一个ack回执消息的BroadcastReceiver
		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getAckMessageBroadcastAction());
		// Priority 3 lets these receivers run before lower-priority receivers of the same ordered
		// broadcast and abort it.
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		// 注册一个透传消息的BroadcastReceiver
		IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager
				.getInstance().getCmdMessageBroadcastAction());
		cmdMessageIntentFilter.setPriority(3);
		registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

		// 通知sdk应用已初始化完毕
		EMChat.getInstance().setAppInited();

	}

	public void updateUnreadLabel() {
		int count = getUnreadMsgCountTotal();
		L.d("unreadMessageCount:" + count);
		// The icon follows the stored hasUnreadMsg flag; the count read above does not choose it.
		if (getUnreadState()) {
			imgHx.setImageResource(R.drawable.icon_chatroom_new);
		} else {
			imgHx.setImageResource(R.drawable.icon_chatroom_idle);
		}
	}

	/**
	 * 获取未读消息数
	 *
	 * @return
	 */
	public int getUnreadMsgCountTotal() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * 保存是否有未读消息
	 */
	public static void setUnreadState(boolean state) {
		PrefsUtils.refreshBoolean("hasUnreadMsg", state);
	}

	/**
	 * 获取是否有未读消息
	 *
	 * @return
	 */
	public static boolean getUnreadState() {

		return PrefsUtils.loadBoolean("hasUnreadMsg", false);
	}

	/**
	 * 设置hearder属性，方便通讯中对联系人按header分类显示，以及通过右侧ABCD...字母栏快速定位联系人
	 *
	 * @param username
	 */
	User setUserHead(String username) {
		// The header is "" for "item_new_friends" and "#" for a name that starts with a digit.
		// Otherwise it is the first letter of the pinyin of the first character in upper case, or
		// "#" when that letter is outside a to z. Example: "7abc" gives "#".
		User user = new User();
		user.setUsername(username);

		String headerName = null;
		if (!TextUtils.isEmpty(user.getNick())) {
			headerName = user.getNick();
		} else {
			headerName = user.getUsername();
		}

		// This check on the username comes before the first-character checks, which read the nick
		// when set and the username otherwise.
		if (username.equals("item_new_friends")) {
			user.setHeader("");
		} else if (Character.isDigit(headerName.charAt(0))) {
			user.setHeader("#");
		} else {
			user.setHeader(HanziToPinyin.getInstance()
					.get(headerName.substring(0, 1)).get(0).target
					.substring(0, 1).toUpperCase());
			char header = user.getHeader().toLowerCase().charAt(0);
			if (header < 'a' || header > 'z') {
				user.setHeader("#");
			}
		}

		return user;
	}

	private class DrawerItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(android.widget.AdapterView<?> parent,
				View view, int position, long id) {
			// The drawer position is passed on unchanged; selectItem handles positions 0 to 6.
			selectItem(position);
		}
	}

	/**
	 * 新消息广播接收者
	 *
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 消息id
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);

			// 正在与该会话聊天时交给聊天页面处理
			if (EaseChatActivity.activityInstance != null) {
				// If the open chat screen shows this conversation, matched by recipient for group
				// chats and by sender otherwise, the method returns without aborting so the
				// broadcast reaches that screen.
				if (message.getChatType() == EMMessage.ChatType.GroupChat) {
					if (message.getTo().equals(
							EaseChatActivity.activityInstance
									.getToChatUsername()))
						return;
				} else {
					if (from.equals(EaseChatActivity.activityInstance
							.getToChatUsername()))
						return;
				}
			}
			// 中止广播，否则在ChatActivity中会收到这个广播

			abortBroadcast();
			// Otherwise the message raises a notification, the stored unread flag is set, and the
			// chat icon is updated.
			notifyNewMessage(message);
			setUnreadState(true);
			updateUnreadLabel();

		}
	}

	/**
	 * 接收新定位，并刷新群组列表、好友列表和消息数
	 *
	 */
	private class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Compares against literal strings equal to the action constants on this class.
			if ("com.snowball.sshome.gotNewLocation".equals(action)) {
				L.i(
						"Receive New Location",
						intent.getDoubleExtra("lat", 30.204293) + " "
								+ intent.getDoubleExtra("lng", 120.204999));
				myBaiduLocation.setBearing(intent.getFloatExtra("direction",
						0.0f));
				myBaiduLocation.setRadius(intent.getFloatExtra("radius", 0.0f));
				myBaiduLocation.setLat(intent.getDoubleExtra("lat", 30.204293));
				myBaiduLocation
						.setLng(intent.getDoubleExtra("lng", 120.204999));
			} else if ("com.snowball.sshome.reloadGroupList".equals(action)) {

				// Group and friend reloads apply only in their own mode and close that mode's open
				// picker; the other mode reloads on its next resume.
				if (pageMode == 0) {

					if (mpopupGroupList != null && mpopupGroupList.isShowing()) {
						mpopupGroupList.dismiss();
					}
					resume(pageMode);

				}

			} else if ("com.snowball.sshome.reloadMessageNum".equals(action)) {

				getNewMessageNum();

			} else if ("com.snowball.sshome.reloadFriendList".equals(action)) {

				if (pageMode == 1) {

					if (mpopupFriendList != null && mpopupFriendList.isShowing()) {
						mpopupFriendList.dismiss();
					}
					resume(pageMode);

				}

			}

		}
	}

	private static class LocationRefreshHandler extends Handler {

		public static final int REFRESH = 1;
		private int currentItem = 0;
		private WeakReference<MainActivity> weakReference;

		public LocationRefreshHandler(WeakReference<MainActivity> reference) {
			weakReference = reference;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MainActivity activity = weakReference.get();
			if (activity != null) {
				// Any queued REFRESH is removed first, so a manual refresh restarts the 60 s count
				// instead of starting a second loop.
				if (activity.handler.hasMessages(REFRESH)) {
					activity.handler.removeMessages(REFRESH);
				}
				switch (msg.what) {
					case REFRESH: {
						// In group mode this requests locations for all current members and posts
						// itself again after 60000 ms; in any other mode the loop ends.
						if (pageMode == 0) {
							new LocationRefresher().refreshLocationStatus(
									activity, activity.getGroupMemberIds());
							activity.handler.sendEmptyMessageDelayed(REFRESH, 60000);
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 菜单项点击，延迟打开对应页面
	 *
	 */
	private class MenuClickListener implements View.OnClickListener {

		int position;

		public MenuClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Opens the chosen screen 300 ms after the tap. Index 2 starts the scanner with
			// request code 1, index 3 opens group detail with the current group's id and owner
			// flag, and index 4 shares.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					switch (position) {

						case 0: {
							startActivity(new Intent(activity,
									InformationActivity.class).putExtra("type",
									2));
							break;
						}

						case 1: {
							startActivity(new Intent(activity,
									AddAppActivity.class));
							break;
						}

						case 2: {
							startActivityForResult(new Intent(activity,
									ScanActivity.class), 1);
							break;
						}
						case 3: {

							startActivity(new Intent(activity,
									GroupDetailActivity.class)
									.putExtra("groupId", mCurGroupInfo.getId())
									.putExtra(
											"isGroupHost",
											mCurGroupInfo.getIsMine() != 1 ? false
													: true));
							break;
						}
						case 4: {

							getShareToken();
							break;
						}
						default:
							break;
					}
				}

			}, 300);

		}

	}
}
