/*
 * Stand-in for the Easemob chat SDK's EMConversation (not served by any registry): the messages
 * exchanged with one user or in one group, kept in memory; a message is unread until the
 * conversation is marked read.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {
    private final String userName;
    private boolean group;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();

    EMConversation(String userName) {
        this.userName = userName;
    }

    /** The other user's name, or the group id for a group conversation. */
    public String getUserName() {
        return userName;
    }

    public synchronized boolean isGroup() {
        return group || EMGroupManager.getInstance().getServerGroup(userName) != null;
    }

    public synchronized void addMessage(EMMessage message) {
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            group = true;
        }
        messages.add(message);
    }

    public synchronized List<EMMessage> getAllMessages() {
        return new ArrayList<EMMessage>(messages);
    }

    public synchronized EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMMessage message : messages) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.isUnread()) {
                count++;
            }
        }
        return count;
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : messages) {
            message.setUnread(false);
        }
    }

    synchronized void clear() {
        messages.clear();
    }
}
