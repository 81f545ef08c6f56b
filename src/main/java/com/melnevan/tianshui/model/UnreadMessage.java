package com.melnevan.tianshui.model;

/**
 * Reply of message/findUnreadMessage.action: the number of unread messages.
 */
public class UnreadMessage {
    private int unreadMessage;

    public int getUnreadMessage() {
        return unreadMessage;
    }

    public void setUnreadMessage(int unreadMessage) {
        this.unreadMessage = unreadMessage;
    }
}
