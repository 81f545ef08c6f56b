/* Stand-in for ShareSDK's QQ platform (not served by any registry): hands back a QQ user's fields. The avatar URL names the platform's image host; only the system's download service fetches it. */
package cn.sharesdk.tencent.qq;

import android.content.Context;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected HashMap<String, Object> userInfo(String userId) {
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("nickname", "QQ user");
        info.put("gender", "\u7537");
        info.put("figureurl_qq_2", "http://qzapp.qlogo.example/qzapp/" + userId + "/100");
        return info;
    }
}
