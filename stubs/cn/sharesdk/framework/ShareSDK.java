/* Stand-in for ShareSDK's ShareSDK (not served by any registry): start/stop and network settings, and the platforms by name. */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
    /** Accepted; the platforms here need no start-up. */
    public static void initSDK(Context context) {
    }

    /** Accepted. */
    public static void stopSDK(Context context) {
    }

    /** Accepted; the platforms here make no network requests. */
    public static void setConnTimeout(int timeout) {
    }

    /** Accepted. */
    public static void setReadTimeout(int timeout) {
    }

    /** The platform with this name (e.g. "QQ", "Wechat", "WechatMoments", "SinaWeibo", "ShortMessage"). */
    public static Platform getPlatform(Context context, final String name) {
        if (QQ.NAME.equals(name)) {
            return new QQ(context);
        }
        if (Wechat.NAME.equals(name)) {
            return new Wechat(context);
        }
        if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(context);
        }
        return new Platform(context) {
            @Override
            public String getName() {
                return name;
            }

            @Override
            protected HashMap<String, Object> userInfo(String userId) {
                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("nickname", userId);
                return info;
            }
        };
    }
}
