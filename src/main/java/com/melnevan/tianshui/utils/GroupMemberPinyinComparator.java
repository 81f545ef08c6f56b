/*
 * Orders CacheUserInfo members by the uppercase initials PingYinUtil derives from each group
 * nickname, compared as Strings. A null nickname becomes "#", so it sorts before initials that
 * start with digits or letters.
 */
package com.melnevan.tianshui.utils;

import com.melnevan.tianshui.model.CacheUserInfo;

import java.util.Comparator;

public class GroupMemberPinyinComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        CacheUserInfo lhsItem = (CacheUserInfo) lhs;
        CacheUserInfo rhsItem = (CacheUserInfo) rhs;
        String lhsPingyinName = PingYinUtil.getPingyinName(lhsItem.getGroupNickname());
        String rhsPingyinName = PingYinUtil.getPingyinName(rhsItem.getGroupNickname());
        return lhsPingyinName.compareTo(rhsPingyinName);
    }
}
