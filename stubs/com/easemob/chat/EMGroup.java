/* Stand-in for the Easemob chat SDK's EMGroup (not served by any registry): a chat group with its members. */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private final String groupId;
    private String groupName;
    private final List<String> members = new ArrayList<String>();

    public EMGroup(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    synchronized void addMember(String username) {
        if (!members.contains(username)) {
            members.add(username);
        }
    }

    /** Returns whether the group has no members left. */
    synchronized boolean removeMember(String username) {
        members.remove(username);
        return members.isEmpty();
    }

    synchronized boolean hasMember(String username) {
        return members.contains(username);
    }
}
