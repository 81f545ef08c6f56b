/*
 * Stand-in for the Easemob chat SDK's EMGroupManager (not served by any registry): the chat
 * server's groups live in memory; the client keeps a local copy of the groups the logged-in user is
 * a member of, filled by loadAllGroups / getGroupsFromServer. createGroupOnServer and
 * removeUserFromGroup are the server side, for the backend stand-in to call.
 */
package com.easemob.chat;

import com.easemob.EMValueCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
    private static final EMGroupManager INSTANCE = new EMGroupManager();

    private final Map<String, EMGroup> serverGroups = new LinkedHashMap<String, EMGroup>();
    private final Map<String, EMGroup> localGroups = new LinkedHashMap<String, EMGroup>();

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    /** Loads the logged-in user's groups into the local copy. */
    public void loadAllGroups() {
        String user = EMChatManager.getInstance().getCurrentUser();
        synchronized (this) {
            localGroups.clear();
            if (user == null) {
                return;
            }
            for (EMGroup group : serverGroups.values()) {
                if (group.hasMember(user)) {
                    localGroups.put(group.getGroupId(), group);
                }
            }
        }
    }

    public List<EMGroup> getGroupsFromServer() throws EaseMobException {
        if (!EMChatManager.getInstance().isConnected()) {
            throw new EaseMobException(-1001, "not logged in to the chat server");
        }
        loadAllGroups();
        synchronized (this) {
            return new ArrayList<EMGroup>(localGroups.values());
        }
    }

    public void asyncGetGroupsFromServer(EMValueCallBack<List<EMGroup>> callback) {
        List<EMGroup> groups;
        try {
            groups = getGroupsFromServer();
        } catch (EaseMobException e) {
            callback.onError(e.getErrorCode(), e.getMessage());
            return;
        }
        callback.onSuccess(groups);
    }

    public synchronized EMGroup getGroup(String groupId) {
        return groupId == null ? null : localGroups.get(groupId);
    }

    /** Server side: creates the group (or adds the members to it). */
    public EMGroup createGroupOnServer(String groupId, String groupName, String... members) {
        String user = EMChatManager.getInstance().getCurrentUser();
        synchronized (this) {
            EMGroup group = serverGroups.get(groupId);
            if (group == null) {
                group = new EMGroup(groupId);
                serverGroups.put(groupId, group);
            }
            group.setGroupName(groupName);
            for (String member : members) {
                group.addMember(member);
            }
            if (user != null && group.hasMember(user)) {
                localGroups.put(groupId, group);
            }
            return group;
        }
    }

    /** Server side: takes the member out of the group; a group with no members left is gone. */
    public void removeUserFromGroup(String groupId, String username) {
        String user = EMChatManager.getInstance().getCurrentUser();
        synchronized (this) {
            EMGroup group = serverGroups.get(groupId);
            if (group == null) {
                return;
            }
            if (group.removeMember(username)) {
                serverGroups.remove(groupId);
            }
            if (username.equals(user)) {
                localGroups.remove(groupId);
            }
        }
    }

    synchronized EMGroup getServerGroup(String groupId) {
        return groupId == null ? null : serverGroups.get(groupId);
    }

    /** Forgets everything: a new process (the in-memory server goes with it). */
    synchronized void reset() {
        serverGroups.clear();
        localGroups.clear();
    }

    synchronized void clearLocal() {
        localGroups.clear();
    }
}
