/*
 * Stand-in for the Easemob chat SDK's EMChat (not served by any registry): holds the app context the
 * chat stand-in broadcasts with, holds back new-message broadcasts until the app says it is ready
 * (setAppInited), and counts the app's started activities so EasyUtils can tell the foreground.
 */
package com.easemob.chat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class EMChat {
    private static final EMChat INSTANCE = new EMChat();

    private Context appContext;
    private boolean appInited;
    private Application trackedApp;
    private int startedActivities;
    private final List<Intent> heldBroadcasts = new ArrayList<Intent>();

    public static EMChat getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the chat client for this app. Started again for another Application object (a new
     * process, as each Robolectric test has), the client's memory starts empty.
     */
    public void init(Context context) {
        Context app = context.getApplicationContext();
        Context newContext = app != null ? app : context;
        boolean newProcess;
        synchronized (this) {
            newProcess = appContext != null && appContext != newContext;
            appContext = newContext;
            if (newProcess) {
                appInited = false;
                heldBroadcasts.clear();
            }
        }
        if (newProcess) {
            EMChatManager.getInstance().reset();
            EMGroupManager.getInstance().reset();
        }
        trackActivities();
    }

    private synchronized void trackActivities() {
        if (appContext instanceof Application && appContext != trackedApp) {
            trackedApp = (Application) appContext;
            startedActivities = 0;
            final Application tracked = trackedApp;
            tracked.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                public void onActivityStarted(Activity activity) {
                    synchronized (EMChat.this) {
                        if (tracked == trackedApp) {
                            startedActivities++;
                        }
                    }
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivityStopped(Activity activity) {
                    synchronized (EMChat.this) {
                        if (tracked == trackedApp) {
                            startedActivities--;
                        }
                    }
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    /** The app has registered its receivers: broadcasts held back until now are sent. */
    public void setAppInited() {
        List<Intent> held;
        Context context;
        synchronized (this) {
            appInited = true;
            held = new ArrayList<Intent>(heldBroadcasts);
            heldBroadcasts.clear();
            context = appContext;
        }
        if (context != null) {
            for (Intent intent : held) {
                context.sendOrderedBroadcast(intent, null);
            }
        }
    }

    public synchronized boolean isActivityTracking() {
        return trackedApp != null;
    }

    public synchronized int getStartedActivityCount() {
        return startedActivities;
    }

    synchronized Context getAppContext() {
        return appContext;
    }

    /** Sends an ordered broadcast to the app, or holds it until setAppInited. */
    void broadcast(Intent intent) {
        Context context;
        synchronized (this) {
            context = appContext;
            if (context == null) {
                return;
            }
            intent.setPackage(context.getPackageName());
            if (!appInited) {
                heldBroadcasts.add(intent);
                return;
            }
        }
        context.sendOrderedBroadcast(intent, null);
    }
}
