/* Stand-in for ShareSDK's WeChat platform (not served by any registry): hands back a WeChat user's fields. The avatar URL names the platform's image host; only the system's download service fetches it. */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected HashMap<String, Object> userInfo(String userId) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("nickname", "Wechat user");
        info.put("sex", "1");
        info.put("headimgurl", "http://wx.qlogo.example/mmopen/" + userId + "/0");
        return info;
    }
}
