/* Stand-in for ShareSDK's Sina Weibo platform (not served by any registry): hands back a Weibo user's fields. The avatar URL names the platform's image host; only the system's download service fetches it. */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    public SinaWeibo(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected HashMap<String, Object> userInfo(String userId) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("name", "Weibo user");
        info.put("gender", "m");
        info.put("avatar_large", "http://tva1.sinaimg.example/large/" + userId + ".jpg");
        return info;
    }
}
