package com.melnevan.tianshui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chatuidemo.domain.User;
import com.easemob.chatuidemo.utils.CommonUtils;
import com.melnevan.tianshui.cache.FileCache;
import com.melnevan.tianshui.model.CacheUserInfo;
import com.melnevan.tianshui.model.GroupListItem;
import com.melnevan.tianshui.utils.Utils;
import com.melnevan.tianshui.ui.TopBannerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat with one person (extras "chatType" 1 and "userId", the chat id "hxid" + lower-cased user
 * id) or in a group (extras "chatType" 2 and "groupId", the chat group id). It lists the
 * conversation's messages, sends text messages, and marks the conversation read when it opens and
 * whenever a message for it arrives.
 *
 * While a chat screen exists, {@link #activityInstance} names it: MainActivity then leaves new
 * messages of this conversation to it (no notification) instead of aborting the broadcast.
 */
public class EaseChatActivity extends TopBannerActivity {

    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;

    public static EaseChatActivity activityInstance;

    private int chatType;
    private String toChatUsername;
    private EMConversation conversation;
    private ListView lvMessage;
    private EditText edtInput;
    private final List<String> messageLines = new ArrayList<String>();
    private ArrayAdapter<String> messageAdapter;
    private NewMessageBroadcastReceiver msgReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_ease_chat, R.string.h9_title_activity_ease_chat);
        super.onCreate(savedInstanceState);
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
        toChatUsername = chatType == CHATTYPE_GROUP
                ? getIntent().getStringExtra("groupId") : getIntent().getStringExtra("userId");
        if (TextUtils.isEmpty(toChatUsername)) {
            finish();
            return;
        }
        activityInstance = this;
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        setTitle(chatType == CHATTYPE_GROUP ? getGroupName(toChatUsername) : getUserNick(toChatUsername));

        lvMessage = (ListView) findViewById(R.id.lv_chat_message);
        edtInput = (EditText) findViewById(R.id.edt_chat_input);
        messageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, messageLines);
        lvMessage.setAdapter(messageAdapter);
        findViewById(R.id.btn_chat_send).setOnClickListener(this);

        // Below MainActivity's receiver (priority 3), which passes on only this conversation's
        // messages while this screen is open.
        msgReceiver = new NewMessageBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
        intentFilter.setPriority(2);
        registerReceiver(msgReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (conversation != null) {
            refreshMessages();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
            msgReceiver = null;
        }
        if (activityInstance == this) {
            activityInstance = null;
        }
    }

    /** The chat id of the person or group this screen talks to. */
    public String getToChatUsername() {
        return toChatUsername;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_chat_send) {
            String content = edtInput.getText().toString();
            if (!TextUtils.isEmpty(content.trim())) {
                sendText(content);
            }
        }
    }

    private void sendText(String content) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.addBody(new TextMessageBody(content));
        message.setReceipt(toChatUsername);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edtInput.setText("");
                        refreshMessages();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SafeCloudApp.toast(R.string.h9_chat_send_failed);
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    /** Reloads the list from the conversation, which is then all read. */
    private void refreshMessages() {
        conversation.markAllMessagesAsRead();
        messageLines.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            String sender = message.direct == EMMessage.Direct.SEND
                    ? getString(R.string.h9_chat_me) : getUserNick(message.getFrom());
            messageLines.add(sender + ": " + CommonUtils.getMessageDigest(message, this));
        }
        messageAdapter.notifyDataSetChanged();
        if (!messageLines.isEmpty()) {
            lvMessage.setSelection(messageLines.size() - 1);
        }
    }

    /**
     * A person's shown name: the friend nickname or name from the user cache (the chat id is
     * "hxid" + lower-cased user id), else the chat contact's nick, else the chat id.
     */
    private String getUserNick(String hxId) {
        if (TextUtils.isEmpty(hxId)) {
            return "";
        }
        if (hxId.length() > 4) {
            CacheUserInfo userInfo = FileCache.getCacheUserInfo(hxId.substring(4).toUpperCase());
            if (userInfo != null) {
                return TextUtils.isEmpty(userInfo.getFriendNickname()) ? userInfo.getCName() : userInfo.getFriendNickname();
            }
        }
        User user = SafeCloudApp.getInstance().getContactList().get(hxId);
        if (user != null && !TextUtils.isEmpty(user.getNick())) {
            return user.getNick();
        }
        return hxId;
    }

    /** A group's name in the app's group list, else its chat group name, else the chat id. */
    private String getGroupName(String hxGroupId) {
        GroupListItem item = Utils.findGroup(getMelnevanGroupId(hxGroupId));
        if (item != null) {
            return item.getGroupName();
        }
        EMGroup group = EMGroupManager.getInstance().getGroup(hxGroupId);
        if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
            return group.getGroupName();
        }
        return hxGroupId;
    }

    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            EMMessage message = EMChatManager.getInstance().getMessage(intent.getStringExtra("msgid"));
            if (message == null) {
                return;
            }
            String target = message.getChatType() == EMMessage.ChatType.GroupChat
                    ? message.getTo() : intent.getStringExtra("from");
            // Another conversation's message is left to the later receivers.
            if (toChatUsername.equals(target)) {
                abortBroadcast();
                refreshMessages();
            }
        }
    }
}
