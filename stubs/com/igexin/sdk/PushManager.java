/*
 * Stand-in for the Getui push SDK's PushManager (not served by any registry). initialize gives the
 * app a client id (a UUID kept in the app's preferences) and sends it to the app's push receiver as
 * a broadcast with extras action=10002 and clientid. deliver is the push server's side: it sends a
 * pass-through message as a broadcast with extras action=10001, payload (byte[]), taskid and
 * messageid. Both broadcasts go to the app's own package with the action
 * "com.igexin.sdk.action." + package name, which the manifest registers for the receiver.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    private static final int GET_MSG_DATA = 10001;
    private static final int GET_CLIENTID = 10002;
    private static final String PREFS = "getui_push";
    private static final String KEY_CLIENT_ID = "clientid";

    private static final PushManager INSTANCE = new PushManager();

    private Context runningFor;
    private int taskCount;
    private final Set<String> awaitingFeedback = new HashSet<String>();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static String getBroadcastAction(Context context) {
        return "com.igexin.sdk.action." + context.getPackageName();
    }

    public void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String clientId = prefs.getString(KEY_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, clientId).apply();
        }
        synchronized (this) {
            runningFor = app;
        }
        Intent intent = new Intent(getBroadcastAction(app));
        intent.setPackage(app.getPackageName());
        intent.putExtra("action", GET_CLIENTID);
        intent.putExtra("clientid", clientId);
        app.sendBroadcast(intent);
    }

    public synchronized void stopService(Context context) {
        runningFor = null;
    }

    /** Acknowledges a delivered message; true once for each message that deliver sent. */
    public synchronized boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        return awaitingFeedback.remove(taskid + "/" + messageid);
    }

    /**
     * Push server side: sends a pass-through message to the app. Returns its message id, or null if
     * the push service is not running for this app (not initialised, or stopped).
     */
    public static String deliver(Context context, byte[] payload) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String taskid;
        String messageid;
        synchronized (INSTANCE) {
            if (INSTANCE.runningFor != app) {
                return null;
            }
            INSTANCE.taskCount++;
            taskid = "task" + INSTANCE.taskCount;
            messageid = UUID.randomUUID().toString().replace("-", "");
            INSTANCE.awaitingFeedback.add(taskid + "/" + messageid);
        }
        Intent intent = new Intent(getBroadcastAction(app));
        intent.setPackage(app.getPackageName());
        intent.putExtra("action", GET_MSG_DATA);
        intent.putExtra("payload", payload);
        intent.putExtra("taskid", taskid);
        intent.putExtra("messageid", messageid);
        app.sendBroadcast(intent);
        return messageid;
    }
}
