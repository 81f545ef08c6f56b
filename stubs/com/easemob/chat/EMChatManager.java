/*
 * Stand-in for the Easemob chat SDK's EMChatManager (not served by any registry): a chat server in
 * memory. Login checks nothing and answers onSuccess; each user's conversations are kept in memory;
 * a sent message lands in its conversation and, like every message, counts as unread until the
 * conversation is marked read. deliverMessage is the server side (for the backend stand-in or a
 * test): a message from another user lands in its conversation and is announced with the ordered
 * broadcasts whose actions getNewMessageBroadcastAction / getCmdMessageBroadcastAction name (extras
 * "msgid", "from", and "message" for a command message).
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();

    private final Map<String, Hashtable<String, EMConversation>> conversationsByUser =
            new HashMap<String, Hashtable<String, EMConversation>>();
    private final EMChatOptions chatOptions = new EMChatOptions();
    private String currentUser;
    private boolean connected;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    public void login(String username, String password, EMCallBack callback) {
        synchronized (this) {
            currentUser = username;
            connected = true;
        }
        EMGroupManager.getInstance().loadAllGroups();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void logout(EMCallBack callback) {
        synchronized (this) {
            currentUser = null;
            connected = false;
        }
        EMGroupManager.getInstance().clearLocal();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized String getCurrentUser() {
        return currentUser;
    }

    /** The nick is accepted while connected; nothing here reads it back. */
    public synchronized boolean updateCurrentUserNick(String nick) {
        return connected;
    }

    /** Conversations are kept in memory, so there is nothing to load. */
    public void loadAllConversations() {
    }

    /** Nothing is held back while the app is in the background, so there is nothing to resume. */
    public void activityResumed() {
    }

    public EMChatOptions getChatOptions() {
        return chatOptions;
    }

    /** The logged-in user's conversations, keyed by the other user's name or the group id. */
    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return conversations();
    }

    /** The conversation with a user or group, created empty if there is none yet. */
    public synchronized EMConversation getConversation(String username) {
        Hashtable<String, EMConversation> conversations = conversations();
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation(username);
            conversations.put(username, conversation);
        }
        return conversation;
    }

    /** Deletes the messages of a conversation; true if it existed. */
    public synchronized boolean clearConversation(String username) {
        EMConversation conversation = conversations().get(username);
        if (conversation == null) {
            return false;
        }
        conversation.clear();
        return true;
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations().values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public void sendMessage(EMMessage message) {
        sendMessage(message, null);
    }

    /** Sends as the logged-in user: the message lands in the conversation with its receiver. */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        synchronized (this) {
            if (!connected) {
                if (callback != null) {
                    callback.onError(-1001, "not logged in to the chat server");
                }
                return;
            }
            message.setFrom(currentUser);
            message.direct = EMMessage.Direct.SEND;
            message.setMsgTime(System.currentTimeMillis());
            getConversation(message.conversationId()).addMessage(message);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Server side: a message from another user reaches the logged-in user. A command message is
     * only broadcast; any other lands in its conversation as unread and is broadcast as new.
     */
    public void deliverMessage(EMMessage message) {
        message.direct = EMMessage.Direct.RECEIVE;
        if (message.getMsgTime() == 0) {
            message.setMsgTime(System.currentTimeMillis());
        }
        message.setUnread(true);
        Intent intent;
        if (message.getType() == EMMessage.Type.CMD) {
            intent = new Intent(getCmdMessageBroadcastAction());
            intent.putExtra("message", message);
        } else {
            synchronized (this) {
                if (!connected) {
                    return;
                }
                getConversation(message.conversationId()).addMessage(message);
            }
            intent = new Intent(getNewMessageBroadcastAction());
        }
        intent.putExtra("msgid", message.getMsgId());
        intent.putExtra("from", message.getFrom());
        EMChat.getInstance().broadcast(intent);
    }

    public String getNewMessageBroadcastAction() {
        return "easemob.newmsg." + packageName();
    }

    public String getAckMessageBroadcastAction() {
        return "easemob.ackmsg." + packageName();
    }

    public String getCmdMessageBroadcastAction() {
        return "easemob.cmdmsg." + packageName();
    }

    /** Forgets the client's state: a new process. */
    synchronized void reset() {
        conversationsByUser.clear();
        currentUser = null;
        connected = false;
        chatOptions.setUseSpeaker(true);
    }

    private String packageName() {
        Context context = EMChat.getInstance().getAppContext();
        return context == null ? "app" : context.getPackageName();
    }

    private Hashtable<String, EMConversation> conversations() {
        String key = currentUser == null ? "" : currentUser;
        Hashtable<String, EMConversation> conversations = conversationsByUser.get(key);
        if (conversations == null) {
            conversations = new Hashtable<String, EMConversation>();
            conversationsByUser.put(key, conversations);
        }
        return conversations;
    }
}
