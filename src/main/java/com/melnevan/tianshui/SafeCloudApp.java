/*
 * Sets up the process once at start-up and then serves as a static hub: onCreate prepares the
 * request layer, the picture cache folder, crash handling and the chat helper, while static
 * methods hold login data, the cached profile, toast throttling and small settings. Most settings
 * are read from and written to PrefsUtils on each call. Login info, login time and the
 * lost-monitor list are also kept in static fields that are loaded lazily on first read and
 * written through on every set. Static helpers that need a Context, such as toast, rely on
 * onCreate having stored the instance first.
 */
package com.melnevan.tianshui;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.widget.Toast;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.http.RequestManager;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.LoginResponse;
import com.melnevan.tianshui.model.LostMonitor;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.EMCallBack;
import com.easemob.applib.model.SafeCloudHXSDKHelper;
import com.easemob.chatuidemo.domain.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SafeCloudApp extends Application {
	private static SafeCloudApp mInstance = null;
	private static FileCache mCache = new FileCache();
	public static Context applicationContext;
	private static SafeCloudApp instance;

	public static final String APP_ID = "YOUR_APP_ID";
	public static final String APP_KEY = "YOUR_APP_KEY";

	public static final String ver = "3.1";
	public static String currentUserNick = "";

	//打包版本
	public static final int compileType = 1;

	/**
	 * compileType selects one of these three values and is set to COMPILE_RELEASE.
	 */
	public static final int COMPILE_RELEASE = 1;  // release版本
	public static final int COMPILE_TEST = 2;  // 审核版
	public static final int COMPILE_DEVELOPMENT = 3;  // 开发版

	//条件编译控制
	//充值
	public static final boolean isRechargeEnable = true;	
	//云漫步功能总开关
	public static final boolean isMicroPowerEnable = true;   
	// 即时聊天功能
	public static final boolean isChatEnable = true;   
	//Log控制
	public static final boolean isLogEnable = true;  
	//SIM卡是否允许编辑
	public static final boolean isDeviceTelEditable = false;
	
	private static final String VOLUNTEER_AVATAR = "volunteer_avatar";

	private static final String EXIGENCY_ALARM = "emergency_alarm";

	public static SafeCloudHXSDKHelper hxSDKHelper = new SafeCloudHXSDKHelper();

	private static String myLoginInfo;
	private static final String MY_INFO = "my_info";

	private static final String LOGINED_TIME = "ak_time";
	/**
	 * Long.MAX_VALUE marks the time as not yet read from preferences; getMyLoginTime loads it on
	 * first use, and clearMyLoginInfo writes the same value back.
	 */
	private static long ak_time = Long.MAX_VALUE;

	private static final String MICRO_POWER_TIMEOUT = "waiting_for_help_time";
	/**
	 * Used when the stored value is 0 (never set), giving 180.
	 */
	private static final int DEFAULT_WAITING_FOR_HELP_TIME = 3 * 60;

	private static final String FRIEND_GROUP_RANGE = "max_group_member";
	private static final int DEFAULT_GROUP_MAX_MEMBER = 50;

	private static final String LOST_MON = "lost_monitor";
	/**
	 * In-memory copy of the stored list, null until getLostMonitor first loads it; every change
	 * writes the whole list back.
	 */
	private static ArrayList<String> lostMonitor;
	private static final String LOST_HINT_SILENT = "lost_hint_silent";

	private static final String EMERGENCY_CONTENT = "emergency_content";

	@Override
	public void onCreate() {
		super.onCreate();
		L.i("SafeCloudApp onCreate");
		// Stored before anything else so that getContext, and therefore toast, works for code run
		// during the rest of start-up.
		mInstance = this;

		RequestManager.init(this);

		File picCache= new File(Utils.CACHE_FOLDER);
		if (!picCache.exists()) {
			picCache.mkdirs();
		}
		
//		错误报告

        CustomActivityOnCrash.setRestartActivityClass(StartActivity.class);

        // Enable or disable the "show error details" button.
        // If enabled, an additional button will be shown, allowing the user
        //   to see the error details (including a stack trace).
        CustomActivityOnCrash.setShowErrorDetails(true);

        // Set a custom activity class.
        CustomActivityOnCrash.setErrorActivityClass(CustomErrorActivity.class);

        // The restart and error activities are set before install so the crash handler uses them.
        CustomActivityOnCrash.install(this);

		// applicationContext is assigned before the chat helper's onInit, which receives it.
		applicationContext = this;
		instance = this;
		//chat SDK init
		hxSDKHelper.onInit(applicationContext);
	}

	public static FileCache getmCache() {
		return mCache;
	}

	public static SafeCloudApp getContext() {
		return mInstance;
	}

	/**
	 * The last shown resource id and text, with their show times, let toast drop repeats within
	 * 5000 ms.
	 */
	private static int lastToastId = 0;
	private static long lastToastIdMillis = 0;

	private static String lastToastString;
	private static long lastToastTxtMillis = 0;
	public static void toast(@StringRes int toastId) {
		toast(toastId, null, Toast.LENGTH_SHORT);
	}

	public static void toast(String text) {
		toast(0, text, Toast.LENGTH_SHORT);
	}

	/**
	 * A positive toastId takes the resource path and ignores text; otherwise text is shown, and a
	 * null text shows nothing. A repeat of the same id or text is suppressed until 5000 ms have
	 * passed since it was last shown. For example, id X shown at t=0 is skipped at t=3000 and
	 * shown again at t=6000, while a different id shows at once.
	 */
	public static void toast(@StringRes int toastId, String text, int duration) {
		long curMillis = System.currentTimeMillis();
		if (toastId > 0) {
			if (toastId != lastToastId || curMillis > (lastToastIdMillis + 5000)) {
				Toast tst = Toast.makeText(getContext(), toastId, duration);
				tst.show();
				lastToastId = toastId;
				lastToastIdMillis = System.currentTimeMillis();
			}
		} else {
			if (text != null &&
					(lastToastString == null || !text.equals(lastToastString)
							|| curMillis > lastToastTxtMillis + 5000)) {
				Toast tst = Toast.makeText(getContext(), text, duration);
				tst.show();
				lastToastString = text;
				lastToastTxtMillis = System.currentTimeMillis();
			}
		}
	}

	/**
	 * An empty string is how clearMyLoginInfo marks "no login"; getMyLoginInfo then returns null.
	 */
	public static void setMyLoginInfo(String info) {
		myLoginInfo = info;
		PrefsUtils.put(MY_INFO, info);
	}

	/**
	 * Double-checked lazy load: the string is read from preferences under the class lock only
	 * while the cached copy is empty. The JSON is parsed into a LoginResponse on every call.
	 */
	public static LoginResponse getMyLoginInfo() {
		if (TextUtils.isEmpty(myLoginInfo)) {
			synchronized (SafeCloudApp.class) {
				if (TextUtils.isEmpty(myLoginInfo)) {
					myLoginInfo = PrefsUtils.get(MY_INFO, "");
				}
			}
		}
		return TextUtils.isEmpty(myLoginInfo) ? null : JSONObject.parseObject(myLoginInfo, LoginResponse.class);
	}

	public static void setMyLoginTime(long time) {
		ak_time = time;
		PrefsUtils.put(LOGINED_TIME, time);
	}

	//获取我的信息
	public static CacheUserInfo getMyInfo() {
		CacheUserInfo user = null;
		if (SafeCloudApp.getMyLoginInfo()!=null) {
			user = FileCache.getCacheUserInfo(SafeCloudApp.getMyLoginInfo().getId());
		}
		if (user == null) {
			user = new CacheUserInfo();
			L.e("TopBannerActivity Lost MyUserInfo");
			if (SafeCloudApp.getMyLoginInfo() != null) {
				SafeCloudApp.getmCache().refreshCacheUserInfo(SafeCloudApp.getMyLoginInfo().getId());
			}
		}
		
		return user;
	}
	
	/**
	 * Returns 0 when nothing has been stored. If the stored value is Long.MAX_VALUE, as after
	 * clearMyLoginInfo, the field stays at the sentinel and preferences are read again on each
	 * call.
	 */
	public static long getMyLoginTime() {
		if (ak_time == Long.MAX_VALUE) {
			synchronized (SafeCloudApp.class) {
				if (ak_time == Long.MAX_VALUE) {
					ak_time = PrefsUtils.get(LOGINED_TIME, 0L);
				}
			}
		}
		return ak_time;
	}

	/**
	 * Resets both login values to their "none" markers, in memory and in preferences.
	 */
	public static void clearMyLoginInfo() {
		setMyLoginInfo("");
		setMyLoginTime(Long.MAX_VALUE);
	}

	/**
	 * A stored 0 counts as unset, so with nothing saved this returns 180.
	 */
	public static int getWaitingForHelpTime() {
		int temp = PrefsUtils.get(MICRO_POWER_TIMEOUT, 0);
		temp = (0 == temp) ? DEFAULT_WAITING_FOR_HELP_TIME : temp;
		return temp;
	}

	public static void setWaitingForHelpTime(int waitingForHelpTime) {
		PrefsUtils.put(MICRO_POWER_TIMEOUT, waitingForHelpTime);
	}
	
	/**
	 * Uses the same rule, where a stored 0 means the default, here 50.
	 */
	public static int getGroupMaxMember() {
		int temp = PrefsUtils.get(FRIEND_GROUP_RANGE, 0);
		temp = (0 == temp) ? DEFAULT_GROUP_MAX_MEMBER : temp;
		return temp;
	}

	public static void setGroupMaxMember(int groupMaxMember) {
		PrefsUtils.put(FRIEND_GROUP_RANGE, groupMaxMember);
	}

	public static String getVolunteerAvatar() {
		String temp = PrefsUtils.get(VOLUNTEER_AVATAR,"");
		return temp;
	}

	public static void setVolunteerAvatar(String avatar) {
		PrefsUtils.put(VOLUNTEER_AVATAR, avatar);
	}

	public static String getExigencyAlarm() {
		String temp = PrefsUtils.get(EXIGENCY_ALARM,"");
		return temp;
	}

	public static void setExigencyAlarm(String alarm) {
		PrefsUtils.put(EXIGENCY_ALARM, alarm);
	}

	/**
	 * Paired with getEmergencyContent, which reads the same key through PrefsUtils.load.
	 */
	public static void setEmergencyContent(String data) {
		PrefsUtils.refresh(EMERGENCY_CONTENT, data);
	}
	public static String getEmergencyContent() {
		return PrefsUtils.load(EMERGENCY_CONTENT,"");
	}

	/**
	 * Appends without checking for duplicates, then persists the whole list.
	 */
	public static void addLostMonitor(String address) {
		getLostMonitor().add(address);
		setLostMonitor(getLostMonitor());
	}

	/**
	 * The search stops at the first match, but removeAll drops every element equal to it, so [a,
	 * b, a] minus a leaves [b]; the list is then saved.
	 */
	public static void delLostMonitor(@NonNull String address) {
		List<String> todel = new ArrayList<>();
		for (String item : getLostMonitor()) {
			if (item.equals(address)) {
				todel.add(item);
				break;
			}
		}
		getLostMonitor().removeAll(todel);
		setLostMonitor(getLostMonitor());
	}

	/**
	 * A linear scan with equals over the lazily loaded list.
	 */
	public static boolean isLostMonitor(@NonNull String address) {
		boolean ret = false;
		for (String item : getLostMonitor()) {
			if (item.equals(address)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Loads once from preferences: an empty stored string yields an empty list, otherwise the JSON
	 * is read through the LostMonitor wrapper. Later calls return the same list object, which add
	 * and del change in place.
	 */
	public static ArrayList<String> getLostMonitor() {
		if (lostMonitor == null) {
			String monitorJson = PrefsUtils.load(LOST_MON, "");
			if (TextUtils.isEmpty(monitorJson)) {
				lostMonitor = new ArrayList<>();
			} else {
				LostMonitor monitor = JSONObject.parseObject(monitorJson, LostMonitor.class);
				lostMonitor = monitor.getLostMonitor();
			}
		}
		return lostMonitor;
	}

	/**
	 * A null list resets to an empty list and an empty stored string, which getLostMonitor reads
	 * back as empty.
	 */
	public static void setLostMonitor(ArrayList<String> list) {
		if (list != null) {
			LostMonitor monitor = new LostMonitor();
			monitor.setLostMonitor(list);
			lostMonitor = list;
			PrefsUtils.refresh(LOST_MON, JSON.toJSONString(monitor));
		} else {
			lostMonitor = new ArrayList<>();
			PrefsUtils.refresh(LOST_MON, "");
		}
	}

	public static SafeCloudApp getInstance() {
		return instance;
	}

	/**
	 * 获取内存中好友user list
	 */
	public Map<String, User> getContactList() {
		// Contacts, chat id and password are held by the chat helper; these instance methods only
		// forward to it.
		return hxSDKHelper.getContactList();
	}

	/**
	 * 设置好友user list到内存中
	 */
	public void setContactList(Map<String, User> contactList) {
		hxSDKHelper.setContactList(contactList);
	}

	/**
	 * 获取当前登陆用户名
	 */
	public String getUserName() {
		return hxSDKHelper.getHXId();
	}

	/**
	 * 获取密码
	 */
	public String getPassword() {
		return hxSDKHelper.getPassword();
	}

	/**
	 * 设置用户名
	 */
	public void setUserName(String username) {
		hxSDKHelper.setHXId(username);
	}

	/**
	 * 设置密码
	 */
	public void setPassword(String pwd) {
		hxSDKHelper.setPassword(pwd);
	}

	/**
	 * 退出登录
	 */
	public void logout(final EMCallBack emCallBack) {
		hxSDKHelper.logout(emCallBack);
	}

	/**
	 * Returns false when nothing is stored.
	 */
	public static boolean isLostHintSilent() {
		return PrefsUtils.loadBoolean(LOST_HINT_SILENT, false);
	}

	public static void setLostHintSilent(boolean silent) {
		PrefsUtils.refreshBoolean(LOST_HINT_SILENT, silent);
	}
}
