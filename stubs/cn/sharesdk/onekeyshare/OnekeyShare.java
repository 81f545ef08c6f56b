/*
 * Stand-in for ShareSDK's OnekeyShare (not served by any registry): collects what to share and, on
 * show, answers the callback as the chosen platform does after the user has sent it: onComplete with
 * Platform.ACTION_SHARE and the shared fields, on the main thread. As the real SDK, a WeChat share
 * fails (onError) when the WeChat client (com.tencent.mm) is not installed on the device.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private PlatformActionListener callback;
    private String platform;

    public void setText(String text) {
        params.put("text", text);
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setAddress(String address) {
        params.put("address", address);
    }

    /** Accepted; show never opens an editor here. */
    public void setSilent(boolean silent) {
    }

    /** Accepted; show acts the same with or without single sign-on. */
    public void disableSSOWhenAuthorize() {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void show(Context context) {
        final Platform target = ShareSDK.getPlatform(context, platform);
        final HashMap<String, Object> shared = new HashMap<String, Object>(params);
        final PlatformActionListener listener = callback;
        final boolean noClient = ("Wechat".equals(platform) || "WechatMoments".equals(platform))
                && !installed(context, "com.tencent.mm");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && noClient) {
                    listener.onError(target, Platform.ACTION_SHARE, new Throwable("WechatClientNotExistException"));
                } else if (listener != null) {
                    listener.onComplete(target, Platform.ACTION_SHARE, shared);
                }
            }
        });
    }

    private static boolean installed(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
