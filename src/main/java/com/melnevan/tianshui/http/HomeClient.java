/*
 * Resolves the server base addresses the app talks to and sends HTTP requests through one shared
 * asynchronous client. The static block picks a set of default hosts from the env constant. Each
 * getter returns a cached address, filling it on first use from a value saved in PrefsUtils under
 * a per-service key, or from the default when that value is empty. The endpoint constants are
 * relative paths that doGet and doPost append to getBaseUrl(), after adding the "ak" parameter
 * when login info exists. ParserJSON turns a response body into an object through fastjson.
 */
package com.melnevan.tianshui.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HomeClient {

    private static String TAG  = HomeClient.class.getSimpleName();

    //1为线上环境, 2为外网测试环境, 3为内网测试环境
    private static final int env = 1;
    /**
     * Defaults chosen once by the static block from env; the getters fall back to them when no
     * non-empty value is saved in preferences.
     */
    private static String default_base_url, default_share_base, default_upgrade_app, default_fileos_url,
            default_cfg_url, default_img_service, default_QRHeader;

    /**
     * Cached addresses, null until the matching getter, or for base_url and upgradeApp a setter,
     * first fills them. Once a field is non-empty its getter stops reading preferences, so a value
     * saved later under the same key is not picked up while the cache holds something.
     */
    private static String base_url, share_base, upgradeApp, fileos_url, cfg_url, img_service, QRHeader;
    /**
     * A single client serves every request made through this class, so the timeout set below
     * applies to all of them, and callers of getClient() share this same instance.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // setTimeout takes milliseconds: 25 * 1000 = 25000 ms, that is 25 seconds.
        client.setTimeout(25 * 1000);
        // With env fixed at 1, only the first case runs. An env outside 1..3 would leave every
        // default null, and the getters would then return null whenever nothing is saved.
        switch (env) {
            case 1:
                //this for productive
                default_base_url = "http://203.0.113.10:8081/superapp/";
                default_share_base = "http://203.0.113.11/websafe/";
                default_fileos_url = "http://203.0.113.12:8080/fileos/";//线上文件服务
                default_cfg_url =  "http://203.0.113.12:8080/fileos/";//线上文件服务
                default_img_service = "http://203.0.113.10:8081/imageServer/imgService/";
                default_upgrade_app = "http://fir.im/tianshui";
                default_QRHeader = "http://app.vendor.example/index.html";
                break;
            case 2:
                //外网测试环境
                default_base_url = "http://203.0.113.13:9091/superapp/";
                default_share_base = "http://203.0.113.13:9091/websafe/";
                default_fileos_url = "http://203.0.113.13:9091/fileos/";
                default_cfg_url =  "http://203.0.113.13:9091/fileos/";
                default_img_service = "http://203.0.113.13:9091/imageServer/imgService/";
                default_upgrade_app = "http://app.vendor-alt.example/test/sshome2.apk";
                default_QRHeader = "http://app.vendor.example/index.html";
                break;
            case 3:
                //内网测试环境
                default_base_url = "http://203.0.113.14:8081/superapp/";
                default_share_base = "http://203.0.113.14:8080/websafe/";
                default_fileos_url = "http://203.0.113.13:8080/fileos/";
                default_cfg_url =  "http://203.0.113.13:8080/fileos/";
                default_img_service = "http://203.0.113.14:8080/imageServer/imgService/";
                default_upgrade_app = "http://app.vendor-alt.example/test/sshome2.apk";
                default_QRHeader = "http://app.vendor.example/index.html";
                break;
        }

    }
    //以下请求是服务器相对地址
    //登陆相关业务接口
    public static final String LOGIN = "account/login.action";//登陆
    /**
     * Each constant in this list is a path relative to getBaseUrl(). For example, LOGIN becomes
     * getBaseUrl() + "account/login.action", which relies on the base ending in '/', as all
     * defaults do.
     */
    public static final String VISITOR_LOGIN = "account/visitorLogin.action";//游客登陆
    public static final String REGIST = "account/register.action";//注册
    public static final String UPDATE_PUSHINFO = "user/updatePushInfo.action";//登陆后更新推送信息
    public static final String UPDATE_THIRD_PSRTY_LOGIN = "account/updateThirdPartyLogin.action";//完成第三方登陆
    public static final String REGIST_MEMBER = "account/registermember.action";//完成成员注册
    public static final String FORGET_PWD = "account/findPassword.action";//忘记密码
    public static final String GET_SMS_CODE = "model/getSMSCode.action";//获取短信验证码
    public static final String LOGOUT = "account/logout.action";//登出


    public static final String LOCATING_FREQUENT = "model/changePositioningInterval.action";//改变定位频率
    public static final String UPDATE_MODEL = "model/updateModel.action";//修改手表模式
    public static final String CHANGE_POSITIONING_MODEL = "model/changePositioningModel.action";//调整定位模式

    public static final String CHECK_DEVICE = "device/checkDevice.action";//检查序列号是否被占用
    public static final String REGIST_DEVICE = "device/registerDevice.action";//注册设备
    public static final String FIND_DEVICE_STATUS = "device/findDeviceStatus.action";//查询设备当前状态
    public static final String REMOTE_RECORDING = "device/remoteRecording.action";//远程录音

    public static final String CHANGE_PWD = "user/changePassword.action";//修改密码
    public static final String CHECK_CONTACTS = "user/checkContacts.action";
    public static final String FIND_USER_INFO_V2 = "user/findUserInfoV2.action";//获取个人信息
    public static final String MODIFY_USER_INFO = "user/modifyUserInfo.action";//修改个人信息
    public static final String CHANGE_LOGIN_NAME = "user/changeLoginName.action";//换绑手机号码
    public static final String SET_INVISIBLE = "user/setInvisible.action";//设置隐身

    public static final String CreateOrderToPay = "pay/createOrderToPay.action";//创建订单

    public static final String PRODUCT_LIST = "product/productList.action";//获取产品

    public static final String MODIFY_FENCE_NAME = "fence/modifyFenceName.action";//修改围栏名称
    public static final String CREATE_USER_FENCE = "fence/createUserFence.action";//添加围栏
    public static final String FIND_FRIEND_LIST_V2 = "friendship/findfriendsListV2.action";//查找好友关系列表
    public static final String UPDATE_USER_FENCE = "fence/updateUserFence.action";//修改围栏
    public static final String DELETE_USER_FENCE = "fence/deleteUserFence.action";//删除围栏
    public static final String FIND_FENCE_LIST = "fence/findFenceList.action";//获取围栏列表
    public static final String FIND_HISTORY_FENCE = "fence/findHistoryFence.action";//获取围栏报警信息
    public static final String FIND_DETAIL_FENCE_BY_ID = "fence/findDetailFenceById.action";//根据围栏ID获取围栏详情

    public static final String FIND_GROUP_LIST = "friendgroup/findgroupList.action";//查找群组列表
    public static final String ADD_GROUP = "friendgroup/addGroup.action";//添加群组
    public static final String ADD_FRIEND = "friendship/addFriend.action";//添加好友
    public static final String SEND_FRIEND_REQUEST = "friendship/sendFriendRequest.action";//发送好友请求
    public static final String FIND_GROUP_DETAIL_INFO = "friendgroup/findgroupDetailInfo.action";//获取群组详细信息
    public static final String FIND_GROUP_MEMBER_LIST_V2 = "friendgroup/findgroupMemberListV2.action";//获取群组成员信息
    public static final String ADD_GROUP_MEMBER = "friendgroup/addGroupMember.action";//批量添加群组成员
    public static final String DELETE_MEMBER = "friendgroup/deleteMember.action";//删除群组成员
    public static final String DELETE_TARGET = "friendgroup/deleteTarget.action";//删除监护目标
    public static final String MODIFY_GROUP_NICKNAME = "friendgroup/modifyGroupNickname.action";//修改群组好友昵称
    public static final String USER_SHARE = "friendship/userShare.action";//通过标准的代理商分享信息获取链接地址
    public static final String DELETE_GROUP = "friendgroup/deleteGroup.action";//删除群组
    public static final String UPDATE_GROUP_INFO_ACTION = "friendgroup/updateGroupInfo.action";//修改群组头像昵称
    public static final String DELETE_FRIEND = "friendship/deleteFriend.action";//删除好友
    public static final String MODIFY_NICK_NAME = "friendship/modifyNickname.action";//修改好友昵称
    public static final String FIND_GROUP_COMMENT_PAGE_LIST = "friendgroup/findGroupCommentPageList.action";//获取群组评论列表
    public static final String SAVE_GROUP_COMMENT = "friendgroup/saveGroupComment.action";//保存群组评论信息
    public static final String ADD_SHARE_GROUP = "friendgroup/addShareGroup.action";//添加临时共享群组
    public static final String GROUP_SHARE = "friendgroup/groupShare.action";//通过通用代理商分享信息获取链接地址

    public static final String FIND_ALARM_INFO = "track/findAlarmInfo.action";//查询手表除标准轨迹外的其他信息

    public static final String FIND_CONFIG_BY_PARAM = "serverConfig/findConfigByParam.action";//基础服务接口

    public static final String ADD_EASEMOB_GROUP_USER = "easemob/addEasemobGroupUser.action";
    public static final String DEL_EASEMOB_GROUP_USER = "easemob/delEasemobGroupUser.action";
    public static final String FIND_EASEMOB_GROUPS = "easemob/findEasemobGroups.action";
    public static final String FIND_EASEMOB_USERS = "easemob/findEasemobUsers.action";

    public static final String FIND_TOP_LIST_OF_HELP = "microPower/findTopListOfHelp.action";//求助榜
    public static final String FIND_HELP_DETAILS_BY_ID = "microPower/findHelpDetailsById.action";//求助详情
    public static final String FIND_HELP_HISTORY = "microPower/findHelpHistory.action";//查询手表求助历史记录
    public static final String FIND_MICRO_POWER_COUNT = "microPower/findMicroPowerCount.action";//查询手表求助总数
    public static final String SEEK_HELP = "microPower/seekHelp.action";//发起求助
    public static final String NEED_HELP = "microPower/needHelp.action";//公益求助列表
    public static final String ACCEPT_HELP = "microPower/acceptHelp.action";//点击帮助
    public static final String UPDATE_FOR_EVALUATION = "microPower/updateForEvaluation.action";//评价
    public static final String UPDATE_FOR_COMPLAINT = "microPower/updateForComplaint.action";//投诉
    public static final String UPDATE_MICRO_POWER = "microPower/updateMicroPower.action";//更新微力值
    public static final String SEEK_HELP_LISTENER = "microPower/seekHelpListener.action";//助力中监听
    public static final String CANCEL_HELP = "microPower/cancelHelp.action";//取消助力

    public static final String FIND_MESSAGE_PAGE_LIST = "message/findMessagePageList.action";//查询消息信息列表
    public static final String FIND_UNREAD_MESSAGE = "message/findUnreadMessage.action";//查询手表未读消息信息
    public static final String UPDATE_READ_STATE = "message/updateReadState.action";//更新消息状态
    public static final String DELETE_MESSAGE = "message/deleteMessage.action";//删除消息
    public static final String SAVE_WHITE_LISTS = "whitelist/saveWhiteLists.action";//保存有效白名单
    public static final String FIND_WHITE_LIST_BY_ID = "whitelist/findWhiteListById.action";//获取保存白名单

    public static final String FIND_ACTIVE_TRACK_LIST = "track/findActiveTrackList.action";//调频时查询活动轨迹
    public static final String UPLOAD_CLIENT_POSITION = "track/uploadClientPositioning.action";//调频时上传坐标
    public static final String FIND_HISTORY_TRACK_LIST = "track/findHistoryTrackList.action";//获取历史轨迹记录列表
    public static final String FIND_HISTORY_TRACK = "track/findHistoryTrack.action";//获取历史轨迹
    public static final String GAZETTEER = "gazetteer/findGazetteerList.action";//公告列表

    public static final String FIND_SYSTEM_VALUE_BY_KEY = "systemConfig/findSystemValueByKey.action";//查询系统信息表参数的Value

    public static final String FIND_MESSAGE_CATEGORY = "message/findMessageCategory.action";//消息类型接口

    public static final String FIND_TRAIT_TYPE_LIST = "traitType/findTraitTypeList.action";//星座列表接口
    public static final String SEND_VOICE_TO_DEVICE = "voice/sendVoiceToDevice.action";
    public static final String UPLOAD_MSG_IMG = "upload/uploadImg.action";

    public static final String SEND_FEED_BACK = "feedback/sendFeedback.action";//用户反馈信息
    public static final String SEND_CRASH_LOG = "appLog/sendCrashLog.action";

    public static final String SAVE_MONITORY_INFO = "monitoryInfo/saveMonitoryInfo.action";//保存签到信息
    public static final String FIND_INFO_LIST = "monitoryInfo/findList.action";//查询信息列表
    public static final String DELETE_MSG_BY_ID = "monitoryInfo/deleteById.action";//删除手表签到、微信记录

    public static final String FIND_MSG_TYPE_LIST = "msgType/findList.action";//查询信息类型列表

    public static final String QN_GET_TOKEN = "qnUpload/getToken.action";//请求七牛云token
    public static final String TO_GRAY_IMAGE = "qnUpload/toGrayImage.action";//处理七牛云灰度图片

    public static final String SAVE_SIGN_IN = "signIn/saveSignIn.action";//保存微信签到
    public static final String FIND_SIGN_IN_LIST = "signIn/findList.action";//查询微信签到列表

    public static final String VERIFY_CODE =  "verify/getVerifyCode.action";//获取图形验证码

    public static final String GET_MY_QRCODE_V2 = "qr/getMyQrCodeV2.action";//获取当前用户二维码信息
    public static final String GET_DEVICE_QRCODE_V2 = "qr/getDeviceQrCodeV2.action";//获取设备二维码信息
    public static final String GET_GROUP_QRCODE_V2 = "qr/getGroupQrCodeV2.action";//获取群组二维码信息

    /**
     * Counterparts of the three V2 paths above without the V2 suffix; both sets stay defined, and
     * the caller decides which one is requested.
     */
    public static final String GET_MY_QRCODE = "qr/getMyQrCode.action";//获取当前用户二维码信息
    public static final String GET_DEVICE_QRCODE = "qr/getDeviceQrCode.action";//获取设备二维码信息
    public static final String GET_GROUP_QRCODE = "qr/getGroupQrCode.action";//获取群组二维码信息


    /**
     * Replaces the cached API base directly, skipping the preference lookup in getBaseUrl().
     * Passing null or "" makes the next getBaseUrl() call reload from APP_SERVER or the default.
     */
    public static void setBaseUrl(String base){
        base_url = base;
    }

    public static String getBaseUrl(){

        // Double-checked lazy load: the outer check skips the lock once base_url is filled, and
        // the inner check keeps a thread that waited on the lock from reading preferences again.
        // The order is cached value, then the APP_SERVER preference, then default_base_url.
        if(TextUtils.isEmpty(base_url)){
            synchronized (HomeClient.class){
                if(TextUtils.isEmpty(base_url)){
                    base_url = PrefsUtils.get("APP_SERVER", "");
                    if(TextUtils.isEmpty(base_url)){
                        base_url = default_base_url;
                    }
                }
            }
        }
        return base_url;
    }
    /**
     * 获取分享链接
     * @return
     */
    public static String getShareUrl(){
        if(TextUtils.isEmpty(share_base)){
            synchronized (HomeClient.class){
                if(TextUtils.isEmpty(share_base)){
                    share_base = PrefsUtils.get("WEB_SHARE_SERVER", "");
                    if(TextUtils.isEmpty(share_base)){
                        share_base = default_share_base;
                    }
                }
            }
        }
        // Only the host part is cached; every call appends the share page path and an empty token
        // parameter for the caller to complete. For example, a base ending in websafe/ gives
        // ...websafe/share/index.html?token=.
        return share_base + "share/index.html?token=";
    }

    /**
     * 获取文件服务器 url
     * @return
     */
    public static String getFileosUrl() {
        if(TextUtils.isEmpty(fileos_url)){
            synchronized (HomeClient.class){
                if(TextUtils.isEmpty(fileos_url)){
                    // Reads the UPLOAD_SERVER key, with the same fallback order as getBaseUrl().
                    fileos_url = PrefsUtils.get("UPLOAD_SERVER", "");
                    if(TextUtils.isEmpty(fileos_url)){
                        fileos_url = default_fileos_url;
                    }
                }
            }
        }
        return fileos_url;
    }


    /**
     * 基础服务器分 url
     * @return
     */
    public static String getConfigUrl() {
        if(TextUtils.isEmpty(cfg_url)){
            synchronized (HomeClient.class){
                if(TextUtils.isEmpty(cfg_url)){
                    // Reads NEXT_CONF_SERVER. In every env case the default equals
                    // default_fileos_url, so with nothing saved this getter and getFileosUrl()
                    // return the same address.
                    cfg_url = PrefsUtils.get("NEXT_CONF_SERVER", "");
                    if(TextUtils.isEmpty(cfg_url)){
                        cfg_url = default_cfg_url;
                    }
                }
            }
        }
        return cfg_url;
    }

    /**
     * 获取图片服务的基础url
     * @return
     */
    public static String getImageUrl(){
        if(TextUtils.isEmpty(img_service)){
            synchronized (HomeClient.class){
                if(TextUtils.isEmpty(img_service)){
                    // Reads IMG_SERVER, with the same fallback order as the other cached getters.
                    img_service = PrefsUtils.get("IMG_SERVER", "");
                    if(TextUtils.isEmpty(img_service)){
                        img_service = default_img_service;
                    }
                }
            }
        }
        return img_service;
    }

    /**
     * 获取语音服务的基础url
     * @return
     */
    public static String getAudioUrl(){
        // A voice host set in the settings takes the place of the built-in one, as for the version host.
        String setUrl = PrefsUtils.get("AUDIO_SERVER", "");
        // Not cached: preferences are read on each call, so a newly saved AUDIO_SERVER takes
        // effect at once.
        return TextUtils.isEmpty(setUrl) ? "http://audio.vendor.example/" : setUrl;
    }
    /**
     * 升级应用url
     * @return
     */
    public static String getUpgradeApp() {
        // Unlike the other cached getters, no preference key is read here; the result is either
        // what setUpgradeApp stored or the env default.
        if(TextUtils.isEmpty(upgradeApp)){
            synchronized (HomeClient.class){
                if(TextUtils.isEmpty(upgradeApp)){
                    upgradeApp = default_upgrade_app;
                }
            }
        }
        return upgradeApp;
    }
    /**
     * 生成二维码的url头部
     * @return
     */
    public static String getQRHeader() {
        // Filled only from the env default and never set elsewhere, so once filled it does not
        // change.
        if(TextUtils.isEmpty(QRHeader)){
            synchronized (HomeClient.class){
                if(TextUtils.isEmpty(QRHeader)){
                    QRHeader = default_QRHeader;
                }
            }
        }
        return QRHeader;
    }
    /**
     * Overrides the link returned by later getUpgradeApp() calls; a null or empty url makes that
     * getter fall back to the default again.
     */
    public static void setUpgradeApp(String url) {
        upgradeApp = url;
    }
    /**
     * 版本检查url
     * @return
     */

    public static String getHttpVersionCheck() {
        String httpUrl = "";
        // A version host set in the settings (as APP_SERVER is) takes the place of the built-in one.
        String setUrl = PrefsUtils.get("VERSION_CHECK_URL", "");
        // Checked on every call with no caching, so a non-empty VERSION_CHECK_URL always wins over
        // the env-based address.
        if (!TextUtils.isEmpty(setUrl)) {
            return setUrl;
        }
        // Chosen by env like the static defaults; the default branch covers any env outside 1..3.
        switch (env) {
            case 1:
                httpUrl = "http://app.vendor.example/appstore/tianshui/android_inHouse.html";
                break;
            case 2:
                //进入云升级的测试地址
                httpUrl = "http://app.vendor.example/test/tianshui/android_tianshui_test.txt";
                break;
            case 3:
                httpUrl = "http://app.vendor.example/test/android_inHouse.html";
                break;
            default:
                httpUrl = "http://app.vendor.example/android.html";
                break;
        }
        return httpUrl;
    }

    /**
     * Issues an asynchronous GET to getBaseUrl() + url, and the handler receives the result. When
     * login info exists, its key is added to params as "ak", so params must then be non-null.
     * Without login info it shows a toast but still sends the request, just without ak.
     */
    public static void doGet(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        if (SafeCloudApp.getMyLoginInfo() != null) {
            params.put("ak", SafeCloudApp.getMyLoginInfo().getCAk());
        } else {
            SafeCloudApp.toast("登录时间过久，请重新登录");
        }
        L.i(HomeClient.getBaseUrl() + url);
        HomeClient.getClient().get(HomeClient.getBaseUrl() + url, params, handler);
    }

    /**
     * Unlike doGet, a missing login info gives no toast. Every post also carries ver=3.1.
     * TopBannerActivity.requestTime is stamped with the current millis before sending, so it holds
     * the start time of the latest post, never of a GET.
     */
    public static void doPost(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        if (SafeCloudApp.getMyLoginInfo()!=null){
            params.put("ak", SafeCloudApp.getMyLoginInfo().getCAk());
        }
        params.put("ver", "3.1");
        L.i(HomeClient.getBaseUrl() + url);
        TopBannerActivity.requestTime = System.currentTimeMillis();
        HomeClient.getClient().post(HomeClient.getBaseUrl() + url, params, handler);
    }

    /**
     * Parses data into an instance of jsonclass through fastjson and casts it to T unchecked.
     * Because of erasure, a mismatch between T and jsonclass fails only where the caller uses the
     * result as T.
     */
    public static <T> T ParserJSON(final String data, Class jsonclass) {
        L.i(data);

        T res = (T) JSONObject.parseObject(data, jsonclass);
        return res;
    }
    /**
     * Returns the shared instance, so any setting changed on it also affects doGet and doPost.
     */
    public static AsyncHttpClient getClient() {
        return client;
    }
}
