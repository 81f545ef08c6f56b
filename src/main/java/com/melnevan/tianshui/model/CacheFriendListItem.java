package com.melnevan.tianshui.model;

/**
 * One cached friend: the friend id and the nickname I gave them.
 */
public class CacheFriendListItem {
    private String cFriendId;
    private String cNickname;

    public String getCFriendId() {
        return cFriendId;
    }

    public void setCFriendId(String cFriendId) {
        this.cFriendId = cFriendId;
    }

    public String getCNickname() {
        return cNickname;
    }

    public void setCNickname(String cNickname) {
        this.cNickname = cNickname;
    }
}
