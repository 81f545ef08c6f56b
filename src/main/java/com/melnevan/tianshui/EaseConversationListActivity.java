/*
 * Lists the chat manager's conversations with the most recent activity first and opens the
 * matching chat screen on tap. refresh runs on every onResume and rebuilds conversationList in
 * place from loadConversationsWithRecentChat, then notifies the adapter that shares the list. A
 * tapped group conversation goes to the group chat screen. A one-to-one conversation goes to the
 * device chat screen when its trimmed, upper-cased id is a friend device, and otherwise to the
 * group chat screen with chat type 1.
 */
package com.melnevan.tianshui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.adapter.ChatAllHistoryAdapter;
import com.melnevan.tianshui.model.HuanXinGroupAccount;
import com.melnevan.tianshui.ui.TopBannerActivity;
import com.melnevan.tianshui.utils.Utils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class EaseConversationListActivity extends TopBannerActivity {

    private String toChatHxId;
    private String delContact;
    @InjectView(R.id.lv_conversation)
    ListView listView;
    private List<EMConversation> conversationList = new ArrayList<EMConversation>();
    private ChatAllHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setActivityView(R.layout.activity_ease_conversation_list, R.string.title_activity_ease_conversation_list);
        super.onCreate(savedInstanceState);
        ButterKnife.inject(this);

        // Optional id from the caller, used only to request that conversation from the chat
        // manager before the list is read.
        toChatHxId = getIntent().getStringExtra("targetId");

        initView();

        // The adapter is created here but filled by refresh, which onResume runs after onCreate.
        adapter = new ChatAllHistoryAdapter(activity, 1, conversationList);
        listView.setAdapter(adapter);

        // 设置listView的item点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 进入聊天页面
                EMConversation conversation = (EMConversation) adapter.getItem(position);
                String selectedHxId = conversation.getUserName();
                // A conversation bearing the logged-in user's own name only shows a toast.
                if (selectedHxId.equals(SafeCloudApp.getInstance().getUserName()))
                    SafeCloudApp.toast(R.string.Cant_chat_with_yourself);
                else {
                    if(conversation.isGroup()) {
                        // it is group chat
                        startActivity(new Intent(activity, EaseChatGroupAppActivity.class)
                                .putExtra("chatType", 2)
                                .putExtra("groupId", selectedHxId));
                    } else {
                        // Drops the first four characters and upper-cases the rest, so an id
                        // abcd12ef is checked as 12EF; an id shorter than four characters throws
                        // here.
                        String myDeviceId = selectedHxId.substring(4).toUpperCase();
                        if(Utils.isFriendDevice(myDeviceId)) {
                            //device chat
                            startActivity(new Intent(activity, EaseChatDeviceActivity.class)
                                    .putExtra("chatType", 1)
                                    .putExtra("userId", selectedHxId));
                        } else {
                            // normal chat
                            startActivity(new Intent(activity, EaseChatGroupAppActivity.class)
                                    .putExtra("chatType", 1)
                                    .putExtra("userId", selectedHxId));
                        }
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void initView() {
        showLeftButton();
        setLeftButtonImage(R.drawable.back);
        setLeftClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 刷新页面
     */
    public void refresh() {

        // Cleared and refilled in place because the adapter holds this same list instance.
        conversationList.clear();
        conversationList.addAll(loadConversationsWithRecentChat());
        // Passes false to MainActivity.setUnreadState on every rebuild.
        MainActivity.setUnreadState(false);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * 获取所有会话
     */
    private List<EMConversation> loadConversationsWithRecentChat() {
        // The returned conversation is discarded; the call is made only for its effect on the chat
        // manager before all conversations are read.
        if (!TextUtils.isEmpty(toChatHxId)) {
            EMChatManager.getInstance().getConversation(toChatHxId);
        }
        // 获取所有会话，包括陌生人
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        List<EMConversation> list = new ArrayList<EMConversation>();
        List<String> hxGroupIds = new ArrayList<>();
        List<EMConversation> needRemove = new ArrayList<>();
        for (HuanXinGroupAccount item : MainActivity.getHxGroupList()) {
            hxGroupIds.add(item.getEasemobGroupId());
        }

        // Both branches add the conversation, so every conversation from the manager is listed
        // whatever hxGroupIds holds.
        for (EMConversation conversation : conversations.values()) {
            if(conversation.isGroup() && hxGroupIds.contains(conversation.getUserName())) {
                list.add(conversation);
            } else {
                list.add(conversation);
            }
        }
        // 排序
        sortConversationByLastChatTime(list);
        return list;
    }

    private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
        // Orders by last message time, newest first, and puts conversations with no last message
        // at the end. For times 5 and 9, compare returns 1, so the conversation at 9 comes first.
        Collections.sort(conversationList, new Comparator<EMConversation>() {
            @Override
            public int compare(final EMConversation con1, final EMConversation con2) {

                EMMessage con1LastMessage = con1.getLastMessage();
                EMMessage con2LastMessage = con2.getLastMessage();
                if (con1LastMessage == null) {
                    return con2LastMessage == null ? 0 : 1;
                }
                if (con2LastMessage == null) {
                    return -1;
                }
                if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
                    return 0;
                } else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }
}
